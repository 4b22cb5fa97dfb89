/*
 * Lets the user pick a rubrique and one of its sub-rubriques in two spinners, type a tip, and post
 * it to the server. onCreate reads the cached rubriques and bon reflexes from Prefs and builds two
 * request helpers on the shared Volley queue. onViewCreated fills the first spinner from the
 * cached rubriques. Each rubrique selection rebuilds the second spinner, from the cached bon
 * reflexes when there are any and otherwise from a server fetch that is then cached. The
 * selections are kept in idRubriqueBonReflexeDto and idCategorieBonReflexeDto, and the send button
 * posts only when both are non-zero and the user confirms.
 */
package ci.smile.sodeci_mobile.fragments.detail

import android.app.AlertDialog
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast

import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.entities.BonReflexe
import ci.smile.sodeci_mobile.entities.DetailRubriqueBonReflexe
import ci.smile.sodeci_mobile.entities.RubriqueBonReflexe
import ci.smile.sodeci_mobile.entities.SousRubriqueBonReflexesDtoItem
import ci.smile.sodeci_mobile.entities.requests.DataBonReflexe
import ci.smile.sodeci_mobile.entities.requests.DataDetailRubriqueBonReflexe
import ci.smile.sodeci_mobile.interfaces.RequestCallback
import ci.smile.sodeci_mobile.requests.BonReflexeRequest
import ci.smile.sodeci_mobile.requests.DetailRubriqueBonReflexeRequest
import ci.smile.sodeci_mobile.singleton.VolleySingleton
import ci.smile.sodeci_mobile.utils.Prefs
import ci.smile.sodeci_mobile.utils.Util
import ci.smile.sodeci_mobile.utils.isNetworkAvailable
import ci.smile.sodeci_mobile.utils.requireView

import com.android.volley.RequestQueue
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.orhanobut.logger.Logger

/**
 * Everything happens inside listeners set up in onViewCreated. The fields below carry the cached
 * data and the current selection between those listeners.
 */
class PropositionAstuceFragment : Fragment() {
    /**
     * Taken from VolleySingleton in onCreate and shared by both request helpers, so their requests
     * go through one queue.
     */
    private var queue: RequestQueue? = null
    /**
     * Overwritten in onCreate by the Prefs value under "RubriqueBonReflexe", which may be null.
     * The ?.apply in onViewCreated then skips all spinner setup, both spinners stay empty and
     * sending is never possible.
     */
    private var rubriqueBonReflexeSaved: List<RubriqueBonReflexe>? = ArrayList()
    /**
     * The generic type is captured through an anonymous TypeToken subclass so Prefs.getData can
     * rebuild a collection of RubriqueBonReflexe rather than raw objects.
     */
    val rubriqueType = object : TypeToken<Collection<RubriqueBonReflexe?>?>() {}.type
    val bonReflexeType = object : TypeToken<Collection<BonReflexe?>?>() {}.type
    private var bonReflexeRequest: BonReflexeRequest? = null
    /**
     * Read on every rubrique selection. The server path saves its result to Prefs but does not
     * assign it here, so while this instance lives an empty cache means a fetch on each selection.
     */
    var allBonReflexeSaved: List<BonReflexe>? = ArrayList()
    /**
     * Holds the ids of the entries in spSouCategorie in the same order, so a spinner index maps
     * straight to an id. It is cleared and rebuilt on each rubrique selection.
     */
    var listOfSousRubriqueId = mutableListOf<Int>()
    /**
     * Id of the rubrique whose bon reflexe matched the selection, or 0 when none matched. Sent as
     * the third constructor argument of DetailRubriqueBonReflexe.
     */
    var idRubriqueBonReflexeDto = 0
    /**
     * Set from listOfSousRubriqueId by the sub-rubrique spinner listener and sent as the first
     * constructor argument. A value of 0 blocks sending.
     */
    var idCategorieBonReflexeDto = 0
    private var propositionRequest: DetailRubriqueBonReflexeRequest? = null
    /**
     * Recomputed on every click of the send button; true if any of the three form checks failed.
     */
    private var hasError: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast is unchecked, so the list contents are trusted to match rubriqueType as stored
        // by whoever saved this key.
        rubriqueBonReflexeSaved = Prefs.getData("RubriqueBonReflexe", rubriqueType) as List<RubriqueBonReflexe>?
        allBonReflexeSaved = Prefs.getData("AllBonReflexe", bonReflexeType) as List<BonReflexe>?
        queue = VolleySingleton.getInstance(context!!).requestQueue
        propositionRequest = DetailRubriqueBonReflexeRequest(queue!!, context!!)
        bonReflexeRequest = BonReflexeRequest(queue!!, context!!)

