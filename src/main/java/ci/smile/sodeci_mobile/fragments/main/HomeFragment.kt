/*
 * Shows the home menu of tiles and decides, per tile, whether to open a detail screen from cached
 * data or fetch fresh data first. Every data tile (services, client relations, bon réflexes,
 * agencies, network info) reloads its cached list and a status int from Prefs when tapped. If the
 * device is online and either the shared "REFRESH" value is 1 or the section status is 0, it
 * starts a fetch and returns; otherwise it opens DetailActivity from the cache or shows a toast.
 * Each fetch callback writes the list and status back to Prefs and opens the matching fragment tag
 * itself. The request helpers built in onCreate share one Volley queue, and the per-section
 * *IsRefreshed flags let one click after a successful fetch skip the network.
 */
package ci.smile.sodeci_mobile.fragments.main

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.activities.DetailActivity
import ci.smile.sodeci_mobile.bus.SendClickEvent
import ci.smile.sodeci_mobile.entities.Agence
import ci.smile.sodeci_mobile.entities.InfoReseaux
import ci.smile.sodeci_mobile.entities.Quiz
import ci.smile.sodeci_mobile.entities.RelationClient
import ci.smile.sodeci_mobile.entities.RubriqueBonReflexe
import ci.smile.sodeci_mobile.entities.ServiceDto
import ci.smile.sodeci_mobile.entities.requests.DataInfoReseaux
import ci.smile.sodeci_mobile.entities.requests.DataQuiz
import ci.smile.sodeci_mobile.entities.requests.DataRelationClient
import ci.smile.sodeci_mobile.entities.requests.DataRubriqueBonReflexe
import ci.smile.sodeci_mobile.entities.requests.DataService
import ci.smile.sodeci_mobile.fragments.detail.ClientFragment
import ci.smile.sodeci_mobile.fragments.detail.IncidentFragment
import ci.smile.sodeci_mobile.fragments.detail.InfoReseauFragment
import ci.smile.sodeci_mobile.fragments.detail.LocaliserAgenceFragment
import ci.smile.sodeci_mobile.fragments.detail.PaiementFragment
import ci.smile.sodeci_mobile.fragments.detail.ReflexeFragment
import ci.smile.sodeci_mobile.fragments.detail.ServiceFragment
import ci.smile.sodeci_mobile.interfaces.RequestCallback
import ci.smile.sodeci_mobile.requests.AgenceRequest
import ci.smile.sodeci_mobile.requests.BonReflexeRequest
import ci.smile.sodeci_mobile.requests.FlashInfoRequest
import ci.smile.sodeci_mobile.requests.InfoReseauxRequest
import ci.smile.sodeci_mobile.requests.QuizRequest
import ci.smile.sodeci_mobile.requests.RelationClientRequest
import ci.smile.sodeci_mobile.requests.ServiceRequest
import ci.smile.sodeci_mobile.singleton.VolleySingleton
import ci.smile.sodeci_mobile.utils.Prefs
import ci.smile.sodeci_mobile.utils.Util
import ci.smile.sodeci_mobile.utils.isNetworkAvailable
import ci.smile.sodeci_mobile.utils.requireView

import com.android.volley.RequestQueue
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.orhanobut.logger.Logger

import java.lang.reflect.Type

import org.greenrobot.eventbus.EventBus

/**
 * Home menu fragment; all its state is per instance, and the cached lists live in Prefs so they
 * outlive it.
 */
class HomeFragment : Fragment() {


