/*
 * Maps a token response carrying access and refresh tokens, token type, expires_in as a nullable
 * Int, and scope.
 */
package ci.smile.sodeci_mobile.entities.requests.paiement

import com.google.gson.annotations.SerializedName

/**
 * Properties are var, so they can change after parsing, and error sits beside the token fields in
 * one object.
 */
data class DataLoginTokenResponse(
    @SerializedName("access_token")
    var accessToken: String? = null,
    @SerializedName("token_type")
    var tokenType: String? = null,
    @SerializedName("expires_in")
    var expiresIn: Int? = null,
    @SerializedName("refresh_token")
    var refreshToken: String? = null,
    @SerializedName("scope")
    var scope: String? = null,

    @SerializedName("error")
    var error: String? = null
)
