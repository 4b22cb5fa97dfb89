/*
 * Holds a rubric's label and id as parsed by Gson; each field stays null when its key is absent.
 */
package ci.smile.sodeci_mobile.entities

import com.google.gson.annotations.SerializedName

data class RubriqueBonReflexe(
    @SerializedName("libelleRubriqueBonReflexe")
    val libelleRubriqueBonReflexe: String? = null,
    @SerializedName("idRubriqueBonReflexe")
    val idRubriqueBonReflexe: Int? = null
)
