/*
 * Shows the sub-rubrics of one reflex rubric in a vertical list. Normally they come from the
 * cached full list, and otherwise every rubric is downloaded. The arguments from newInstance set
 * the rubric id, whether the screen was opened from a push, and whether that push asks for fresh
 * data. onCreate reads those arguments and the cached lists, and onViewCreated then picks a data
 * source. Every path goes through filtre to pick one rubric's sub-rubrics and then through
 * setAdpter to bind them. A successful download replaces the "AllBonReflexe" cache, while an empty
 * result, an error or no network shows a message and finishes the host activity.
 */
package ci.smile.sodeci_mobile.fragments.detail

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast

import ci.smile.sodeci_mobile.Adapters.ReflexeDetailAdapter
import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.entities.BonReflexe
import ci.smile.sodeci_mobile.entities.SousRubriqueBonReflexesDtoItem
import ci.smile.sodeci_mobile.entities.requests.DataBonReflexe
import ci.smile.sodeci_mobile.interfaces.RequestCallback
import ci.smile.sodeci_mobile.requests.BonReflexeRequest
import ci.smile.sodeci_mobile.singleton.VolleySingleton
import ci.smile.sodeci_mobile.utils.Prefs
import ci.smile.sodeci_mobile.utils.Util
import ci.smile.sodeci_mobile.utils.isNetworkAvailable

import com.android.volley.RequestQueue
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.orhanobut.logger.Logger

class ReflexDetailFragment: Fragment() {
    var currentContext: Context? = null

    private var queue: RequestQueue? = null
    private var bonReflexeRequest: BonReflexeRequest? = null

    /**
     * Holds the most recent downloaded list; it is written only after a successful, non-empty
     * download.
     */
    private var BonReflexeList: List<BonReflexe> = arrayListOf()
    /**
     * Gson needs these runtime types to rebuild the generic collections that Prefs stores.
     */
    private val bonReflexeType = object : TypeToken<Collection<BonReflexe>>() {}.type
    private val sousReflexType = object : TypeToken<Collection<SousRubriqueBonReflexesDtoItem>>() {}.type
    private var savedBonReflexe:List<BonReflexe>? = arrayListOf()
    private var savedSousRubrique:List<SousRubriqueBonReflexesDtoItem>? = arrayListOf()
    private var savedSousRubriquePush:List<SousRubriqueBonReflexesDtoItem>? = arrayListOf()

    /**
     * The rubric to show on a normal opening, compared as a string against each item's idRubrique.
     */
    private var idRubrique:String? = null
    /**
     * newPushId and pushIdRub are loaded only in push mode; otherwise they keep 0 and "".
     */
    private var newPushId:Int? = 0
    private var pushIdRub:String? = ""
    private var isPush:Boolean? = false
    /**
     * Only the exact value "oui" forces a download in push mode; any other value lets a push use
     * the cache.
     */
    private var toUpdate:String? = "non"


