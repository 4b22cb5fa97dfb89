/*
 * Shows network-info notices (InfoReseaux) in a RecyclerView. Each list comes either from a Prefs
 * cache or from a fetch through InfoReseauxRequest on the shared Volley queue. newInstance puts a
 * push flag, toUpdate and idContent into the arguments, and onCreate reads them back.
 * onViewCreated then uses them to pick one of four paths: the normal cache, the push cache, a
 * fetch, or closing the activity. A successful fetch saves the list to Prefs and calls setAdpter,
 * which binds the list and, when the layout has a detail frame, shows an item's detail there.
 */
package ci.smile.sodeci_mobile.fragments.detail

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import ci.smile.sodeci_mobile.Adapters.InfoAdapter
import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.entities.InfoReseaux
import ci.smile.sodeci_mobile.entities.requests.DataInfoReseaux
import ci.smile.sodeci_mobile.interfaces.OnAdapterListener
import ci.smile.sodeci_mobile.interfaces.RequestCallback
import ci.smile.sodeci_mobile.requests.InfoReseauxRequest
import ci.smile.sodeci_mobile.singleton.VolleySingleton
import ci.smile.sodeci_mobile.utils.Prefs
import ci.smile.sodeci_mobile.utils.Util
import ci.smile.sodeci_mobile.utils.isNetworkAvailable
import com.android.volley.RequestQueue
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.orhanobut.logger.Logger
import java.lang.reflect.Type

