/*
 * Shows a list of client relations in a ListView, taken from a locally stored copy when one exists
 * and otherwise fetched from the server. onCreate reads the stored copy once. onViewCreated sets
 * up the request queue and request object, then either binds that copy or calls
 * getAllRelationClient. That method shows a wait dialog while the online request runs and stores
 * any non-empty result before binding it. When offline it reads the store again, and shows a toast
 * if nothing is there.
 */
package ci.smile.sodeci_mobile.fragments.detail

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.Toast

import ci.smile.sodeci_mobile.Adapters.RelationClientListAdapter
import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.entities.RelationClient
import ci.smile.sodeci_mobile.entities.requests.DataRelationClient
import ci.smile.sodeci_mobile.interfaces.RequestCallback
import ci.smile.sodeci_mobile.requests.RelationClientRequest
import ci.smile.sodeci_mobile.singleton.VolleySingleton
import ci.smile.sodeci_mobile.utils.Prefs
import ci.smile.sodeci_mobile.utils.Util
import ci.smile.sodeci_mobile.utils.isNetworkAvailable

import com.android.volley.RequestQueue
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.orhanobut.logger.Logger

import java.util.ArrayList

class ClientFragment : Fragment() {

    private var currentContext: Context? = null
    private var queue: RequestQueue? = null
    private var request: RelationClientRequest? = null
    var waitDialog: ProgressDialog? = null
    private var RelationClientList: List<RelationClient> = arrayListOf()
    /**
     * Gson type token for a collection of RelationClient, passed to Prefs.getData in both reads of
     * the "RelationClient" key so the stored entries come back as RelationClient elements.
     */
    private val relationType = object : TypeToken<Collection<RelationClient>>() {}.type
    private var savedRelationList: List<RelationClient>? = ArrayList()

    companion object {
        val TAG = ClientFragment::class.java.canonicalName
        var TITLE = "Relation Client"
            private set
        var TAG_TITLE = "type"
            private set
        // The title is placed in the arguments under TAG_TITLE. The default "Home" applies only
        // when the caller omits the parameter.
        fun newInstance(title: String? = "Home"): ClientFragment {
            val fragment = ClientFragment()
            val args = Bundle()
            args.putString(Companion.TAG_TITLE, title)
            fragment.arguments = args

            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        currentContext = context
        // Keeping the instance across configuration changes keeps the fields, including the list
        // read from storage, without reading them again.
        retainInstance = true
        savedRelationList = Prefs.getData("RelationClient", relationType)
        Logger.json(Gson().toJson(savedRelationList))

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_client, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // request must be built here, before getAllRelationClient runs, because that method calls
        // it through request?. and would silently send nothing if it were still null.
        queue = VolleySingleton.getInstance(activity!!).requestQueue
        request = RelationClientRequest(queue!!, activity!!)

        // The list comes from the cache read in onCreate. When nothing was stored, or the stored
        // list is empty, it is fetched from the server.
        if (savedRelationList != null && savedRelationList!!.isNotEmpty()) {
            setAdpater(savedRelationList!!)
        } else {
            getAllRelationClient()
        }

    }

    private fun getAllRelationClient() {

        val isNetworkAvailable = activity!!.isNetworkAvailable()

        if (isNetworkAvailable) {
            waitDialog = Util.WaitDialog(currentContext!!, "Chargement en cours ...")
            waitDialog?.show()
            val client = DataRelationClient("1", mutableListOf(RelationClient(null, null, null, null, null, null)))
            request?.get(client, object : RequestCallback<RelationClient> {
                override fun onSuccess(message: String, item: RelationClient?, items: List<RelationClient>?, count: Int) {
                    // The answer can arrive after the view is destroyed. Returning early keeps
                    // setAdpater's view!! from being reached with no view.
                    if (view == null) return
                    waitDialog?.dismiss()
                    items?.forEach {
                        Logger.json(Gson().toJson(it))
                        Log.d("XXXX", Gson().toJson(it))
                    }

                    // Only a non-empty result replaces the in-memory list and the stored copy, so
                    // an empty answer leaves the stored data and the screen unchanged.
                    if (items != null && items.isNotEmpty()) {
                        RelationClientList = items
                        Prefs.saveData("RelationClient", items)
                        setAdpater(RelationClientList)
                    }
                }

                // On failure the dialog closes and the server message is shown as a toast. The
                // stored list is not used as a fallback in this branch.
                override fun onError(message: String) {
                    waitDialog?.dismiss()
                    Log.e("Error", message)
                    Toast.makeText(currentContext, message, Toast.LENGTH_SHORT).show()
                }
            })
        } else {
            // The key is read again rather than reusing savedRelationList, so data saved after
            // onCreate, for example by an earlier successful fetch in this instance, is picked up.
            val relatedClientList = Prefs.getData("RelationClient", relationType) as MutableList<RelationClient>?
            if (relatedClientList != null && relatedClientList.isNotEmpty()) setAdpater(relatedClientList)
            else Util.showToatFromCenter(activity!!, "Donnée Indisponible", Toast.LENGTH_SHORT)
        }
    }

    /**
     * A new adapter is built on each call and set on lvRelationClient. view!! requires a live
     * view, which is why this is only called from onViewCreated or from the guarded callback. For
     * example, labels "Abonnement" and "Offre TV" leave only "Abonnement", since "offre tv"
     * contains "tv".
     */
    private fun setAdpater(relationClientList: List<RelationClient>) {
        // Entries whose label mentions "tv" are left out of the list
        val adapter = RelationClientListAdapter(currentContext!!, relationClientList.filter {
            !it.libelle!!.toLowerCase().contains("tv")
        })
        view!!.findViewById<ListView>(R.id.lvRelationClient)?.adapter = adapter
    }
}
