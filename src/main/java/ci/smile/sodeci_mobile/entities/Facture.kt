/*
 * Holds one Facture record from JSON, with montant and echeance kept as raw strings, so no number
 * or date parsing happens when it is read.
 */
package ci.smile.sodeci_mobile.entities

import com.google.gson.annotations.SerializedName

data class Facture(
        @field:SerializedName("ref") val ref: String? = null,
        @field:SerializedName("montant") val montant: String? = null,
        @field:SerializedName("echeance") val echeance: String? = null,
        @field:SerializedName("type") val type: String? = null
)
