/*
 * Holds one client-relation entry that Gson fills from JSON keys of the same names.
 */
package ci.smile.sodeci_mobile.entities

import com.google.gson.annotations.SerializedName

data class RelationClient(
    @SerializedName("natureLien")
    var natureLien: String? = null,
    @SerializedName("titre")
    var titre: String? = null,
    @SerializedName("libelle")
    var libelle: String? = null,
    @SerializedName("cheminIcone")
    var cheminIcone: Any? = null,
    @SerializedName("lienRelationClient")
    var lienRelationClient: String? = null,
    @SerializedName("idRelationClient")
    var idRelationClient: Int? = null
)
