/*
 * Carries one rubric detail entry that Gson fills from JSON, with a nested
 * CategorieRubriqueBonReflexe object held next to the plain ids of its category and rubric.
 */
package ci.smile.sodeci_mobile.entities

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable and defaults to null, so a key missing from the JSON leaves that
 * property null.
 */
data class DetailRubriqueBonReflexe(
        @field:SerializedName("idCategorieBonReflexeDto") val idCategorieBonReflexeDto:Int? = null,
        @field:SerializedName("astuce") val astuce:String? = null,
        @field:SerializedName("idRubriqueBonReflexeDto") val idRubriqueBonReflexeDto:Int? = null,
        @field:SerializedName("idDetailBonReflexe") val idDetailBonReflexe:Int? = null,
        @field:SerializedName("categorieRubriqueBonReflexeDto") val categorieRubriqueBonReflexeDto:CategorieRubriqueBonReflexe? = null,
        @field:SerializedName("statut") val statut :String? = null
)
