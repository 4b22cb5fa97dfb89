/*
 * Shows the list of services, using a copy cached in Prefs when one exists and otherwise fetching
 * it through ServiceRequest. onCreate builds the request queue and the request object before
 * onViewCreated chooses between the cache and the network. getAllService saves a non-empty server
 * reply under the TITLE key and hands it to setAdapter. setAdapter binds one adapter to both list
 * views and disables a list when it is tapped, before opening DetailActivity. onResume enables
 * both lists again when the user comes back.
 */
package ci.smile.sodeci_mobile.fragments.detail

import android.content.Context
import android.app.ProgressDialog
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.Toast

import ci.smile.sodeci_mobile.Adapters.ServiceAdapter
import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.activities.DetailActivity
import ci.smile.sodeci_mobile.entities.ServiceDto
import ci.smile.sodeci_mobile.entities.requests.DataService
import ci.smile.sodeci_mobile.interfaces.RequestCallback
import ci.smile.sodeci_mobile.requests.ServiceRequest
import ci.smile.sodeci_mobile.singleton.VolleySingleton
import ci.smile.sodeci_mobile.utils.isNetworkAvailable
import ci.smile.sodeci_mobile.utils.requireView
import ci.smile.sodeci_mobile.utils.Prefs
import ci.smile.sodeci_mobile.utils.Util
import ci.smile.sodeci_mobile.views.NonScrollListView

import com.android.volley.RequestQueue
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.orhanobut.logger.Logger

import java.lang.reflect.Type
import java.util.ArrayList

class ServiceFragment : Fragment() {

    // ADD INSTANCE
    companion object {
        var TITLE = "Service"
            private set
        var TAG_TITLE = "type"
            private set
        val TAG = ServiceFragment::class.java.canonicalName

        /**
         * The title goes into the arguments under TAG_TITLE. An explicit null is stored as null;
         * the "Home" default applies only when the argument is left out.
         */
        fun newInstance(title: String? = "Home"): ServiceFragment {
            val fragment = ServiceFragment()
            val bundle = Bundle()
            bundle.putString(TAG_TITLE, title)
            fragment.arguments = bundle
            return fragment
        }
    }

    // DECLARE THE  REQUESTS
    private var queue: RequestQueue? = null
    private var serviceRequest: ServiceRequest? = null

    // DECLARE THE LIST
    private var serviceList: MutableList<ServiceDto> = ArrayList()

    // DECLARE THE CONTEXT
    var currentContext: Context? = null
    var waitDialog: ProgressDialog? = null
    var savedService: MutableList<ServiceDto>? = ArrayList()

    // Type used to read the saved services
    private val serviceType: Type = object : TypeToken<Collection<ServiceDto>>() {

    }.type

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // The layout is inflated with no parent, so its root layout params are not resolved
        // against the container.
        return inflater.inflate(R.layout.fragment_service, null, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d("serviceContextBF", context.toString())
        // The same TITLE key is written by onSuccess, so once a list has been saved, every later
        // view creation shows it without a network call.
        savedService = Prefs.getData(TITLE,serviceType)


        // Without a cached list the services are fetched from the server.
        if (savedService != null && !savedService.isNullOrEmpty()) {
            // The non-null check just above makes the !! assertion hold.
            setAdapter(savedService!!)
        } else {
            Log.d("saved load ", "OK OK")
            getAllService()
        }

    }

