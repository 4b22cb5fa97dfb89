/*
 * Shows a list of flash info items, taken either from a copy cached in Prefs under the key
 * "FlashInfo" or from the server through FlashInfoRequest. onCreate reads the push flag, the
 * update flag and the content id from the arguments and loads the cache. onViewCreated then
 * chooses between showing that cache and calling getAllFlashInfo. A non-empty server answer
 * overwrites the cache and goes to setAdapter, which fills the list and the count text, then
 * either puts the first item in the flFlashDetail pane or, for a push, opens DetailActivity.
 */
package ci.smile.sodeci_mobile.fragments.main

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import ci.smile.sodeci_mobile.Adapters.FlashInfoAdpter
import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.activities.DetailActivity
import ci.smile.sodeci_mobile.entities.FlashInfo
import ci.smile.sodeci_mobile.entities.requests.DataFlashInfo
import ci.smile.sodeci_mobile.fragments.detail.DetailFlashInfoFragment
import ci.smile.sodeci_mobile.fragments.detail.DetailFlashInfos
import ci.smile.sodeci_mobile.interfaces.OnAdapterListener
import ci.smile.sodeci_mobile.interfaces.RequestCallback
import ci.smile.sodeci_mobile.requests.FlashInfoRequest
import ci.smile.sodeci_mobile.singleton.VolleySingleton
import ci.smile.sodeci_mobile.utils.isNetworkAvailable
import ci.smile.sodeci_mobile.utils.Prefs
import ci.smile.sodeci_mobile.utils.Util

import com.android.volley.RequestQueue
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.orhanobut.logger.Logger

import kotlinx.android.synthetic.main.fragment_flash_infos.view.*

/**
 * Flash infos fragment
 */
class FlashInfosFragment : Fragment() {

    /**
     * The [flashInfoRequest] object that make request to server
     */
    private var flashInfoRequest: FlashInfoRequest? = null
    /**
     * The [queue] used to provide queue for request
     */
    private var queue: RequestQueue? = null

    // Items read from Prefs once in onCreate; null when nothing was ever cached, and not updated
    // after a later server load.
    private var savedFlashInfo: List<FlashInfo>? = null

    // Last non-empty server result, which is also written back to Prefs under "FlashInfo".
    private var flashInfoList: MutableList<FlashInfo> = mutableListOf()

    // Gson needs this runtime type because generics are erased, so Prefs.getData can rebuild a
    // collection of FlashInfo rather than untyped maps.
    val flashInfoType = object : TypeToken<Collection<FlashInfo>>(){}.type

    // Later code unwraps this with !!, so the fragment expects to be built with arguments, as
    // newInstance does.
    private var isPush: Boolean? = false

    // "oui" means fetch from the server; any other value makes a push show only the cached list.
    private var toUpdate : String? = "oui"

    // Id of the pushed item, sent to the server when isPush is true and handed to DetailActivity.
    private var idContent: String? = ""

