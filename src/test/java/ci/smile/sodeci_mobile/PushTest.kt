/*
 * Simulates opened push notifications through OneSignal.handleNotificationOpen and checks which
 * screen MainActivity shows for each push type and what the app saves in Prefs. deliver builds the
 * open result by hand and returns the intent the handler started; open then launches MainActivity
 * with that intent. The JSON data carries typePush, idTypePush and actualiser, plus rubric ids or
 * an inline datas list depending on the type. saved reads the stored lists back through a Gson
 * TypeToken. Tests seed Prefs first, so their expectations show whether a pushed item replaces a
 * saved one or joins the list.
 */
package ci.smile.sodeci_mobile

import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.util.Base64
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import ci.smile.sodeci_mobile.activities.MainActivity
import ci.smile.sodeci_mobile.entities.*
import ci.smile.sodeci_mobile.fragments.detail.DetailFlashInfos
import ci.smile.sodeci_mobile.utils.Prefs
import com.google.gson.reflect.TypeToken
import com.onesignal.*
import org.json.JSONObject
import org.junit.After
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
import java.text.SimpleDateFormat
import java.util.Date

/** Push notifications (issue 15): an opened notification of each type shows its screen with the pushed item. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * Controllers from open and from the running-app test; close destroys them in launch order
     * after each test.
     */
    private val opened = mutableListOf<ActivityController<*>>()

    @After
    fun close() = opened.forEach { it.pause().stop().destroy() }

    /** The push service delivers an opened notification; the intent the app's handler starts MainActivity with. */
    private fun deliver(title: String, body: String, data: String?): Intent? {
        // Read for its effect before the handler runs.
        Stub.server
        // Builds the object graph the push service would hand over: an Opened action, and a
        // payload with a title, a body and JSON data.
        OneSignal.handleNotificationOpen(OSNotificationOpenResult().apply {
            action = OSNotificationAction().apply { type = OSNotificationAction.ActionType.Opened }
            notification = OSNotification().apply {
                // A null data string leaves additionalData null.
                payload = OSNotificationPayload().also { it.title = title; it.body = body; it.additionalData = data?.let { JSONObject(it) } }
            }
        })
        // The handler starts its activity from the application context, so the intent is read from
        // the application's shadow; null means no activity was started.
        return shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    }

    /** No MainActivity yet: the handler's intent launches one. */
    private fun open(title: String, body: String, data: String): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, deliver(title, body, data)).also { opened += it }.setup().get()

    /**
     * Reified T lets one anonymous TypeToken carry List<T> to Gson, so saved lists come back as
     * typed entities.
     */
    private inline fun <reified T> saved(key: String): List<T>? = Prefs.getData<List<T>>(key, object : TypeToken<List<T>>() {}.type)
    private fun rows(main: MainActivity, id: Int): List<View> {
        val rv = main.findViewById<RecyclerView>(id)
        // Rows are bound only once the adapter has data, which can happen later, so the helper
        // waits for the first child.
        waitUntil { rv.childCount > 0 }
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * The content handed to the WebView through loadData, as Robolectric recorded it.
     */
    private fun View.web(id: Int) = shadowOf(findViewById<WebView>(id)).lastLoadData.data

    @Test
    fun anInfoReseauPushShowsThePushedNoticeAndReplacesTheSavedOneWithItsId() {
        Prefs.saveData("InfoReseaux", listOf(InfoReseaux("Coupure d'eau à Adjamé", "05/03/2019 08:30", idInfoReseaux = 1),
            InfoReseaux("Retour de l'eau à Cocody", "04/03/2019 17:15", idInfoReseaux = 2)))
        val main = open("Info Réseau : Cocody", "<p>La distribution reprend ce soir.</p>",
            """{"typePush":"Info Réseau","idTypePush":"2","actualiser":"non",
               "datas":[{"titre":"Travaux à Cocody","dateCreationCommunique":"10/03/2019 07:00"}]}""")
        val row = rows(main, R.id.info_List).single()
        assertEquals(listOf("TRAVAUX À COCODY", "dimanche, 10 mars 2019 07:00", "La distribution reprend ce soir."),
            listOf(row.text(R.id.info_title), row.text(R.id.info_date), row.text(R.id.info_content).trim()))
        assertEquals(listOf("Coupure d'eau à Adjamé", "Travaux à Cocody"), saved<InfoReseaux>("InfoReseaux")!!.map { it.titre })
    }

    @Test
    fun aFlashInfoPushShowsItsBodyDatedWhenOpenedAndReplacesTheSavedOneWithItsId() {
        Prefs.saveData("FlashInfo", listOf(FlashInfo("05/03/2019", "<p>Un</p>", 1), FlashInfo("03/03/2019", "<p>Deux</p>", 2)))
        // Formatted on each call. The flash is dated when it is opened, so the time shown must
        // equal the minute read just before or just after opening.
        val now = { SimpleDateFormat("dd/MM/yyyy - HH:mm").format(Date()) }
        val before = now()
        val screen = open("Flash Info : Agences", "<p>Agences fermées lundi.</p>",
            """{"typePush":"Flash Info","idTypePush":"2","actualiser":"non"}""").window.decorView
        // Accepting either value covers a minute boundary crossed while the screen opened.
        assertTrue(screen.text(R.id.tvDetailFlashInfoHeure) in setOf(before, now()))
        assertEquals("<p>Agences fermées lundi.</p>", screen.web(R.id.tvDetailFlashInfoContenu))
        assertEquals(listOf("<p>Un</p>", "<p>Agences fermées lundi.</p>"), saved<FlashInfo>("FlashInfo")!!.map { it.contenuFlashInfo })
    }

    @Test
    fun aFlashInfoPushWithActualiserOuiFetchesThatFlashFromTheServer() {
        // With actualiser set to oui, the screen shows the date and content from the server's
        // flash 2, not the pushed body.
        val screen = open("Flash Info : Agences", "Texte court", """{"typePush":"Flash Info","idTypePush":"2","actualiser":"oui"}""")
            .window.decorView
        waitUntil { screen.text(R.id.tvDetailFlashInfoHeure) == "03/03/2019 - 14:45" }
        assertEquals("<p>Vos agences sont ouvertes le samedi matin de 8h à 12h.</p>", screen.web(R.id.tvDetailFlashInfoContenu))
        // Nothing was saved beforehand, so the list holds only the fetched flash 2.
        assertEquals(listOf(2), saved<FlashInfo>("FlashInfo")!!.map { it.idFlashInfo })
    }

    @Test
    fun aFlashInfoPushRefreshKeepsTheOtherSavedFlashInfos() {
        Prefs.saveData("FlashInfo", listOf(FlashInfo("05/03/2019", "<p>Un</p>", 1), FlashInfo("03/03/2019", "<p>Deux</p>", 2)))
        val screen = open("Flash Info : Agences", "Texte court", """{"typePush":"Flash Info","idTypePush":"2","actualiser":"oui"}""").window.decorView
        waitUntil { screen.text(R.id.tvDetailFlashInfoHeure) == "03/03/2019 - 14:45" }
        // Entry 1 is kept, and entry 2 is replaced by the server's version.
        assertEquals(listOf("<p>Un</p>", "<p>Vos agences sont ouvertes le samedi matin de 8h à 12h.</p>"),
            saved<FlashInfo>("FlashInfo")!!.map { it.contenuFlashInfo })
    }

    @Test
    fun aFlashInfoPushSharesItsUrlOnTheFirstTap() {
        Prefs.saveData("FlashInfo", listOf(FlashInfo("05/03/2019", "<p>Un</p>", 1), FlashInfo("03/03/2019", "<p>Deux</p>", 2)))
        val main = open("Flash Info : Agences", "<p>Agences fermées lundi.</p>", """{"typePush":"Flash Info","idTypePush":"2","actualiser":"non"}""")
        val detail = main.supportFragmentManager.findFragmentByTag(DetailFlashInfos.TAG) as DetailFlashInfos
        // Waits until the fragment has a URL before tapping share.
        waitUntil { detail.url != "" }
        main.findViewById<View>(R.id.shareIcon).performClick()
        // The share goes through a chooser, whose EXTRA_INTENT wraps the intent carrying the text.
        val share = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The URL is built on the server origin, with the type and the id as path segments; the
        // space in Flash Info is percent-encoded.
        assertEquals(Stub.server.origin() + "/share/Flash%20Info/2", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun aPushOpenedWhileTheAppRunsReachesTheRunningMainActivity() {
        Stub.server
        // MainActivity is already resumed, so the push reaches it through newIntent rather than
        // through a new launch.
        val running = Robolectric.buildActivity(MainActivity::class.java).also { opened += it }.setup()
        running.newIntent(deliver("Info Réseau : Cocody", "<p>La distribution reprend ce soir.</p>",
            """{"typePush":"Info Réseau","idTypePush":"2","actualiser":"non","datas":[{"titre":"Travaux à Cocody","dateCreationCommunique":"10/03/2019 07:00"}]}""")!!)
        // Lets the work posted from onNewIntent run before the list is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("TRAVAUX À COCODY", rows(running.get(), R.id.info_List).single().text(R.id.info_title))
    }

    @Test
    fun aReflexePushShowsItsRubricWithThePushedTipOpen() {
        val kitchen = SousRubriqueBonReflexesDtoItem(listOf(ConseilItem("<p>Bassine</p>", 111)), 11, "Dans la cuisine")
        val bath = SousRubriqueBonReflexesDtoItem(listOf(ConseilItem("<p>Douche</p>", 121)), 12, "Dans la salle de bain")
        Prefs.saveData("AllBonReflexe", listOf(BonReflexe(1, listOf(kitchen, bath), "Économiser l'eau"),
            BonReflexe(2, listOf(SousRubriqueBonReflexesDtoItem(idSousRubrique = 21, sousRubrique = "Conserver l'eau")), "Hygiène et santé")))
        val main = open("Bon réflexe : Salle de bain", "<p>Réparez une chasse d'eau qui fuit.</p>",
            """{"typePush":"Reflexe","idTypePush":"123","actualiser":"non","idSousCategorie":"12","idCategorie":"1"}""")
        val subs = rows(main, R.id.list_reflexe)
        assertEquals(listOf("Dans la cuisine", "Salle de bain"), subs.map { it.text(R.id.reflexe_detail_titre) })
        assertEquals(listOf(View.GONE, View.VISIBLE), subs.map { it.findViewById<View>(R.id.reflex_detail_ll).visibility })
        assertEquals("<p>Réparez une chasse d'eau qui fuit.</p>", String(Base64.decode(subs[1].web(R.id.reflex_detail_content), Base64.DEFAULT)))
    }

    @Test
    fun aNotificationWithoutDataOpensNoScreen() {
        // Without additionalData, the handler starts no activity.
        assertNull(deliver("SODECI", "Bonjour", null))
    }

    @Test
    fun aTitleWithoutColonNamesThePushedTipOrServiceWhole() {
        Prefs.saveData("AllBonReflexe", listOf(BonReflexe(1, listOf(SousRubriqueBonReflexesDtoItem(listOf(ConseilItem("<p>Douche</p>", 121)), 12, "Dans la salle de bain")), "Économiser l'eau")))
        val tip = open("Salle de bain", "<p>Fuite</p>", """{"typePush":"Reflexe","idTypePush":"123","actualiser":"non","idSousCategorie":"12","idCategorie":"1"}""")
        assertEquals(listOf("Salle de bain"), rows(tip, R.id.list_reflexe).map { it.text(R.id.reflexe_detail_titre) })
        val service = open("Résilier", "<p>En agence.</p>", """{"typePush":"Service","idTypePush":"12","actualiser":"non","idCategorie":"1"}""")
        assertEquals(listOf("Résilier"), rows(service, R.id.list_service).map { it.text(R.id.reflexe_detail_titre) })
    }

    @Test
    fun aReflexePushForATipNotSavedFilesItOnceUnderItsRubric() {
        val push = """{"typePush":"Reflexe","idTypePush":"131","actualiser":"non","idSousCategorie":"13","idCategorie":"1"}"""
        val first = open("Bon réflexe : Robinets", "<p>Fermez le robinet.</p>", push)
        assertEquals(listOf("Robinets"), rows(first, R.id.list_reflexe).map { it.text(R.id.reflexe_detail_titre) })
        Prefs.saveData("AllBonReflexe", listOf(BonReflexe(1, listOf(SousRubriqueBonReflexesDtoItem(listOf(ConseilItem("<p>Bassine</p>", 111)), 11, "Dans la cuisine")), "Économiser l'eau"),
            BonReflexe(2, listOf(SousRubriqueBonReflexesDtoItem(idSousRubrique = 21, sousRubrique = "Conserver l'eau")), "Hygiène et santé")))
        val second = open("Bon réflexe : Robinets", "<p>Fermez le robinet.</p>", push)
        assertEquals(listOf("Dans la cuisine", "Robinets"), rows(second, R.id.list_reflexe).map { it.text(R.id.reflexe_detail_titre) })
        assertEquals(listOf(1, 2), saved<BonReflexe>("AllBonReflexe")!!.map { it.idRubrique })
    }

    @Test
    fun aServicePushOpenedBeforeAnyPrefetchShowsItAndALaterOneGoesFirst() {
        val first = open("Service : Résilier", "<p>En agence.</p>",
            """{"typePush":"Service","idTypePush":"12","actualiser":"non","idCategorie":"1"}""")
        assertEquals(listOf("Résilier"), rows(first, R.id.list_service).map { it.text(R.id.reflexe_detail_titre) })
        val second = open("Service : Souscrire", "<p>Avec une pièce d'identité.</p>",
            """{"typePush":"Service","idTypePush":"11","actualiser":"non","idCategorie":"1"}""")
        assertEquals(listOf("Souscrire", "Résilier"), rows(second, R.id.list_service).map { it.text(R.id.reflexe_detail_titre) })
        assertEquals(listOf(11, 12), saved<DetailService>("DetailService")!!.map { it.idDetailService })
    }
}
