/*
 * Exercises MainActivity and DetailActivity under Robolectric, against the origin held by
 * Stub.server. home starts MainActivity and, on a first start, waits until every key in lists is
 * saved in Prefs. tap returns the intent a tile starts at once, or null when the start only comes
 * after a fetch; in that case awaitStart polls for it. deadServer points the sodeci.server
 * property at an unreachable port for one block, to provoke fetch failures. Each Stat key reads 1
 * after a successful fetch and 0 after a failure or once marked stale, and REFRESH 1 marks the
 * caches stale.
 */
package ci.smile.sodeci_mobile

import android.content.ComponentCallbacks2
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.ListView
import android.widget.TextView
import ci.smile.sodeci_mobile.activities.DetailActivity
import ci.smile.sodeci_mobile.activities.MainActivity
import ci.smile.sodeci_mobile.bus.SendClickEvent
import ci.smile.sodeci_mobile.entities.ServiceDto
import ci.smile.sodeci_mobile.fragments.detail.ClientEcrireFragment
import ci.smile.sodeci_mobile.fragments.detail.PropositionAstuceFragment
import ci.smile.sodeci_mobile.fragments.detail.ReflexeFragment
import ci.smile.sodeci_mobile.fragments.detail.ServiceFragment
import ci.smile.sodeci_mobile.fragments.main.FlashInfosFragment
import ci.smile.sodeci_mobile.fragments.main.HomeFragment
import ci.smile.sodeci_mobile.singleton.VolleySingleton
import ci.smile.sodeci_mobile.utils.Prefs
import ci.smile.sodeci_mobile.views.ShareDialog
import com.android.volley.RequestQueue
import com.google.gson.reflect.TypeToken
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The home screen (issue 6): prefetch, offline banner, drawer, back, tiles and the detail frame. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * Per-list status keys: 1 after a successful fetch, 0 once the list is stale or its fetch
     * failed.
     */
    private val stats = listOf("InfoReseauxStat", "AllAgenceStat", "FlashInfoStat", "RubriqueBonReflexeStat",
        "RelationClientStat", "ServiceStat", "DetailServiceStat", "QuizStat")
    /**
     * The cache keys the prefetch must fill. home waits on all of them, so a list that joins the
     * prefetch belongs here too.
     */
    private val lists = listOf("AllAgence", "RubriqueBonReflexe", "InfoReseaux", "RelationClient", "Service",
        "FlashInfo", "DetailService", "AllBonReflexe", "Quiz")

    /**
     * The TypeToken gives Gson the target type. A missing key yields null, which the offline tests
     * rely on.
     */
    private fun int(key: String): Int? = Prefs.getData(key, object : TypeToken<Int>() {}.type)
    private fun list(key: String): List<Any>? = Prefs.getData(key, object : TypeToken<List<Any>>() {}.type)

    /** MainActivity as the splash starts it, once its prefetch has stored every list (when online). */
    private fun home(prefetched: Boolean = true): ActivityController<MainActivity> {
        Stub.server
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        // An offline start calls home() with the default yet saves no list, so firstGet must be
        // false there or this wait would never end.
        if (prefetched && c.get().firstGet) waitUntil { lists.all { list(it) != null } }
        return c
    }

    private fun tap(c: ActivityController<MainActivity>, tile: Int): Intent? {
        c.get().findViewById<View>(tile).performClick()
        // Reading nextStartedActivity removes the intent, so each call consumes it; null means the
        // tap has started nothing yet.
        return shadowOf(c.get()).nextStartedActivity
    }

    private fun awaitStart(c: ActivityController<MainActivity>): Intent {
        var next: Intent? = null
        // Polls until an intent appears and keeps it, since a second read would find it already
        // removed.
        waitUntil { shadowOf(c.get()).nextStartedActivity?.also { next = it } != null }
        return next!!
    }

    private fun <T> deadServer(block: () -> T): T {
        // No server is expected on port 1 of the loopback, so requests in the block fail. The
        // finally restores the Stub origin even if the block throws.
        System.setProperty("sodeci.server", "http://127.0.0.1:1")
        try { return block() } finally { System.setProperty("sodeci.server", Stub.server.origin()) }
    }

    @Test
    fun prefetchStoresTheStandInsLists() {
        val c = home()
        lists.forEach { assertTrue(it, list(it)!!.isNotEmpty()) }
        // Services come back in the server's order, and the successful fetch sets ServiceStat to
        // 1.
        val services: List<ServiceDto> = Prefs.getData("Service", object : TypeToken<List<ServiceDto>>() {}.type)!!
        assertEquals(listOf("Abonnement", "Facturation", "Branchement"), services.map { it.libelleService })
        assertEquals(1, int("ServiceStat"))
        c.pause().stop().destroy()
    }

    @Test
    fun offlineStartShowsToastAndTheBannerFollowsTheConnection() {
        Stub.server
        // With the connection off before launch, MainActivity toasts and saves no list.
        setOnline(false)
        val c = home()
        assertEquals("Veuillez vérifier votre connexion internet", ShadowToast.getTextOfLatestToast())
        assertNull(list("Service"))
        val banner = c.get().findViewById<View>(R.id.netWorkStatus)
        assertEquals(View.VISIBLE, banner.visibility)

        setOnline(true)
        // The CONNECTIVITY_ACTION broadcast drives the banner. idleFor advances the clock by 700
        // ms, so anything posted with a shorter delay has run before the check.
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        assertEquals(View.GONE, banner.visibility)
        // after an offline start, coming online marks every cache stale
        assertEquals(1, int("REFRESH"))
        stats.forEach { assertEquals(it, 0, int(it)) }

        setOnline(false)
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // Going offline again is checked with a plain idle, so the banner must return without any
        // delay.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, banner.visibility)
        c.pause().stop().destroy()
    }

    @Test
    fun drawerOpensFlashInfosSharesTheAppAndBackAsksFirst() {
        val c = home()
        val main = c.get()
        val drawer = main.findViewById<ListView>(R.id.lvDrawer)
        // The position passed to performItemClick picks the entry: 1 is flash infos, 0 is home and
        // 2 shares the app. The looper is idled so each fragment swap is committed before the
        // check.
        drawer.performItemClick(null, 1, 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.main_fragment) is FlashInfosFragment)
        drawer.performItemClick(null, 0, 0)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.main_fragment) is HomeFragment)

        drawer.performItemClick(null, 2, 2)
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        // The shared text must carry the app's store id.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=ci.smile.sodecimobile"))

        // Back does not finish at once: it asks in an AlertDialog, and only the positive button
        // finishes the activity.
        main.onBackPressed()
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Voulez-vous vraiment sortir de l'application ?",
            ask.findViewById<TextView>(android.R.id.message)!!.text.toString())
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.isFinishing)
        c.pause().stop().destroy()
    }

    @Test
    fun serviceTileOpensFromTheCacheAndFromAFetch() {
        val c = home()
        // With the prefetched cache still fresh, the tile starts DetailActivity at once.
        val cached = tap(c, R.id.llService)!!
        assertEquals(ServiceFragment.TAG, cached.getStringExtra(DetailActivity.CURRENT_FRAGMENT_TAG))

        // With REFRESH at 1 the same tap starts nothing until its fetch answers, and the intent it
        // then starts carries FAKE false.
        Prefs.saveData("REFRESH", 1)
        assertNull(tap(c, R.id.llService))
        val fetched = awaitStart(c)
        assertEquals(ServiceFragment.TAG, fetched.getStringExtra(DetailActivity.CURRENT_FRAGMENT_TAG))
        assertEquals(false, fetched.getBooleanExtra(DetailActivity.FAKE, true))

        // The detail screen takes its title and fragment from the intent. fakeData stays hidden
        // for freshly fetched data, and btnBack finishes the screen.
        val detail = Robolectric.buildActivity(DetailActivity::class.java, fetched).setup()
        assertEquals("Services", detail.get().findViewById<TextView>(R.id.tvTitle).text.toString())
        assertTrue(detail.get().supportFragmentManager.findFragmentById(R.id.detail_fragment) is ServiceFragment)
        assertEquals(View.GONE, detail.get().findViewById<View>(R.id.fakeData).visibility)
        detail.get().findViewById<View>(R.id.btnBack).performClick()
        assertTrue(detail.get().isFinishing)
        detail.pause().stop().destroy()
        c.pause().stop().destroy()
    }

    @Test
    fun serverErrorWithACacheOpensTheScreenMarkedFake() {
        val c = home()
        // With REFRESH set and the server unreachable, the fetch fails: ServiceStat drops to 0,
        // the screen still opens from the cache with fakeData shown, and an alert explains the
        // failure.
        Prefs.saveData("REFRESH", 1)
        val intent = deadServer {
            tap(c, R.id.llService)
            awaitStart(c)
        }
        assertEquals(0, int("ServiceStat"))
        val detail = Robolectric.buildActivity(DetailActivity::class.java, intent).setup()
        assertEquals(View.VISIBLE, detail.get().findViewById<View>(R.id.fakeData).visibility)
        assertEquals("Désolé votre connexion internet ne nous permet pas de satisfaire votre requête.",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        detail.pause().stop().destroy()
        c.pause().stop().destroy()
    }

    @Test
    fun failedServicePrefetchMakesTheServiceTileFetch() {
        val c = deadServer {
            // prefetched = false skips waiting for the lists, since the Service fetch fails here;
            // the test waits for ServiceStat to become 0 instead.
            val c = home(prefetched = false)
            waitUntil { int("ServiceStat") == 0 }
            c
        }
        // Back on the live server, a ServiceStat of 0 makes the tile fetch instead of using the
        // cache, and the successful fetch sets it to 1.
        assertNull(tap(c, R.id.llService))
        assertEquals(ServiceFragment.TAG, awaitStart(c).getStringExtra(DetailActivity.CURRENT_FRAGMENT_TAG))
        assertEquals(1, int("ServiceStat"))
        c.pause().stop().destroy()
    }

    @Test
    fun goingToTheBackgroundMarksEveryCacheStale() {
        val c = home()
        // TRIM_MEMORY_UI_HIDDEN, which the system sends once the UI is no longer visible, must set
        // REFRESH to 1 and every Stat key to 0.
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        assertEquals(1, int("REFRESH"))
        stats.forEach { assertEquals(it, 0, int(it)) }
        c.pause().stop().destroy()
    }

    @Test
    fun reflexeScreenShowsItsAddIconWhichOpensTheProposal() {
        val c = home()
        // llReflexe opens DetailActivity straight from the cache. For this fragment the toolbar
        // shows addIcon and hides bookIcon, and addIcon leads on to the proposal screen.
        val detail = Robolectric.buildActivity(DetailActivity::class.java, tap(c, R.id.llReflexe)).setup()
        val add = detail.get().findViewById<View>(R.id.addIcon)
        assertEquals(View.VISIBLE, add.visibility)
        assertEquals(View.GONE, detail.get().findViewById<View>(R.id.bookIcon).visibility)
        assertTrue(detail.get().supportFragmentManager.findFragmentById(R.id.detail_fragment) is ReflexeFragment)
        add.performClick()
        val next = shadowOf(detail.get()).nextStartedActivity
        assertEquals(PropositionAstuceFragment.TAG, next.getStringExtra(DetailActivity.CURRENT_FRAGMENT_TAG))
        detail.pause().stop().destroy()
        c.pause().stop().destroy()
    }

    @Test
    fun tvTileOpensTheChannelOnlineAndAlertsOffline() {
        val c = home()
        // Online, the tile starts a view intent on the channel page.
        val view = tap(c, R.id.llTv)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertTrue(view.dataString!!.startsWith("https://m.youtube.com/channel/"))
        // Offline, the same tap starts nothing and shows an alert instead.
        setOnline(false)
        assertNull(tap(c, R.id.llTv))
        assertEquals("Veuillez vérifier la connexion Internet !", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        c.pause().stop().destroy()
    }

    @Test
    fun fetchAnswersArrivingAfterTheHomeScreenLeftAreDropped() {
        val tiles = listOf(R.id.llService, R.id.llClient, R.id.llReflexe, R.id.llAgence, R.id.llReseau)
        val queue = VolleySingleton.getInstance(RuntimeEnvironment.getApplication()).requestQueue
        // Runs once against the live server and once against an unreachable one. Each round taps
        // all five tiles with stale caches, then destroys the home activity before any answer can
        // be handled.
        for (failing in listOf(false, true)) {
            val c = home()
            Prefs.saveData("REFRESH", 1)
            var answered = 0
            // Counts every request the shared Volley queue finishes, success or error. It is
            // removed after each round so the counts do not mix.
            val listener = RequestQueue.RequestFinishedListener<Any> { answered++ }
            queue.addRequestFinishedListener(listener)
            val leave = {
                tiles.forEach { tap(c, it) }
                c.pause().stop().destroy()
                // the five tiles' fetches and the quiz fetch the good-practices tile adds
                waitUntil { answered >= 6 }
            }
            if (failing) deadServer(leave) else leave()
            queue.removeRequestFinishedListener(listener)
            // c.get() still returns the destroyed instance, and no late answer may have started an
            // activity from it.
            assertNull(shadowOf(c.get()).nextStartedActivity)
        }
    }

    @Test
    fun detailScreenHearsTheBusAgainAfterAPauseWithoutStop() {
        // DetailActivity is opened from a bare Activity with the "Nous Ecrire" title and
        // ClientEcrireFragment.
        val host = Robolectric.buildActivity(android.app.Activity::class.java).setup()
        DetailActivity.startActivity(host.get(), "Nous Ecrire", ClientEcrireFragment.TAG!!)
        val detail = Robolectric.buildActivity(DetailActivity::class.java, shadowOf(host.get()).nextStartedActivity).setup()
        // A pause followed directly by a resume, with no stop, must leave the screen listening on
        // EventBus, so posting MAPVIEW shows filterIcon.
        detail.pause().resume()
        EventBus.getDefault().post(SendClickEvent("MAPVIEW"))
        assertEquals(View.VISIBLE, detail.get().findViewById<View>(R.id.filterIcon).visibility)
        detail.pause().stop().destroy()
        host.pause().stop().destroy()
    }

    @Test
    fun shareDialogWithoutAnActivityTellsOfflineUsersInsteadOfCrashing() {
        // ShareDialog gets a plain Activity and no final argument. Offline, both llTwitter and
        // llGmail must toast and keep the dialog open.
        val c = Robolectric.buildActivity(android.app.Activity::class.java).setup()
        setOnline(false)
        val dialog = ShareDialog(c.get(), "texte", "titre", null)
        dialog.show()
        for (button in listOf(R.id.llTwitter, R.id.llGmail)) {
            // Clears the last toast before each click, so the check cannot pass on a toast left
            // over from the previous button.
            ShadowToast.reset()
            dialog.findViewById<View>(button).performClick()
            assertEquals("Veuillez vérifier votre connexion internet !", ShadowToast.getTextOfLatestToast())
            assertTrue(dialog.isShowing)
        }
        dialog.dismiss()
        c.pause().stop().destroy()
    }
}
