/*
 * Robolectric tests that drive DetailActivity and MainActivity through the services list, one
 * service's question-and-answer rows, sharing and AbonnementFragment. Every activity goes through
 * open(), which records its controller so close() tears it down after each test. detail() builds
 * exactly the intent DetailActivity.startActivity would start, by launching it from a plain host
 * and replaying the captured intent. Tests that need the network first touch Stub.server so the
 * server exists and its origin is published before any activity fetches. They then poll with
 * waitUntil until Volley's answers show up in Prefs or in the views.
 */
package ci.smile.sodeci_mobile

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebView
import android.widget.*
import ci.smile.sodeci_mobile.activities.DetailActivity
import ci.smile.sodeci_mobile.activities.MainActivity
import ci.smile.sodeci_mobile.entities.DetailService
import ci.smile.sodeci_mobile.entities.ServiceDto
import ci.smile.sodeci_mobile.fragments.detail.AbonnementFragment
import ci.smile.sodeci_mobile.fragments.detail.ServiceDetailFragment
import ci.smile.sodeci_mobile.fragments.detail.ServiceFragment
import ci.smile.sodeci_mobile.utils.Prefs
import com.google.gson.reflect.TypeToken
import com.onesignal.*
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.*
import java.time.Duration

/** Issue 8: the services list, the questions and answers of a service, sharing, AbonnementFragment. */
@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    /**
     * Each controller opened in a test, for close() to destroy; a test that destroys one itself
     * must also remove it from here.
     */
    private val opened = mutableListOf<ActivityController<*>>()
    /**
     * Keeps the full List<DetailService> type so Gson can rebuild DetailService elements, which a
     * bare List class would not tell it.
     */
    private val detailsType = object : TypeToken<List<DetailService>>() {}.type
    private fun saved() = Prefs.getData<List<DetailService>>("DetailService", detailsType)

    @After
    fun close() = opened.forEach { it.pause().stop().destroy() }

    /**
     * setup() takes the activity through create, start and resume, and the controller is recorded
     * before get() returns it, so teardown still happens if a later assertion fails.
     */
    private fun <T : Activity> open(c: ActivityController<T>): T = c.setup().also { opened += it }.get()

    /** What DetailActivity.startActivity(…) starts, opened. */
    private fun detail(tag: String?, data: String? = null, title: String = "Informations"): DetailActivity {
        // The host only serves as a context; its started intent is read back through the shadow,
        // so the extras are exactly those startActivity puts in.
        val host = open(Robolectric.buildActivity(Activity::class.java))
        // tag!! throws on null, so callers must always pass a tag even though the parameter
        // accepts null.
        DetailActivity.startActivity(host, title, tag!!, data)
        return open(Robolectric.buildActivity(DetailActivity::class.java, shadowOf(host).nextStartedActivity))
    }

    private fun Activity.rows(): RecyclerView = findViewById(R.id.list_service)
    /**
     * Counts only the rows RecyclerView has laid out as children, so a list whose answers have not
     * arrived gives an empty list.
     */
    private fun RecyclerView.titles() = (0 until childCount).map { getChildAt(it).findViewById<TextView>(R.id.reflexe_detail_titre).text.toString() }
    /**
     * Uses the child at the same index as the adapter position, which holds only while the list is
     * not scrolled.
     */
    private fun ListView.tap(row: Int) = performItemClick(getChildAt(row), row, adapter.getItemId(row))

    @Test
    fun servicesTileListsTheSavedServicesAndATapShowsThatServicesAnswers() {
        Stub.server
        val main = open(Robolectric.buildActivity(MainActivity::class.java))
        // MainActivity's prefetch lands asynchronously; both keys must be saved so the services
        // screen reads stored data rather than fetching.
        waitUntil { saved() != null && Prefs.getData<Any>("Service", Any::class.java) != null }
        main.findViewById<View>(R.id.llService).performClick()
        val list = open(Robolectric.buildActivity(DetailActivity::class.java, shadowOf(main).nextStartedActivity))
        val lv = list.findViewById<ListView>(R.id.lvServiceList)
        // Each row is read as a bare TextView, in the order the services were saved.
        assertEquals(listOf("Abonnement", "Facturation", "Branchement"), (0 until lv.childCount).map { (lv.getChildAt(it) as TextView).text.toString() })
        // Row 1 is Facturation, so the started intent must carry ServiceDetailFragment's tag and
        // that service's id "2".
        lv.tap(1)
        val next = shadowOf(list).nextStartedActivity
        assertEquals(ServiceDetailFragment.TAG to "2",
            next.getStringExtra(DetailActivity.CURRENT_FRAGMENT_TAG) to next.getStringExtra(DetailActivity.CURRENT_FRAGMENT_DATA))
        assertEquals(listOf("Comment lire ma facture ?"), open(Robolectric.buildActivity(DetailActivity::class.java, next)).rows().titles())
    }

    @Test
    @Config(qualifiers = "large")
    fun largeScreenUsesTheLargeList() {
        // Saved ids 1 and 3: tapping position 1 must send "3", which shows the data is the
        // service's id and not its position.
        Prefs.saveData("Service", listOf(ServiceDto("Abonnement", 1), ServiceDto("Branchement", 3)))
        val a = detail(ServiceFragment.TAG, title = "Services")
        a.findViewById<ListView>(R.id.lvServiceListLarge).tap(1)
        assertEquals("3", shadowOf(a).nextStartedActivity.getStringExtra(DetailActivity.CURRENT_FRAGMENT_DATA))
    }

    @Test
    fun withNoSavedServicesTheListIsFetchedAndAnAnswerAfterLeavingIsDropped() {
        // The first DetailActivity is destroyed while the server still holds its answer, then the
        // wait lets that answer arrive after the activity has gone.
        answeredAfter(1) {
            detail(ServiceFragment.TAG, title = "Services")
            // Taken out of opened so close() does not destroy it a second time.
            opened.removeAt(opened.size - 1).pause().stop().destroy()
        }
        lateinit var a: DetailActivity
        answeredAfter(1) { a = detail(ServiceFragment.TAG, title = "Services") }
        // The second opening gets its answer normally and must still be running afterwards.
        assertFalse(a.isFinishing)
        val lv = a.findViewById<ListView>(R.id.lvServiceList)
        // Reads through the adapter rather than the child views, so every item counts whether or
        // not it is laid out.
        assertEquals(listOf("Abonnement", "Facturation", "Branchement"), (0 until lv.adapter.count).map { (lv.adapter.getItem(it) as ServiceDto).libelleService })
    }

    @Test
    fun withNoSavedDetailsTheAnswersAreFetchedAndSaved() {
        Stub.server
        val list = detail(ServiceDetailFragment.TAG, "1").rows()
        waitUntil { list.childCount > 0 }
        assertEquals(listOf("Comment souscrire un abonnement ?", "Comment résilier mon abonnement ?"), list.titles())
        // All four fetched answers are saved, though only two are listed for service "1".
        assertEquals(4, saved()!!.size)
    }

    @Test
    fun offlineWithNoSavedDetailsSaysSo() {
        // The shadow ConnectivityManager reports a disconnected network before the fragment opens.
        setOnline(false)
        val list = detail(ServiceDetailFragment.TAG, "1").rows()
        assertEquals("Veuillez vérifier votre connexion internet !", ShadowToast.getTextOfLatestToast())
        assertEquals(0, list.childCount)
    }

    @Test
    fun oneAnswerOpenAtATimeAndItsShareButtonSendsTheQuestionsUrl() {
        Stub.server
        val a = detail(ServiceDetailFragment.TAG, "1")
        val list = a.rows()
        waitUntil { list.childCount == 2 }
        val (first, second) = (0..1).map { list.getChildAt(it) }
        // A row counts as open when its answer panel is visible; tap clicks the row's header.
        val open = { row: View -> row.findViewById<View>(R.id.reflex_detail_ll).visibility == View.VISIBLE }
        val tap = { row: View -> row.findViewById<View>(R.id.ll_reflexe_detail_element).performClick() }
        tap(first)
        assertEquals(listOf(true, false), listOf(open(first), open(second)))
        // The WebView is checked through the shadow's last loadDataWithBaseURL call: the answer
        // wrapped in html and body tags.
        assertEquals("<html><body><p>Présentez-vous en agence avec une pièce d'identité et un justificatif de domicile.</p></body></html>",
            shadowOf(first.findViewById<WebView>(R.id.reflex_detail_content)).lastLoadDataWithBaseURL.data)
        tap(second)
        assertEquals(listOf(false, true), listOf(open(first), open(second)))
        tap(second)
        // Runs main-looper work delayed by up to 250 ms, so the closing of the second row has
        // finished before its visibility is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        assertEquals(false, open(second))

        first.findViewById<View>(R.id.btreflexe_detail_button).performClick()
        // The started intent is a chooser, and Intent.createChooser puts the real ACTION_SEND
        // intent in EXTRA_INTENT.
        val send = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_SEND, "Comment souscrire un abonnement ?", "http://partage.example/service/11"),
            listOf(send.action, send.getStringExtra(Intent.EXTRA_SUBJECT), send.getStringExtra(Intent.EXTRA_TEXT)))
    }

    @Test
    fun aRecycledOpenRowShowsItsNewItemClosed() {
        Stub.server
        val list = detail(ServiceDetailFragment.TAG, "1").rows()
        waitUntil { list.childCount == 2 }
        val first = list.getChildAt(0)
        first.findViewById<View>(R.id.ll_reflexe_detail_element).performClick()
        // Binding the opened first row's holder to position 1 imitates RecyclerView reusing it;
        // the cast is needed because bindViewHolder takes the adapter's holder type.
        @Suppress("UNCHECKED_CAST")
        (list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(list.getChildViewHolder(first), 1)
        val title = first.findViewById<TextView>(R.id.reflexe_detail_titre)
        assertEquals("Comment résilier mon abonnement ?", title.text.toString())
        // The bind must hide the panel and drop bold from the title, or the new item would inherit
        // the old one's open state; a null typeface counts as not bold.
        assertEquals(View.GONE, first.findViewById<View>(R.id.reflex_detail_ll).visibility)
        assertFalse(title.typeface?.isBold ?: false)
    }

    @Test
    fun pushWithActualiserOuiFetchesTheOneDetail() {
        Stub.server
        // An empty saved list means the one answer shown can only come from the fetch the
        // notification starts.
        Prefs.saveData("DetailService", emptyList<DetailService>())
        // Feeds OneSignal an opened notification directly; its additional data names the service
        // answer 12 with actualiser "oui".
        OneSignal.handleNotificationOpen(OSNotificationOpenResult().apply {
            notification = OSNotification().apply {
                payload = OSNotificationPayload().apply {
                    title = "Service : Résilier"
                    body = "Texte de la notification"
                    additionalData = JSONObject(mapOf("typePush" to "service", "idTypePush" to "12", "actualiser" to "oui", "idCategorie" to "1"))
                }
            }
        })
        // The notification opening starts MainActivity from the application, so its intent is read
        // from the application's shadow.
        val main = open(Robolectric.buildActivity(MainActivity::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity))
        // Waits until the saved entry carries its share URL and the home screen lists exactly one
        // row.
        waitUntil { saved()!![0].urlShare != null && main.rows().childCount == 1 }
        assertEquals(listOf(12), saved()!!.map { it.idDetailService })
        assertEquals(listOf("Comment résilier mon abonnement ?"), main.rows().titles())
    }

    @Test
    fun abonnementShowsItsTextsAndShares() {
        Stub.server
        val a = detail(AbonnementFragment.TAG, title = AbonnementFragment.TITLE)
        assertEquals(listOf(AbonnementFragment.TITLE, "Inconnu", "Inconnu"),
            listOf(R.id.tvTitre, R.id.tv_sous_titre, R.id.tv_content).map { a.findViewById<TextView>(it).text.toString() })
        a.findViewById<View>(R.id.ivServiceShare).performClick()
        val send = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text is trimmed because it may be padded with whitespace; the subject is the
        // title followed by " :".
        assertEquals(listOf(Intent.ACTION_SEND, AbonnementFragment.TITLE + " :", "Inconnu"),
            listOf(send.action, send.getStringExtra(Intent.EXTRA_SUBJECT), send.getStringExtra(Intent.EXTRA_TEXT)!!.trim()))
    }
}
