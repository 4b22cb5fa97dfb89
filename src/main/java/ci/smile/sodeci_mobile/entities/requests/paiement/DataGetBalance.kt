/*
 * Gson-mapped request body pairing a PIN with an msisdn, both optional.
 */
package ci.smile.sodeci_mobile.entities.requests.paiement

import com.google.gson.annotations.SerializedName

data class DataGetBalance(

	@field:SerializedName("pin")
	val pin: String? = null,

	@field:SerializedName("msisdn")
	val msisdn: String? = null
)
