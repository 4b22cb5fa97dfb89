/*
 * Holds a Gson-decoded reply with RelationClient items under "itemsRelationClient", an error flag,
 * a Status and a count; every field defaults to null.
 */
package ci.smile.sodeci_mobile.entities.requests

import ci.smile.sodeci_mobile.entities.RelationClient
import com.google.gson.annotations.SerializedName

data class DataResponse(
    @SerializedName("itemsRelationClient")
    var itemsRelationClient: List<RelationClient>? = null,
    @SerializedName("hasError")
    var hasError: Boolean? = null,
    @SerializedName("status")
    var status: Status? = null,
    var count:Int? = null
)
