/*
 * Gson record whose rubrique reference arrives twice: as the idRubriqueBonReflexeDto integer and
 * as an embedded RubriqueBonReflexe object.
 */
package ci.smile.sodeci_mobile.entities

import com.google.gson.annotations.SerializedName

/**
 * Nothing here keeps those two rubrique fields consistent, and either may be null.
 */
data class CategorieRubriqueBonReflexe(

	@field:SerializedName("libelleCategorieRubriqueBonReflexe")
	val libelleCategorieRubriqueBonReflexe: String? = null,

	@field:SerializedName("idCategorieRubriqueBonReflexe")
	val idCategorieRubriqueBonReflexe: Int? = null,

	@field:SerializedName("idRubriqueBonReflexeDto")
	val idRubriqueBonReflexeDto: Int? = null,

	@field:SerializedName("rubriqueBonReflexeDto")
	val rubriqueBonReflexeDto: RubriqueBonReflexe? = null
)
