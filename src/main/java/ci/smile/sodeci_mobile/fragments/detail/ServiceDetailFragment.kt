/*
 * Shows the detail entries of one service as a vertical list. onCreate reads the arguments and
 * loads the cached services and detail entries from Prefs. onViewCreated then either shows the
 * cache or fetches from the network through getDetailService. A successful fetch replaces the
 * "DetailService" cache and goes to SetAdapter, which filters the entries by ID_SERVICE, builds an
 * AbonnementFragment for each one and binds the filtered list to list_service. isPush is
 * force-unwrapped in several places, so it must be non-null before any of these run.
 */
package ci.smile.sodeci_mobile.fragments.detail

import android.app.ProgressDialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import ci.smile.sodeci_mobile.Adapters.InfoContratAdapter
import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.entities.DetailService
import ci.smile.sodeci_mobile.entities.ServiceDto
import ci.smile.sodeci_mobile.entities.requests.DataDetailService
import ci.smile.sodeci_mobile.interfaces.RequestCallback
import ci.smile.sodeci_mobile.requests.DetailServiceRequest
import ci.smile.sodeci_mobile.singleton.VolleySingleton
import ci.smile.sodeci_mobile.utils.isNetworkAvailable
import ci.smile.sodeci_mobile.utils.Prefs
import ci.smile.sodeci_mobile.utils.Util

import com.android.volley.RequestQueue
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.orhanobut.logger.Logger

import kotlinx.android.synthetic.main.fragment_service_detail.*

class ServiceDetailFragment : Fragment() {

    // Initialisation des components
    private lateinit var infoContratAdapter: InfoContratAdapter
    var currentContext: Context? = null
    var waitDialog: ProgressDialog? = null
    private var queue: RequestQueue? = null

    // Cleared in onViewCreated and then appended to by SetAdapter, one entry per detail shown.
    private var abonnementFragments = mutableListOf<AbonnementFragment>()

    // Full generic collection types, so that Prefs.getData knows the element type of each stored
    // list.
    private val detailServiceType = object : TypeToken<Collection<DetailService>>() {}.type
    private val serviceType = object : TypeToken<Collection<ServiceDto>>() {}.type


    // Never null; it stays empty unless onCreate takes it from the cache, and an empty value makes
    // onViewCreated fetch.
    private var savedServiceDetail: List<DetailService> = ArrayList()
    private var savedServiceDetailPush: List<DetailService>? = ArrayList()

     var savedService: List<ServiceDto>? = ArrayList()

    private var ID_SERVICE: String? = null
    private var detailServiceRequest: DetailServiceRequest? = null

    // Null only when the fragment has no arguments; newInstance always stores a value.
    private var isPush: Boolean? = false
    // Only the exact value "oui" marks a push that must refetch a single content.
    private var toUpdate: String? = "non"
    private var idContent: String? = ""



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        currentContext = context
        // Kept as a string because SetAdapter compares it with the string form of idServiceDto.
        ID_SERVICE = arguments?.getString(TAG_ID, null)
        Log.d("IDSERVICE =", ID_SERVICE)
        isPush = arguments?.getBoolean(TAG_PUSH)
        toUpdate = arguments?.getString(TAG_UPDATE)
        idContent = arguments?.getString(TAG_ID_CONTENT)

        savedService = Prefs.getData("Service", serviceType)

        // Init DetailService
        val cachedDetail = Prefs.getData("DetailService", detailServiceType) as List<DetailService>?
        savedServiceDetailPush = Prefs.getData("DetailService", detailServiceType)

