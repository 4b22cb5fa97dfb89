/*
 * Gson maps a JSON object onto these fields. The Agence list comes from "itemsAgences", while the
 * unannotated count binds by its own property name.
 */
package ci.smile.sodeci_mobile.entities.requests

import ci.smile.sodeci_mobile.entities.Agence
import com.google.gson.annotations.SerializedName

data class DataAgenceResponse (
    @SerializedName("itemsAgences")
    var entity: List<Agence>? = null,
    @SerializedName("hasError")
    var hasError: Boolean? = null,
    @SerializedName("status")
    var status: Status? = null,
    var count: Int? = null
)
