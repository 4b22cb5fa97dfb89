/*
 * Maps one JSON item that nests a list of ConseilItem entries.
 */
package ci.smile.sodeci_mobile.entities

import com.google.gson.annotations.SerializedName

/**
 * urlShare is the only var, so it can be assigned after parsing.
 */
data class SousRubriqueBonReflexesDtoItem(
    @SerializedName("conseil")
    val conseil: List<ConseilItem>? = null,
    @SerializedName("idSousRubrique")
    val idSousRubrique: Int? = null,
    @SerializedName("sousRubrique")
    val sousRubrique: String? = null,
    @SerializedName("urlShare")
    var urlShare: String? = null
)