class InfoReseauFragment : Fragment() {
    private var infoReseauxRequest: InfoReseauxRequest ? = null
    private var queue: RequestQueue? = null
    /**
     * Normal-list cache, read in onCreate and used again in later opens that are not pushes.
     */
    private var savedInfoReseaux: List<InfoReseaux> ? = null
    /**
     * Single-item cache written by push fetches, shown when a push opens without asking for an
     * update.
     */
    private var savedInfoReseauxPush: List<InfoReseaux> ? = null
    private var infoReseauxList: List<InfoReseaux> = ArrayList()
    private val infoReseauType: Type = object : TypeToken<Collection<InfoReseaux?>?>() {}.getType()
    var waitDialog: ProgressDialog ? = null
    private var currentContext: Context? = null
    /**
     * Force-unwrapped throughout, so it relies on newInstance having put a Boolean under TAG_PUSH.
     */
    private var isPush: Boolean? = false
    /**
     * Only the exact value "oui" counts as an update request for a push open.
     */
    private var toUpdate: String? = "oui"
    private var idContent: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isPush = arguments?.getBoolean(TAG_PUSH)
        toUpdate = arguments?.getString(TAG_UPDATE)
        idContent = arguments?.getString(TAG_ID_CONTENT)
        // The queue comes from VolleySingleton using the activity, so this needs the fragment to
        // be attached.
        queue = VolleySingleton.getInstance(activity!!).getRequestQueue()
        infoReseauxRequest = InfoReseauxRequest(queue!!,context!!)
        savedInfoReseaux = Prefs.getData("InfoReseaux",infoReseauType)
        savedInfoReseauxPush = Prefs.getData("InfoReseauxPush",infoReseauType)
        currentContext = context
        // Keeps these fields and any fetched list across a configuration change instead of
        // recreating the fragment.
        retainInstance = true
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The retained instance attaches again to the new activity after a rotation.
        currentContext = context
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_info_reseau, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The push clause reduces to !(isPush && toUpdate == "oui"). So a non-empty cache is used
        // unless this is a push that asks for an update; a normal open without one fetches.
        if (savedInfoReseaux != null && !savedInfoReseaux.isNullOrEmpty() &&
            !(isPush!! && (!isPush!! || toUpdate == "oui"))
        ) {
            // Inside the cache branch, a non-push open shows the normal cache. A push open shows
            // the push cache, or, if that cache is missing, shows a toast and closes the activity.
            if (!isPush!!) savedInfoReseaux?.let { setAdpter(it) } else if (savedInfoReseauxPush != null) {
                setAdpter(savedInfoReseauxPush!!)
            } else {
                Util.showToatFromCenter(activity!!, "Conténu de l'info Réseaux indisponible")
                activity!!.finish()
            }
        } else if (!isPush!! || toUpdate == "oui") getAllInfoReseaux() else {
            activity?.finish()
        }
    }

    private fun getAllInfoReseaux() {
        // Without a network connection, only an alert is shown and no request is sent.
        if (isNetworkAvailable(activity!!)) {
            waitDialog = Util.WaitDialog(currentContext!!, "Chargement de la liste en cours ...")
            waitDialog?.show()
            // A push request names its one notice by idContent, which must hold digits because
            // toInt throws NumberFormatException otherwise. A normal request sends a null id to
            // ask for all notices.
            val dataInfoReseaux: DataInfoReseaux = if (isPush!!) {
                DataInfoReseaux(
                    mutableListOf(InfoReseaux(idInfoReseaux = idContent?.toInt())),"1")
            } else {
                DataInfoReseaux(
                    mutableListOf(InfoReseaux(idInfoReseaux = null)),"1")
            }
            infoReseauxRequest?.getAllInfoReseaux(dataInfoReseaux,object : RequestCallback<InfoReseaux> {
                override fun onSuccess(message: String, item: InfoReseaux?, items: List<InfoReseaux>?, count: Int) {
                    // The dialog is dismissed before the isAdded check, so it does not stay up if
                    // the fragment has gone.
                    waitDialog?.dismiss()
                    // The answer may come after the user left this screen.
                    if (!isAdded) return
                    if (items != null) {
                        for (reseaux in items) {
                            Logger.json(Gson().toJson(reseaux))
                            Log.d("XXXX",Gson().toJson(reseaux))
                        }
                    }
                    // An empty answer only shows a toast, and both the cache and the displayed
                    // list stay as they were.
                    if(items!!.isEmpty())Util.showToatFromCenter(activity!!,"Liste Vide", Toast.LENGTH_SHORT)
                    else{
                        Logger.json(Gson().toJson(items))
                        infoReseauxList = items
                        // A normal fetch overwrites the same "InfoReseaux" key read in onCreate, so
                        // later non-push opens show this list. A push fetch of one item writes
                        // "InfoReseauxPush" instead.
                        Prefs.saveData(if (isPush!!) "InfoReseauxPush" else "InfoReseaux",infoReseauxList)

                        setAdpter(infoReseauxList)}
                }

                override fun onError(message: String) {
                    Log.d("ERROR MESSAGE",message)
                    waitDialog?.dismiss()
                    if (!isAdded) return
                    // An error message containing "vide", in any case, means there is no data. Any
                    // other message is reported as the server being unavailable.
                    if(message.toLowerCase().contains("vide")){
                        Util.showToatFromCenter(
                            activity!!,
                            "Aucune info réseaux disponible !"
                        )
                    }else {
                        Util.showToatFromCenter(activity!!, "Serveur indisponible")
                    }
                }
            })

        } else {
            val alertDialog =
                Util.AlertDialog(currentContext!!, "Veuillez vérifier la connexion Internet !", "Connexion Internet")
            alertDialog.show()
        }

    }

    /**
     * Binds the list to the RecyclerView with a click listener. Clicking an item replaces the
     * detail frame's content with that item's title, date, message and id, but only when the
     * layout contains flInfoDetail.
     */
    fun setAdpter(infoResauList: List<InfoReseaux>) {
        val listener = object : OnAdapterListener<InfoReseaux> {
            override fun onItemClick(data: InfoReseaux) {
                Log.d("Element Clicked ", "${data.message}")
                view!!.findViewById<FrameLayout>(R.id.flInfoDetail)
                    ?.let { _ ->
                        val detailInfRFragment = DetailInfoReseauFragment.newInstance(
                            data.titre,
                            data.dateCreationCommunique,
                            data.message,
                            "${data.idInfoReseaux}"
                        )
                        val transaction = fragmentManager?.beginTransaction()
                        transaction?.replace(ci.smile.sodecimobile.R.id.flInfoDetail, detailInfRFragment)
                        transaction?.commit()
                    }
            }
        }
        val adapter = InfoAdapter(infoResauList, listener, activity!!)
        // A vertical LinearLayoutManager is set before the adapter so the RecyclerView can lay out
        // its rows.
        view!!.findViewById<RecyclerView>(R.id.info_List)?.let { it.layoutManager = LinearLayoutManager(currentContext, LinearLayoutManager.VERTICAL, false) }
        view!!.findViewById<RecyclerView>(R.id.info_List)?.let { it.adapter = adapter }
        // When the detail frame exists, the first item is shown at once, with its HTML message
        // converted to plain text. Because of the [0] index, the list passed in must not be empty
        // here.
        if(view!!.findViewById<FrameLayout>(R.id.flInfoDetail) != null){
            val detailInfRFragment = DetailInfoReseauFragment.newInstance(
                    infoResauList[0].titre,
                    infoResauList[0].dateCreationCommunique,
                    Html.fromHtml(infoResauList[0].message).toString())
            val transaction = fragmentManager?.beginTransaction()
            transaction?.replace(ci.smile.sodecimobile.R.id.flInfoDetail, detailInfRFragment)
            transaction?.commit()
        }
    }
    companion object {
        val TITLE = "Info Reseau"
        val TAG_TITLE = "type"
        val TAG_PUSH = "push"
        val TAG_UPDATE = "toUpdate"
        val TAG_ID_CONTENT = "idContent"
        val TAG = InfoReseauFragment::class.java.canonicalName
        /**
         * push is unwrapped with !!, so a null push throws. The default toUpdate of "" means a
         * push open reads the push cache instead of fetching.
         */
        fun newInstance(
            title: String? = "Home",
            push: Boolean? = false,
            toUpdate: String? = "",
            idContent:String? = ""
        ): InfoReseauFragment {
            val fragment = InfoReseauFragment()
            val args = Bundle()
            args.putString(TAG_TITLE, title)
            args.putBoolean(TAG_PUSH,push!!)
            args.putString(TAG_UPDATE,toUpdate)
            args.putString(TAG_ID_CONTENT,idContent)
            fragment.arguments = args
            return fragment
        }
    }
}
