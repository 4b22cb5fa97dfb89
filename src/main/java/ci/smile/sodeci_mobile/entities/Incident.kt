/*
 * Holds one incident's details for Gson JSON mapping under camelCase keys; every field is
 * nullable, so a key absent from the JSON leaves its field null.
 */
package ci.smile.sodeci_mobile.entities

import com.google.gson.annotations.SerializedName

/**
 * Dates, times and the photo stay plain strings, and contacts is a single string; no format is
 * parsed or checked here.
 */
data class Incident(
    @SerializedName("lieuxIncident") val lieuxIncident: String ? = null,
    @SerializedName("descriptionIncident") val descriptionIncident: String ? = null,
    @SerializedName("operationnel") val operationnel: Boolean ? = null,
    @SerializedName("heureIncident") val heureIncident: String ? = null,
    @SerializedName("photo") val photo: String ? = null,
    @SerializedName("dateIncident") val dateIncident: String ? = null,
    @SerializedName("titreIncident") val titreIncident: String ? = null,
    @SerializedName("contacts") val contacts: String ? = null
)
