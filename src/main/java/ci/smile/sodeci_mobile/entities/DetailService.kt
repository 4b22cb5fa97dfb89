/*
 * Holds one service detail that Gson reads from JSON, giving the parent service both as a plain id
 * and as a nested ServiceDto.
 */
package ci.smile.sodeci_mobile.entities

import com.google.gson.annotations.SerializedName

data class DetailService(@field:SerializedName("questionDetailService") val questionDetailService: String? = null,
                         @field:SerializedName("idServiceDto") val idServiceDto:Int? = null,
                         @field:SerializedName("serviceDto") val serviceDto:ServiceDto? = null,
                         @field:SerializedName("message") val message:String? = null,
                         @field:SerializedName("urlShare") val urlShare:String? = null,
                         @field:SerializedName("idDetailService") val idDetailService:Int? = null
                         )
