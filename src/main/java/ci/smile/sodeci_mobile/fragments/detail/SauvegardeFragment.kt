/*
 * Shows the incidents saved in preferences under "IncidentSauve" as a list with a footer count,
 * and handles the "forward" EventBus event by offering to send or delete every stored incident.
 * The list shown comes from Prefs, but the send and delete actions read and remove rows from the
 * SdeDatabase table. Sending posts each row through IncidentRequest on a worker thread, waits for
 * every answer, deletes the accepted rows, then reports the outcome on the main thread. The action
 * menu can only appear between onStart and onStop, the span in which the fragment is subscribed to
 * EventBus.
 */
package ci.smile.sodeci_mobile.fragments.detail

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import ci.smile.sodeci_mobile.Adapters.SauvegardeAdpter
import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.bus.SendClickEvent
import ci.smile.sodeci_mobile.entities.IncidentResponse
import ci.smile.sodeci_mobile.entities.models.Incident
import ci.smile.sodeci_mobile.entities.models.SdeDatabase
import ci.smile.sodeci_mobile.entities.requests.DataIncident
import ci.smile.sodeci_mobile.interfaces.OnAdapterListener
import ci.smile.sodeci_mobile.interfaces.OnSauvegardeAdapterListener
import ci.smile.sodeci_mobile.interfaces.RequestCallback
import ci.smile.sodeci_mobile.requests.IncidentRequest
import ci.smile.sodeci_mobile.singleton.VolleySingleton
import ci.smile.sodeci_mobile.utils.Prefs
import ci.smile.sodeci_mobile.utils.Util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.orhanobut.logger.Logger

