/*
 * Gson-serialized body carrying a merchant number, PIN and one-time code.
 */
package ci.smile.sodeci_mobile.entities.requests.paiement

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null, and Gson leaves null fields out of the JSON unless serializeNulls
 * is turned on.
 */
data class DataConfirmPayment(

	@field:SerializedName("merchant_msisdn")
	val merchantMsisdn: String? = null,

	@field:SerializedName("merchant_pin")
	val merchantPin: String? = null,

	@field:SerializedName("otp")
	val otp: String? = null
)
