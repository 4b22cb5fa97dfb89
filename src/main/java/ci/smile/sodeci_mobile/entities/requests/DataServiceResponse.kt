/*
 * Models a reply listing ServiceDto items under itemsService, alongside an error flag and a
 * Status.
 */
package ci.smile.sodeci_mobile.entities.requests

import ci.smile.sodeci_mobile.entities.ServiceDto
import com.google.gson.annotations.SerializedName

/**
 * count carries no annotation, so Gson matches it to a JSON key named count.
 */
data class DataServiceResponse (@SerializedName("itemsService") var itemsService: List<ServiceDto>? = null,
                           @SerializedName("hasError")var hasError: Boolean? = null,
                           @SerializedName("status")var status: Status? = null,
                           var count: Int? = null)
