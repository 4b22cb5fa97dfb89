/*
 * Gson-mapped holder for a code and message pair, both nullable and mutable.
 */
package ci.smile.sodeci_mobile.entities.requests

import com.google.gson.annotations.SerializedName

data class Status(
    @field:SerializedName("code")
    var code: String? = null,
    @field:SerializedName("message")
    var message: String? = null
)
