/*
 * Holds one incident report as a Gson-mapped data class. Each JSON key is fixed by
 * @SerializedName, so renaming a property leaves the wire format unchanged.
 */
package ci.smile.sodeci_mobile.entities.requests

import com.google.gson.annotations.SerializedName

/**
 * Every property defaults to null, so callers may fill only some fields. Dates and times stay
 * plain strings, with no format checked here.
 */
data class DataIncident(
    @SerializedName("lieuxIncident")
    val lieuxIncident: String? = null,

    @SerializedName("descriptionIncident")
    val descriptionIncident: String? = null,

    @SerializedName("operationnel")
    val operationnel: Boolean? = null,

    @SerializedName("heureIncident")
    val heureIncident: String? = null,

    @SerializedName("photo")
    val photo: String? = null,

    @SerializedName("dateIncident")
    val dateIncident: String? = null,

    @SerializedName("titreIncident")
    val titreIncident: String? = null,

    @SerializedName("contacts")
    val contacts: String? = null,
)
