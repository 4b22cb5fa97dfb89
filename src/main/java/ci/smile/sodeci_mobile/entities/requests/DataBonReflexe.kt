/*
 * Carries a list of BonReflexe items and the utilisateur string. Gson maps them under
 * "datasBonReflexe" and "utilisateur", and both are read-only once built.
 */
package ci.smile.sodeci_mobile.entities.requests

import ci.smile.sodeci_mobile.entities.BonReflexe
import com.google.gson.annotations.SerializedName

data class DataBonReflexe (
    @SerializedName("datasBonReflexe")
    val datasBonReflexe: List<BonReflexe>? = null,

    @SerializedName("utilisateur")
    val utilisateur: String? = null,

    )
