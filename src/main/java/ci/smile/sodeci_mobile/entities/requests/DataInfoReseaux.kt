/*
 * Pairs a list of InfoReseaux entries with a user string for Gson serialization.
 */
package ci.smile.sodeci_mobile.entities.requests

import ci.smile.sodeci_mobile.entities.InfoReseaux
import com.google.gson.annotations.SerializedName

/**
 * Both fields are nullable and default to null.
 */
data class DataInfoReseaux(
    @SerializedName("datasInfoReseau")
    val datasInfoReseau: List<InfoReseaux>? = null,

    @SerializedName("utilisateur")
    val utilisateur: String? = null,
)
