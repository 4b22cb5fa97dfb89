/*
 * Wraps FlashInfo entries under the JSON key datasFlashInfo; the list stays null when it is
 * absent.
 */
package ci.smile.sodeci_mobile.entities.requests

import ci.smile.sodeci_mobile.entities.FlashInfo
import com.google.gson.annotations.SerializedName

data class DataFlashInfo(
    @SerializedName("datasFlashInfo") val datasFlashInfo: List<FlashInfo>? = null
)
