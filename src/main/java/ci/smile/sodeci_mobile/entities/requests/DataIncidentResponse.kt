/*
 * Wraps an incident result, an error flag and a status, read and written through Gson.
 */
package ci.smile.sodeci_mobile.entities.requests

import ci.smile.sodeci_mobile.entities.IncidentResponse
import com.google.gson.annotations.SerializedName

data class DataIncidentResponse(
    @SerializedName("entity")
    var entity: IncidentResponse? = null,

    @SerializedName("hasError")
    var hasError: Boolean? = null,

    @SerializedName("status")
    var status: Status? = null,

    var count: Int? = null,
)
