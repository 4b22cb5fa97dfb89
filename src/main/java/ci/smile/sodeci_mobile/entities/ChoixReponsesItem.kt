/*
 * Gson record pairing idResponse with libelleResponse, both nullable and defaulting to null.
 */
package ci.smile.sodeci_mobile.entities

import com.google.gson.annotations.SerializedName

data class ChoixReponsesItem(

	@field:SerializedName("idResponse")
	val idResponse: Int? = null,

	@field:SerializedName("libelleResponse")
	val libelleResponse: String? = null
)
