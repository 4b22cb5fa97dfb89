/*
 * Gson maps JSON keys onto these fields: FlashInfo items from itemsFlashInfo, an error flag, a
 * Status and a count.
 */
package ci.smile.sodeci_mobile.entities.requests

import ci.smile.sodeci_mobile.entities.FlashInfo
import com.google.gson.annotations.SerializedName

data class DataFlashInfoResponse(
    @SerializedName("itemsFlashInfo") var itemsFlashInfo : List<FlashInfo>? = null,
    @SerializedName("hasError") var hasError : Boolean ? = null,
    @SerializedName("status") var status : Status? = null,
    var count : Int ? = null
)
