/*
 * Hosts a navigation drawer and swaps screens in the main_fragment container, and on a normal
 * launch prefetches the app's server data into Prefs. onCreate builds one request object per data
 * family on the shared Volley queue, reads the push extras, sets every "...Stat" status flag to 1,
 * and then does one of three things: shows the saved screen, starts the prefetch and shows the
 * home screen, or opens the detail screen chosen by the push. Each prefetch callback stores a
 * non-empty list under its own Prefs key. On failure it writes 0 to the matching status key, and
 * on a message containing "vide" most of them also drop the cached list. After an offline start,
 * an "online" EventBus message sets every status to 0 and REFRESH to 1. getFlashInfo reads those
 * flags to choose between a fresh download and the cached flash list. EventBus registration
 * follows onStart/onStop, and on API 24+ the connectivity receiver is registered in onResume and
 * unregistered in onStop.
 */
package ci.smile.sodeci_mobile.activities

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.Html
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.Toast

import ci.smile.bi.orangedashboadkpis.adapters.DrawerAdapter
import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.bus.SendClickEvent
import ci.smile.sodeci_mobile.constants.PrefConstants
import ci.smile.sodeci_mobile.entities.Agence
import ci.smile.sodeci_mobile.entities.BonReflexe
import ci.smile.sodeci_mobile.entities.DetailService
import ci.smile.sodeci_mobile.entities.FlashInfo
import ci.smile.sodeci_mobile.entities.InfoReseaux
import ci.smile.sodeci_mobile.entities.Quiz
import ci.smile.sodeci_mobile.entities.RelationClient
import ci.smile.sodeci_mobile.entities.RubriqueBonReflexe
import ci.smile.sodeci_mobile.entities.ServiceDto
import ci.smile.sodeci_mobile.entities.requests.DataBonReflexe
import ci.smile.sodeci_mobile.entities.requests.DataDetailService
import ci.smile.sodeci_mobile.entities.requests.DataFlashInfo
import ci.smile.sodeci_mobile.entities.requests.DataInfoReseaux
import ci.smile.sodeci_mobile.entities.requests.DataQuiz
import ci.smile.sodeci_mobile.entities.requests.DataRelationClient
import ci.smile.sodeci_mobile.entities.requests.DataRubriqueBonReflexe
import ci.smile.sodeci_mobile.entities.requests.DataService
import ci.smile.sodeci_mobile.fragments.detail.DetailFlashInfos
import ci.smile.sodeci_mobile.fragments.detail.InfoReseauFragment
import ci.smile.sodeci_mobile.fragments.detail.ReflexDetailFragment
import ci.smile.sodeci_mobile.fragments.detail.ServiceDetailFragment
import ci.smile.sodeci_mobile.fragments.main.FlashInfosFragment
import ci.smile.sodeci_mobile.fragments.main.HomeFragment
import ci.smile.sodeci_mobile.fragments.main.RecommanderFragment
import ci.smile.sodeci_mobile.interfaces.RequestCallback
import ci.smile.sodeci_mobile.requests.AgenceRequest
import ci.smile.sodeci_mobile.requests.BonReflexeRequest
import ci.smile.sodeci_mobile.requests.DetailServiceRequest
import ci.smile.sodeci_mobile.requests.FlashInfoRequest
import ci.smile.sodeci_mobile.requests.InfoReseauxRequest
import ci.smile.sodeci_mobile.requests.QuizRequest
import ci.smile.sodeci_mobile.requests.RelationClientRequest
import ci.smile.sodeci_mobile.requests.ServiceRequest
import ci.smile.sodeci_mobile.singleton.VolleySingleton
import ci.smile.sodeci_mobile.utils.NetworkChangeListener
import ci.smile.sodeci_mobile.utils.Prefs
import ci.smile.sodeci_mobile.utils.Util
import ci.smile.sodeci_mobile.utils.isNetworkAvailable
import ci.smile.sodeci_mobile.utils.isPhone
import ci.smile.sodeci_mobile.utils.setFullScreen
import ci.smile.sodeci_mobile.utils.StaticOrientation

import com.android.volley.RequestQueue
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.orhanobut.logger.Logger