    /**
     * Inflate the layout for this fragment
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_flash_infos, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Defaults here match those of newInstance.
        isPush = arguments?.getBoolean(TAG_PUSH, false)
        toUpdate = arguments?.getString(TAG_UPDATE, "oui")
        idContent = arguments?.getString(TAG_ID_CONTENT)
        //instantiate the queue
        queue = VolleySingleton.getInstance(requireContext()).requestQueue
        //instantiate the flash info request
        flashInfoRequest = FlashInfoRequest(queue!!, requireContext())
        savedFlashInfo =  Prefs.getData("FlashInfo", flashInfoType)
        Logger.d("FLASH INFO SIZE IS ${savedFlashInfo?.size}")
        /**
         * Make this fragment retainable
         * to prevent reload data when orientation change
         */
        retainInstance = true
    }

    /**
     * View is ready to be manipulate
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
       // Not a push: the server is called only when the cache is null or empty. A push whose
       // toUpdate is not "oui" shows the cache, or closes the activity when nothing is cached. For
       // example, push=true, toUpdate="non" and no cache shows the toast and finishes. A push with
       // "oui" always goes to the server.
       if (!isPush!!){
           if (savedFlashInfo.isNullOrEmpty()){
               getAllFlashInfo()
           }else{
               setAdapter(savedFlashInfo!!)
           }
       }
      else if(toUpdate != "oui"){
           if (savedFlashInfo != null)
              setAdapter(savedFlashInfo!!)
           else {
               Util.showToatFromCenter(requireActivity(), "Contenu du flash indisponible")
               requireActivity().finish()
           }
       }
      else if (toUpdate == "oui")
          getAllFlashInfo()

    }

    // Online, this requests from the server; offline, it falls back to the cache, and with no
    // cache the list stays empty.
    private fun getAllFlashInfo() {
        // Load from the server when online, unless this is a push that should not be updated
        if (requireActivity().isNetworkAvailable() && (!isPush!! || toUpdate == "oui")) {
            // For a push the request carries one FlashInfo whose id is idContent as an Int, so
            // idContent must hold digits, because toInt throws on anything else, including the
            // empty default; otherwise the id is null.
            val flashInfo: DataFlashInfo =
                if (isPush!!) DataFlashInfo(mutableListOf(FlashInfo(
                        idFlashInfo =  idContent?.toInt()))) else
                            DataFlashInfo(mutableListOf(FlashInfo
                            (idFlashInfo = null)))
            // The dialog is dismissed in both callbacks.
            val waitDialog = Util.WaitDialog(requireContext(),
                    "Chargement des flash infos en cours...")
            waitDialog.show()
            flashInfoRequest?.getAllFlashInfo(flashInfo,
                    object : RequestCallback<FlashInfo> {
                        override fun onSuccess(message: String, item: FlashInfo?,
                                               items: List<FlashInfo>?, count: Int) {
                            // The answer may come after the user left this screen.
                            if (!isAdded) return
                            waitDialog.dismiss()
                            items?.forEach {
                                Logger.json(Gson().toJson(it))
                                Log.d("XXXX", Gson().toJson(it))
                            }
                            // Only a non-empty answer replaces the cache, so an empty answer
                            // leaves older cached items in Prefs.
                            if (items!!.isNotEmpty()){
                                flashInfoList = items.toMutableList()
                                Prefs.saveData("FlashInfo", flashInfoList)
                                setAdapter(items)
                            }
                            else
                                Toast.makeText(this@FlashInfosFragment.context,
                                        "Aucune Info Disponible pour le moment !!!",
                                        Toast.LENGTH_SHORT).show()
                        }

                        override fun onError(message: String) {
                            if (!isAdded) return
                            waitDialog.dismiss()
                            // A message containing "vide" in any letter case is taken as an empty
                            // result; any other error is shown as server unavailable.
                            if (message.toLowerCase().contains("vide"))
                            Toast.makeText(this@FlashInfosFragment.context,
                                    "Aucun Flash Info disponible !", Toast.LENGTH_SHORT).show()
                            else
                                Toast.makeText(this@FlashInfosFragment.context,
                                        "Serveur indisponible", Toast.LENGTH_SHORT).show()
                        }

                    })
        }
        else{
            // The cache is read again here instead of using savedFlashInfo, so data saved by an
            // earlier success in this session is found.
            val data: List<FlashInfo>? = Prefs.getData("FlashInfo", flashInfoType)
            if (!data.isNullOrEmpty()){
                setAdapter(data)
            }
        }
    }

    // Must run after the view exists, since view is unwrapped with !!, and with a non-empty list
    // when the flFlashDetail pane exists, because index 0 is read.
    fun setAdapter(flashInfoList : List<FlashInfo>){
        val adpter = FlashInfoAdpter(flashInfoList, object : OnAdapterListener<FlashInfo>{
            override fun onItemClick(data: FlashInfo) {
                Log.d("Element Clicked ", "${data.contenuFlashInfo}")
                // The pane exists only in layouts that define flFlashDetail; without it a click
                // only logs. This path passes the raw content and the date alone.
                view!!.flFlashDetail?.let{
                    val detailFlashInfo = DetailFlashInfoFragment.newInstance("",
                            date = data.dateCreation, contenu = data.contenuFlashInfo,
                            id = "${data.idFlashInfo}", url = data.urlShare)
                    val transaction = fragmentManager?.beginTransaction()
                    transaction?.replace(ci.smile.sodecimobile.R.id.flFlashDetail,
                            detailFlashInfo)
                    transaction?.commit()
                }
            }

        })
        view!!.lvFlashList.layoutManager = LinearLayoutManager(context,
                LinearLayoutManager.VERTICAL, false)
        view!!.lvFlashList.adapter = adpter

        // For example, a size of 1 gives "Un Flash Info" and a size of 3 gives "3 Flash Infos".
        if (flashInfoList.size == 1)
            view!!.tvFlashBottom.text = "SODECI MOBILE - Un Flash Info"
        else
            view!!.tvFlashBottom.text = "SODECI MOBILE - ${flashInfoList.size} Flash Infos"

        // Set First item to detail
        if (view!!.flFlashDetail != null) {
            // The first item is shown by default, with date and time joined by " - " and the HTML
            // content turned into plain text.
            val detailFlashInfo = DetailFlashInfoFragment.newInstance("",
                    date = "${flashInfoList[0].dateCreation} - ${flashInfoList[0].heureCreation}", contenu = Html.fromHtml(flashInfoList[0].contenuFlashInfo).
                    toString(), id = "${flashInfoList[0].idFlashInfo}", url = flashInfoList[0].urlShare)
            val transaction = fragmentManager?.beginTransaction()
            transaction?.replace(ci.smile.sodecimobile.R.id.flFlashDetail, detailFlashInfo)
            transaction?.commit()
        } else {
            // Without a detail pane, a push opens the detail screen for idContent instead.
            if (isPush!!){
                DetailActivity.startActivity(requireContext(), "Détail Flash Info", DetailFlashInfos.TAG, "$idContent")
            }
        }
    }

    // Argument keys shared by newInstance, which writes them, and onCreate, which reads them.
    companion object {

        val TITLE = "Flash Infos"
        val TAG_TITLE = "type"
        val  TAG = FlashInfosFragment::class.java.canonicalName
        val TAG_PUSH = "push"
        val TAG_UPDATE = "toUpdate"
        val TAG_ID_CONTENT = "idContent"

        /**
         * A null push throws at push!!, so callers pass a real Boolean or rely on the false
         * default.
         */
        fun newInstance(title: String? = "Home", push: Boolean? = false,
                        toUpdate:String? = "oui", idContent: String? = "") =
                FlashInfosFragment().apply {
                    arguments = Bundle().apply {
                        putString(TAG_TITLE, title)
                        putBoolean(TAG_PUSH, push!!)
                        putString(TAG_UPDATE, toUpdate)
                        putString(TAG_ID_CONTENT, idContent)
                    }
                }
    }

}