        // A normal opening uses the cache only when it is non-empty; otherwise savedServiceDetail
        // stays empty and onViewCreated fetches.
        if (cachedDetail != null && cachedDetail.isNotEmpty() && !isPush!!) {
            savedServiceDetail = cachedDetail
            retainInstance = true
        }
        // A push opening takes the cache even when it is empty, but a missing cache closes the
        // activity.
        if (isPush!!) {
            if (savedServiceDetailPush != null) {
                savedServiceDetail = savedServiceDetailPush!!
            } else {
                Util.showToatFromCenter(activity!!, "Contenu du Service indisponible!")
                activity!!.finish()
            }

        }
        retainInstance = true // retain

    }// onCreate

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_service_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.queue = VolleySingleton.getInstance(this.activity!!).requestQueue
        detailServiceRequest = DetailServiceRequest(this.queue!!, context!!)

        abonnementFragments = mutableListOf()


        // For example, a non-empty cache with isPush true and toUpdate "oui" fetches again, a
        // non-empty cache in any other case is shown directly, and an empty cache fetches whenever
        // a network is available.
        if (savedServiceDetail != null && savedServiceDetail.isNotEmpty()) {
            if ( isPush!! && toUpdate == "oui") {
                if (activity != null && isNetworkAvailable(activity!!)) {
                    getDetailService(ID_SERVICE!!)
                } else
                    Util.showToatFromCenter(activity!!, "Veuillez vérifier votre connexion internet !", Toast.LENGTH_SHORT)
            } else {
                SetAdapter(savedServiceDetail)
                Log.d("icicicic", "HOOOOOP")
                Log.d("IDSERV", ID_SERVICE)
            }
        } else {
            if (activity != null && isNetworkAvailable(activity!!))
                getDetailService(ID_SERVICE!!)
            else
                Util.showToatFromCenter(activity!!, "Veuillez vérifier votre connexion internet !", Toast.LENGTH_SHORT)
        }
    }

    private fun getDetailService(idService: String) {

        // The dialog is shown before the request and dismissed in both onSuccess and onError.
        waitDialog = Util.WaitDialog(currentContext!!, "Chargement des détails en cours ...")
        // Affiche le dialog d'attente
        if (waitDialog != null) waitDialog!!.show()
        val service: DataDetailService
        // A push update asks for one detail by idContent (for example "42" becomes 42), so
        // idContent must be numeric. Any other call sends a null id.
        if (isPush!! && toUpdate == "oui") {
            service = DataDetailService("1", mutableListOf(DetailService(idDetailService = idContent?.toInt())))
        } else {
            service = DataDetailService("1", mutableListOf<DetailService>(DetailService(idDetailService = null)))

        }
        // appel de la requete
        detailServiceRequest?.getAllDetailService(service, object : RequestCallback<DetailService> {

            override fun onSuccess(message: String, item: DetailService?, items: List<DetailService>?, count: Int) {
                if (waitDialog != null) waitDialog!!.dismiss()

                items?.forEach {
                    Logger.json(Gson().toJson(it))
                    Log.d("XXXX", Gson().toJson(it))
                }

                // A null or empty result leaves both the cache and the list unchanged; a non-empty
                // result replaces the whole cache.
                if (items != null && items.isNotEmpty()) { // ajout dans le cache
                    Prefs.saveData("DetailService",
                            items)
                    SetAdapter(items)
                }
            }

            override fun onError(message: String) {
                if (waitDialog != null) waitDialog!!.dismiss()
                Toast.makeText(currentContext, message, Toast.LENGTH_SHORT).show()
            }
        })
    }

    fun SetAdapter(detailServiceList: List<DetailService>) {

        Logger.d("CURRENT DETAIL")
        Logger.json(detailServiceList.toString())

        // In push mode the service id comes from the "servicePushId" preference, overriding the id
        // given in the arguments.
        if (isPush!!) {
            ID_SERVICE = Prefs.getData("servicePushId", object : TypeToken<String>() {}.type)
            Logger.d("CURRENT SERVICE ID "+ ID_SERVICE)
        }


        Log.d("NOPUSH", "OOOOOK")


        // Matching is done on strings. For example, idServiceDto 7 matches ID_SERVICE "7", and a
        // null idServiceDto becomes "null".
        val detailServ = detailServiceList.filter { "${(it.idServiceDto)}" == ID_SERVICE }

        // Creation dda l'adaptater
        val linearLayoutManager = LinearLayoutManager(activity)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL

        detailServ.forEach {
            // serviceDto is force-unwrapped, so every matching entry must carry one.
            Logger.d("LIBELLE +"+it.serviceDto!!.libelleService)


            // The flag overload of Html.fromHtml exists from API 24 (N); older devices use the
            // single-argument form. The message is wrapped in a justified div, and toString()
            // drops the markup, leaving plain text.
            val sp = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                Html.fromHtml("<div style=\"text-align:justify\">" + it.message + "</div>", Html.FROM_HTML_MODE_LEGACY).toString()
            } else {
                Html.fromHtml("<div style=\"text-align:justify\">" + it.message + "</div>").toString()
            }
            Logger.d(it.message)

            abonnementFragments.add(AbonnementFragment.newInstance(it.serviceDto?.libelleService, it.questionDetailService, sp, "${it.idDetailService}", it.urlShare))

        }


        // filter returns an ArrayList at runtime, so the cast succeeds. activity must be attached
        // at this point.
        infoContratAdapter = InfoContratAdapter(detailServ as MutableList<DetailService>, activity!!)
        list_service?.layoutManager = linearLayoutManager
        list_service?.adapter = infoContratAdapter

    }

    companion object {
        val STATE_FRAGMENT_TAG = "state:Service detail"
        val TITLE = "Service Detail"
        val TAG_TITLE = "type"
        val TAG_ID = "ID_SERVICE"
        val TAG_PUSH = "push"
        val TAG_UPDATE = "toUpdate"
        val TAG_ID_CONTENT = "idContent"
        val TAG = ServiceDetailFragment::class.java.canonicalName


        /**
         * push is force-unwrapped, so callers must not pass null. Each value is stored under the
         * key that onCreate reads back.
         */
        fun newInstance(title: String? = "Home", idService: String? = null, push: Boolean? = false, toUpdate: String? = "", idContent: String? = ""): ServiceDetailFragment {
            val fragment = ServiceDetailFragment()
            val args = Bundle()
            args.putString(TAG_TITLE, title)
            args.putString(TAG_ID, idService)
            args.putBoolean(TAG_PUSH, push!!)
            args.putString(TAG_UPDATE, toUpdate)
            args.putString(TAG_ID_CONTENT, idContent)
            fragment.arguments = args
            return fragment
        }
    }
}
