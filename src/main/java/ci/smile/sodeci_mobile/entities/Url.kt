/*
 * Wraps a single optional string read from the JSON key url.
 */
package ci.smile.sodeci_mobile.entities

import com.google.gson.annotations.SerializedName

data class Url(
    @SerializedName("url")
    val url: String? = null
)
