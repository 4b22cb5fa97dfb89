/*
 * Gson-mapped incident record whose JSON keys are snake_case, unlike the camelCase keys of
 * Incident, so only operationnel, photo and contacts share key names between the two classes.
 */
package ci.smile.sodeci_mobile.entities

import com.google.gson.annotations.SerializedName

/**
 * Adds id, ajoute_le and invalide to the incident fields; all stay nullable, so a check on
 * invalide or id must handle null as well as true, false or a number.
 */
data class IncidentResponse(
    @SerializedName("lieux_incident") val lieux_incident: String? = null,
    @SerializedName("description_incident") val description_incident: String? = null,
    @SerializedName("operationnel") val operationnel: Boolean? = null,
    @SerializedName("heure_incident") val heure_incident: String? = null,
    @SerializedName("photo") val photo: String? = null,
    @SerializedName("date_incident") val date_incident: String? = null,
    @SerializedName("titre_incident") val titre_incident: String? = null,
    @SerializedName("contacts") val contacts: String? = null,
    @SerializedName("ajoute_le") val ajoute_le: String? = null,
    @SerializedName("invalide") val invalide: Boolean? = null,
    @SerializedName("id") val id: Int? = null
)
