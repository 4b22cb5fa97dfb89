/*
 * Pairs a utilisateur string with RubriqueBonReflexe items for Gson; unlike the other classes
 * here, both fields are read-only vals.
 */
package ci.smile.sodeci_mobile.entities.requests

import ci.smile.sodeci_mobile.entities.RubriqueBonReflexe
import com.google.gson.annotations.SerializedName

data class DataRubriqueBonReflexe (
    @SerializedName("datasRubriqueBonReflexe")
    val datasRubriqueBonReflexe: List<RubriqueBonReflexe>? = null,
    @SerializedName("utilisateur")
    val utilisateur: String? = null
)
