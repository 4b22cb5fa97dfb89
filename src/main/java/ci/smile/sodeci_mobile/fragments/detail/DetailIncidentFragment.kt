/*
 * Shows the details of one incident loaded from saved preferences rather than from the fragment's
 * arguments. onCreate loads an Incident from Prefs under the key "currentSauve" and copies its
 * fields into five strings. onViewCreated then writes those strings into the layout's TextViews,
 * so onCreate must run first. When nothing is found, every string stays empty and the screen shows
 * blank fields.
 */
package ci.smile.sodeci_mobile.fragments.detail

import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.entities.models.Incident
import ci.smile.sodeci_mobile.utils.Prefs

import com.google.gson.reflect.TypeToken

class DetailIncidentFragment : Fragment() {

    private var savedIncident: Incident? = null
    private var TITRE: String = ""
    private var DATE: String = ""
    private var LIEU: String = ""
    private var NUMERO: String = ""
    private var DESC: String = ""
    /**
     * Gson type token for Incident, passed to Prefs so the stored data can be read back as that
     * class.
     */
    private val incidentType = object : TypeToken<Incident>() {}.type

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        savedIncident = Prefs.getData("currentSauve", incidentType)

        if(savedIncident != null){
            Log.d("detal incident","okkkkkkkkkk")
            TITRE = savedIncident!!.titreIncident
            // Date and time are joined with one space, e.g. a date of 12/03 and a time of 14:30
            // give "12/03 14:30".
            DATE = "${savedIncident!!.dateIncident} ${savedIncident!!.heureIncident}"
            LIEU = savedIncident!!.lieuxIncident
            NUMERO = savedIncident!!.contacts
            DESC = savedIncident!!.descriptionIncident
        }else{
            Log.d("detal incident","Rien")
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_detail_incident, container, false)
    }




    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Fills each TextView from the strings set in onCreate; if no incident was saved, each one
        // gets an empty string.
        this.view!!.findViewById<TextView>(R.id.tvDetIncCont).text = NUMERO
        this.view!!.findViewById<TextView>(R.id.tvDetIncDesc).text = DESC
        this.view!!.findViewById<TextView>(R.id.tvDetIncHeure).text = DATE
        this.view!!.findViewById<TextView>(R.id.tvDetIncLieu).text = LIEU
        this.view!!.findViewById<TextView>(R.id.tvDetIncTitre).text = TITRE

    }

    companion object {

        val TAG = DetailIncidentFragment::class.java.canonicalName
        var TITLE: String = "Détail Alerte Photo"
        var TAG_TITLE: String = "type"

        /**
         * The title is stored in the arguments under TAG_TITLE ("type") and defaults to "Home".
         */
        fun newInstance(title: String? = "Home"): DetailIncidentFragment {
            val detailIncidentFragment = DetailIncidentFragment()
            val args = Bundle()
            args.putString(TAG_TITLE, title)
            detailIncidentFragment.arguments = args
            return detailIncidentFragment
        }
    }
}
