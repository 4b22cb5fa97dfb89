/*
 * Shows quiz results as a list, one row per Quiz, with its question and answer rendered from HTML
 * so their labels appear bold.
 */
package ci.smile.sodeci_mobile.Adapters

import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.entities.Quiz

class QuizResultatAdapter(quizList: List<Quiz>): BaseAdapter(){

    private var quizList: List<Quiz> = ArrayList()
    init {
        this.quizList = quizList
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View = LayoutInflater.from(parent?.context).inflate(R.layout.item_quiz_response, parent, false)
        val question = quizList[position].question
        val reponse = quizList[position].reponse

        // Numbering is one-based from the row position: position 0 renders as "Question n°1 :"
        // followed by the question text, all in this one view.
        view?.findViewById<TextView>(R.id.tvQuizQestionNumber)?.text = Html.fromHtml("<strong>Question n°"+(position+1)+" :</strong> "+question)
        // The question already appears in the numbered line, so the separate question view is
        // emptied.
        view?.findViewById<TextView>(R.id.tvQuizQuestion)?.text = ""
        view?.findViewById<TextView>(R.id.tvQuizRep)?.text = Html.fromHtml("<strong>Réponse :</strong> "+reponse)

        return view
    }

    override fun getItem(position: Int): Any {
        return quizList[position]
    }

    override fun getItemId(position: Int): Long {
        return quizList[position].idQuiz!!.toLong()
    }

    override fun getCount(): Int {
        return quizList.count()
    }
}
