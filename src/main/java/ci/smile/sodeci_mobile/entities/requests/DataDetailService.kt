/*
 * Pairs a utilisateur string with DetailService entries, which Gson maps to the JSON key
 * datasDetailCategorieService.
 */
package ci.smile.sodeci_mobile.entities.requests

import ci.smile.sodeci_mobile.entities.DetailService
import com.google.gson.annotations.SerializedName

data class DataDetailService(
    @SerializedName("utilisateur") var utilisateur : String ? = null,
    @SerializedName("datasDetailCategorieService") var datasDetailCategorieService : List<DetailService> ? =null
)
