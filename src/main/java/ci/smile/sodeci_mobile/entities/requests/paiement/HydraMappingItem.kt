/*
 * Maps one Hydra mapping entry, where @SerializedName binds the JSON key @type, which is not a
 * legal Kotlin name, to type.
 */
package ci.smile.sodeci_mobile.entities.requests.paiement

import com.google.gson.annotations.SerializedName

data class HydraMappingItem(
    @SerializedName("@type")
    val type: String? = null,
    @SerializedName("variable")
    val variable: String? = null,
    @SerializedName("property")
    val property: String? = null,
    @SerializedName("required")
    val required: Boolean? = null
)
