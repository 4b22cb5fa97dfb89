/*
 * Shows one flash-info item (date, time and HTML body) and keeps a share link that a "shareAction"
 * bus event sends through the system share sheet. newInstance packs the id, push flag and update
 * flag into the arguments, and onCreate reads them back, builds the Volley-backed requests and
 * picks the item out of the list cached under "FlashInfo". onViewCreated then either renders that
 * cached item or, for a push whose update flag is "oui", fetches the item from the server, shows
 * it and writes it back into the cache. The url field is shared by the share-url callbacks, the
 * refresh callback and the event handler, and bus delivery only happens between onStart and
 * onStop.
 */
package ci.smile.sodeci_mobile.fragments.detail

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.bus.SendClickEvent
import ci.smile.sodeci_mobile.entities.FlashInfo
import ci.smile.sodeci_mobile.entities.Share
import ci.smile.sodeci_mobile.entities.Url
import ci.smile.sodeci_mobile.entities.requests.DataFlashInfo
import ci.smile.sodeci_mobile.entities.requests.DataShare
import ci.smile.sodeci_mobile.interfaces.RequestCallback
import ci.smile.sodeci_mobile.requests.FlashInfoRequest
import ci.smile.sodeci_mobile.requests.UrlRequest
import ci.smile.sodeci_mobile.singleton.VolleySingleton
import ci.smile.sodeci_mobile.utils.Prefs
import ci.smile.sodeci_mobile.utils.Util
import ci.smile.sodeci_mobile.utils.isNetworkAvailable

import com.android.volley.RequestQueue
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.orhanobut.logger.Logger