    /**
     * Captured in onCreate and used by dialogs and toasts inside network callbacks, which run
     * after the click that started them.
     */
    private var currentContext: Context? = null
    /**
     * Reloaded from Prefs key "REFRESH" on every data-tile click; a value of 1 forces a fetch for
     * any section whose flag below is false.
     */
    private var refreshStatus: Int?=0
    /**
     * Mirrors Prefs "RelationClientStat". The fetch callbacks write 1 after storing data or
     * getting a "vide" error, and 0 after an empty result or another error; 0 makes the next
     * online click refetch.
     */
    private var relationStat: Int? = 1
    /**
     * Mirrors Prefs "ServiceStat"; same meaning as relationStat, but a "vide" error leaves it
     * unchanged.
     */
    private var serviceStat: Int? = 1
    /**
     * Mirrors Prefs "RubriqueBonReflexeStat"; written by getBonReflexe.
     */
    private var bonReflexeStat: Int?=1
    /**
     * Mirrors Prefs "InfoReseauxStat"; written by getInfoReseauData.
     */
    private var infoStat: Int? = 1
    /**
     * Mirrors Prefs "AllAgenceStat"; written by getAllAgence, which leaves it unchanged when a
     * fetch succeeds with an empty list.
     */
    private var agenceStat: Int? = 1
    var resumNumber: Int = 0
    /****Requests****/
    private var request: RelationClientRequest? = null
    /**
     * Like the other request helpers here, it is created in onCreate on the shared queue and is
     * null until then; the ?. calls make a fetch a silent no-op in that window.
     */
    private var serviceRequest: ServiceRequest? = null
    private var reflexeRequest: BonReflexeRequest? = null
    private var agenceRequest: AgenceRequest? = null
    private var infoReseauxRequest: InfoReseauxRequest? = null
    private var flashInfoRequest: FlashInfoRequest? = null
    private var quizRequest: QuizRequest? = null
    /*****Types*****/
    private var relationType: Type = object : TypeToken<Collection<RelationClient>>() {}.type
    private val serviceType: Type = object : TypeToken<Collection<ServiceDto>>() {}.type
    private val reflexeType: Type = object : TypeToken<Collection<RubriqueBonReflexe>>() {}.type
    private val agenceType: Type = object : TypeToken<Collection<Agence>>() {}.type
    private val infoReseauType: Type = object : TypeToken<Collection<InfoReseaux>>() {}.type

    /*****Saved Data******/
    private var savedRelation: MutableList<RelationClient>? = mutableListOf()
    /**
     * Snapshots of the Prefs caches, refreshed on each click and also read by the error callbacks
     * to decide whether a cached screen can be shown.
     */
    private var savedService: MutableList<ServiceDto>? = mutableListOf()
    private var savedBonReflexe: MutableList<RubriqueBonReflexe>? = mutableListOf()
    private var savedAgence: MutableList<Agence>? = mutableListOf()
    /**
     * Starts as null rather than empty, but the null-and-isEmpty checks treat both the same as no
     * cache.
     */
    private var savedInfoReseaux: MutableList<InfoReseaux>? = null
    /**
     * Set to true when a fetch has just stored data and opened the screen. The next click then
     * opens from cache without a fetch and clears the flag. Example with REFRESH=1: the first
     * click fetches, the second opens the cache, the third fetches again.
     */
    private var serviceIsRefreshed = false
    private var relationIsRefreshed = false
    private var agenceIsRefreshed = false
    private var reflexeIsRefreshed = false
    private var infoIsRefreshed = false


    /**
     * The app-wide Volley queue; it is passed to every request helper, so their requests share one
     * queue.
     */
    private var queue: RequestQueue? = null

