/*
 * Maps a payment initiation response whose JSON keys mix cases, such as Operation, code and
 * TransactionID.
 */
package ci.smile.sodeci_mobile.entities.requests.paiement

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null, so a key absent from the JSON leaves that property null.
 */
data class DataInitPaymentResponse (
    @SerializedName("Operation")
    val operation:        String? = null,
    @SerializedName("code")
    val code:        String? = null,
    @SerializedName("error")
    val error: String? = null,
    @SerializedName("TransactionID")
    val transactionID:  String? = null,
)
