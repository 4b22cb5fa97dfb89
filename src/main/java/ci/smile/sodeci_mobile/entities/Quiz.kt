/*
 * Holds one quiz question that Gson parses, with its answer text and a list of answer choices.
 */
package ci.smile.sodeci_mobile.entities

import com.google.gson.annotations.SerializedName

data class Quiz(
    @SerializedName("idQuiz")
    val idQuiz: Int? = null,
    @SerializedName("reponse")
    val reponse: String? = null,
    @SerializedName("question")
    val question: String? = null,
    @SerializedName("choixReponses")
    val choixReponses: List<ChoixReponsesItem?>? = null
)
