/*
 * Shows the saved invoices in a list. In onCreate it reads a list of HydraMemberItem from Prefs
 * under the key "FactureList". Once onCreateView has inflated the layout, onViewCreated hands that
 * list to a FactureListeAdapter on the ListView. If nothing is stored, or the list is empty, the
 * ListView gets no adapter.
 */
package ci.smile.sodeci_mobile.fragments.detail

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import ci.smile.sodeci_mobile.Adapters.FactureListeAdapter
import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.entities.requests.paiement.HydraMemberItem
import ci.smile.sodeci_mobile.utils.Prefs
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class FactureListeFragment : Fragment() {
    var factureList: List<HydraMemberItem>? = ArrayList()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The anonymous TypeToken keeps the full generic type List<HydraMemberItem>, which is then
        // passed to Prefs.getData.
        val listType: Type =
            object : TypeToken<List<HydraMemberItem>?>() {}.getType()
        factureList = Prefs.getData("FactureList", listType)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_facture_liste, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A null list and an empty list both skip setAdapter, so the ListView stays without an
        // adapter.
        if (factureList != null)if(!factureList.isNullOrEmpty())
        setAdapter(factureList!!)

    }

    private fun setAdapter(listFactur: List<HydraMemberItem>) {

        val factureAdapter = FactureListeAdapter(listFactur)

        // view!! needs the view from onCreateView to exist, which holds when this runs from
        // onViewCreated.
        view!!.findViewById<ListView>(R.id.lvFactureListe)

            ?.let { it.adapter = factureAdapter }

    }

    companion object {
        val TITLE = "Mes Factures"
        val TAG_TITLE = "type"
        val TAG = FactureListeFragment::class.java.canonicalName
        /**
         * The title defaults to TITLE and is stored in the arguments under TAG_TITLE.
         */
        fun newInstance(
            title: String? = TITLE
        ): FactureListeFragment {
            val fragment = FactureListeFragment()
            val args = Bundle()
            args.putString(TAG_TITLE, title)
            fragment.arguments = args
            return fragment
        }
    }

}
