/*
 * Wraps Share entries under the JSON key datasShare; the list defaults to null.
 */
package ci.smile.sodeci_mobile.entities.requests

import ci.smile.sodeci_mobile.entities.Share
import com.google.gson.annotations.SerializedName

data class DataShare (@SerializedName("datasShare") val datasShare: List<Share>? = null)