import java.lang.reflect.Type
import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_main.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : AppCompatActivity() {
    // éléments du menu
    private var navigationTitles: Array<String>? = null

    // Prendre le titre du menu
    private var drawerTitle: CharSequence? = null

    // La requête à envoyer au serveur
    private var relationClientRequest: RelationClientRequest? = null
    private var infoReseauxRequest: InfoReseauxRequest? = null
    private var serviceRequest: ServiceRequest? = null
    private var detailServiceRequest: DetailServiceRequest? = null
    private var reflexeRequest: BonReflexeRequest? = null
    private var agenceRequest: AgenceRequest? = null
    private var queue: RequestQueue? = null
    /**
     * Incremented on every onResume and logged there; onCreate's prefetch check reads it while
     * this instance has not been resumed yet.
     */
    private var resumeNumber: Int = 0
    /**
     * Filled only from the saved-state bundle in onCreate; null means no screen tag was saved.
     */
    private var currentFragmentTag: String? = null
    /**
     * Holds the application context assigned in onCreate, not the activity itself.
     */
    private var currentContext: Context? = null

    //notification push
    private var pushTyp:String ?=""
    private var toUpdate:String ?=""
    private var idContent:String ?= ""
    private var isPush:Boolean ?= false

    //Flash Information
    val flashInfoType: Type = object : TypeToken<Collection<FlashInfo>>() {}.type
    /**
     * List handed over when FlashInfosFragment is requested; updateContent yields no fragment
     * while it is null or empty, so it must be set before that tag is shown.
     */
    private var flashInfoList: List<FlashInfo>? = ArrayList()
    /**
     * Copy of the flash list cached in Prefs, read at the start of getFlashInfo and used as the
     * fallback when the download fails.
     */
    private var savedFlashInfo: List<FlashInfo>? = ArrayList()
    private var flashInfoRequest: FlashInfoRequest? = null
    /**
     * Set to true once a non-empty flash list has been downloaded by this instance; getFlashInfo
     * then skips the network and uses the cache.
     */
    private var flashIsRefreshed: Boolean = false
    private var quizRequest: QuizRequest? = null
    private var bonReflexeRequest : BonReflexeRequest?= null



    /**
     * Registered for CONNECTIVITY_ACTION in onResume and unregistered in onStop, both only on API
     * 24 and above.
     */
    val mBroadcast:NetworkChangeListener = NetworkChangeListener()
    /**
     * Set to true when a failed download falls back to the cached flash list and the homefakeData
     * banner is shown.
     */
    private var isFake:Boolean ?= false
    /**
     * refreshStatus and flashStat hold the REFRESH and FlashInfoStat values read from Prefs in
     * getFlashInfo; they are nullable because either key may be absent.
     */
    private var refreshStatus:Int ?= 0
    private var flashStat:Int ?= 1
    /**
     * true when getAllData ran with a connection, false when it found none; onMessageEvent uses
     * false to mark all cached data stale once the device is back online.
     */
    var firstGet: Boolean = true

    // Implémentée en code natif
    external fun getNativeKey(): String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setFullScreen(this)
        //Prendre l'orientation statique
        StaticOrientation(this)

        setContentView(R.layout.activity_main)

        // All request objects share the singleton's Volley queue; reflexeRequest fetches the
        // reflex categories and bonReflexeRequest fetches the full reflex list.
        queue = VolleySingleton.getInstance(this).requestQueue
        currentContext = applicationContext
        infoReseauxRequest = InfoReseauxRequest(queue!!, this)
        agenceRequest = AgenceRequest(queue!!, this)
        reflexeRequest = BonReflexeRequest(queue!!, this)
        serviceRequest = ServiceRequest(queue!!, this)
        relationClientRequest = RelationClientRequest(queue!!, this)
        detailServiceRequest = DetailServiceRequest(queue!!, this)
        bonReflexeRequest = BonReflexeRequest(queue!!, this)
        quizRequest = QuizRequest(queue!!, this)

        // Must run before the isPush checks below, which pick how the activity starts.
        readPush()

        drawerTitle = title
        Prefs.saveData(PrefConstants.PREFS_KEY,"")

        // Every status starts at 1, and each failing prefetch callback then lowers only its own
        // flag to 0.
        initAllDataEtat()

        // REFRESH 0 means getFlashInfo downloads only if the flash prefetch failed; onMessageEvent
        // raises it to 1 after an offline start.
        Prefs.saveData("REFRESH", 0)

        //Initialiser les éléments du menu de navigation
        navigationTitles = resources.getStringArray(R.array.navigation_items)

        // Gérer l'action du menu de navigation
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        // Mettre à jour le menu de navigation par liste
        lvDrawer?.adapter = DrawerAdapter(this)
        // Clicks are routed by list position; see DrawerItemClickListener for what each position
        // opens.
        lvDrawer?.setOnItemClickListener(DrawerItemClickListener())

        //récuperer les données depuis le server
        if(!isPush!! && resumeNumber == 0) {
            getAllData()
        }

        btnMenu.setOnClickListener({
            drawer?.let { it.openDrawer(drawer_container!!) }
        })

        //Récupérer le contenu précédent
        if (savedInstanceState != null && !isPush!!) {
            Log.d("saved","HOOOOOOOOP")
            // A missing tag gives null here, and updateContent(null) does nothing, so the
            // container keeps whatever the fragment manager restored on its own.
            currentFragmentTag = savedInstanceState.getString(STATE_FRAGMENT_TAG, null)
            updateContent(currentFragmentTag)
        }else if(!isPush!!){
            Log.d("isNull",isPush.toString())
            updateContent(HomeFragment.TAG)
        }else{
            showPush()
        }

    }

    /**
     * A push opened while this activity lives is brought here by REORDER_TO_FRONT, and is shown
     * as onCreate shows one.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // readPush reads the activity's intent property, so the new intent has to be stored first
        // or the old push extras would be read again.
        setIntent(intent)
        readPush()
        showPush()
    }

    /**
     * Missing string extras come back as null and a missing isPush as false, so a plain launch
     * leaves all three strings null.
     */
    private fun readPush() {
        pushTyp = intent?.getStringExtra("pushTyp")
        toUpdate = intent?.getStringExtra("actualise")
        idContent = intent?.getStringExtra("idContent")
        // isPush picks onCreate's branch. false means a normal start on the home screen, true means
        // a detail screen chosen by pushTyp.
        isPush = intent?.getBooleanExtra("isPush",false)
    }

    /**
     * Each push type opens its detail screen with descriptionState true; a null or unknown pushTyp
     * opens nothing, and "flash" opens its detail only on phones.
     */
    private fun showPush() {
        when(pushTyp){
            "service" -> {
                updateContent(ServiceDetailFragment.TAG,true)
            }
            "reflexe" -> {
                updateContent(ReflexDetailFragment.TAG,true)
            }
            "infoR" -> {
                updateContent(InfoReseauFragment.TAG,true)
            }
            "flash" -> {
                if(isPhone(applicationContext)) updateContent(DetailFlashInfos.TAG, true)
            }
        }
    }

    /**
     * Sends plain text through the system chooser, so the user picks any app that accepts
     * ACTION_SEND; subject, title and body are set as separate extras.
     */
    private fun userTappedShare(subject: String, titre: String, description: String) {

        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TITLE, titre)
            putExtra(Intent.EXTRA_TEXT, description)
        }
        startActivity(Intent.createChooser(intent, "Choisir l'application avec laquelle partager :"))
    }

    /**
     * A null tag leaves the screen unchanged. The info-réseau, service and reflex branches cast
     * descriptionState with "as Boolean", so callers must pass a Boolean for those tags, while the
     * other branches ignore it.
     */
    private fun updateContent(tag: String?, descriptionState:Any?=null) {
        var fragment: Fragment? = null

        //Changer le fragment courant

        if (tag != null) {
            val fm = supportFragmentManager
            // Création d'une transaction
            val ft = fm.beginTransaction()

            fragment = when (tag) {
                HomeFragment.TAG -> {
                    // Every branch sets the share icon's visibility because the icon lives in the
                    // activity layout and would otherwise keep the state left by the previous
                    // screen.
                    findViewById<ImageView>(R.id.shareIcon)?.visibility = View.GONE
                    HomeFragment.newInstance()
                }
                RecommanderFragment.TAG -> {
                    findViewById<ImageView>(R.id.shareIcon)?.visibility = View.GONE
                    RecommanderFragment.newInstance("Recommander")
                }
                FlashInfosFragment.TAG -> {
                    findViewById<ImageView>(R.id.shareIcon)?.visibility = View.GONE
                    // With an empty or null list this branch yields null, and the let block below
                    // then commits no transaction.
                    if (flashInfoList != null && !flashInfoList!!.isEmpty())
                        FlashInfosFragment.newInstance("Flash Infos",isPush,toUpdate,idContent)
                    else null
                }
                DetailFlashInfos.TAG -> {
                    findViewById<ImageView>(R.id.shareIcon)?.visibility = View.VISIBLE
                    // The activity does not share the flash item itself: it posts a "shareAction"
                    // event on the default EventBus, and onMessageEvent in this class does not
                    // handle that message.
                    findViewById<ImageView>(R.id.shareIcon)?.setOnClickListener {
                        EventBus.getDefault().post(SendClickEvent("shareAction"))
                    }

                    DetailFlashInfos.newInstance("Flash Infos",idContent,isPush,toUpdate)
                }
                InfoReseauFragment.TAG -> {
                    findViewById<ImageView>(R.id.shareIcon)?.visibility = View.GONE
                    InfoReseauFragment.newInstance("Info Réseau", descriptionState as Boolean,toUpdate,idContent)
                }
                ServiceDetailFragment.TAG -> {
                    findViewById<ImageView>(R.id.shareIcon)?.visibility = View.GONE
                    // Gets idContent in two argument positions, as the item id and again as the
                    // last argument.
                    ServiceDetailFragment.newInstance("Informations",idContent,descriptionState as Boolean,toUpdate,idContent)
                }
                ReflexDetailFragment.TAG -> {
                    findViewById<ImageView>(R.id.shareIcon)?.visibility = View.GONE
                    ReflexDetailFragment.newInstance(getString(R.string.title_reflexe),idContent,descriptionState as Boolean,toUpdate)
                }
                else -> {
                    findViewById<ImageView>(R.id.shareIcon)?.visibility = View.GONE
                    HomeFragment.newInstance()
                }
            }

            //Si le fragment n'est null faire les opérations
            fragment?.let {
                //Vérifier si le fragment à ajouter est n'est pas encore ajouter au fragment manager
                if (fragment!!.isAdded) {
                    ft.show(fragment)
                } else {
                    // replace removes whatever currently fills main_fragment and registers the new
                    // fragment under the given tag.
                    ft.replace(R.id.main_fragment, fragment, tag)
                }
                // getFlashInfo reaches this method from network callbacks that can arrive after the
                // activity state has been saved, where commit() would throw.
                ft.commitAllowingStateLoss()
            }


        }

    }

    /**
     * Sets the same eight status keys that onMessageEvent lowers to 0; the full reflex list has no
     * status key.
     */
    private fun initAllDataEtat() {
        Prefs.saveData("InfoReseauxStat", 1)
        Prefs.saveData("AllAgenceStat", 1)
        Prefs.saveData("FlashInfoStat", 1)
        Prefs.saveData("RubriqueBonReflexeStat", 1)
        Prefs.saveData("RelationClientStat", 1)
        Prefs.saveData("ServiceStat", 1)
        Prefs.saveData("DetailServiceStat", 1)


        Prefs.saveData("QuizStat", 1)
    }

    /**
     * The nine requests are fired one after another without waiting for each other, so their
     * callbacks can arrive in any order.
     */
    private fun getAllData(){
        if (isNetworkAvailable(this)) {
            val waitDialog = Util.WaitDialog(this, "Chargement des données, merci de patienter...")
            waitDialog?.show()

            getInitAgence()
            getInitBonReflexe()
            getInitInfoReseauData()
            getInitRelationClient()
            getInitServiceData()
            getInitFlashInfo()
            getInitDetailService()
            getInitAllBonReflexeDetail()
            getInitAllQuiz()
            firstGet = true

            // The wait dialog is closed after a fixed 10,000 ms, whether or not any response has
            // arrived.
            Handler().postDelayed({
                waitDialog?.dismiss()
            }, 10000)
        }else {

            // Remembered so the first "online" event can mark every cached list as needing a
            // refresh.
            firstGet = false

            Toast.makeText(applicationContext, "Veuillez vérifier votre connexion internet", Toast.LENGTH_LONG)
                    .show()

        }

    }

    private fun getInitInfoReseauData() {
        // The request body wraps a single InfoReseaux with all fields null, plus the string "1".
        val infoReseaux = DataInfoReseaux(mutableListOf(InfoReseaux(null, null, null, null)), "1")
        infoReseauxRequest?.getAllInfoReseaux(infoReseaux,object :RequestCallback<InfoReseaux>{
            override fun onSuccess(message: String, item: InfoReseaux?, items: List<InfoReseaux>?, count: Int) {
                items?.let {
                    for (r in it) {
                        Logger.json(Gson().toJson(r))
                        Log.d("XXXX", Gson().toJson(r))
                    }
                }

                Logger.json(Gson().toJson(items))

                // Only a non-empty list replaces the cached one, so an empty success keeps the
                // previous data; unlike most callbacks, success here does not write
                // InfoReseauxStat back to 1.
                if (!items!!.isEmpty()) {

                    Prefs.saveData("InfoReseaux", items)
                }
            }

            override fun onError(message: String) {
                // The check is case-insensitive: "Liste VIDE" lowercases to "liste vide", which
                // contains "vide", so the stale cached list is removed.
                if (message.toLowerCase().contains("vide")){
                    Prefs.clearData("InfoReseaux")
                }

                // Written for every error, including the "vide" case.
                Prefs.saveData("InfoReseauxStat", 0)
            }

        })
    }

    private fun getInitAgence(){
        agenceRequest?.getAllAgence(object :RequestCallback<Agence>{
            override fun onSuccess(message: String, item: Agence?, items: List<Agence>?, count: Int) {
                items?.let {
                    for (r in it) {
                        Logger.json(Gson().toJson(r))
                        Log.d("XXXX", Gson().toJson(r))
                    }
                }

                Logger.json(Gson().toJson(items))

                // A non-empty result also restores AllAgenceStat to 1, undoing any earlier 0
                // written by an offline event.
                if (items != null && !items.isEmpty()) {
                    Prefs.saveData("AllAgence", items)
                    Prefs.saveData("AllAgenceStat", 1)
                }
            }

            override fun onError(message: String) {
                if (message.toLowerCase().contains("vide")){
                    Prefs.clearData("AllAgence")
                }

                Prefs.saveData("AllAgenceStat", 0)

            }

        })
    }

    private fun getInitBonReflexe(){
        val bonReflexes = DataRubriqueBonReflexe(mutableListOf(
            RubriqueBonReflexe(null, null)), "1"
        )
        reflexeRequest?.getAllRubriqueBonReflexe(bonReflexes,object :RequestCallback<RubriqueBonReflexe>{
            override fun onSuccess(message: String, item: RubriqueBonReflexe?, items: List<RubriqueBonReflexe>?, count: Int) {
                items?.let {
                    for (r in it) {
                        Logger.json(Gson().toJson(r))
                        Log.d("XXXX", Gson().toJson(r))
                    }
                }

                // Both the null check and the emptiness check must pass before the categories and
                // their status are stored.
                if (items != null)
                    if(!items.isEmpty()) {
                        Prefs.saveData("RubriqueBonReflexe", items)
                        Prefs.saveData("RubriqueBonReflexeStat", 1)
                    }
            }

            override fun onError(message: String) {
                if (message.toLowerCase().contains("vide")){
                    Prefs.clearData("RubriqueBonReflexe")
                }

                Prefs.saveData("RubriqueBonReflexeStat", 0)
            }

        })
    }

    private fun getInitDetailService(){
        val services = DataDetailService("1"
            , mutableListOf(DetailService(null, null, null, null, null, null))
        )
        // Errors only lower DetailServiceStat; unlike the other fetches, a "vide" message does not
        // clear the cached "DetailService" list.
        detailServiceRequest?.getAllDetailService(services,object :RequestCallback<DetailService>{
            override fun onSuccess(message: String, item: DetailService?, items: List<DetailService>?, count: Int) {
                items?.let {
                    for (r in it) {
                        Logger.json(Gson().toJson(r))
                        Log.d("XXXX", Gson().toJson(r))
                    }
                }

                if (items != null && !items.isEmpty()) {
                    Prefs.saveData("DetailService", items)
                    Prefs.saveData("DetailServiceStat", 1)
                }
            }

            override fun onError(message: String) {
                Prefs.saveData("DetailServiceStat", 0)

            }

        })
    }

    private fun getInitAllQuiz(){
        // Checks connectivity again here; when offline it sends nothing and leaves QuizStat
        // unchanged.
        if(isNetworkAvailable(applicationContext!!)){
            val quiz = DataQuiz(mutableListOf(Quiz(null)))
            quizRequest?.get(quiz, object : RequestCallback<Quiz> {
                override fun onSuccess(message: String, item: Quiz?, items: List<Quiz>?, count: Int) {
                    items?.let {
                        for (r in it) {
                            Logger.json(Gson().toJson(r))
                            Log.d("XXXX", Gson().toJson(r))
                        }
                    }

                    if (!items!!.isEmpty()) {
                        Prefs.saveData("Quiz", items)
                        Prefs.saveData("QuizStat", 1)

                    }
                }

                override fun onError(message: String) {
                    if (message.toLowerCase().contains("vide")){
                        Prefs.clearData("Quiz")
                    }

                    Prefs.saveData("QuizStat", 0)
                }
            })
        }
    }

    private fun getInitRelationClient(){
        val clients = DataRelationClient("1"
            , mutableListOf(RelationClient(null, null, null, null, null, null))

        )
        // Same storage pattern as the agency fetch: a non-empty list is stored under
        // "RelationClient" and its status reset to 1.
        relationClientRequest?.get(clients,object :RequestCallback<RelationClient>{
            override fun onSuccess(message: String, item: RelationClient?, items: List<RelationClient>?, count: Int) {
                items?.let {
                    for (r in it) {
                        Logger.json(Gson().toJson(r))
                        Log.d("XXXX", Gson().toJson(r))
                    }
                }

                if (items != null && !items.isEmpty()) {
                    Prefs.saveData("RelationClient", items)
                    Prefs.saveData("RelationClientStat", 1)
                }
            }

            override fun onError(message: String) {
                if (message.toLowerCase().contains("vide")){
                    Prefs.clearData("RelationClient")
                }

                Prefs.saveData("RelationClientStat", 0)
            }
        })
    }

    private fun getInitFlashInfo(){
        // Builds its own FlashInfoRequest on the application context, and stores it in the field
        // that getFlashInfo reuses or replaces.
        queue = VolleySingleton.getInstance(applicationContext).requestQueue
        flashInfoRequest = FlashInfoRequest(queue!!, applicationContext)

        // max comes from the push id: idContent "42" gives max 42, and a null idContent gives max
        // null.
        val flash = mutableListOf(FlashInfo(max = idContent?.toInt()))

        val flashRequest = DataFlashInfo(flash)

        flashInfoRequest?.getAllFlashInfo(flashRequest, object : RequestCallback<FlashInfo> {

            override fun onSuccess(message: String, item: FlashInfo?, items: List<FlashInfo>?, count: Int) {

                items?.let {
                    for (r in items) {
                        Logger.json(Gson().toJson(r))
                        Log.d("XXXX", Gson().toJson(r))
                    }
                }


                if (items!!.isNotEmpty()) {
                    Prefs.saveData("FlashInfo", items)

                    // Storing the list and setting flashIsRefreshed lets a later drawer tap show
                    // the cache without downloading again.
                    flashInfoList = items
                    flashIsRefreshed = true

                }
            }

            override fun onError(message: String) {

                // A "vide" error clears the cache but leaves FlashInfoStat at 1; any other error
                // sets it to 0, so getFlashInfo will try again when online.
                if (message.toLowerCase().contains("vide")){
                    Prefs.clearData("FlashInfo")
                }else {
                    Prefs.saveData("FlashInfoStat", 0)

                    flashIsRefreshed = false
                }
            }
        })
    }

    private fun getInitServiceData(){
        val services = DataService(mutableListOf(ServiceDto(null, null)))
        serviceRequest?.getAllService(services,object :RequestCallback<ServiceDto>{
            override fun onSuccess(message: String, item: ServiceDto?, items: List<ServiceDto>?, count: Int) {
                items?.let {
                    for (r in it) {
                        Logger.json(Gson().toJson(r))
                        Log.d("XXXX", Gson().toJson(r))
                    }
                }

                Logger.json(Gson().toJson(items))

                // A non-empty list also restores ServiceStat to 1; an empty one stores nothing.
                if (!items!!.isEmpty()) {
                    Prefs.saveData("Service", items)
                    Prefs.saveData("ServiceStat", 1)
                }
            }

            override fun onError(message: String) {
                Log.d("ERROR", message)
                Prefs.saveData("ServiceStat", 0)
            }

        })
    }

    //Appel de Flash Information
    private fun getFlashInfo() {
        // Both reads can return null when nothing has been stored under the key, which is why the
        // targets are nullable.
        savedFlashInfo = Prefs.getData("FlashInfo", flashInfoType)

        flashStat = if (Prefs != null) Prefs.getData("FlashInfoStat", object : TypeToken<Int>() {}.type) else null
        refreshStatus = Prefs.getData("REFRESH", object : TypeToken<Int>() {}.type)

        // Downloads only when online, not yet refreshed by this instance, and either REFRESH is 1
        // or the last flash fetch failed. Example: the startup fetch failed, so FlashInfoStat is
        // 0, and an online tap downloads again. If the startup fetch succeeded, flashIsRefreshed
        // is true and the cache branch runs instead.
        if (isNetworkAvailable(applicationContext) && !flashIsRefreshed&&(refreshStatus!=null&&refreshStatus==1||flashStat!=null&&flashStat==0)) {
            queue = VolleySingleton.getInstance(applicationContext).requestQueue
            flashInfoRequest = FlashInfoRequest(queue!!, applicationContext)

            val waitDialog = Util.WaitDialog(this, "Récupération Flash Infos SODECI ...")
            waitDialog?.show()

            // Unlike the prefetch, this request always sends max as null.
            val flash = mutableListOf(FlashInfo(max = null))

            val flashRequest = DataFlashInfo(flash)

            flashInfoRequest?.getAllFlashInfo(flashRequest, object : RequestCallback<FlashInfo> {
                override fun onSuccess(message: String, item: FlashInfo?, items: List<FlashInfo>?, count: Int) {

                    waitDialog?.dismiss()

                    items?.let {
                        for (r in items) {
                            Logger.json(Gson().toJson(r))
                            Log.d("XXXX", Gson().toJson(r))
                        }
                    }

                    Logger.json(Gson().toJson(items))


                    if (items!!.isNotEmpty()) {
                        // Setting the flag before showing the list keeps a repeat tap on the cache
                        // path.
                        flashIsRefreshed = true
                        Prefs.saveData("FlashInfo", items)

                        flashInfoList = items
                        updateContent(FlashInfosFragment.TAG)
                    }else{
                        Toast.makeText(applicationContext, "Aucun Flash Info disponible pour le moment!!!", Toast.LENGTH_LONG)
                                .show()
                    }
                }

                override fun onError(message: String) {
                    waitDialog?.dismiss()
                    if (message.toLowerCase().contains("vide")){
                        Toast.makeText(applicationContext, "Aucun Flash Info disponible !", Toast.LENGTH_SHORT)
                                .show()
                    }else {
                        // With nothing cached the user only sees a toast. Otherwise the cached
                        // list is shown together with the homefakeData banner, which drawer
                        // position 0 hides again.
                        if (savedFlashInfo == null || savedFlashInfo!!.isEmpty()){
                            Toast.makeText(applicationContext, "Serveur indisponible", Toast.LENGTH_SHORT)
                                    .show()
                        }else{
                            isFake = true
                            flashInfoList = savedFlashInfo
                            homefakeData?.visibility = View.VISIBLE
                            updateContent(FlashInfosFragment.TAG)
                        }
                    }


                }
            })

        } else if (savedFlashInfo != null && !savedFlashInfo!!.isEmpty()) {
            flashInfoList = savedFlashInfo
            updateContent(FlashInfosFragment.TAG)
        } else {
            // Nothing is cached; the message tells the user whether connectivity is the cause.
            if (isNetworkAvailable(this)) {
                Util.showToatFromCenter(this, "Aucun flash info disponible")
            } else {
                Toast.makeText(applicationContext, "Veuillez vérifier votre connexion internet!", Toast.LENGTH_LONG)
                        .show()

            }
        }

    }

    //get all bon reflexe detail
    private fun getInitAllBonReflexeDetail(){
        // Same pattern as the other fetches, but with no status key: errors are only logged and
        // the "AllBonReflexe" cache is left untouched.
        val dataRequest =
            DataBonReflexe(mutableListOf(BonReflexe(null)), "1")
        bonReflexeRequest?.getAllBonReflexe(dataRequest,object : RequestCallback<BonReflexe> {
            override fun onSuccess(message: String, item: BonReflexe?, items: List<BonReflexe>?, count: Int) {

                items?.let {
                    for (r in it) {
                        Logger.json(Gson().toJson(r))
                        Log.d("XXXX", Gson().toJson(r))
                    }
                }

                Logger.json(Gson().toJson(items))

                if (!items!!.isEmpty()){
                    Prefs.saveData("AllBonReflexe", items)
                }
            }

            override fun onError(message: String) {
                Log.d("ERROR", message)

            }
        })

    }

    /**
     * Positions follow the order of the drawer adapter: 0 shows home, 1 shows flash infos, 2 opens
     * the share chooser, and any other position shows a toast.
     */
    private inner class DrawerItemClickListener : AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

            // The drawer is closed before the selected action runs, whichever item was tapped.
            drawer?.let {
                it.closeDrawer(drawer_container!!)
            }

            when (position) {
                0 -> {
                    // Hides the cached-data banner that a failed flash download may have shown.
                    homefakeData?.visibility = View.GONE
                    updateContent(HomeFragment.TAG)
                }

                1 -> {
                    // Clears the push state so FlashInfosFragment gets non-push arguments even if
                    // a push opened the activity.
                    isPush = false
                    toUpdate = "non"
                    getFlashInfo()
                }

                // Html.fromHtml(...).toString() turns the <br> tags into line breaks, so the
                // shared text is plain text without markup.
                2 -> userTappedShare(
                    "", "", Html.fromHtml(
                        "Bonjour, <br><br> " +
                                "J'ai le plaisir de partager avec toi la nouvelle application SODECI Mobile. " +
                                "Cela te permettra d'avoir toutes les informations sur le réseau de distribution d'eau de la Côte d'Ivoire (travaux, amélioration ...).<br><br> " +
                                "Tu pourras aussi rentrer en contact plus facilement avec la SODECI grâce à des fonctionnalités telles que ''Nos Agences'' . " +
                                "Rend toi dans le PlayStore ou l'AppStore afin de la télécharger !<br><br>https://play.google.com/store/apps/details?id=ci.smile.sodecimobile " +
                                "<br><br> Bien à toi."
                    ).toString()
                )

                else -> Toast.makeText(applicationContext, "OOPS", Toast.LENGTH_LONG).show()
            }
        }
    }


    override fun onBackPressed() {
        // Back first closes an open drawer; only when it is closed does the exit confirmation
        // appear.
        if (drawer.isDrawerOpen(drawer_container)) { // Si le drawer est ouvert alors tu le fermes
            drawer.closeDrawer(drawer_container)
        } else { // Sinon tu pourrait afficher une popup
            // Demande à l'utilisateur s'il veut vraiment fermer l'application

            AlertDialog.Builder(this@MainActivity)
                .apply {
                    setTitle("Question")
                    setMessage("Voulez-vous vraiment sortir de l'application ?")
                    setPositiveButton("OUI") { dialog, _ ->
                        dialog.dismiss()
                        // Inside the lambda, super still refers to the activity's superclass, so
                        // only "OUI" runs the default back behaviour and leaves the activity.
                        super.onBackPressed()
                    }
                    setNegativeButton("Non") { dialog, _ -> dialog.dismiss() }
                }.create().show()

        }
    }

    /**
     * Delivered on the main thread so the handler can change views directly; it receives events
     * only between onStart and onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public fun onMessageEvent(event: SendClickEvent){

        if (event.message == "online") {

            // The banner's visibility is set to GONE after 700 ms so that it matches the 700 ms
            // fade-out animation.
            YoYo.with(Techniques.FadeOutUp).duration(700).repeat(0).playOn(netWorkStatus)

            Handler().postDelayed({
                netWorkStatus?.visibility = View.GONE
            }, 700)

            // Only after a start without a connection: REFRESH 1 and every status 0 make the next
            // getFlashInfo call download instead of reading a possibly missing cache.
            if (!firstGet){
                Prefs.saveData("REFRESH", 1)
                Prefs.saveData("InfoReseauxStat", 0)
                Prefs.saveData("AllAgenceStat", 0)
                Prefs.saveData("FlashInfoStat", 0)
                Prefs.saveData("RubriqueBonReflexeStat", 0)
                Prefs.saveData("RelationClientStat", 0)
                Prefs.saveData("ServiceStat", 0)
                Prefs.saveData("DetailServiceStat", 0)
                Prefs.saveData("QuizStat", 0)
            }

        } else if (event.message == "offline") {

            // Made visible before the flash animation so the animation has something to play on.
            netWorkStatus?.visibility = View.VISIBLE

            YoYo.with(Techniques.Flash).duration(700).repeat(0).playOn(netWorkStatus)
            Log.d("receiv", "event")

        } else if (event.message == "incidentSend"){
            Toast.makeText(applicationContext, "Les incidents sauvegardés ont été transmis avec succès", Toast.LENGTH_LONG)
                .show()
        }
    }

    override fun onResume() {
        super.onResume()

        resumeNumber+=1

        Log.d("NUMBERPAUSE",resumeNumber.toString())

        // The banner reflects connectivity at each resume, because events sent while the activity
        // was stopped were not received.
        if(isNetworkAvailable(applicationContext)){
            netWorkStatus?.visibility = View.GONE
        }else {
            netWorkStatus?.visibility = View.VISIBLE
        }

        // ici, nous enregistrons notre event receiver s'il s'agit d'un appareil d'Android Nougat minimum 24
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val intentFilter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            registerReceiver(mBroadcast, intentFilter)
        }
    }

    override fun onPause() {
        super.onPause()

        Log.d("PAUSE_MAIN","TRUE")

        // Once the user leaves the screen, the push arguments no longer apply to screens opened
        // later from this instance.
        isPush = false
        toUpdate = "non"

    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }

    override fun onStart(){
        super.onStart()
        // Paired with the unregister call in onStop; EventBus accepts the registration because
        // this class has an @Subscribe method.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()

        // Unregistering stops delivery of "online"/"offline" events while the activity is not
        // visible.
        EventBus.getDefault().unregister(this)

        // ici, nous devons désenregistrer notre event receiver s'il s'agit d'un appareil Nougat minimum 24
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // This mirrors the API 24+ registration in onResume.
            unregisterReceiver(mBroadcast)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Removes seven of the status keys when the activity is destroyed; QuizStat and REFRESH
        // are not removed here.
        Prefs.clearData("InfoReseauxStat")
        Prefs.clearData("AllAgenceStat")
        Prefs.clearData("FlashInfoStat")
        Prefs.clearData("RubriqueBonReflexeStat")
        Prefs.clearData("RelationClientStat")
        Prefs.clearData("ServiceStat")
        Prefs.clearData("DetailServiceStat")
    }

    companion object {

        /**
         * Bundle key under which onCreate looks for the saved screen tag; the private setter keeps
         * it fixed outside the companion.
         */
        var STATE_FRAGMENT_TAG: String = "state:fragment_tag"
            private set
    }
}
