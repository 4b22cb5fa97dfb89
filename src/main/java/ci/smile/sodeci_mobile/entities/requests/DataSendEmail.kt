/*
 * Wraps a list of SendEmail entries under the JSON key datasSendEmail; the list defaults to null.
 */
package ci.smile.sodeci_mobile.entities.requests

import ci.smile.sodeci_mobile.entities.SendEmail
import com.google.gson.annotations.SerializedName

data class DataSendEmail (@SerializedName("datasSendEmail") val datasSendEmail: List<SendEmail>? = null)