    companion object {
        val TITLE:String = "Reflexe Detail"
        val TAG_TITLE:String = "type"
        val TAG = ReflexDetailFragment::class.java.canonicalName
        val ID_RUBRIQUE:String = "idRubrique"
        val TAG_PUSH:String = "push"
        val TAG_UPDATE: String = "toUpdate"
        /**
         * push must not be null because it is unwrapped with !!. Every key is always written, so
         * the "non" default read in onCreate never applies to fragments built here; the default
         * toUpdate reaches onCreate as "".
         */
        fun newInstance(title:String? = "Home", idRubrique:String? = null, push:Boolean? = false, toUpdate:String?= ""): ReflexDetailFragment{
            return ReflexDetailFragment().apply {
                arguments = Bundle().apply {
                    putString(TAG_TITLE,title)
                    putString(ID_RUBRIQUE,idRubrique)
                    putBoolean(TAG_PUSH,push!!)
                    putString(TAG_UPDATE,toUpdate)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // context is unwrapped with !!, which relies on onCreate running after the fragment is
        // attached.
        queue = VolleySingleton.getInstance(context!!).requestQueue
        bonReflexeRequest = BonReflexeRequest(queue!!,context!!)
        savedBonReflexe = Prefs.getData("AllBonReflexe",bonReflexeType)
        savedSousRubrique = Prefs.getData("SousReflexe",sousReflexType)
        savedSousRubriquePush = Prefs.getData("SousReflexePush",sousReflexType)
        currentContext = context

        idRubrique = arguments?.getString(ID_RUBRIQUE)
        isPush = arguments?.getBoolean(TAG_PUSH, false)
        toUpdate = arguments?.getString(TAG_UPDATE, "non")

       // isPush is non-null whenever arguments exist, because getBoolean falls back to false.
       if(isPush!!) {
            newPushId = Prefs.getData("newPushId", object : TypeToken<Int>(){}.type)
            pushIdRub = Prefs.getData("pushIdRub", object : TypeToken<String>(){}.type)
        }

        // Keeps this instance and its fields across configuration changes, so onCreate does not
        // run again and the cached lists are not reloaded.
        retainInstance = true

    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        currentContext = context
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_reflex_detail,container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Cached data is used unless this is an update request coming from a push
        if (savedBonReflexe != null && savedBonReflexe!!.isNotEmpty() && !isPush!!) {
            setAdpter(filtre(savedBonReflexe!!))
        } else if (isPush!! && toUpdate != "oui") {
            if(savedBonReflexe != null && savedBonReflexe!!.isNotEmpty()) {
                setAdpter(filtre(savedBonReflexe!!))
            } else
                Toast.makeText(context,"Impossible de récupérer le contenu du Bon Réflexe!",Toast.LENGTH_LONG).show()
        } else if (activity != null && isNetworkAvailable(activity as Activity)) {
            val dialog = Util.WaitDialog(currentContext!!, "Chargement des Détails en cours ...")
            dialog.show()

            // The request body is built the same way every time and does not carry idRubrique, so
            // the rubric is chosen locally by filtre.
            val payLoad = DataBonReflexe(
                mutableListOf(
                    BonReflexe(
                        null
                    )
                ), "1"
            )

            bonReflexeRequest?.getAllBonReflexe(payLoad, object :
                RequestCallback<BonReflexe> {
                override fun onSuccess(
                    message: String,
                    item: BonReflexe?,
                    list: List<BonReflexe>?,
                    total: Int
                ) {
                    // The dialog is dismissed before the isAdded check so it never stays on
                    // screen.
                    dialog.dismiss()
                    // Gone when a recreated screen has put a new instance in its place.
                    if (!isAdded) return

                    list?.forEach { reflexe ->
                        Logger.json(Gson().toJson(reflexe))
                        Log.d("XXXX", Gson().toJson(reflexe))
                    }

                    // A null list throws here; only an empty, non-null list reaches the else
                    // branch.
                    if (list!!.isNotEmpty()) {
                        BonReflexeList = list
                        // The full list is cached, so the next opening that is not a forced update
                        // can skip the network.
                        Prefs.saveData("AllBonReflexe", BonReflexeList)
                        val cat = filtre(BonReflexeList)
                        if (cat.isNotEmpty()) {
                            setAdpter(cat)
                        } else {
                            Toast.makeText(currentContext, "Aucun détail trouvé", Toast.LENGTH_LONG)
                                .show()
                            // The download worked, but the requested rubric is missing or has no
                            // sub-rubrics, so the screen is closed.
                            activity?.finish()
                        }
                    } else {
                        Toast.makeText(
                            currentContext,
                            "Aucune rubrique disponible",
                            Toast.LENGTH_LONG
                        ).show()
                        activity?.finish()
                    }
                }

                // Any request failure shows the message it returns and closes the activity.
                override fun onError(message: String) {
                    Toast.makeText(currentContext, message, Toast.LENGTH_LONG).show()
                    activity?.finish()
                }
            })
        } else {
            Toast.makeText(context, "Vérifier votre connexion Internet", Toast.LENGTH_LONG).show()
            activity?.finish()
        }
    }

    /**
     * In push mode the adapter also receives newPushId. Each call sets a new layout manager and
     * adapter, replacing whatever list was shown. The view must exist, which holds in
     * onViewCreated; the callback checks only isAdded before calling here.
     */
    private fun setAdpter(bonReflexeList : List<SousRubriqueBonReflexesDtoItem>) {
        var adapter: ReflexeDetailAdapter? = null
        if(!isPush!!)
              adapter = ReflexeDetailAdapter(bonReflexeList,activity!!)
         else
              adapter = ReflexeDetailAdapter(bonReflexeList,activity!!,newPushId)

         if (isPush!!) Logger.d("CURRENT OPEN ID $newPushId")

        view!!.findViewById<RecyclerView>(R.id.list_reflexe).layoutManager = LinearLayoutManager(currentContext,LinearLayout.VERTICAL,false)
        view!!.findViewById<RecyclerView>(R.id.list_reflexe).adapter = adapter
    }

    // Returns the sub-rubrics of the selected rubric, or of the pushed one
    private fun filtre(initList : List<BonReflexe>?) : List<SousRubriqueBonReflexesDtoItem>{
        // Collects every match first, but only the first match is returned.
        val cat  = arrayListOf<BonReflexe>()

        // Ids are compared as strings. For example, an idRubrique of 12 becomes "12" and matches
        // the argument "12". Only the first match is used; with none the list is empty.
        if(!isPush!!) {
            // initList is unwrapped with !!, so a null list throws; both callers pass a non-null,
            // non-empty list.
            initList!!.forEach { Item ->
                if (Item.idRubrique.toString() == idRubrique)
                    cat.add(Item)
            }
            // When the first match has no sub-rubric list, the elvis operator gives an empty list.
            return (cat.firstOrNull()?.sousRubriqueBonReflexesDto ?: listOf()) as List<SousRubriqueBonReflexesDtoItem>
        } else {
            // Push mode matches on the stored pushIdRub and ignores the idRubrique argument.
            initList!!.forEach { Item ->
                if (Item.idRubrique.toString() == pushIdRub)
                    cat.add(Item)
            }
            return (cat.firstOrNull()?.sousRubriqueBonReflexesDto ?: listOf()) as List<SousRubriqueBonReflexesDtoItem>
        }
    }


}
