/*
 * Holds a Gson-decoded reply with Parameter items under "itemsParametres", an error flag, a Status
 * and a count, each possibly null.
 */
package ci.smile.sodeci_mobile.entities.requests

import ci.smile.sodeci_mobile.entities.Parameter
import com.google.gson.annotations.SerializedName

data class DataParameterResponse(
    @SerializedName("itemsParametres")
    var itemsParametres: List<Parameter>? = null,
    @SerializedName("hasError")
    var hasError: Boolean? = null,
    @SerializedName("status")
    var status: Status? = null,
    var count:Int? = null
)
