/*
 * Groups the credentials of a token request (grant type, client id, client secret, client type,
 * username and password), each serialized by Gson under its annotated key.
 */
package ci.smile.sodeci_mobile.entities.requests.paiement

import com.google.gson.annotations.SerializedName

/**
 * All properties are nullable with null defaults, so callers set only the fields a request needs.
 */
data class DataLoginToken(
    @SerializedName("password")
    val password: String? = null,
    @SerializedName("grant_type")
    val grantType: String? = null,
    @SerializedName("client_secret")
    val clientSecret: String? = null,
    @SerializedName("client_type")
    val clientType: String? = null,
    @SerializedName("client_id")
    val clientId: String? = null,
    @SerializedName("username")
    val username: String? = null
)
