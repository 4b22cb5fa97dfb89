/*
 * Gson fills these fields from a JSON object. The CategorieRubriqueBonReflexe list comes from
 * "itemsCategorieRubriqueBonReflexe", hasError and status from matching keys, and the unannotated
 * count from "count" by its property name.
 */
package ci.smile.sodeci_mobile.entities.requests

import ci.smile.sodeci_mobile.entities.CategorieRubriqueBonReflexe
import com.google.gson.annotations.SerializedName

data class DataCategorieRubriqueBonReflexeResponse(
    @SerializedName("itemsCategorieRubriqueBonReflexe")
    var itemsCategorieRubriqueBonReflexe: List<CategorieRubriqueBonReflexe>? = null,
    @SerializedName("hasError")
    var hasError: Boolean? = null,
    @SerializedName("status")
    var status: Status? = null,
    var count: Int? = null
)
