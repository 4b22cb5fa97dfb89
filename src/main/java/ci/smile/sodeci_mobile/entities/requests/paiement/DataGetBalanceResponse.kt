/*
 * Gson target for a balance reply: an integer solde, an operation label, a code and error text.
 */
package ci.smile.sodeci_mobile.entities.requests.paiement

import com.google.gson.annotations.SerializedName

/**
 * Here code is an Int, so a non-numeric JSON code makes Gson throw.
 */
data class DataGetBalanceResponse(

	@field:SerializedName("solde")
	val solde: Int? = null,

	@field:SerializedName("Operation")
	val operation: String? = null,

	@field:SerializedName("code")
	val code: Int? = null,

	@field:SerializedName("error")
	val error: String? = null
)
