/*
 * Displays one network information item whose title, date line, HTML content and id come from the
 * fragment's arguments. newInstance packs these values into a Bundle under the companion's keys.
 * onCreate reads them back into fields, and onViewCreated writes them into the layout, rendering
 * the content as HTML.
 */
package ci.smile.sodeci_mobile.fragments.detail

import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import ci.smile.sodeci_mobile.R

class DetailInfoReseauFragment : Fragment() {

    private var titre: String = ""
    private var sousTitre: String = ""
    private var contenu: String = ""
    private var id: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments must already be set, as newInstance does, and must hold these keys, or the
        // non-null fields cannot be filled.
        titre = arguments!!.getString(TITRE)
        contenu = arguments!!.getString(CONTENU)
        sousTitre = arguments!!.getString(SOUS_TITRE)
        id = arguments!!.getString(ID)

        // Keeps this instance across configuration changes, so the fields read here survive when
        // the activity is recreated.
        retainInstance = true

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_info_reseau_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.view!!.findViewById<TextView>(R.id.tvInfoDetailTitle).text = titre
        // Html.fromHtml makes markup in contenu show as styled text rather than raw tags.
        this.view!!.findViewById<TextView>(R.id.tvInfoDetailContent).text = Html.fromHtml(contenu)
        this.view!!.findViewById<TextView>(R.id.tvInfoDetailDate).text = sousTitre

    }

    companion object {

        val TAG = DetailInfoReseauFragment::class.java.canonicalName
        var TITRE = "TITRE"
        var SOUS_TITRE = "SOUS_TITRE"
        var CONTENU = "CONTENU"
        var ID = "id"

        fun newInstance(titre: String? = "Inconnu",
                        date: String? = "inconnu",
                        contenu: String? = "Inconnu",
                        id: String? = ""): DetailInfoReseauFragment {
            val fragment = DetailInfoReseauFragment()
            val args = Bundle()
            args.putString(TITRE, titre)
            // The date is stored under SOUS_TITRE and later shown in tvInfoDetailDate.
            args.putString(SOUS_TITRE, date)
            args.putString(CONTENU, contenu)
            args.putString(ID, id)
            fragment.arguments = args
            return fragment
        }
    }
}
