/*
 * Wraps a single token string read from the JSON key token.
 */
package ci.smile.sodeci_mobile.entities.requests.paiement

import com.google.gson.annotations.SerializedName

data class DataTokenResponse(
    @SerializedName("token")
    var token: String? = null
)