        // A retained fragment keeps this instance across configuration changes, so the cached
        // lists and selected ids survive and onCreate is not rerun then.
        retainInstance = true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_proposition_astuce, container, false)
    }

    /**
     * All listeners are attached here because they need the inflated view. Every callback reads
     * views through requireView(), which throws once the view is gone; the network callbacks check
     * isAdded first.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With no cached rubriques, no spinner gets an adapter. Only the touch, send and clear
        // listeners further down are installed.
        rubriqueBonReflexeSaved?.apply {
            if (isNotEmpty()) {
                val strings = mutableListOf<String>()
                val listOfRubriqueId = mutableListOf<Int>()
                // Builds two parallel lists, labels for display and ids for lookup, so the spinner
                // position chosen later indexes both. An entry with a null id throws at the !!.
                forEach { items ->
                    strings.add(items?.libelleRubriqueBonReflexe.toString())
                    listOfRubriqueId.add(items?.idRubriqueBonReflexe!!)
                }

                // This clears the error set by the send validation as soon as the user touches the
                // field. Returning false lets the EditText still handle the touch for focus and
                // cursor.
                requireView().findViewById<EditText>(R.id.etAstuce)?.setOnTouchListener(object :
                    View.OnTouchListener {
                    override fun onTouch(v: View, event: MotionEvent): Boolean {
                        requireView().findViewById<EditText>(R.id.etAstuce).error = null
                        return false
                    }

                })

                val arrayAdapter = ArrayAdapter(
                    context,
                    android.R.layout.simple_spinner_item,
                    strings
                )
                // Only the drop-down rows use the custom layout; the closed spinner uses the
                // platform item layout.
                arrayAdapter.setDropDownViewResource(R.layout.item_spinner_model)

                requireView().findViewById<Spinner>(R.id.spCategorie).adapter = arrayAdapter
                // A Spinner reports its initial selection after layout, so this listener also runs
                // once for position 0 without the user touching it, which loads the first
                // rubrique's sub-rubriques.
                requireView().findViewById<Spinner>(R.id.spCategorie).onItemSelectedListener =
                    object : AdapterView.OnItemSelectedListener {
                        override fun onNothingSelected(parent: AdapterView<*>?) {

                        }

                        override fun onItemSelected(
                            parent: AdapterView<*>?,
                            selectedView: View?,
                            position: Int,
                            id: Long
                        ) {
                            // The ids of the previous rubrique are dropped, so only a match below
                            // and a sub-rubrique picked for it can be sent.
                            idRubriqueBonReflexeDto = 0
                            idCategorieBonReflexeDto = 0
                            // Use the saved sub-categories when available
                            allBonReflexeSaved?.apply {
                                if (isNotEmpty()) {
                                    val listOfSousRubriquen = mutableListOf<String>()
                                    listOfSousRubriqueId.clear()

                                    forEach {
                                        // position indexes listOfRubriqueId because both lists
                                        // were built in the same order. Example: picking the third
                                        // label compares each bon reflexe's idRubrique with
                                        // listOfRubriqueId[2]. If several bon reflexes share that
                                        // id, their sub-rubriques are all appended.
                                        if (it.idRubrique == listOfRubriqueId[position]) {
                                            val sousRubriqueBonReflexesDto =
                                                it.sousRubriqueBonReflexesDto as MutableList<SousRubriqueBonReflexesDtoItem>

                                            idRubriqueBonReflexeDto = it.idRubrique!!
                                            sousRubriqueBonReflexesDto.forEach { items ->
                                                listOfSousRubriquen.add(items.sousRubrique.toString())
                                                // Example: a matching bon reflexe with sub-rubriques
                                                // (7, "A") and (9, "B") gives entries A and B and
                                                // listOfSousRubriqueId [7, 9]. Choosing B then sets
                                                // idCategorieBonReflexeDto to 9.
                                                listOfSousRubriqueId.add(items.idSousRubrique!!)
                                            }
                                        }
                                    }

                                    // Créer un ArrayAdapter
                                    val arrayAdapter = ArrayAdapter(
                                        context,
                                        android.R.layout.simple_spinner_item,
                                        listOfSousRubriquen
                                    )
                                    arrayAdapter.setDropDownViewResource(R.layout.item_spinner_model)

                                    // Configurez le adapter du Spinner
                                    requireView().findViewById<Spinner>(R.id.spSouCategorie).adapter =
                                        arrayAdapter
                                    // A new listener is attached on each rubrique selection. If no
                                    // bon reflexe matched, the spinner is empty and
                                    // idCategorieBonReflexeDto stays 0 from the reset above, which
                                    // blocks sending.
                                    requireView().findViewById<Spinner>(R.id.spSouCategorie).onItemSelectedListener =
                                        object : AdapterView.OnItemSelectedListener {
                                            override fun onNothingSelected(parent: AdapterView<*>?) {

                                            }

                                            override fun onItemSelected(
                                                parent: AdapterView<*>?,
                                                selectedView: View?,
                                                index: Int,
                                                id: Long
                                            ) {
                                                idCategorieBonReflexeDto =
                                                    listOfSousRubriqueId[index]
                                            }
                                        }
                                    // apply is inline, so this return leaves onItemSelected itself
                                    // and skips the server path below.
                                    return
                                }
                            }

                            // Otherwise load them from the server
                            if (activity?.isNetworkAvailable()!!) {
                                val waitDialog = Util.WaitDialog(
                                    context!!,
                                    "Chargement des sous catégories en cours"
                                )
                                waitDialog.show()

                                // The request body wraps a single BonReflexe built with a null
                                // argument, plus the literal "1", in a DataBonReflexe.
                                val bonReflexe = BonReflexe(null)
                                val dataBonReflexe =
                                    DataBonReflexe(mutableListOf(bonReflexe), "1")

                                bonReflexeRequest?.getAllBonReflexe(
                                    dataBonReflexe,
                                    object : RequestCallback<BonReflexe> {
                                        override fun onSuccess(
                                            message: String,
                                            item: BonReflexe?,
                                            items: List<BonReflexe>?,
                                            count: Int
                                        ) {
                                            // The dialog is dismissed first in both callbacks so
                                            // it closes whatever the outcome. An answer after the
                                            // user left is dropped.
                                            waitDialog.dismiss()
                                            if (!isAdded) return

                                            items?.apply {
                                                forEach {
                                                    Logger.json(Gson().toJson(it))
                                                    Log.d("XXXX", Gson().toJson(it))
                                                }
                                            }

                                            // A null items list throws here, after the dialog has
                                            // already been dismissed.
                                            if (items!!.isNotEmpty()) {

                                                // Persisted so the next onCreate reads it back and
                                                // later sessions take the cache path.
                                                Prefs.saveData("AllBonReflexe", items)

                                                val listOfSousRubriquen = mutableListOf<String>()
                                                listOfSousRubriqueId.clear()

                                                // Same matching as the cache path, run on the fresh
                                                // server list. The lambda still uses the position of
                                                // the selection that started this request.
                                                items.forEach {
                                                    if (it.idRubrique == listOfRubriqueId[position]) {
                                                        val sousRubriqueBonReflexesDto =
                                                            it.sousRubriqueBonReflexesDto as MutableList<SousRubriqueBonReflexesDtoItem>

                                                        idRubriqueBonReflexeDto = it.idRubrique!!
                                                        sousRubriqueBonReflexesDto.forEach { items ->
                                                            listOfSousRubriquen.add(items.sousRubrique.toString())
                                                            listOfSousRubriqueId.add(items.idSousRubrique!!)
                                                        }
                                                    }
                                                }


                                                // Créer un ArrayAdapter
                                                val arrayAdapter = ArrayAdapter(
                                                    context,
                                                    android.R.layout.simple_spinner_item,
                                                    listOfSousRubriquen
                                                )

                                                // Configurez le adapter du Spinner
                                                requireView().findViewById<Spinner>(R.id.spSouCategorie).adapter =
                                                    arrayAdapter
                                                requireView().findViewById<Spinner>(R.id.spSouCategorie).onItemSelectedListener =
                                                    object : AdapterView.OnItemSelectedListener {
                                                        override fun onNothingSelected(parent: AdapterView<*>?) {

                                                        }

                                                        override fun onItemSelected(
                                                            parent: AdapterView<*>?,
                                                            selectedView: View?,
                                                            index: Int,
                                                            id: Long
                                                        ) {
                                                            idCategorieBonReflexeDto =
                                                                listOfSousRubriqueId[index]
                                                        }
                                                    }

                                            } else {
                                                // Shown when the server answers with an empty list.
                                                // The sub-rubrique spinner and its ids are left as
                                                // they were.
                                                Toast.makeText(
                                                    context,
                                                    "Aucune rubrique disponible",
                                                    Toast.LENGTH_LONG
                                                ).show()
                                            }
                                        }

                                        // A failed fetch leaves the previous sub-rubrique spinner
                                        // and ids untouched apart from the reset done at selection
                                        // time.
                                        override fun onError(message: String) {
                                            waitDialog.dismiss()
                                            if (!isAdded) return
                                            Toast.makeText(
                                                context,
                                                message,
                                                Toast.LENGTH_LONG
                                            ).show()
                                        }

                                    })
                            }

                        }

                    }

            }
        }

        // Gives the rubrique spinner initial focus rather than the text field.
        requireView().findViewById<Spinner>(R.id.spCategorie).requestFocus()

        // Installed on both paths so the error is also cleared when there are no cached rubriques.
        // When the cache is non-empty, this replaces the identical listener set above.
        requireView().findViewById<EditText>(R.id.etAstuce).setOnTouchListener(object :
            View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                requireView().findViewById<EditText>(R.id.etAstuce).error = null
                return false
            }

        })

        // The button is disabled at the start of each click so repeated taps cannot stack dialogs.
        // It is re-enabled by OUI, by NON, when offline, and when validation fails.
        requireView().findViewById<Button>(R.id.btSendProp).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {

                    requireView().findViewById<Button>(R.id.btSendProp).isEnabled = false

                    // Reset so an earlier failed attempt does not block this one.
                    hasError = false

                    // All three checks run without returning early, so every problem is reported
                    // in one click.
                    if (requireView().findViewById<Spinner>(R.id.spCategorie).selectedItem == "") {
                        Util.AlertDialog(
                            context!!,
                            "Veuillez choisir une catégorie svp !!!",
                            "Info"
                        ).show()
                        hasError = true

                    }

                    if (requireView().findViewById<Spinner>(R.id.spSouCategorie).selectedItem == "") {
                        Util.AlertDialog(
                            context!!,
                            "Veuillez choisir une sous catégorie svp !!!",
                            "Info"
                        ).show()
                        hasError = true

                    }

                    // Trimming means a tip of only spaces counts as empty and gets an inline error
                    // on the field.
                    if (requireView().findViewById<EditText>(R.id.etAstuce)
                        .text.toString().trim() == ""
                    ) {
                        requireView().findViewById<EditText>(R.id.etAstuce).error =
                            "Veuillez saisir une astuce svp !"
                        hasError = true

                    }

                    // The non-zero ids are the real guard that a rubrique and sub-rubrique were
                    // resolved. If either is 0 with no form error, the button is simply re-enabled
                    // and nothing is shown.
                    if (!hasError && idCategorieBonReflexeDto != 0 && idRubriqueBonReflexeDto != 0) {
                        // When offline, the button is re-enabled and no message is shown.
                        if (activity!!.isNetworkAvailable()) {
                            // Nothing is sent until the user answers OUI in this confirmation.
                            val dialog = AlertDialog.Builder(context)
                                .setTitle("SODECI Mobile")
                                .setMessage("Etes-vous certains de vouloir transmettre votre bon réflexe ?")
                                .setPositiveButton("OUI") { _, _ ->

                                    requireView().findViewById<Button>(R.id.btSendProp)?.isEnabled = true

                                    val waitDialog = Util.WaitDialog(
                                        context!!,
                                        "Soumission de votre réflexe en cours"
                                    )
                                    waitDialog.show()

                                    // Arguments in order: the selected sub-rubrique id, the
                                    // trimmed tip text, and the matched rubrique id.
                                    val detailRubriqueBonReflexe = DetailRubriqueBonReflexe(
                                        idCategorieBonReflexeDto, requireView().findViewById<EditText>(R.id.etAstuce)
                                            .text.toString().trim(), idRubriqueBonReflexeDto
                                    )

                                    // The server call takes a list, here always holding this
                                    // single proposal.
                                    val dataDetailRubriqueBonReflexe = DataDetailRubriqueBonReflexe(
                                        mutableListOf(detailRubriqueBonReflexe)
                                    )

                                    propositionRequest?.postReflexe(
                                        dataDetailRubriqueBonReflexe,
                                        object : RequestCallback<DetailRubriqueBonReflexe> {
                                            override fun onSuccess(
                                                message: String,
                                                item: DetailRubriqueBonReflexe?,
                                                items: List<DetailRubriqueBonReflexe>?,
                                                count: Int
                                            ) {
                                                // Dismissed before the isAdded check so the dialog
                                                // closes even if the user has left the screen.
                                                waitDialog.dismiss()
                                                if (!isAdded) return

                                                items?.apply {
                                                    forEach {
                                                        Logger.json(Gson().toJson(it))
                                                        Log.d("XXXX", Gson().toJson(it))
                                                    }
                                                }

                                                // Only the text is cleared on success. Both spinners
                                                // and ids are kept, so another tip can be sent for
                                                // the same choice.
                                                requireView().findViewById<EditText>(R.id.etAstuce)
                                                    .setText("")

                                                Util.AlertDialog(
                                                    context!!,
                                                    "Votre réflexe a été soumis avec succès!!!",
                                                    "Info"
                                                ).show()
                                            }

                                            // Shows a fixed error dialog and also a toast with the
                                            // server or transport message.
                                            override fun onError(message: String) {
                                                waitDialog.dismiss()
                                                if (!isAdded) return
                                                Util.AlertDialog(
                                                    context!!,
                                                    "Une erreur est survénu pendant la soumission de votre reflexe!!!",
                                                    "Error"
                                                ).show()

                                                Toast.makeText(
                                                    context,
                                                    message,
                                                    Toast.LENGTH_LONG
                                                ).show()
                                            }

                                        }
                                    )

                                }
                                .setNegativeButton("NON") { dialogInterface, _ ->
                                    requireView().findViewById<Button>(R.id.btSendProp)?.isEnabled = true
                                    dialogInterface.dismiss()
                                }
                                .create()
                            // The dialog is shown asynchronously; onClick returns at once and the
                            // rest happens in the button callbacks.
                            dialog?.show()
                        } else {
                            requireView().findViewById<Button>(R.id.btSendProp).isEnabled = true
                        }
                    } else {
                        requireView().findViewById<Button>(R.id.btSendProp).isEnabled = true
                    }
                }
            }
        )

        // Clears only the text; the spinner selections and stored ids are untouched.
        requireView().findViewById<Button>(R.id.btAstuceClean).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    requireView().findViewById<EditText>(R.id.etAstuce).setText("")
                }
            }
        )

    }

    companion object {
        /**
         * Canonical class name, usable as a tag when the fragment is added or looked up.
         */
        val TAG = PropositionAstuceFragment::class.java.canonicalName
        var TITLE = "Proposition"
        var TAG_TITLE = "type"
        /**
         * The title is stored under the key held in TAG_TITLE, default "type". Nothing in this
         * class reads the arguments back.
         */
        fun newInstance(title: String? = "Home"): PropositionAstuceFragment {
            val fragment = PropositionAstuceFragment()
            val args = Bundle()
            // Because TAG_TITLE is a var, the key used here is whatever it holds at call time.
            args.putString(TAG_TITLE, title)
            fragment.arguments = args
            return fragment
        }
    }
}
