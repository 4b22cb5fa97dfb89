/*
 * Carries a list of InfoReseaux items with an error flag and a status, mapped through Gson.
 */
package ci.smile.sodeci_mobile.entities.requests

import ci.smile.sodeci_mobile.entities.InfoReseaux
import com.google.gson.annotations.SerializedName

data class DataInfoReseauxResponse(
    @SerializedName("itemsInfoReseau")
    var itemsInfoReseau: List<InfoReseaux>? = null,

    @SerializedName("hasError")
    var hasError: Boolean? = null,

    @SerializedName("status")
    var status: Status? = null,

    var count: Int? = null,
)
