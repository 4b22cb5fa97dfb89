/*
 * Robolectric tests of the flash-info screens, run against Stub.server, whose origin every test
 * gives the app through the "sodeci.server" system property. They cover the drawer list, the phone
 * detail and its share, the large-screen pane beside the list, and what happens when the device is
 * offline or the server is down. The helpers share one order of calls: launch records each
 * controller so tearDown can end it. startedMain waits for the start-up fetch to be saved before a
 * test taps anything. answerAfter holds the app's requests back until a screen has closed or gone
 * to the background.
 */
package ci.smile.sodeci_mobile

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebView
import android.widget.ListView
import android.widget.TextView
import ci.smile.sodeci_mobile.Adapters.FlashInfoAdpter
import ci.smile.sodeci_mobile.activities.DetailActivity
import ci.smile.sodeci_mobile.activities.MainActivity
import ci.smile.sodeci_mobile.entities.FlashInfo
import ci.smile.sodeci_mobile.fragments.detail.DetailFlashInfoFragment
import ci.smile.sodeci_mobile.fragments.detail.DetailFlashInfos
import ci.smile.sodeci_mobile.fragments.main.FlashInfosFragment
import ci.smile.sodeci_mobile.singleton.VolleySingleton
import ci.smile.sodeci_mobile.utils.Prefs
import com.android.volley.RequestQueue
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

/** Flash infos (issue 7): drawer item 1, the list, the detail and its share, the large-screen pane. */
@RunWith(RobolectricTestRunner::class)
class FlashInfoTest {
    /**
     * Every controller launch builds, so tearDown can end each activity even when its test fails
     * halfway.
     */
    private val controllers = mutableListOf<ActivityController<*>>()

    @After
    fun tearDown() {
        // The server property is put back first, because downMain leaves it naming a closed port
        // and the next test would then start against nothing.
        System.setProperty("sodeci.server", Stub.server.origin())
        // Takes each activity through the rest of its lifecycle, so none outlives its test.
        controllers.forEach { it.pause().stop().destroy() }
    }

    @Test
    fun drawerItemShowsTheStandInFlashInfos() {
        val main = startedMain()
        val list = flashList(main)
        // Three rows, one per flash info Stub.server returns.
        assertEquals(3, list.adapter!!.itemCount)
        val row = list.getChildAt(0)
        assertEquals("Flash Info n°1", row.text(R.id.tvFlashTitle))
        assertEquals("05/03/2019 - 09:00", row.text(R.id.tvFlashDate))
        // The preview is the content with its tags dropped and cut to 40 characters ("Nouveau :
        // payez vos factures depuis l'ap") followed by "...".
        assertEquals("Nouveau : payez vos factures depuis l'ap...", row.text(R.id.tvFlashPreview))
        // The bottom line counts the rows shown: 3 here.
        assertEquals("SODECI MOBILE - 3 Flash Infos", main.window.decorView.text(R.id.tvFlashBottom))
    }

    @Test
    fun aRowOpensTheDetailWithItsContent() {
        // Row 0 starts a DetailActivity, which openFlash launches.
        val detail = openFlash(startedMain(), 0).window.decorView
        assertEquals("05/03/2019 - 09:00", detail.text(R.id.tvDetailFlashInfoHeure))
        val web = detail.findViewById<WebView>(R.id.tvDetailFlashInfoContenu)
        // The WebView receives the content's HTML as data, tags included, unlike the preview.
        assertEquals("<p>Nouveau : payez vos factures depuis l'application.</p>", shadowOf(web).lastLoadData.data)
    }

