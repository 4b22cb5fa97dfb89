/*
 * Holds one item of a JSON response as Gson reads it, binding each property to the key in its
 * SerializedName annotation, including the JSON-LD keys @type and @id.
 */
package ci.smile.sodeci_mobile.entities.requests.paiement

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable, so a key missing from the JSON leaves null; prenomsCli is typed
 * Any?, so it holds whatever value Gson produces for that key.
 */
data class HydraMemberItem(

	@field:SerializedName("montantFacture")
	val montantFacture: String? = null,

	@field:SerializedName("@type")
	val type: String? = null,

	@field:SerializedName("refFacture")
	val refFacture: String? = null,

	@field:SerializedName("typePaiement")
	val typePaiement: String? = null,

	@field:SerializedName("nomCli")
	val nomCli: String? = null,

	@field:SerializedName("prenomsCli")
	val prenomsCli: Any? = null,

	@field:SerializedName("dateEch")
	val dateEch: String? = null,

	@field:SerializedName("commentaireSde")
	val commentaireSde: String? = null,

	@field:SerializedName("@id")
	val id: String? = null,

	@field:SerializedName("refClient")
	val refClient: String? = null,

	@field:SerializedName("refImp")
	val refImp: Int? = null,

	@field:SerializedName("numMobile")
	val numMobile: String? = null
)
