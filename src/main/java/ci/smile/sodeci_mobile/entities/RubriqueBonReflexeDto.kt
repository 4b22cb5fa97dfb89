/*
 * Has the same fields and JSON keys as RubriqueBonReflexe, so one payload can deserialize into
 * either.
 */
package ci.smile.sodeci_mobile.entities

import com.google.gson.annotations.SerializedName

data class RubriqueBonReflexeDto(
    @SerializedName("libelleRubriqueBonReflexe")
    val libelleRubriqueBonReflexe: String? = null,
    @SerializedName("idRubriqueBonReflexe")
    val idRubriqueBonReflexe: Int? = null
)
