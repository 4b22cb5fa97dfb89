/*
 * Gson-mapped network information notice with a title, message, status, and start, end and
 * creation dates kept as strings; each field is nullable and stays null when its key is absent.
 */
package ci.smile.sodeci_mobile.entities

import com.google.gson.annotations.SerializedName

/**
 * urlShare alone is a var, so it can be reassigned after the object is built; the other properties
 * can only change through copy().
 */
data class InfoReseaux(
    @SerializedName("titre") val titre: String? = null,
    @SerializedName("dateCreationCommunique") val dateCreationCommunique: String? = null,
    @SerializedName("dateDebutInfoReseau") val dateDebutInfoReseau: String? = null,
    @SerializedName("idInfoReseaux") val idInfoReseaux: Int? = null,
    @SerializedName("dateFinInfoReseau") val dateFinInfoReseau: String? = null,
    @SerializedName("message") val message: String? = null,
    @SerializedName("urlShare") var urlShare: String? = null,
    @SerializedName("statut") val statut: String? = null
)
