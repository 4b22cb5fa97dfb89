/*
 * Holds a Hydra search description from a JSON-LD response, read field by field through Gson.
 */
package ci.smile.sodeci_mobile.entities.requests.paiement

import com.google.gson.annotations.SerializedName

/**
 * hydraMapping stays null, not empty, when the key is absent.
 */
data class HydraSearch(

	@field:SerializedName("hydra:template")
	val hydraTemplate: String? = null,

	@field:SerializedName("hydra:variableRepresentation")
	val hydraVariableRepresentation: String? = null,

	@field:SerializedName("@type")
	val type: String? = null,

	@field:SerializedName("hydra:mapping")
	val hydraMapping: List<HydraMappingItem>? = null
)
