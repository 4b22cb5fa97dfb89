/*
 * Gson target for a Hydra JSON-LD collection page: member items, total count, search and view
 * blocks, plus the @id, @type and @context keys.
 */
package ci.smile.sodeci_mobile.entities.requests.paiement

import com.google.gson.annotations.SerializedName

/**
 * Keys such as "hydra:member" are not valid Kotlin names, so SerializedName maps them; any absent
 * key leaves its field null.
 */
data class DataImpayByRefClient(

	@field:SerializedName("hydra:search")
	val hydraSearch: HydraSearch? = null,

	@field:SerializedName("hydra:totalItems")
	val hydraTotalItems: Int? = null,

	@field:SerializedName("hydra:view")
	val hydraView: HydraView? = null,

	@field:SerializedName("@type")
	val type: String? = null,

	@field:SerializedName("hydra:member")
	val hydraMember: List<HydraMemberItem>? = null,

	@field:SerializedName("@id")
	val id: String? = null,

	@field:SerializedName("@context")
	val context: String? = null
)