    /**
     * onCreate runs before onViewCreated, so queue and serviceRequest are set before getAllService
     * can use them. The activity!! and context!! calls require the fragment to be attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("serviceContext", context.toString())
        // Initialise the context
        currentContext = context

        // FIRST INSTANTIATES THE REQUEST QUEUE
        queue = VolleySingleton.getInstance(activity!!).requestQueue

        // INSTANTIATE THE SERVICE REQUEST
        serviceRequest = ServiceRequest(queue!!, context!!)

        // The fragment instance is kept across configuration changes, so its fields survive while
        // the view is recreated.
        retainInstance = true

    }

    /*
    * METHODE QUI CHARGE LA LISTE DE TOUS LES SERVICES
    * */
    private fun getAllService() {

        // 1 VERFIER LA CONNEXION INTERNET
        if (activity?.isNetworkAvailable() == true) {

            // Show Wait
            waitDialog = Util.WaitDialog(currentContext!!, "Chargement des services en cours ...")
            // Both onSuccess and onError dismiss this dialog once the request finishes.
            waitDialog?.show()

            // INITIALE L'OBJET DATA
            val data = DataService(mutableListOf(ServiceDto()))

            // MAKE THE REQUEST
            serviceRequest?.getAllService(data, object : RequestCallback<ServiceDto> {
                override fun onSuccess(message: String, item: ServiceDto?, items: List<ServiceDto>?, count: Int) {
                    // If the fragment's view was destroyed before the reply arrived, the method
                    // returns without touching the UI.
                    if (view == null) return
                    // Dismiss the wait
                    waitDialog?.dismiss()

                    items?.forEach { s ->
                        Logger.json(Gson().toJson(s))
                        Log.d("XXXX",Gson().toJson(s))
                    }
                    Logger.json(Gson().toJson(items))
                    serviceList = items!!.toMutableList()
                    if (!serviceList.isNullOrEmpty()) {
                        // Only a non-empty reply is cached, so an empty reply leaves any earlier
                        // saved list in place.
                        Prefs.saveData(TITLE,items)
                        setAdapter(serviceList)
                    } else {
                        Util.showToatFromCenter(activity!!, "Aucun service disponible pour le moment!!!", Toast.LENGTH_LONG)
                    }
                }

                override fun onError(message: String) {
                    if (view == null) return
                    // Dismiss the wait
                    waitDialog?.dismiss()

                    // An error message that contains "vide", in any letter case, is reported as
                    // "no service available" rather than as a server failure.
                    if (message.toLowerCase().contains("vide")) {
                        Util.showToatFromCenter(activity!!, "Aucun Service disponible !", Toast.LENGTH_SHORT)
                    } else {
                        Util.showToatFromCenter(activity!!, "Serveur indisponible", Toast.LENGTH_SHORT)

                    }
                }
            })

        } else {
            // With no network, the method reads the cache again and shows it if it holds at least
            // one service. Otherwise it tells the user to check the connection.
            val services: MutableList<ServiceDto>? = Prefs.getData(TITLE,serviceType)
            if (!services.isNullOrEmpty()) {
                setAdapter(services)

            } else {
                Toast.makeText(currentContext, "Vérifier votre connexion internet", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The two list ids are looked up with safe calls. A layout that holds only one of them still
     * gets its adapter and click listener.
     */
    fun setAdapter(serviceList: MutableList<ServiceDto>) {
        Log.d("saved load ", "OK OK")
        val adapter = ServiceAdapter(currentContext!!, serviceList)
        requireView().findViewById<NonScrollListView>(R.id.lvServiceList)?.adapter = adapter
        requireView().findViewById<ListView>(R.id.lvServiceListLarge)?.adapter = adapter
        requireView().findViewById<NonScrollListView>(R.id.lvServiceList)?.setOnItemClickListener { parent, view, position, id ->
            requireView().findViewById<NonScrollListView>(R.id.lvServiceList)?.isEnabled = false
            Log.d("Items id", id.toString())
            // The adapter's item id is passed as a string to DetailActivity, together with
            // ServiceDetailFragment.TAG.
            DetailActivity.startActivity(currentContext!!,"Informations", ServiceDetailFragment.TAG,id.toString())

        }
        requireView().findViewById<ListView>(R.id.lvServiceListLarge)?.setOnItemClickListener { parent, view, position, id ->
            requireView().findViewById<ListView>(R.id.lvServiceListLarge)?.isEnabled = false
            Log.d("Items id", id.toString())
            DetailActivity.startActivity(currentContext!!,"Informations", ServiceDetailFragment.TAG, id.toString())
        }

    }

    override fun onResume() {
        super.onResume()
        // This re-enables the lists that a tap disabled before DetailActivity was opened.
        requireView().findViewById<NonScrollListView>(R.id.lvServiceList)?.isEnabled = true
        requireView().findViewById<ListView>(R.id.lvServiceListLarge)?.isEnabled = true
    }


}
