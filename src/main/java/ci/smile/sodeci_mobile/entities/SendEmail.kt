/*
 * Maps an email payload to JSON through Gson, each key matching its property name.
 */
package ci.smile.sodeci_mobile.entities

import com.google.gson.annotations.SerializedName

/**
 * All six fields are nullable strings defaulting to null; recipient fields hold one string each,
 * not lists.
 */
data class SendEmail(
    @SerializedName("emetteur")
    val emetteur: String? = null,
    @SerializedName("sujet")
    val sujet: String? = null,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("destinataires")
    val destinataires: String? = null,
    @SerializedName("destinatairesEnCopie")
    val destinatairesEnCopie: String? = null,
    @SerializedName("contacts")
    val contacts: String? = null
)