    @Test
    fun theToolbarShareSendsTheKnownOrTheEncodedUrl() {
        val main = startedMain()
        // Flash info 1 carries its own urlShare, so that url is shared as it is.
        assertEquals("http://partage.example/flash-info/1", shareFrom(openFlash(main, 0)).getStringExtra(Intent.EXTRA_TEXT))
        // Flash info 3 has no urlShare: the url asked of share/encoder is the one shared.
        assertEquals(Stub.server.origin() + "/share/Flash%20Info/3", shareFrom(openFlash(main, 2)).getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun aReconnectAfterAnOfflineStartFetchesUnderTheWaitDialog() {
        val main = offlineMain()
        setOnline(true)
        main.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // The test takes "REFRESH" set to 1 as the sign that the connectivity broadcast was
        // handled and the list is due to be fetched again.
        waitUntil { Prefs.getData<Int>("REFRESH", Int::class.java) == 1 }
        tapFlashInfos(main)
        // Taken straight after the tap, before the request is answered, so the wait dialog must
        // still be showing.
        val wait = ShadowDialog.getLatestDialog()
        assertTrue(wait.isShowing)
        // No second tap, since it would start another fetch; waiting for rows also waits for the
        // answer, which must close the dialog.
        assertEquals(3, flashList(main, click = false).adapter!!.itemCount)
        assertFalse(wait.isShowing)
    }

    @Test
    fun withNothingSavedItTellsOfflineFromNothingAvailable() {
        val main = offlineMain()
        tapFlashInfos(main)
        // Offline with nothing saved, the tap only tells the user to check the connection.
        assertEquals("Veuillez vérifier votre connexion internet!", ShadowToast.getTextOfLatestToast())
        setOnline(true) // back online, nothing stale and nothing saved: no fetch
        tapFlashInfos(main)
        assertEquals("Aucun flash info disponible", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aServerErrorShowsTheSavedListMarkedOrServerUnavailable() {
        // downMain leaves nothing listening, so the start-up fetch fails before the tap.
        val first = downMain()
        tapFlashInfos(first)
        // The failed fetch ends in this toast, and the test waits for it before pointing the app
        // back at the server.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Serveur indisponible" }
        System.setProperty("sodeci.server", Stub.server.origin())
        assertEquals(3, flashList(first).adapter!!.itemCount) // stale after the error: fetched again
        // removeAt keeps tearDown from ending this controller a second time.
        controllers.removeAt(0).pause().stop().destroy()

        val second = downMain()
        // The second start also fails, and the list comes from what the first run saved.
        assertEquals(3, flashList(second).adapter!!.itemCount)
        // homefakeData is shown beside rows that come from the saved list rather than from the
        // server.
        assertEquals(View.VISIBLE, second.findViewById<View>(R.id.homefakeData).visibility)
    }

    @Test
    @Config(qualifiers = "large")
    fun onALargeScreenTheDetailStandsBesideTheList() {
        val main = startedMain()
        val list = flashList(main)
        val pane = main.findViewById<View>(R.id.flFlashDetail)
        // With no row tapped, the pane already shows the first flash info.
        assertEquals("05/03/2019 - 09:00", pane.text(R.id.tvDetailFlashInfoHeure))
        list.getChildAt(1).findViewById<View>(R.id.llFlashInfo).performClick()
        // The pane is filled after the click returns, so the test waits rather than reading it at
        // once.
        waitUntil { pane.text(R.id.tvDetailFlashInfoHeure) == "03/03/2019 - 14:45" }
        pane.findViewById<View>(R.id.ivFlashShare).performClick()
        // The share starts a chooser, whose EXTRA_INTENT is the ACTION_SEND carrying the url.
        val sent = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("http://partage.example/flash-info/2", sent.getStringExtra(Intent.EXTRA_TEXT))
        // Flash info 3 has no urlShare: the pane asks share/encoder for one.
        list.getChildAt(2).findViewById<View>(R.id.llFlashInfo).performClick()
        waitUntil { pane.text(R.id.tvDetailFlashInfoHeure).startsWith("01/03/2019") }
        // The encoded url comes back from its own request, and sharing before it arrives would
        // send an empty text.
        waitUntil { (main.supportFragmentManager.findFragmentById(R.id.flFlashDetail) as DetailFlashInfoFragment).url != "" }
        pane.findViewById<View>(R.id.ivFlashShare).performClick()
        val encoded = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Stub.server.origin() + "/share/Flash%20Info/3", encoded.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun aFlashNotSavedOrWithoutIdOpensAnEmptyDetail() {
        val main = startedMain()
        // "99" names no saved flash info and "" names none at all; both must open an empty detail
        // instead of finishing the activity.
        for (id in listOf("99", "")) {
            DetailActivity.startActivity(main, "Détail Flash Info", DetailFlashInfos.TAG, id)
            val detail = launch(DetailActivity::class.java, shadowOf(main).nextStartedActivity)
            assertFalse(detail.isFinishing)
            assertEquals("", detail.window.decorView.text(R.id.tvDetailFlashInfoHeure))
        }
    }

    @Test
    fun aListOrARefreshAnsweredAfterItsScreenClosedIsDropped() {
        // A bare Activity is enough as the host that DetailActivity.startActivity starts from.
        val host = launch(Activity::class.java)
        answerAfter("flashInfo/getByCriteria") {
            DetailActivity.startActivity(host, "Flash Infos", FlashInfosFragment.TAG)
            // The list screen is destroyed while its request is still held by answerAfter, so the
            // answer reaches a closed screen.
            Robolectric.buildActivity(DetailActivity::class.java, shadowOf(host).nextStartedActivity).setup().pause().stop().destroy()
        }
        // Only flash info 2 is saved, so the second push names an id found in neither the saved
        // list nor the answer.
        Prefs.saveData("FlashInfo", listOf(FlashInfo("03/03/2019", "<p>Deux</p>", 2)))
        // The extras make MainActivity open as for a flash push that asks for a refresh.
        val push = Intent(host, MainActivity::class.java).putExtra("pushTyp", "flash").putExtra("actualise", "oui").putExtra("isPush", true)
        for (id in listOf(2, 99)) { // 99: the stand-in answers "Liste vide"
            Prefs.saveData("currentFlashID", id)
            answerAfter("flashInfo/getByCriteria") { Robolectric.buildActivity(MainActivity::class.java, push).setup().pause().stop().destroy() }
        }
    }

    @Test
    fun theListAnsweredAfterTheAppWentToTheBackgroundShowsOnReturn() {
        val main = downMain()
        val controller = controllers.single()
        // The tap's request is held until the activity has saved its state and stopped, so the
        // answer arrives while the app is in the background.
        answerAfter("flashInfo/getByCriteria") { tapFlashInfos(main); controller.pause().saveInstanceState(Bundle()).stop() }
        // On return the rows that arrived while the app was stopped must be on screen, without
        // another tap.
        controller.restart().resume()
        assertEquals(3, flashList(main, click = false).adapter!!.itemCount)
    }

    @Test
    @Config(qualifiers = "large")
    fun onALargeScreenEachListKeepsItsRowsOnce() {
        val main = startedMain()
        flashList(main)
        tapFlashInfos(main)
        // Runs what the second tap posted to the main looper before the rows are read.
        shadowOf(Looper.getMainLooper()).idle()
        val list = flashList(main, click = false)
        (list.adapter as FlashInfoAdpter).bindViewHolder(list.findViewHolderForAdapterPosition(0) as FlashInfoAdpter.ViewHolder, 0)
        // FlashInfoAdpter.listView is held outside any one adapter; after a second list and a
        // rebind of row 0 it still holds 3 rows, one per flash info.
        assertEquals(3, FlashInfoAdpter.listView.size)
    }

    /**
     * Runs [leave] with the app's requests held back by a relay to the stand-in, lets them through, and
     * waits until the request to [path] is answered.
     */
    private fun answerAfter(path: String, leave: () -> Unit) {
        // Read before the property is changed, because the relay must forward to the real server
        // and not to itself.
        val stubPort = Stub.server.port()
        // One gate holds every relayed connection until leave() has returned.
        val gate = CountDownLatch(1)
        // Port 0 lets the system pick a free port for the relay.
        val relay = ServerSocket(0)
        thread(isDaemon = true) {
            // Accepts for as long as the JVM runs; the daemon threads do not keep it alive after
            // the tests.
            while (true) relay.accept().let { app ->
                thread(isDaemon = true) {
                    // Each connection waits here, so no request reaches the server while leave()
                    // runs.
                    gate.await()
                    val stub = Socket("127.0.0.1", stubPort)
                    // The request is copied to the server on a side thread while this thread
                    // copies the answer back to the app.
                    thread(isDaemon = true) { app.getInputStream().copyTo(stub.getOutputStream()) }
                    stub.getInputStream().copyTo(app.getOutputStream())
                }
            }
        }
        // Set by the queue's listener and read by waitUntil, so the test ends only once the held
        // request has come back.
        var answered = false
        val queue = VolleySingleton.getInstance(RuntimeEnvironment.getApplication()).requestQueue
        // Fires for each request the queue finishes; only a url containing path counts, so the
        // start-up requests do not.
        val listener = RequestQueue.RequestFinishedListener<Any> { if (it.url.contains(path)) answered = true }
        queue.addRequestFinishedListener(listener)
        // From here on the app's requests go to the relay.
        System.setProperty("sodeci.server", "http://127.0.0.1:" + relay.localPort)
        try {
            leave()
            // The gate opens only after leave(), so the answer arrives after the screen closed or
            // went to the background.
            gate.countDown()
            waitUntil { answered }
        } finally {
            // Opening the gate again is harmless, and it frees the held threads when leave()
            // threw.
            gate.countDown()
            queue.removeRequestFinishedListener(listener)
            System.setProperty("sodeci.server", Stub.server.origin())
        }
    }

    /**
     * Records the controller before setup(), so tearDown still ends it when setup() fails.
     */
    private fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).also { controllers += it }.setup().get()

    /** MainActivity once its start-up prefetch saved the stand-in's flash infos. */
    private fun startedMain() = Stub.server.let { launch(MainActivity::class.java) }.also {
        // Reading Stub.server first lets it be set up before the activity sends anything; the wait
        // ends once "FlashInfo" holds the saved list.
        waitUntil { Prefs.getData<Any>("FlashInfo", Any::class.java) != null }
    }

    private fun offlineMain(): MainActivity {
        Stub.server
        // Set before the launch, so the activity starts as if the device had no connection.
        setOnline(false)
        return launch(MainActivity::class.java)
    }

    /** MainActivity started with nothing listening at the server's address. */
    private fun downMain(): MainActivity {
        Stub.server
        // The socket is closed as soon as its port is read, so the property names a port where
        // nothing listens.
        System.setProperty("sodeci.server", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        // The test takes "FlashInfoStat" at 0 as the end of the failed start-up fetch.
        return launch(MainActivity::class.java).also { waitUntil { Prefs.getData<Int>("FlashInfoStat", Int::class.java) == 0 } }
    }

    /**
     * Drawer position 1 is the flash-info item.
     */
    private fun tapFlashInfos(main: MainActivity) = main.findViewById<ListView>(R.id.lvDrawer).performItemClick(null, 1, 1)

    private fun flashList(main: MainActivity, click: Boolean = true): RecyclerView {
        if (click) tapFlashInfos(main)
        // Waits until the list exists and has laid out at least one row, which also covers the
        // fetch behind it.
        waitUntil { (main.findViewById<RecyclerView?>(R.id.lvFlashList)?.childCount ?: 0) > 0 }
        return main.findViewById(R.id.lvFlashList)
    }

    /** Taps a row of the phone list and opens the DetailActivity the row asks for. */
    private fun openFlash(main: MainActivity, position: Int): DetailActivity {
        // Reuses the list already on screen; only when there is none does it tap the drawer.
        val list = main.findViewById<RecyclerView?>(R.id.lvFlashList) ?: flashList(main)
        list.getChildAt(position).findViewById<View>(R.id.llFlashInfo).performClick()
        // A row only asks for DetailActivity, so the test launches it from the intent that was
        // started.
        return launch(DetailActivity::class.java, shadowOf(main).nextStartedActivity)
    }

    /** The toolbar share, once the detail knows its url: the chooser's ACTION_SEND. */
    private fun shareFrom(detail: DetailActivity): Intent {
        val fragment = detail.supportFragmentManager.findFragmentByTag(DetailFlashInfos.TAG) as DetailFlashInfos
        // The url may still be on its way from share/encoder, and the share would send an empty
        // text before it arrives.
        waitUntil { fragment.url != "" }
        detail.findViewById<View>(R.id.shareIcon).performClick()
        return shadowOf(detail).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
}
