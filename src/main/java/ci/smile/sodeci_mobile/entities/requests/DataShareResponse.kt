/*
 * Models a reply whose itemsShare list holds Url objects, not Share, alongside an error flag, a
 * Status and a count.
 */
package ci.smile.sodeci_mobile.entities.requests

import ci.smile.sodeci_mobile.entities.Url
import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null, so a key missing from the JSON leaves its property null.
 */
data class DataShareResponse(@SerializedName("itemsShare") var itemsShare: List<Url>? = null,
                             @SerializedName("hasError")var hasError: Boolean? = null,
                             @SerializedName("status")var status: Status? = null,
                             var count: Int? = null)
