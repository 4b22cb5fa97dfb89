/*
 * Pairs the utilisateur string with a list of CategorieRubriqueBonReflexe, mapped by Gson under
 * "utilisateur" and "datasCategorieRubriqueBonReflexe". Both fields start null and stay mutable.
 */
package ci.smile.sodeci_mobile.entities.requests

import ci.smile.sodeci_mobile.entities.CategorieRubriqueBonReflexe
import com.google.gson.annotations.SerializedName

data class DataCategorieRubriqueBonReflexe(
    @SerializedName("utilisateur")
    var utilisateur: String? = null,
    @SerializedName("datasCategorieRubriqueBonReflexe")
    var datasCategorieRubriqueBonReflexe: List<CategorieRubriqueBonReflexe>? = null
)
