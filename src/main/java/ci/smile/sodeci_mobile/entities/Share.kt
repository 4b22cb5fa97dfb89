/*
 * Holds a type string and an identifiant, both optional and mapped by Gson.
 */
package ci.smile.sodeci_mobile.entities

import com.google.gson.annotations.SerializedName

data class Share(
    @SerializedName("type")
    val type: String? = null,
    @SerializedName("identifiant")
    val identifiant: String? = null
)
