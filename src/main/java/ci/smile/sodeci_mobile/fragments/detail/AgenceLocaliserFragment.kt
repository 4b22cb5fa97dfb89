/*
 * Lists agencies in a vertical RecyclerView, using data cached in Prefs under the key "AllAgence".
 * onCreate loads that cache through the Gson type agenceType, and onViewCreated binds it through
 * setAdpter. When the cache is null or empty, the hosting activity is finished instead of showing
 * an empty list. getAllAgence holds the network path: it shows a wait dialog, fetches all agencies
 * through AgenceRequest, writes a non-empty result back to the same Prefs key and binds it. When
 * offline, it falls back to the cached list.
 */
package ci.smile.sodeci_mobile.fragments.detail

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import ci.smile.sodeci_mobile.Adapters.AgenceAdpter
import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.entities.Agence
import ci.smile.sodeci_mobile.interfaces.RequestCallback
import ci.smile.sodeci_mobile.requests.AgenceRequest
import ci.smile.sodeci_mobile.singleton.VolleySingleton
import ci.smile.sodeci_mobile.utils.isNetworkAvailable
import ci.smile.sodeci_mobile.utils.requireView
import ci.smile.sodeci_mobile.utils.Prefs
import ci.smile.sodeci_mobile.utils.Util

import com.android.volley.RequestQueue
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.orhanobut.logger.Logger

class AgenceLocaliserFragment : Fragment() {

    private var queue: RequestQueue? = null;

    private var currentContext: Context? = null;

    private var agenceRequest: AgenceRequest? = null;

    var waitDialog: ProgressDialog? = null

    /**
     * Holds the last non-empty list received from the network in getAllAgence.
     */
    private var agenceList: List<Agence> =  ArrayList<Agence>();

    /**
     * Cached copy read in onCreate; null when Prefs has nothing stored.
     */
    private var agenceSaved: List<Agence>? = ArrayList<Agence>();

    /**
     * Gson needs this runtime generic type to rebuild a collection of Agence objects rather than
     * untyped maps.
     */
    val agenceType = object : TypeToken<Collection<Agence>>() {}.type;

    companion object {
        val TITLE = "Nos Agence"
        val TAG_TITLE = "type"
        val TAG: String? = AgenceLocaliserFragment::class.java.canonicalName

        fun newInstance(

                title: String? = "Home"
        ): AgenceLocaliserFragment {
            val fragment = AgenceLocaliserFragment()

            val args = Bundle()

            args.putString(TAG_TITLE, title)


            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Shares the app-wide Volley queue; a context must be attached here or !! throws.
        this.queue = VolleySingleton.getInstance(context!!).requestQueue
        this.agenceRequest = AgenceRequest(queue!!, context!!);

        retainInstance = true

        currentContext = context

        // Read once per instance; because the instance is retained, the cache is not reloaded on
        // rotation.
        this.agenceSaved = Prefs.getData("AllAgence",agenceType);


    }

    /**
     * Keeps currentContext on the context of the latest attach, which setAdpter passes to the
     * layout manager.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        currentContext = context
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_agence_localiser, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // Example: a cache of 3 agencies shows 3 rows, while an empty list or a missing key closes
        // the screen.
        if (this.agenceSaved != null && this.agenceSaved!!.isNotEmpty())
        {
            setAdpter(this.agenceSaved!!);

        } else {
            activity?.finish();
        }


    }

    private fun getAllAgence() {

        if (this.activity != null && this.activity!!.isNetworkAvailable()) {

                // The dialog is dismissed in both onSuccess and onError, so it comes down on
                // either reply.
                waitDialog = Util.WaitDialog(context!!, "Chargement des Agences en cours ...");
                waitDialog?.show()
                this.agenceRequest?.getAllAgence(object : RequestCallback<Agence> {
                    override fun onSuccess(message: String, item: Agence?, items: List<Agence>?, count: Int) {

                        waitDialog?.dismiss();


                        if (items != null) {
                            // Each agency is logged as JSON, once through Logger and once through
                            // Log.
                            for (item in items) {
                                Logger.json(Gson().toJson(item));
                                Log.d("XXXX",Gson().toJson(item));
                            }

                        }

                        // items must be non-null here; an empty list shows a toast and leaves the
                        // rows already on screen in place.
                        if (items!!.isNotEmpty()) {

                            agenceList = items;

                            // Saving under the same key that onCreate reads lets the next opening
                            // of this screen use the list offline.
                            Prefs.saveData("AllAgence", agenceList)

                            setAdpter(agenceList);
                        } else {
                            Util.showToatFromCenter(activity!!, "Aucune rubrique disponible", Toast.LENGTH_LONG);
                        }

                    }

                    override fun onError(message: String) {
                        waitDialog?.dismiss();

                        Util.showToatFromCenter(activity!!, message);
                    }
                })
        } else {
                // Offline path: re-reads the cache, and when nothing is stored no adapter is set.
                val agences = Prefs.getData("AllAgence", agenceType) as List<Agence>?

                if (agences != null)
                    setAdpter(agences)
        }
    }

    /**
     * Builds a fresh adapter on every call, so a new list replaces the old rows entirely rather
     * than merging with them.
     */
    private fun setAdpter(agenceList:List<Agence>)
    {

        val adapter = AgenceAdpter(agenceList);

        val recyclerView = requireView().findViewById(R.id.agence_recyclerview) as RecyclerView?

        if (recyclerView != null) {
            // A vertical, non-reversed layout; currentContext comes from onAttach or onCreate.
            recyclerView.layoutManager=LinearLayoutManager(currentContext,LinearLayoutManager.VERTICAL,false);
        }

        val recyclerView2 = requireView().findViewById(R.id.agence_recyclerview) as RecyclerView?

        if (recyclerView2 != null) {
            recyclerView2.adapter=adapter;
        }

        Log.d("OUUUH","ICI");


    }
}
