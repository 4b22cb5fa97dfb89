/*
 * Gson binds a JSON object to these fields, with the BonReflexe list taken from
 * "itemsBonReflexes". Every field defaults to null, so a missing key leaves null.
 */
package ci.smile.sodeci_mobile.entities.requests

import ci.smile.sodeci_mobile.entities.BonReflexe
import com.google.gson.annotations.SerializedName

data class DataBonReflexeResponse(
    @SerializedName("itemsBonReflexes")
    var itemsBonReflexes: List<BonReflexe>? = null,
    @SerializedName("hasError")
    var hasError: Boolean? = null,
    @SerializedName("status")
    var status: Status? = null,
    var count: Int? = null
)
