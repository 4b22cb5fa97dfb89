/*
 * Wraps a list of Quiz items for Gson under the "datasQuiz" key.
 */
package ci.smile.sodeci_mobile.entities.requests

import ci.smile.sodeci_mobile.entities.Quiz
import com.google.gson.annotations.SerializedName

data class DataQuiz(
    @SerializedName("datasQuiz")
    var datasQuiz: List<Quiz>?=null
)