    /**
     * Sets up the context and request helpers before any view exists, so every tile listener can
     * rely on them; context!! and activity!! assume the fragment is already attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        currentContext=context
        val dialog = Util.WaitDialog(context!!, "Chargement des données, merci de patienter...")
        dialog.show()
        // The singleton is obtained from the activity, and the queue it holds is shared by every
        // helper built below.
        queue = VolleySingleton.getInstance(this.activity!!).requestQueue
        request = RelationClientRequest(queue!!, activity!!)
        serviceRequest = ServiceRequest(queue!!, activity!!)
        reflexeRequest = BonReflexeRequest(queue!!, activity!!)
        agenceRequest = AgenceRequest(queue!!, activity!!)
        infoReseauxRequest = InfoReseauxRequest(queue!!, activity!!)
        flashInfoRequest = FlashInfoRequest(queue!!, activity!!)
        quizRequest = QuizRequest(queue!!, activity!!)
        dialog.dismiss()
        Log.d("CREATE","GOME")

    }


    /**
     * Inflates the home layout without attaching it, because the fragment manager adds the
     * returned view to the container.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_home, container, false)

    }

    /**
     * Wires one click listener per tile. Data tiles follow the fetch-or-cache flow described
     * above; payment, photo and video tiles act directly.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Log.d("STATUS",refreshStatus.toString())

        Log.d("serviceStat",serviceStat.toString())
        val serviceLinearLayout = requireView().findViewById<ConstraintLayout>(R.id.llService)
        serviceLinearLayout?.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                // Read fresh on each click so that lists saved by a finished fetch callback, or by
                // other screens, are seen here.
                savedService = Prefs.getData("Service", serviceType)

                Logger.d("savedSservice", savedService.toString())


                serviceStat = Prefs.getData("ServiceStat", object : TypeToken<Int>() {}.type)

                refreshStatus = Prefs.getData("REFRESH", object : TypeToken<Int>() {}.type)
                Logger.d("refreshStatus "+refreshStatus.toString())
                // When offline the fetch step is skipped entirely and the click falls through to
                // the cached list, whatever the status values say.
                if (isNetworkAvailable(activity!!)) {

                    // A fetch is needed when a global refresh is requested or the last service
                    // fetch left ServiceStat at 0.
                    if (refreshStatus == 1 || serviceStat == 0) {
                        // A fetch just succeeded, so this click uses the list it stored instead of
                        // hitting the network again.
                        if (serviceIsRefreshed) {


                        } else {
                            getServiceData()
                            Log.d("ICI", "SERVICE")
                            // The fetch callback opens the screen or shows a message, so the click
                            // must stop here to avoid opening it twice.
                            return
                        }
                    }
                }

                // Reached when offline, when no refresh is needed, or right after a successful
                // fetch; only a non-empty cache opens the screen.
                if (savedService != null && !savedService!!.isEmpty()) {
                    // Cleared so that the following click refetches if REFRESH or ServiceStat
                    // still asks for it.
                    serviceIsRefreshed = false
                    DetailActivity.startActivity(
                        activity!!,
                        getString(R.string.title_service),
                        ServiceFragment.TAG
                    )

                } else {
                    // Shown both when offline with no cache and when online with an empty cache
                    // and no refresh pending.
                    Toast.makeText(
                        currentContext!!,
                        "Veuillez vérifier votre connexion internet!", Toast.LENGTH_LONG
                    ).show()

                }

            }
        })

        val clientLinearLayout = requireView().findViewById<ConstraintLayout>(R.id.llClient)
        // Same fetch-or-cache flow as the service tile, using the RelationClient keys and
        // getRelationClient.
        clientLinearLayout?.setOnClickListener(object : View.OnClickListener {


            override fun onClick(v: View?) {

                savedRelation = Prefs.getData("RelationClient", relationType)
                relationStat=Prefs.getData("RelationClientStat", object : TypeToken<Int>() {}.type)

                refreshStatus = Prefs.getData("REFRESH", object : TypeToken<Int>() {}.type)
                Logger.d("RELATIONSTA",relationStat.toString())
                if (isNetworkAvailable(activity!!)) {


                    if (refreshStatus == 1 || relationStat==0) {
                        if (relationIsRefreshed) {


                        } else {

                            getRelationClient()

                            return
                        }
                    }


                }

                if (savedRelation != null && !savedRelation!!.isEmpty()) {
                    relationIsRefreshed = false
                    DetailActivity.startActivity(
                        activity!!,
                        getString(R.string.title_client),
                        ClientFragment.TAG
                    )

                } else {

                    Toast.makeText(
                        currentContext!!,
                        "Veuillez vérifier votre connexion internet!", Toast.LENGTH_LONG
                    ).show()

                }


            }
        })

        val reflexeLinearLayout = requireView().findViewById<ConstraintLayout>(R.id.llReflexe)
        // Same flow for bon réflexes; a needed refresh also reloads the quiz list in the
        // background.
        reflexeLinearLayout?.setOnClickListener(object : View.OnClickListener {


            override fun onClick(v: View?) {


                savedBonReflexe =  Prefs.getData("RubriqueBonReflexe", reflexeType)
                bonReflexeStat=Prefs.getData("RubriqueBonReflexeStat", object : TypeToken<Int>() {}.type)

                refreshStatus = Prefs.getData("REFRESH", object : TypeToken<Int>() {}.type)

                if (isNetworkAvailable(activity!!)) {


                    if (refreshStatus == 1 || bonReflexeStat==0) {
                        if (reflexeIsRefreshed) {

                        } else {
                            // The two requests run independently. Only getBonReflexe opens the
                            // screen, while getAllQuiz just stores its result in Prefs.
                            getBonReflexe()
                            getAllQuiz()
                            return
                        }
                    }


                }

                if (savedBonReflexe != null && !savedBonReflexe!!.isEmpty()) {
                    reflexeIsRefreshed = false

                            DetailActivity.startActivity(
                                activity!!,
                                getString(R.string.title_reflexe),
                                ReflexeFragment.TAG
                            )

                } else {

                    Toast.makeText(
                        currentContext!!,
                        "Veuillez vérifier votre connexion internet!", Toast.LENGTH_LONG
                    ).show()

                }

            }
        })

        val paiementLinearLayout = requireView().findViewById<ConstraintLayout>(R.id.llPaiement)
        // Payment and photo tiles open their screens at once, with no network check and no cached
        // data.
        paiementLinearLayout?.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                DetailActivity.startActivity(
                    activity!!,
                    getString(R.string.title_paiement),
                    PaiementFragment.TAG
                )
            }
        })
        val takePhotoLinearLayout = requireView().findViewById<ConstraintLayout>(R.id.llPhoto)
        takePhotoLinearLayout?.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                DetailActivity.startActivity(
                    activity!!,
                    getString(R.string.title_alert_photo),
                    IncidentFragment.TAG
                )
            }
        })

        val agenceLinearLayout = requireView().findViewById<ConstraintLayout>(R.id.llAgence)
        // Same fetch-or-cache flow for agencies, using the AllAgence keys and getAllAgence.
        agenceLinearLayout?.setOnClickListener(object : View.OnClickListener {


            override fun onClick(v: View?) {

                savedAgence = Prefs.getData("AllAgence", agenceType)
                agenceStat=Prefs.getData("AllAgenceStat", object : TypeToken<Int>() {}.type)

                refreshStatus = Prefs.getData("REFRESH", object : TypeToken<Int>() {}.type)
                if (isNetworkAvailable(activity!!)) {


                    if (refreshStatus == 1 || agenceStat==0) {
                        if (agenceIsRefreshed) {

                        } else {

                            getAllAgence()


                            return
                        }
                    }


                }

                if (savedAgence != null && !savedAgence!!.isEmpty()) {

                    agenceIsRefreshed = false
                    DetailActivity.startActivity(
                        activity!!,
                        getString(R.string.title_localisation),
                        LocaliserAgenceFragment.TAG
                    )

                } else {

                    Toast.makeText(
                        currentContext,
                        "Veuillez vérifier votre connexion internet!", Toast.LENGTH_LONG
                    ).show()

                }


            }
        })

        val infoReseauLinearLayout = requireView().findViewById<ConstraintLayout>(R.id.llReseau)
        // Same flow for network info. It differs only when the cache is empty: an online device
        // gets a no-info message instead of the connection warning.
        infoReseauLinearLayout?.setOnClickListener(object : View.OnClickListener {


            override fun onClick(v: View?) {


                savedInfoReseaux =
                    Prefs.getData("InfoReseaux", infoReseauType)
                infoStat=Prefs.getData("InfoReseauxStat", object : TypeToken<Int>() {}.type)

                refreshStatus = Prefs.getData("REFRESH", object : TypeToken<Int>() {}.type)
                if (isNetworkAvailable(activity!!)) {


                    if (refreshStatus == 1 || infoStat==0) {
                        if (infoIsRefreshed) {

                        } else {

                            getInfoReseauData()


                            return
                        }
                    }


                }

                if (savedInfoReseaux != null && !savedInfoReseaux!!.isEmpty()) {
                    infoIsRefreshed = false

                            DetailActivity.startActivity(
                                activity!!,
                                getString(R.string.title_info_reseau),
                                InfoReseauFragment.TAG
                            )
                    
                } else {
                    // Network is checked again because the cache branch is also reached offline,
                    // and the two cases need different messages.
                    if (isNetworkAvailable(activity!!)) {
                        Util.showToatFromCenter(
                            activity!!,
                            "Aucune info réseau disponible"
                        )
                    } else {
                        Toast.makeText(
                            currentContext,
                            "Veuillez vérifier votre connexion internet!", Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        })

        val youtubeLinearLayout = requireView().findViewById<ConstraintLayout>(R.id.llTv)
        // Opens the video channel URL with ACTION_VIEW, letting the system choose a browser or
        // app; offline it shows an alert dialog instead.
        youtubeLinearLayout?.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                if (isNetworkAvailable(activity!!)) {

                    val intent = Intent(
                        Intent.ACTION_VIEW, Uri.parse(
                            "https://m.youtube.com/channel/UCZlk3hh3p_ZqrwXfHQzas9w"
                        )
                    )
                    startActivity(intent)
                } else {

                    Util.AlertDialog(
                        currentContext!!,
                        "Veuillez vérifier la connexion Internet !",
                        "Connexion Internet"
                    ).show()
                }


            }
        })

    }


    /**
     * Fetches all services with a wait dialog. On a non-empty result it stores them, sets
     * ServiceStat to 1 and opens ServiceFragment. On other failures it sets ServiceStat to 0 and
     * falls back to the cached list when there is one.
     */
    private fun getServiceData() {
        val waitDialog = Util.WaitDialog(currentContext!!,"Récupération services SODECI ...")
        waitDialog?.show()

        // The request payload wraps a single default ServiceDto.
        val service: DataService = DataService(mutableListOf(ServiceDto()))
        serviceRequest?.getAllService(service, object : RequestCallback<ServiceDto> {
            override fun onSuccess(
                message: String,
                item: ServiceDto?,
                items: List<ServiceDto>?,
                count: Int
            ) {
                // Callbacks can arrive after the fragment has been detached; returning early
                // avoids getString and activity!!, which need an attached fragment.
                if (!isAdded) return
                waitDialog?.dismiss()

                items?.forEach {
                    Logger.json(Gson().toJson(it))
                    Log.d("XXXX", Gson().toJson(it))
                }
                Logger.json(Gson().toJson(items))

                if (!items!!.isEmpty()) {

                    // The list and the status are saved before navigating, so the next click reads
                    // what this fetch returned.
                    Prefs.saveData("Service", items)
                    serviceIsRefreshed = true
                    Prefs.saveData("ServiceStat", 1)

                    DetailActivity.startActivity(
                        activity!!,
                        getString(R.string.title_service),
                        ServiceFragment.TAG
                    )
                    // Posted on the default EventBus after the screen is opened.
                    EventBus.getDefault().post(SendClickEvent("serviceToFalse"))

                } else {
                    // Stores 0 so that the next online click retries the fetch instead of trusting
                    // the empty cache.
                    Prefs.saveData("ServiceStat", 0)
                    Toast.makeText(
                        currentContext,
                        "Aucun service disponible pour le moment!!!", Toast.LENGTH_LONG
                    ).show()

                }


            }

            override fun onError(message: String) {
                if (!isAdded) return
                waitDialog?.dismiss()
                // An error message containing "vide" is treated as an empty answer from the
                // server, not a failure; no cache fallback happens and ServiceStat is kept.
                if (message.toLowerCase().contains("vide")) {
                    Toast.makeText(
                        currentContext,
                        "Aucun Service disponible !", Toast.LENGTH_SHORT
                    ).show()
                } else {
                    Prefs.saveData("ServiceStat", 0)
                    if (savedService != null && !savedService!!.isEmpty()) {

                        // In this file, the trailing true is passed only on paths where a fetch
                        // failed and cached data is shown instead.
                        DetailActivity.startActivity(
                            activity!!,
                            getString(R.string.title_service),
                            ServiceFragment.TAG,
                            null,
                            true
                        )
                    } else {
                        Toast.makeText(
                            currentContext,
                            "Vérifier votre connexion internet!!!", Toast.LENGTH_LONG
                        ).show()

                    }
                }
            }
        })
    }

