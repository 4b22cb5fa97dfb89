/*
 * Gson record for one conseil text and its id.
 */
package ci.smile.sodeci_mobile.entities

import com.google.gson.annotations.SerializedName

/**
 * statut is typed Any?, so Gson stores whatever JSON value arrives, such as a String, Double, List
 * or Map.
 */
data class ConseilItem(

	@field:SerializedName("conseil")
	val conseil: String? = null,

	@field:SerializedName("idConseil")
	val idConseil: Int? = null,

	@field:SerializedName("statut")
	val statut: Any? = null
)
