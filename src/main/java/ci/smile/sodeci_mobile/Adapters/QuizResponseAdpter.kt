/*
 * Adapts a quiz's answer choices for a list view, one row per ChoixReponsesItem showing its
 * libelleResponse text, each row a newly inflated item_quiz view.
 */
package ci.smile.sodeci_mobile.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.entities.ChoixReponsesItem

class QuizResponseAdpter(quizPropositionList: List<ChoixReponsesItem>): BaseAdapter(){
    private var quizPropositionList: List<ChoixReponsesItem> = ArrayList()

    init {
        this.quizPropositionList = quizPropositionList
    }
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View = LayoutInflater.from(parent?.context).inflate(R.layout.item_quiz, parent, false)
        view.findViewById<TextView>(R.id.tvQuizProp).text = quizPropositionList[position].libelleResponse
        return view
    }

    override fun getItem(position: Int): Any {
        return quizPropositionList[position]
    }

    override fun getItemId(position: Int): Long {
        // The row id is the choice's idResponse, so a click handler can identify the choice by id;
        // a null idResponse throws.
        return quizPropositionList[position].idResponse!!.toLong()
    }

    override fun getCount(): Int {
        return quizPropositionList.count()
    }
}
