/*
 * Wraps a nullable list of Parameter values under the JSON key datasParametre.
 */
package ci.smile.sodeci_mobile.entities.requests

import ci.smile.sodeci_mobile.entities.Parameter
import com.google.gson.annotations.SerializedName

data class DataParameter(
    @SerializedName("datasParametre")
    val datasParametre: List<Parameter>? = null,
)