import java.lang.reflect.Type
import java.util.concurrent.CountDownLatch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * A simple [Fragment] subclass.
 * Use the [SauvegardeFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class SauvegardeFragment : Fragment() {
    /**
     * Gson needs this reified generic type to rebuild a collection of Incident from the JSON
     * stored in Prefs; onCreate passes it to Prefs.getData.
     */
    val incidentType: Type = object : TypeToken<Collection<Incident>>(){}.type
    /**
     * Starts empty and is replaced in onCreate only by a saved list that is non-null and
     * non-empty. clearAll later resets it to a new empty list.
     */
    private var incidentList: List<Incident> = arrayListOf<Incident>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing key or an empty saved list keeps the default empty list, so onViewCreated
        // builds no adapter.
        val listSauve: List<Incident>? = Prefs.getData("IncidentSauve", incidentType)
        if (listSauve != null)
            if (listSauve.isNotEmpty())
                incidentList = listSauve
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_sauvegarde, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no saved incidents, the RecyclerView gets no layout manager or adapter and the
        // footer keeps its inflated text.
        if (incidentList.isNotEmpty()) {
            Log.d("TRNSACTION", "BEGIN")
            // The adapter takes a MutableList, so the read-only field is cast when it is handed
            // over.
            val adpter = SauvegardeAdpter(incidentList as MutableList<Incident>, object : OnAdapterListener<Incident> {
                override fun onItemClick(data: Incident) {
                    Log.d("TRANSACTION", "CLICKED")
                    // The clicked incident goes to the detail screen through Prefs under
                    // "currentSauve", not through fragment arguments. The detail fragment itself
                    // is created with an empty title.
                    if (view.findViewById<FrameLayout>(R.id.flSauvegarde) != null){
                        Prefs.saveData("currentSauve", data)
                        Log.d("TRANSACTION", "END")
                        // Once the fragment is detached, fragmentManager is null. The transaction
                        // is then null, and the safe calls below skip both replace and commit.
                        val transaction = if (this@SauvegardeFragment.fragmentManager != null)
                                this@SauvegardeFragment.fragmentManager!!.beginTransaction()
                            else
                                null
                        transaction?.replace(ci.smile.sodecimobile.R.id.flSauvegarde, DetailIncidentFragment.newInstance(""))
                        transaction?.commit()
                    }
                }

            }, object: OnSauvegardeAdapterListener<Int> {

                // Send clicks on single rows are ignored by this listing.
                override fun onItemSendClick( data: Int) {}

                // The footer is rewritten with the count the adapter reports after a deletion. A
                // value above 1 gives the plural, for example 3 gives "SODECI Mobile-3 Alertes
                // photos". A value of 1, 0 or below gives the singular text.
                override fun onItemSuprClick( data: Int) {
                    if (data > 1) {
                        view.findViewById<TextView>(R.id.tvSauveBottom).text = "SODECI Mobile-$data Alertes photos"
                    }else{
                        view.findViewById<TextView>(R.id.tvSauveBottom).text = "SODECI Mobile- Une Alerte photo"
                    }
                }
            }, this@SauvegardeFragment.activity)

            // Both lookups use a safe call, so if the layout has no lvSauvegard view, neither the
            // layout manager nor the adapter is set. The manager is a vertical, non-reversed list.
            view.findViewById<RecyclerView>(R.id.lvSauvegard)?.layoutManager =
                LinearLayoutManager(this@SauvegardeFragment.context, RecyclerView.VERTICAL, false)

            view.findViewById<RecyclerView>(R.id.lvSauvegard)?.adapter = adpter
            // Same footer rule as the delete callback: two saved incidents show "SODECI Mobile-2
            // Alertes photos", and one shows the singular.
            if (incidentList.size > 1){
            view.findViewById<TextView>(R.id.tvSauveBottom).text = "SODECI Mobile-${incidentList.size} Alertes photos"
        }else{
                view.findViewById<TextView>(R.id.tvSauveBottom).text = "SODECI Mobile- Une Alerte photo"
            }
        }
    }




    /**
     * The confirmation wording counts the Prefs-loaded field, while the send itself reads the
     * database table. A field size of 0 or 1 produces the singular question.
     */
    private fun sendAll() {
        var txt = ""
        if (incidentList.size <= 1) txt = "Confirmez vous l'envoie de cette alerte photo ?" else if (incidentList.size > 1) txt =
            "Confirmez vous l'envoie de ces ${incidentList.size} Alertes photos ?"
        val dialog = AlertDialog.Builder(context)
        dialog.setTitle("SODECI Mobile").setMessage(txt)
            .setPositiveButton("OUI", object: DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    var request: IncidentRequest? = null
                    var isSend = false
                    // The queue and request are built on the main thread when "OUI" is pressed.
                    // context!! throws if the fragment is no longer attached at that moment.
                    val queue = VolleySingleton.getInstance(context!!).requestQueue
                    request = IncidentRequest(queue!!, this@SauvegardeFragment.context!!)
                    val dialog = Util.WaitDialog(this@SauvegardeFragment.context!!, "Transmission des Alertes photos")
                    dialog.show()
                    // The database reads, the two-second pauses and the latch wait all run here,
                    // so none of them blocks the main thread.
                    Thread {
                        val db: SdeDatabase = SdeDatabase.getSdeDatabase(this@SauvegardeFragment.context)
                        // This local list holds the database rows and shadows the fragment's
                        // incidentList field inside the thread.
                        val incidentList = db.incidentDao().loadAllIncident()
                        // The rows the server took (answered with an id), and one count per answer.
                        val sent = ArrayList<Incident>()
                        // The latch starts at the number of rows, and each callback counts it down
                        // exactly once, on success or on error. With three rows, three answers
                        // release await. With zero rows, await returns at once.
                        val answered = CountDownLatch(incidentList.size)
                        for (incident in incidentList) {
                            val data = DataIncident(incident.lieuxIncident, incident.descriptionIncident,
                                incident.operationnel, incident.heureIncident , incident.photo.toString(),
                                incident.dateIncident, incident.titreIncident, incident.contacts)

                            // The row's fields are copied into a DataIncident, with the photo
                            // turned into its string form, before being posted.
                            request?.post(data, callback = object : RequestCallback<IncidentResponse> {
                                override fun onSuccess(message: String, result: IncidentResponse?,
                                                       items: List<IncidentResponse>?, count: Int) {
                                    Logger.json(Gson().toJson(result))
                                    if (result?.id != null) {
                                        Log.d("SDE-SUCCESS", "sending data remotly done!!")
                                        // Only a response carrying an id adds the row to sent. A
                                        // response without an id is logged and still counts down.
                                        sent.add(incident)
                                    } else {
                                        isSend = false
                                        Log.e("SDE-Erreur", "Erreur sending data remotly to serveur")
                                    }
                                    answered.countDown()
                                }

                                override fun onError(message: String) {
                                    Log.e("SDE-Erreur", "Erreur sending data remotly to serveur")
                                    isSend = false
                                    answered.countDown()
                                }
                            })
                            // Posts are spaced two seconds apart, so five rows take at least ten
                            // seconds before the wait below can end.
                            Thread.sleep(2000)
                        }

                        // This loop starts once every post has been answered. It deletes only the
                        // rows the server took, so the others stay for a later send.
                        answered.await()
                        for (incident in sent) {
                            db.incidentDao().deleteIncident(incident)
                        }
                        // isSend is set to true only when at least one row was read and every row
                        // was sent. An empty table therefore ends in the error alert.
                        if (incidentList.isNotEmpty() && sent.size == incidentList.size) {
                            isSend = true
                            Log.d("xxxxx", "issend")
                        }

                        // The result is reported on the main thread once the posts and deletions
                        // have finished.
                        Handler(Looper.getMainLooper()).post {
                            // Only the full-success path sets this flag to true; the callbacks
                            // themselves only ever set it to false.
                            if (isSend) {
                                Log.d("xxxxx", "issend")
                                dialog.dismiss()
                                val alert = Util.AlertDialog(this@SauvegardeFragment.activity!!,
                                    "Vos alertes photos ont été transmises avec succès. Nous vous remercions pour votre collaboration", "SODECI Mobile")
                                alert.show()
                                // On success the activity closes when the user dismisses the
                                // alert. The error branch leaves the activity open.
                                alert.setOnDismissListener(object: DialogInterface.OnDismissListener {
                                    override fun onDismiss(dialogInterface: DialogInterface) {
                                        this@SauvegardeFragment.activity?.finish()
                                    }
                                })
                            } else {
                                dialog.dismiss()
                                val alert = Util.AlertDialog(this@SauvegardeFragment.activity!!,
                                    "Une erreur c'est produite lors de la tranmission des Alertes photo.")
                                alert.show()
                            }
                        }
                    }.start()
                }

            }).setNegativeButton("NON", object : DialogInterface.OnClickListener { override fun onClick(dialog: DialogInterface, which: Int) { dialog.dismiss() } })
                .create().show()

    }

    /**
     * Asks for confirmation, then posts one incident built by named arguments. The result is shown
     * with an alert on success or a centred toast on failure.
     */
    private fun sendOne(incident: Incident) {
        val dialog = AlertDialog.Builder(this@SauvegardeFragment.context)
        dialog.setTitle("SODECI Mobile").setMessage("Confirmez-vous l'envoie de cette alerte photo ?")
            .setPositiveButton("Envoyer", object: DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    // The database handle is taken up front so the success callback can delete the
                    // row later.
                    val db = SdeDatabase.getSdeDatabase(this@SauvegardeFragment.context)
                    var isSend = false
                    val queue = VolleySingleton.getInstance(this@SauvegardeFragment.context!!).requestQueue
                    val request = IncidentRequest(queue!!, this@SauvegardeFragment.context!!)
                    val data = DataIncident(lieuxIncident = incident.lieuxIncident, contacts = incident.contacts,
                            titreIncident = incident.titreIncident, dateIncident = incident.dateIncident,
                            photo = incident.photo, heureIncident = incident.heureIncident,
                            descriptionIncident = incident.descriptionIncident)
                    val waidialog = Util.WaitDialog(this@SauvegardeFragment.context!!, "Transmission de l'alerte photo")
                    waidialog.show()
                    // Nothing here waits on the network: the wait dialog stays up until one of the
                    // two callbacks dismisses it.
                    request.post(data, callback = object : RequestCallback<IncidentResponse> {
                        override fun onSuccess(message: String, result: IncidentResponse?, items: List<IncidentResponse>?, count: Int) {
                            Logger.json(Gson().toJson(result))
                            if (result?.id != null) {
                                Log.d("SODECI-SUCCESS", "sending data remotly done!!")
                                waidialog?.dismiss()

                                isSend = true
                                val alert = Util.AlertDialog(this@SauvegardeFragment.activity!!, "L'alerte photo a été transmise avec succès. Nous vous remercions pour votre collaboration.",
                                    "SODECI Mobile")
                                alert.show()
                                // The row is deleted off the main thread, and only once the server
                                // returns an id. A response without an id leaves the row stored and
                                // is told as an error.
                                Thread {
                                    db.incidentDao().deleteIncident(incident)
                                }.start()
                            } else {
                                isSend = false
                                Log.e("SODECI-Erreur", "Erreur sending data remotly to serveur")
                                waidialog?.dismiss()
                                // A reply without an id gets the same toast as a request error,
                                // and the row stays stored.
                                Util.showToatFromCenter(this@SauvegardeFragment.activity!!, "Une erreur est survenue lors de l'envoi de l'alerte. Veuillez réessayer plus tard svp !", Toast.LENGTH_LONG)
                            }
                        }

                        override fun onError(message: String) {
                            Log.e("SODECI-Erreur", "Erreur sending data remotly to serveur")
                            waidialog?.dismiss()
                            Util.showToatFromCenter(this@SauvegardeFragment.activity!!, "Une erreur est survenue lors de l'envoi de l'alerte. Veuillez réessayer plus tard svp !", Toast.LENGTH_LONG)
                            isSend = false
                        }
                    })
                }

            }).setNegativeButton("Annuler", object : DialogInterface.OnClickListener { override fun onClick(dialog: DialogInterface, which: Int) { dialog.dismiss() } })
                .create().show()
    }

    /**
     * Confirms using the field's count, then deletes every database row on a worker thread,
     * empties the field, and reports the result on the main thread three seconds after the click.
     */
    private fun clearAll() {
        var isDelete = false
        var txt = ""
        if (incidentList.size <= 1) txt = "Êtes-vous certains de vouloir supprimer cette Alerte photo ?" else if (incidentList.size > 1) txt =
            "Êtes-vous certains de vouloir supprimer ces ${incidentList.size} Alertes photos ?"
        val dialog = AlertDialog.Builder(context)
        dialog.setTitle("SODECI Mobile").setMessage(txt)
            .setPositiveButton("OUI", object: DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    val waitDialog = Util.WaitDialog(this@SauvegardeFragment.context!!, "Suppression des Alertes photos en cours...")
                    waitDialog.show()
                    Thread {
                        val db: SdeDatabase = SdeDatabase.getSdeDatabase(this@SauvegardeFragment.context)
                        val incidents = db.incidentDao().loadAllIncident()
                        for (incident in incidents) {
                            db.incidentDao().deleteIncident(incident)
                            // isDelete turns true only if the table held at least one row. An
                            // empty table therefore leads to the error alert.
                            isDelete = true
                        }
                        // Emptying the field changes the count used by later confirmations; the
                        // adapter keeps the list it was given.
                        incidentList = arrayListOf<Incident>()
                    }.start()

                    // Give the deletion time to complete before reporting the result
                    Handler().postDelayed({
                        waitDialog.dismiss()
                        if (isDelete) {
                            Log.d("xxxxx", "issend")
                            Util.showToatFromCenter(this@SauvegardeFragment.activity!!, "Alertes photos supprimées avec succès!", Toast.LENGTH_SHORT)
                            // A successful delete closes the activity right after the toast.
                            this@SauvegardeFragment.activity?.finish()
                        } else {
                            Util.AlertDialog(this@SauvegardeFragment.context!!,
                                "Une erreur c'est produite lors de la suppression des Alertes photos.").show()
                        }
                    }, 3000)
                }

            }).setNegativeButton("NON", object : DialogInterface.OnClickListener { override fun onClick(dialog: DialogInterface, which: Int) { dialog.dismiss() } })
                .create().show()
    }



    /**
     * MAIN delivery lets the handler build dialogs directly. Only the "forward" message opens the
     * menu; any other message is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: SendClickEvent) {
        if (event.message == "forward") {
            val listAction = arrayOf<CharSequence>("Tout envoyer", "Tout supprimer")

            val dialog = AlertDialog.Builder(this@SauvegardeFragment.context)
            dialog.setTitle("Actions possibles").setItems(
                listAction
            ) { dialog, which ->
                when (which) {
                    // The cases follow the order of listAction: index 0 is the first entry, "Tout
                    // envoyer", and index 1 is "Tout supprimer".
                    0 // envoyer tout
                    -> sendAll()
                    1 // supprimer tout
                    -> clearAll()
                }
            }.create().show()
        }

    }

    override fun onStart() {
        super.onStart()
        // Registration in onStart is paired with unregistration in onStop, so the fragment is
        // registered once per start.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    // The adapter's shared row list holds this listing's views; they go with it.
    override fun onDestroyView() {
        super.onDestroyView()
        SauvegardeAdpter.listView.clear()
    }

    /**
     * TAG_TITLE is the argument key used by newInstance. TITLE and TAG are plain constants with no
     * other use in this class.
     */
    companion object {
        val TITLE = "Mes Sauvegardes"
        val TAG_TITLE = "type"
        val TAG = SauvegardeFragment::class.java.canonicalName
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment SauvegardeFragment.
         */
        fun newInstance(title: String? = "Home") =
            SauvegardeFragment().apply {
                // The title is stored under "type" in the arguments, but this class never reads it
                // back.
                arguments = Bundle().apply {
                    putString(TAG_TITLE, title)
                }
            }
    }
}