    /**
     * Fetches client relations with the same success, empty and error handling as getServiceData.
     * It checks activity and network again because it dereferences both.
     */
    private fun getRelationClient() {
        if (activity != null && isNetworkAvailable(activity!!)) {

            val waitDialog = Util.WaitDialog(currentContext!!, "Récupération en cours ...")
            waitDialog?.show()
            // The payload is "1" plus a single default RelationClient, as the request helper's get
            // expects.
            val client: DataRelationClient =
                DataRelationClient("1", mutableListOf(RelationClient()))

            request?.get(client, object : RequestCallback<RelationClient> {
                override fun onSuccess(
                    message: String,
                    item: RelationClient?,
                    items: List<RelationClient>?,
                    count: Int
                ) {
                    if (!isAdded) return
                    waitDialog?.dismiss()

                    items?.forEach {
                        Logger.json(Gson().toJson(it))
                        Log.d("XXXX", Gson().toJson(it))
                    }


                    if (items != null && !items.isEmpty()) {
                        relationIsRefreshed = true
                        Prefs.saveData("RelationClientStat", 1)
                        Prefs.saveData("RelationClient", items)

                        // The explicit false marks this as fresh data, in contrast with the true
                        // passed on the cached-fallback path below.
                        DetailActivity.startActivity(
                            activity!!,
                            getString(R.string.title_client),
                            ClientFragment.TAG,
                            null,
                            false
                        )

                    } else {
                        Prefs.saveData("RelationClientStat", 0)
                        Toast.makeText(
                            currentContext,
                            "Donnée indisponible pour le moment!!!", Toast.LENGTH_LONG
                        ).show()
                    }


                }

                override fun onError(message: String) {
                    if (!isAdded) return
                    waitDialog?.dismiss()
                    if (message.toLowerCase().contains("vide")) {
                        // An empty answer counts as settled, so RelationClientStat becomes 1 and
                        // later clicks stop refetching unless REFRESH is 1.
                        Prefs.saveData("RelationClientStat", 1)
                        Toast.makeText(
                            currentContext,
                            "Aucune Relation disponible !", Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        // Any other error sets the status to 0, so the next online click retries,
                        // and the cached relations are shown if available.
                        Prefs.saveData("RelationClientStat", 0)
                        if (savedRelation != null && !savedRelation!!.isEmpty()) {

                            DetailActivity.startActivity(
                                activity!!,
                                getString(R.string.title_client),
                                ClientFragment.TAG,
                                null,
                                true
                            )
                        } else {

                            Toast.makeText(
                                currentContext,
                                "Erreur côté serveur!!!", Toast.LENGTH_LONG
                            ).show()
                        }

                    }
                }
            })
        }
    }

    /**
     * Fetches bon-réflexe rubriques. Unlike the other fetches, an empty success result also falls
     * back to the cached list, flagged with true.
     */
    private fun getBonReflexe() {
        if (activity != null && isNetworkAvailable(activity!!)) {

            val waitDialog =
                Util.WaitDialog(currentContext!!, "Récupération Bons Réflexes SODECI ...")
            waitDialog?.show()

            // The payload is a single default RubriqueBonReflexe plus "1".
            val reflexe: DataRubriqueBonReflexe =
                DataRubriqueBonReflexe(mutableListOf(RubriqueBonReflexe()), "1")
            reflexeRequest?.getAllRubriqueBonReflexe(
                reflexe,
                object : RequestCallback<RubriqueBonReflexe> {
                    override fun onSuccess(
                        message: String,
                        item: RubriqueBonReflexe?,
                        items: List<RubriqueBonReflexe>?,
                        count: Int
                    ) {
                        if (!isAdded) return
                        waitDialog?.dismiss()

                        items?.forEach {
                            Logger.json(Gson().toJson(it))
                            Log.d("XXXX", Gson().toJson(it))
                        }

                        if (items != null && !items.isEmpty()) {
                            reflexeIsRefreshed = true
                            Prefs.saveData("RubriqueBonReflexe", items)
                            Prefs.saveData("RubriqueBonReflexeStat", 1)

                            DetailActivity.startActivity(
                                activity!!,
                                getString(R.string.title_reflexe),
                                ReflexeFragment.TAG
                            )

                        } else {
                            // Status 0 makes the next online click retry; the user meanwhile sees
                            // the cache if one exists.
                            Prefs.saveData("RubriqueBonReflexeStat", 0)
                            if (savedBonReflexe != null && !savedBonReflexe!!.isEmpty()) {

                                DetailActivity.startActivity(
                                    activity!!,
                                    getString(R.string.title_reflexe),
                                    ReflexeFragment.TAG,
                                    null,
                                    true
                                )
                            } else {

                                Toast.makeText(
                                    currentContext,
                                    "Bon Réflexe indisponible pour le moment!!!", Toast.LENGTH_LONG
                                ).show()
                            }

                        }


                    }

                    override fun onError(message: String) {
                        if (!isAdded) return
                        waitDialog?.dismiss()
                        if (message.toLowerCase().contains("vide")) {
                            // An empty answer is stored as 1, so no automatic refetch happens
                            // until REFRESH asks for it.
                            Prefs.saveData("RubriqueBonReflexeStat", 1)
                            Toast.makeText(
                                currentContext,
                                "Aucun Bon Réflexe disponible!", Toast.LENGTH_LONG
                            ).show()
                        } else {

                            if (savedBonReflexe != null && !savedBonReflexe!!.isEmpty()) {
                                // The status is set to 0 only when a cache exists. With no cache,
                                // RubriqueBonReflexeStat keeps its previous value.
                                Prefs.saveData("RubriqueBonReflexeStat", 0)
                                DetailActivity.startActivity(
                                    activity!!,
                                    getString(R.string.title_reflexe),
                                    ReflexeFragment.TAG,
                                    null,
                                    true
                                )
                            } else {

                                Toast.makeText(
                                    currentContext,
                                    "Erreur côté serveur!!!", Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    }
                })
        }


    }

    /**
     * Fetches every agency with no payload. A non-empty result is stored with AllAgenceStat 1 and
     * opens the map screen. An empty success result only closes the dialog and leaves the status
     * unchanged.
     */
    private fun getAllAgence() {
        val waitDialog = Util.WaitDialog(currentContext!!, "Récupération SODECI Agences ...")
        waitDialog?.show()

        agenceRequest?.getAllAgence(object : RequestCallback<Agence> {
            override fun onSuccess(
                message: String,
                item: Agence?,
                items: List<Agence>?,
                count: Int
            ) {
                if (!isAdded) return
                waitDialog?.dismiss()

                items?.forEach {
                    Logger.json(Gson().toJson(it))
                    Log.d("XXXX", Gson().toJson(it))
                }
                Logger.json(Gson().toJson(items))

                if (items != null && !items.isEmpty()) {

                    agenceIsRefreshed = true
                    Prefs.saveData("AllAgenceStat", 1)
                    Prefs.saveData("AllAgence", items)
                    DetailActivity.startActivity(
                        activity!!,
                        getString(R.string.title_localisation),
                        LocaliserAgenceFragment.TAG
                    )

                }


            }

            override fun onError(message: String) {
                if (!isAdded) return
                waitDialog?.dismiss()
                // An empty answer sets AllAgenceStat to 1 and shows a toast instead of any cached
                // screen.
                if (message.toLowerCase().contains("vide")) {
                    Prefs.saveData("AllAgenceStat", 1)
                    Toast.makeText(
                        currentContext,
                        "Aucun service Trouver!", Toast.LENGTH_LONG
                    ).show()
                } else {
                    // On other errors the status is set to 0 and the cached agencies are shown,
                    // but only when a cache exists; otherwise the status is unchanged.
                    if (savedAgence != null && !savedAgence!!.isEmpty()) {
                        Prefs.saveData("AllAgenceStat", 0)
                        DetailActivity.startActivity(
                            activity!!,
                            getString(R.string.title_localisation),
                            LocaliserAgenceFragment.TAG,
                            null,
                            true
                        )
                    } else {

                        Toast.makeText(
                            currentContext,
                            "Erreur côté serveur!!!", Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        })


    }

    /**
     * Background quiz load started with the bon-réflexe fetch. It has no wait dialog, no isAdded
     * check and no navigation; it only updates the "Quiz" and "QuizStat" Prefs entries.
     */
    private fun getAllQuiz() {

        if (isNetworkAvailable(currentContext!!)) {


            val quiz = DataQuiz(mutableListOf(Quiz()))
            quizRequest?.get(quiz, object : RequestCallback<Quiz> {
                override fun onSuccess(
                    message: String,
                    item: Quiz?,
                    items: List<Quiz>?,
                    count: Int
                ) {
                    items?.forEach {
                        Logger.json(Gson().toJson(it))
                        Log.d("XXXX", Gson().toJson(it))
                    }


                    // An empty result leaves both the stored quiz list and QuizStat untouched.
                    if (!items!!.isEmpty()) {
                        Prefs.saveData("Quiz", items)
                        Prefs.saveData("QuizStat", 1)
                    }
                }


                override fun onError(message: String) {

                    // An empty answer removes the stored quiz list. Every error, empty or not,
                    // then sets QuizStat to 0.
                    if (message.toLowerCase().contains("vide")) {

                        Prefs.clearData("Quiz")
                    }
                    Prefs.saveData("QuizStat", 0)
                }
            })


        }
    }


    /**
     * Fetches network information, stores it with InfoReseauxStat 1 and opens InfoReseauFragment.
     * The payload is a single default InfoReseaux plus "1".
     */
    private fun getInfoReseauData() {
        val waitDialog = Util.WaitDialog(currentContext!!, "Récupération Infos Réseaux SODECI...")
        waitDialog?.show()

        val reseaux = DataInfoReseaux(mutableListOf(InfoReseaux()), "1")
        infoReseauxRequest?.getAllInfoReseaux(reseaux, object : RequestCallback<InfoReseaux> {
            override fun onSuccess(
                message: String,
                item: InfoReseaux?,
                items: List<InfoReseaux>?,
                count: Int
            ) {
                if (!isAdded) return
                waitDialog?.dismiss()

                items?.forEach {
                    Logger.json(Gson().toJson(it))
                    Log.d("XXXX", Gson().toJson(it))
                }
                Logger.json(Gson().toJson(items))

                // An empty success result only closes the dialog: nothing is stored and the status
                // is unchanged.
                if (!items!!.isEmpty()) {
                    infoIsRefreshed = true
                    Prefs.saveData("InfoReseaux", items)
                    Prefs.saveData("InfoReseauxStat", 1)
                    DetailActivity.startActivity(
                        activity!!,
                        getString(R.string.title_info_reseau),
                        InfoReseauFragment.TAG
                    )

                }


            }

            override fun onError(message: String) {
                if (!isAdded) return
                Log.d("message", message)
                waitDialog?.dismiss()
                // An empty answer sets the status to 1 so later clicks rely on the cache. Any
                // other error sets it to 0 whether or not a cache exists.
                if (message.toLowerCase().contains("vide")) {
                    Prefs.saveData("InfoReseauxStat", 1)
                    Toast.makeText(
                        currentContext,
                        "Aucune info réseau disponible!", Toast.LENGTH_LONG
                    ).show()
                } else {
                    if (savedInfoReseaux != null && !savedInfoReseaux!!.isEmpty()) {
                        Prefs.saveData("InfoReseauxStat", 0)
                        Log.d("BAAAAD", message)
                        DetailActivity.startActivity(
                            activity!!,
                            getString(R.string.title_info_reseau),
                            InfoReseauFragment.TAG,
                            null,
                            true
                        )
                    } else {
                        Prefs.saveData("InfoReseauxStat", 0)

                        Toast.makeText(
                            currentContext,
                            "Erreur côté serveur", Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        })
    }


    /**
     * Clears every refresh flag each time the fragment attaches, so the first data-tile click
     * after re-attaching fetches when REFRESH or a status value asks for it.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        serviceIsRefreshed = false
        relationIsRefreshed = false
        agenceIsRefreshed = false
        reflexeIsRefreshed = false
        infoIsRefreshed = false

    }

    override fun onResume() {
        super.onResume()
    }


    override fun onStop() {
        super.onStop()
        Log.d("STOPHOME","YES")
    }

    /**
     * Factory and tag constants used to create and identify this fragment.
     */
    companion object {
        val TITLE = "home"
        val TAG_TITLE = "type"
        /**
         * Class canonical name, nullable because Java returns null for classes that have none.
         */
        val TAG: String? = HomeFragment::class.java.canonicalName
        /**
         * Stores the title in the arguments under TAG_TITLE so it survives fragment re-creation;
         * it defaults to "Home".
         */
        fun newInstance(title: String? = "Home"): HomeFragment {
            val fragment = HomeFragment()
            val args = Bundle()
            args.putString(TAG_TITLE, title)
            fragment.arguments = args
            return fragment
        }
    }
}
