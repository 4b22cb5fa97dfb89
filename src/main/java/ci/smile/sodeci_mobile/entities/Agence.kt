/*
 * Gson maps a JSON object onto this record, binding each property to the key of the same name.
 */
package ci.smile.sodeci_mobile.entities

import com.google.gson.annotations.SerializedName

/**
 * Every property defaults to null, so a key missing from the JSON leaves that property null.
 */
data class Agence(

	@field:SerializedName("libelle")
	val libelle: String? = null,

	@field:SerializedName("contact")
	val contact: String? = null,

	@field:SerializedName("latitude")
	val latitude: Double? = null,

	@field:SerializedName("adresse")
	val adresse: String? = null,

	@field:SerializedName("id")
	val id: Int? = null,

	@field:SerializedName("longitude")
	val longitude: Double? = null
)
