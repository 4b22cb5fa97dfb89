/*
 * Holds a Hydra view's @type and @id strings, null when absent.
 */
package ci.smile.sodeci_mobile.entities.requests.paiement

import com.google.gson.annotations.SerializedName

data class HydraView(

	@field:SerializedName("@type")
	val type: String? = null,

	@field:SerializedName("@id")
	val id: String? = null
)
