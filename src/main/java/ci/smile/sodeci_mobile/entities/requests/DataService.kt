/*
 * Wraps ServiceDto entries under the JSON key datasService; the empty class body adds nothing.
 */
package ci.smile.sodeci_mobile.entities.requests

import ci.smile.sodeci_mobile.entities.ServiceDto
import com.google.gson.annotations.SerializedName

data class DataService(@SerializedName("datasService") var datasService: List<ServiceDto>? = null) {

}
