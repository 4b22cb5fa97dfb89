/*
 * Pairs a libelleService label with an integer idService, both optional and Gson-mapped.
 */
package ci.smile.sodeci_mobile.entities

import com.google.gson.annotations.SerializedName

data class ServiceDto(
    @SerializedName("libelleService")
    val libelleService: String? = null,
    @SerializedName("idService")
    val idService: Int? = null
)
