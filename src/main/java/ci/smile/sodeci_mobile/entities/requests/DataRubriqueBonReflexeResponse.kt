/*
 * Models a server reply holding RubriqueBonReflexe items, an error flag and a Status, with Gson
 * mapping each property to the JSON key named in its annotation.
 */
package ci.smile.sodeci_mobile.entities.requests

import ci.smile.sodeci_mobile.entities.RubriqueBonReflexe
import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null, so a key absent from the JSON leaves its property null; count has
 * no annotation and maps by its own name.
 */
data class DataRubriqueBonReflexeResponse(@SerializedName("itemsRubriqueBonReflexe")var itemsRubriqueBonReflexe: List<RubriqueBonReflexe>? = null,
                                          @SerializedName("hasError")var hasError: Boolean? = null,
                                          @SerializedName("status")var status: Status? = null,
                                          var count: Int? = null)
