/*
 * Tracks connectivity broadcasts: it posts "online" or "offline" on the EventBus, and when a
 * network is up it uploads the incidents stored in the local database. Each upload runs on its own
 * thread. It sends the rows one by one through IncidentRequest and counts the replies down on a
 * latch. Once every reply is in, it deletes the rows the server accepted. The lock on the class
 * object lets only one upload run at a time.
 */
package ci.smile.sodeci_mobile.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.util.Log
import ci.smile.sodeci_mobile.bus.SendClickEvent
import ci.smile.sodeci_mobile.entities.IncidentResponse
import ci.smile.sodeci_mobile.entities.models.Incident
import ci.smile.sodeci_mobile.entities.models.SdeDatabase
import ci.smile.sodeci_mobile.entities.requests.DataIncident
import ci.smile.sodeci_mobile.interfaces.RequestCallback
import ci.smile.sodeci_mobile.requests.IncidentRequest
import ci.smile.sodeci_mobile.singleton.VolleySingleton
import com.android.volley.RequestQueue
import com.google.gson.Gson
import com.orhanobut.logger.Logger
import org.greenrobot.eventbus.EventBus
import java.util.concurrent.CountDownLatch

class NetworkChangeListener : BroadcastReceiver() {
    private var queue: RequestQueue? = null
    private var incidentRequest: IncidentRequest? = null
    private var isSend: Boolean = false

    override fun onReceive(context: Context?, intent: Intent?) {
        val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
        // A missing active network counts as offline, the same as one that exists but is not
        // connected.
        val isConnected = activeNetwork != null && activeNetwork.isConnected
        if (isConnected) {
            Log.d("Changement de state", "Ooooops")
            // "online" is posted before any upload starts, so subscribers get it even when no
            // incident is stored.
            EventBus.getDefault().post(SendClickEvent("online"))

            // The queue comes from the shared Volley singleton, and the request helper is rebuilt
            // on every connected broadcast.
            queue = VolleySingleton.getInstance(context!!).requestQueue
            incidentRequest = IncidentRequest(queue!!, context)

            // Sends the locally stored incidents to the server, then clears those it took. One
            // upload runs at a time, so a later broadcast only sees the rows still stored.
            val sendStoredIncidents = Runnable { synchronized(NetworkChangeListener::class.java) {
                var db = SdeDatabase.getSdeDatabase(context)

                var incidentsEnregistrer = db.incidentDao().loadAllIncident()
                val sent = ArrayList<Incident>()
                // The latch holds one count per stored row. With zero rows, await returns at once,
                // nothing is deleted and no "incidentSend" event is posted.
                val answered = CountDownLatch(incidentsEnregistrer.size)

                for (inci in incidentsEnregistrer) {
                    // Each stored Incident is copied field by field into the request body, with
                    // the photo sent as its string form.
                    var dataIncident = DataIncident(
                        inci.lieuxIncident,
                        inci.descriptionIncident,
                        inci.operationnel,
                        inci.heureIncident,
                        inci.photo.toString(),
                        inci.dateIncident,
                        inci.titreIncident,
                        inci.contacts
                    )

                    // Both callbacks count the latch down exactly once, so await returns only
                    // after every post has had a reply, success or error.
                    incidentRequest?.post(dataIncident, object : RequestCallback<IncidentResponse> {
                        override fun onSuccess(
                            message: String,
                            item: IncidentResponse?,
                            items: List<IncidentResponse>?,
                            count: Int
                        ) {
                            Logger.json(Gson().toJson(item))
                            // A success reply without an id is treated like an error: the row is
                            // not added to sent, so it stays stored.
                            if (item?.id != null) {
                                Log.d("SDE-SUCCESS", "sending data remotly done!!")
                                sent.add(inci)
                            } else {
                                Log.e("SDE-Erreur", "Erreur sending data remotly to serveur")
                            }
                            answered.countDown()
                        }

                        override fun onError(message: String) {
                            Log.e("SDE-Erreur", "Erreur sending data remotly to serveur")
                            answered.countDown()
                        }

                    })
                    // The two-second pause runs inside the lock between posts. With 3 rows, the
                    // loop takes at least 6 seconds before it starts waiting on replies.
                    Thread.sleep(2000)  //equivalent to 2000 milliseconds(2 sec)
                }

                // Once every post is answered, only the rows the server took (answered with an id)
                // are deleted; the others stay for the next connection.
                answered.await()
                for (inci in sent) {
                    db.incidentDao().deleteIncident(inci)
                }

                // isSend is set from the worker thread, and only when at least one incident was
                // read and all were sent; MainActivity then tells the user.
                if (incidentsEnregistrer.isNotEmpty() && sent.size == incidentsEnregistrer.size) {
                    Log.d("xxxxx", "issend")
                    isSend = true
                    EventBus.getDefault().post(SendClickEvent("incidentSend"))
                }
            } }

            // The work runs off the receiver's thread because of the sleeps and the blocking
            // await. onReceive returns right after starting the thread.
            Thread(sendStoredIncidents).start()

        } else {
            Log.d("Changement de state", "Mal")
            EventBus.getDefault().post(SendClickEvent("offline"))
        }
    }
}
