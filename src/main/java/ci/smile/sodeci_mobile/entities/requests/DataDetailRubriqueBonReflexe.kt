/*
 * Wraps a list of DetailRubriqueBonReflexe entries that Gson maps to the JSON key
 * datasDetailRubriqueBonReflexe.
 */
package ci.smile.sodeci_mobile.entities.requests

import ci.smile.sodeci_mobile.entities.DetailRubriqueBonReflexe
import com.google.gson.annotations.SerializedName

data class DataDetailRubriqueBonReflexe(
    @SerializedName("datasDetailRubriqueBonReflexe") val datasDetailRubriqueBonReflexe : List<DetailRubriqueBonReflexe> ?= null

)
