/*
 * Binds a list of RubriqueBonReflexe entries to AdapterView rows, each showing the entry's label.
 * Entries whose label contains QUIZ, ignoring case, show a quiz icon in place of the default icon.
 * getCount, getItem and getItemId all read the same list by position.
 */
package ci.smile.sodeci_mobile.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.entities.RubriqueBonReflexe

class RubriqueReflexeAdpter (val context : Context, private var rubriqueReflexeList: List<RubriqueBonReflexe>) : BaseAdapter() {


    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        // A fresh row is inflated on every call and convertView is ignored, so the icon visibility
        // set below never carries over to another position and needs no reset. parent must be
        // non-null.
        val view = LayoutInflater.from(parent!!.context).inflate(R.layout.item_rubrique_reflexe, null)
        val libelleRubrique = view.findViewById<TextView>(R.id.tvRubriqueReflexionLibelle)
        val colIcone = view.findViewById<View>(R.id.tvRubriqueReflexionIc)
        val quizIcone = view.findViewById<View>(R.id.tvRubriqueReflexionIc2)

        if (libelleRubrique != null){
            libelleRubrique.text =rubriqueReflexeList.get(position).libelleRubriqueBonReflexe
        }
        // Quiz sections get their own icon
        if (rubriqueReflexeList.get(position).libelleRubriqueBonReflexe!!.toUpperCase().contains("QUIZ")){
            colIcone.visibility = View.GONE
            quizIcone.visibility = View.VISIBLE
        }
        return view
    }

    override fun getItem(position: Int): Any {
        return rubriqueReflexeList.get(position)
    }

    override fun getItemId(position: Int): Long {
        // The id must be non-null and is converted to Long.
        return rubriqueReflexeList.get(position).idRubriqueBonReflexe!!.toLong()
    }

    override fun getCount(): Int {
        return rubriqueReflexeList.size
    }
}
