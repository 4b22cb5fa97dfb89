/*
 * Gson target for a payment result: amount, fees, transaction id, timestamp, operation, and a code
 * or error string.
 */
package ci.smile.sodeci_mobile.entities.requests.paiement

import com.google.gson.annotations.SerializedName

/**
 * Key names must match exactly, so "Operation" keeps its capital O; amount parses as Int while
 * fees stays a String.
 */
data class DataConfirmPaymentResponse(

	@field:SerializedName("amount")
	val amount: Int? = null,

	@field:SerializedName("fees")
	val fees: String? = null,

	@field:SerializedName("Operation")
	val operation: String? = null,

	@field:SerializedName("transactionid")
	val transactionid: String? = null,

	@field:SerializedName("timestamp")
	val timestamp: String? = null,

	@field:SerializedName("code")
	val code: String? = null,

	@field:SerializedName("error")
	val error: String? = null
)
