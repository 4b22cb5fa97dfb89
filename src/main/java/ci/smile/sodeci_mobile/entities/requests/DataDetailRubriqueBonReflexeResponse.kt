/*
 * Gson maps JSON keys onto these fields: DetailRubriqueBonReflexe items, an error flag, a Status
 * and a count.
 */
package ci.smile.sodeci_mobile.entities.requests

import ci.smile.sodeci_mobile.entities.DetailRubriqueBonReflexe
import com.google.gson.annotations.SerializedName

data class DataDetailRubriqueBonReflexeResponse(
        @SerializedName("itemsDetailRubriqueBonReflexe") var itemsDetailRubriqueBonReflexe : List<DetailRubriqueBonReflexe> ? = null,
        @SerializedName("hasError") var hasError : Boolean ? = null,
        @SerializedName("status") var status : Status ? = null,
        var count : Int ? = null
)
