/*
 * Models a reply to an email send that carries only an error flag, a Status and a count, each of
 * which may be null.
 */
package ci.smile.sodeci_mobile.entities.requests

import com.google.gson.annotations.SerializedName

data class DataSendEmailResponse(@SerializedName("hasError")var hasError: Boolean? = null,
                                 @SerializedName("status")var status: Status? = null,
                                 var count: Int? = null)
