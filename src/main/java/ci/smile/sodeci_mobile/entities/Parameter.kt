/*
 * Holds one parameter that Gson fills from JSON keys of the same names, leaving absent keys null.
 */
package ci.smile.sodeci_mobile.entities

import com.google.gson.annotations.SerializedName

data class Parameter(
    @SerializedName("libelleParametre")
    val libelleParametre: String? = null,
    @SerializedName("valeurParametre")
    val valeurParametre: String? = null,
    @SerializedName("idParametre")
    val idParametre: Int? = null
)
