/*
 * Gson record for one rubrique, its id and its nested list of SousRubriqueBonReflexesDtoItem
 * entries.
 */
package ci.smile.sodeci_mobile.entities

import com.google.gson.annotations.SerializedName

/**
 * The list itself and each of its elements may be null.
 */
data class BonReflexe(

	@field:SerializedName("idRubrique")
	val idRubrique: Int? = null,

	@field:SerializedName("sousRubriqueBonReflexesDto")
	val sousRubriqueBonReflexesDto: List<SousRubriqueBonReflexesDtoItem?>? = null,

	@field:SerializedName("rubrique")
	val rubrique: String? = null
)
