/*
 * Gson maps JSON keys onto these fields: DetailService items from itemsDetailCategorieService, an
 * error flag and a Status.
 */
package ci.smile.sodeci_mobile.entities.requests

import ci.smile.sodeci_mobile.entities.DetailService
import com.google.gson.annotations.SerializedName

data class DataDetailServiceResponse(
    @SerializedName("itemsDetailCategorieService") var itemsDetailCategorieService : List<DetailService>? = null,
    @SerializedName("hasError") var hasError : Boolean ? = null,
    @SerializedName("status") var status : Status ? = null,
    var count : Int ? = null
)