import kotlinx.android.synthetic.main.fragment_detail_flash_infos.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DetailFlashInfos : android.support.v4.app.Fragment() {

    /**
     * The argument keys are assigned in the init block, which runs when the companion is first
     * used, so they are set before newInstance or onCreate read them.
     */
    companion object {
        lateinit var TITLE: String
            private set
        lateinit var TAG_TITLE: String
            private set
        lateinit var TAG_ID : String
            private set
        lateinit var TAG_PUSH : String
            private set
        lateinit var TAG_UPDATE : String
            private set

        init {
            TITLE = "Détail Flash Info"
            TAG_TITLE = "type"
            TAG_ID = "ID_FLASH"
            TAG_PUSH = "push"
            TAG_UPDATE = "toUpdate"
        }

        fun newInstance(title: String? = "Home", idFlash: String? = "", push : Boolean? = false, toUpdate : String? = ""): DetailFlashInfos {
            val infos = DetailFlashInfos()
            val bundle = Bundle()
            bundle.putString(TAG_TITLE, title)
            bundle.putString(TAG_ID, idFlash)
            // Bundle stores a primitive boolean, so a null push throws here instead of falling
            // back to false.
            bundle.putBoolean(TAG_PUSH, push!!)
            bundle.putString(TAG_UPDATE, toUpdate)
            infos.arguments = bundle
            return infos
        }
        val TAG: String = DetailFlashInfos::class.java.canonicalName
    }

    var flashInfo: FlashInfo? = null
    private var currentContext: Context? = null
    private var queue: RequestQueue? = null
    private var urlRequest: UrlRequest? = null

    private var flashInfoRequest: ci.smile.sodeci_mobile.requests.FlashInfoRequest? = null
    private var idFlashInfo: Int? = 0
    /**
     * Type token handed to Prefs.getData so the cached list is read back as a collection of
     * FlashInfo.
     */
    val flashType = object : TypeToken<Collection<FlashInfo>>() {}.type
    var savedFlashInfo : List<FlashInfo>? = ArrayList()
    private var isPush : Boolean? = false
    /**
     * "oui" means the item must be fetched again from the server. Any other value lets the cached
     * copy be used.
     */
    private var toUpdate : String? = "non"


    var url = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        currentContext = getContext()
        // The id argument should be a numeric string. A missing key reads as "0"; an empty or
        // non-numeric string reads as no id.
        idFlashInfo = arguments?.getString(TAG_ID, "0")?.toIntOrNull()


        isPush = arguments?.getBoolean(InfoReseauFragment.TAG_PUSH, false)
        toUpdate = arguments?.getString(InfoReseauFragment.TAG_UPDATE, "non")

        queue = VolleySingleton.getInstance(context!!).requestQueue
        urlRequest = UrlRequest(queue!!, context!!)
        flashInfoRequest = ci.smile.sodeci_mobile.requests.FlashInfoRequest(queue!!, getContext()!!)

        // For a push, the id argument is replaced by the value stored under "currentFlashID", and
        // the share link is requested at once because this path skips the request in
        // onViewCreated.
        if (isPush!!) {
            // Posted before onStart registers this fragment, so its own onMessageEvent does not
            // receive this event.
            EventBus.getDefault().post(SendClickEvent("shareIcon"))

            // GET FLASHINFO_FOR_DETAIL
            val type = object : TypeToken<Int>() {}.type
            idFlashInfo = Prefs.getData("currentFlashID", type)
            // GET SHARE URL
            if (getContext() != null && isNetworkAvailable(getContext()!!)) {
                val dataShare = DataShare(mutableListOf(Share("Flash Info", idFlashInfo.toString())))
                urlRequest?.let {
                    it.get(dataShare, object : RequestCallback<Url> {
                        override fun onError(message: String) {
                            url = ""
                        }

                        // Only the first returned Url is kept. An empty or null list leaves url as
                        // it was.
                        override fun onSuccess(message: String, item: Url?, items: List<Url>?, count: Int) {
                            Logger.json(Gson().toJson(items))
                            if (items != null && !items.isEmpty()) {
                                url = "${items[0].url}"
                            }
                        }
                    })
                }
            }
        }
        // GET FLASHINFOS FROM CACHE
        savedFlashInfo = Prefs.getData("FlashInfo", flashType)
        Logger.d("CURREN FASH SIZE : ${savedFlashInfo?.size}")
        // With an empty cache, a toast is shown unless this is a push asking for an update, which
        // does not need the cache.
        if (!savedFlashInfo!!.isEmpty()) {
            // A push that asks for a refresh is loaded from the server in onViewCreated
            if (!(isPush!! && (!isPush!! || toUpdate == "oui"))) {
                Logger.d("CURREN FASH SIZE : ${savedFlashInfo?.size}")
                // Takes the first cached entry with this id. If none matches, flashInfo stays null
                // and nothing is shown.
                flashInfo = savedFlashInfo!!.filter { it.idFlashInfo == idFlashInfo }.firstOrNull()
                retainInstance = true
            }
        } else if (!isPush!! && toUpdate != "oui") {
            Util.showToatFromCenter(activity!!, "Impossible de récupérer le contenu complet du flash")
        }
        // Keeps this instance across configuration changes, so flashInfo and url are not rebuilt
        // on rotation.
        retainInstance = true

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_detail_flash_infos, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Same test as in onCreate, so a cached item found there is rendered directly.
        if (flashInfo != null && !(isPush!! && (!isPush!! || toUpdate == "oui"))) {
            tvDetailFlashInfoHeure.text = "${flashInfo?.dateCreation} - ${flashInfo?.heureCreation}"
            // The body is loaded as HTML with no explicit encoding.
            tvDetailFlashInfoContenu.loadData(flashInfo?.contenuFlashInfo, "text/html", null)

            // GET SHARE URL
            if (flashInfo?.urlShare != null) {
                // Share link order: the item's own urlShare first, then a server request for a
                // non-push, otherwise empty here, since a push already asked for it in onCreate.
                url = flashInfo?.urlShare!!
            } else if (isPush!! == false) {
                if (getContext() != null && isNetworkAvailable(getContext()!!)) {
                    val dataShare = DataShare(mutableListOf(Share("Flash Info", idFlashInfo.toString())))
                    urlRequest?.let {
                        it.get(dataShare, object : RequestCallback<Url> {
                            override fun onError(message: String) {
                                url = ""
                            }

                            override fun onSuccess(message: String, item: Url?, items: List<Url>?, count: Int) {
                                Logger.json(Gson().toJson(items))
                                if (items != null && !items.isEmpty()) {
                                    url = "${items[0].url}"
                                }
                            }
                        })
                    }
                }
            } else {
                url = ""
            }
        } else if (isPush!! && toUpdate == "oui") {
            // Without a network connection nothing is fetched and the views stay empty.
            if (isNetworkAvailable(currentContext!!)) {
                val waitprogressDialog = Util.WaitDialog(currentContext!!, "Rafraichissement du flash info en cours ...")
                waitprogressDialog.show()

                // The request carries only the id, so the server answers for that single item.
                val dataFlashInfo = DataFlashInfo (
                    mutableListOf(
                        FlashInfo(
                            idFlashInfo = idFlashInfo
                        )
                    )

                )
                flashInfoRequest?.run {
                    getAllFlashInfo(
                        dataFlashInfo,
                        object : RequestCallback<FlashInfo> {

                            override fun onSuccess(message: String, item: FlashInfo?, items: List<FlashInfo>?, count: Int) {
                                // The answer may come after the user left this screen.
                                if (!isAdded) return
                                waitprogressDialog.dismiss()
                                items?.forEach {
                                    Logger.json(Gson().toJson(it))
                                    Log.d("XXXX", Gson().toJson(it))
                                }

                                // FlashInfoRequest reports a missing list through onError, so
                                // items is not null here.
                                if (items!!.isNotEmpty()) {
                                    flashInfo = items[0]
                                    // The refreshed entry replaces the cached one with its id; the
                                    // other cached entries stay.
                                    Prefs.saveData("FlashInfo", savedFlashInfo!!.map { if (it.idFlashInfo == items[0].idFlashInfo) items[0] else it })
                                    tvDetailFlashInfoHeure.text = "${flashInfo?.dateCreation} - ${flashInfo?.heureCreation}"
                                    tvDetailFlashInfoContenu.loadData(flashInfo?.contenuFlashInfo, "text/html", null)
                                    // A missing urlShare leaves url empty, and onMessageEvent then
                                    // does not share.
                                    url = flashInfo?.urlShare ?: ""
                                } else {
                                    Util.showToatFromCenter(activity!!, "Impossible de récupérer le Flash Info !!!")
                                }
                            }

                            override fun onError(message: String) {
                                if (!isAdded) return
                                waitprogressDialog.dismiss()
                                // A message containing "vide" in any letter case is reported as no
                                // item available. Any other error shows a toast and closes the
                                // hosting activity.
                                if (message.toLowerCase().contains("vide")) {
                                    Util.showToatFromCenter(activity!!, "Aucun Flash Info disponible !")
                                } else {
                                    Util.showToatFromCenter(activity!!, "Serveur indisponible")
                                    activity?.finish()
                                }
                            }
                        }
                    )

                }
            }
        }
    }

    /**
     * Builds a plain-text ACTION_SEND intent with the title as subject and the link as body, then
     * opens a chooser. If the fragment has no activity, nothing starts.
     */
    private fun userTappedShare(title: String, text: String?) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title)
        shareIntent.putExtra(Intent.EXTRA_TEXT, text)

        activity?.startActivity(Intent.createChooser(shareIntent, "Choisir l'application avec laquelle partager :"))
    }

    /**
     * Delivered on the main thread, so the share intent starts from the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: SendClickEvent) {
        Log.d("Message", event.message)
        // A non-empty url gates the share and is the text sent.
        if (event.message == "shareAction" && url != "") userTappedShare("Plash Infos", url)
        else if (url == "") {
            isPush!!
        }
    }

    override fun onStart() {
        super.onStart()
        // Registering here and unregistering in onStop pairs each registration with one removal.
        // Events posted while the fragment is stopped are not delivered to it.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)

    }
}
