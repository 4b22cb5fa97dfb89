/*
 * Pairs a utilisateur string with RelationClient items, mapped by Gson to "utilisateur" and
 * "datasRelationClient"; both fields default to null.
 */
package ci.smile.sodeci_mobile.entities.requests

import ci.smile.sodeci_mobile.entities.RelationClient
import com.google.gson.annotations.SerializedName

data class DataRelationClient(
    @SerializedName("utilisateur")
    var utilisateur: String? = null,
    @SerializedName("datasRelationClient")
    var datasRelationClient: List<RelationClient>?=null
)
