/*
 * Holds the fields of a payment initiation request, each written by Gson under its annotated JSON
 * key.
 */
package ci.smile.sodeci_mobile.entities.requests.paiement

import com.google.gson.annotations.SerializedName

/**
 * The amount travels as a String, not a number.
 */
data class DataInitPayment(
    @SerializedName("amount")
    val amount: String? = null,
    @SerializedName("merchant_msisdn")
    val merchantMsisdn: String? = null,
    @SerializedName("merchant_pin")
    val merchantPin: String? = null,
    @SerializedName("msisdn")
    val msisdn: String? = null
)
