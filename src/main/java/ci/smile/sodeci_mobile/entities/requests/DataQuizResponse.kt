/*
 * Holds a Gson-decoded reply with Quiz items under "itemsQuiz", an error flag, a Status and a
 * count, each possibly null.
 */
package ci.smile.sodeci_mobile.entities.requests

import ci.smile.sodeci_mobile.entities.Quiz
import com.google.gson.annotations.SerializedName

data class DataQuizResponse (
    @SerializedName("itemsQuiz")
    var itemsQuiz: List<Quiz>? = null,
    @SerializedName("hasError")
    var hasError: Boolean? = null,
    @SerializedName("status")
    var status: Status? = null,
    var count:Int? = null
)
