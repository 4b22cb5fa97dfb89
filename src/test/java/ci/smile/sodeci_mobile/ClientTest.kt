/*
 * Robolectric tests of the customer-relation screens: the client list reached from the home tile,
 * the write-to-us form with its checks and send, and RecommanderFragment's share form. Each screen
 * is built from the intent DetailActivity.startActivity records, or by placing the fragment in
 * MainActivity. Every controller opened is destroyed after the test unless the test already did
 * so. Connectivity is switched with setOnline, and sent e-mails are read back from Stub.server.
 */
package ci.smile.sodeci_mobile

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.*
import ci.smile.sodeci_mobile.activities.DetailActivity
import ci.smile.sodeci_mobile.activities.MainActivity
import ci.smile.sodeci_mobile.fragments.detail.ClientEcrireFragment
import ci.smile.sodeci_mobile.fragments.detail.ClientFragment
import ci.smile.sodeci_mobile.fragments.detail.IncidentFragment
import ci.smile.sodeci_mobile.fragments.main.RecommanderFragment
import ci.smile.sodeci_mobile.utils.Prefs
import com.google.gson.reflect.TypeToken
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.*
import java.net.ServerSocket
import java.time.Duration

/** Issue 9: customer-relation links, "Nous écrire" with its checks and send, RecommanderFragment. */
@RunWith(RobolectricTestRunner::class)
class ClientTest {
    /**
     * The controllers to destroy in close. A test that destroys one itself removes it first, so it
     * is not destroyed twice.
     */
    private val opened = mutableListOf<ActivityController<*>>()

    @After
    fun close() = opened.forEach { it.pause().stop().destroy() }

    /**
     * setup runs create, start and resume before the activity is recorded for close.
     */
    private fun <T : Activity> open(c: ActivityController<T>): T = c.setup().also { opened += it }.get()
    private fun alert() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
    private fun Activity.text(id: Int) = findViewById<TextView>(id)

    /** The home screen's client tile, after the start-up fetch saved the links. */
    private fun clientList(): Pair<DetailActivity, ListView> {
        Stub.server
        val main = open(Robolectric.buildActivity(MainActivity::class.java))
        // The client tile's screen opens only once the start-up fetch has saved the links under
        // RelationClient.
        waitUntil { Prefs.getData<List<Any>>("RelationClient", object : TypeToken<List<Any>>() {}.type) != null }
        main.findViewById<View>(R.id.llClient).performClick()
        // Built from the intent the tile's click recorded, so the screen gets the tile's extras.
        val a = open(Robolectric.buildActivity(DetailActivity::class.java, shadowOf(main).nextStartedActivity))
        return a to a.findViewById(R.id.lvRelationClient)
    }

    @Test
    fun clientTileListsTheLinksWithoutTvAndWithThePhotoRow() {
        val (_, lv) = clientList()
        assertEquals(listOf("Appeler le centre relation client 0102030400", "Rejoindre notre page", "Nous écrire", "Alertes Photos"),
            (0 until lv.childCount).map { lv.getChildAt(it).findViewById<TextView>(R.id.tvLibelle).text.toString() })
    }

    @Test
    fun eachRowKindGivesItsIntentOrScreen() {
        val (a, lv) = clientList()
        // tap returns the next started intent, or null when the click started none.
        val tap = { row: Int -> lv.getChildAt(row).performClick(); shadowOf(a).nextStartedActivity }
        val link = { row: Int -> tap(row)!!.let { it.action to it.dataString } }
        assertEquals(Intent.ACTION_DIAL to "tel:0102030400", link(0))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE)
        assertEquals(Intent.ACTION_CALL to "tel:0102030400", link(0))
        assertEquals(Intent.ACTION_VIEW to "http://communaute.example/eau", link(1))
        val mail = tap(2)!!
        assertEquals(ClientEcrireFragment.TAG to "service.client@eau.example",
            mail.getStringExtra(DetailActivity.CURRENT_FRAGMENT_TAG) to mail.getStringExtra(DetailActivity.CURRENT_FRAGMENT_DATA))
        assertEquals(IncidentFragment.TAG, tap(3)!!.getStringExtra(DetailActivity.CURRENT_FRAGMENT_TAG))
        setOnline(false)
        assertNull(tap(1))
        assertEquals("Veuillez vérifier la connexion Internet !", alert())
    }

    // ---- Nous écrire, as the "mail" row opens it

    private val fields = listOf(R.id.etEmailSujet, R.id.etEmailMsg, R.id.etEmailMail, R.id.etEmailTel)

    private fun ecrire(): DetailActivity = screen(ClientEcrireFragment.TAG!!, "service.client@eau.example")

    private fun screen(tag: String, data: String? = null): DetailActivity {
        // A bare activity records the intent DetailActivity.startActivity builds, and the screen
        // is then built from that intent.
        val host = open(Robolectric.buildActivity(Activity::class.java))
        DetailActivity.startActivity(host, "Nous Ecrire", tag, data)
        return open(Robolectric.buildActivity(DetailActivity::class.java, shadowOf(host).nextStartedActivity))
    }

    /** Fills subject, message, e-mail and phone, then taps "send". */
    private fun DetailActivity.send(vararg values: String) {
        // zip stops at the shorter list, so fewer values leave the later fields untouched. Errors
        // are cleared first, so each check sees only the error the new tap sets.
        fields.zip(values).forEach { (id, v) -> text(id).text = v; text(id).error = null }
        text(R.id.btnEmailSend).performClick()
    }

    @Test
    fun messageReachesTheServerWithTheLookedUpAddressThenThanksAndClears() {
        val before = Stub.server.emails().size
        val a = ecrire()
        a.send("Fuite", "Une fuite devant chez moi", "awa@client.example", "0022501020304")
        val frag = a.supportFragmentManager.findFragmentByTag(ClientEcrireFragment.TAG) as ClientEcrireFragment
        // Waits for the lookup, whose result is the recipient asserted below.
        waitUntil { frag.mail == "backoffice@eau.example" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        // The answer counts as handled once the server holds a new e-mail and the latest alert is
        // no longer the progress dialog.
        waitUntil { Stub.server.emails().size > before && ShadowAlertDialog.getLatestAlertDialog() !is ProgressDialog }
        val sent = Stub.server.emails().last()
        assertEquals(listOf("backoffice@eau.example", "awa@client.example", "Fuite", "0022501020304",
            "Une fuite devant chez moi <br> <br> Je reste joignable par téléphone au <b> 0022501020304  </b> et par mail au <b> awa@client.example</b> "),
            listOf("destinataires", "emetteur", "sujet", "contacts", "message").map { sent[it].asString })
        assertEquals("Merci d’avoir pris contact avec notre service client, nous vous reviendrons au plus vite…", alert())
        assertEquals(listOf("", "", "", ""), fields.map { a.text(it).text.toString() })
    }

    @Test
    fun eachInputCheckBlocksTheSend() {
        val a = ecrire()
        a.send(" ", "", "", "")
        assertEquals(listOf("Objet requis !", "Message requis !"), listOf(R.id.etEmailSujet, R.id.etEmailMsg).map { a.text(it).error })
        a.send("Objet", "Message", "", "")
        assertEquals("Veuillez saisir votre e-mail ou votre contact", ShadowToast.getTextOfLatestToast())
        // The phone value doubles as the assertion message, naming the case that failed.
        for (tel in listOf("0102030", "00225123", "0102030405060")) {
            a.send("Objet", "Message", "", tel)
            assertEquals(tel, "contact invalide", a.text(R.id.etEmailTel).error)
        }
        a.send("Objet", "Message", "awa@", "")
        assertEquals("Email invalide !", a.text(R.id.etEmailMail).error)
        // No progress dialog came up, so none of the failing checks reached the send.
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(true, a.text(R.id.btnEmailSend).isEnabled)
        setOnline(false)
        a.send("Objet", "Message", "", "01020304")
        assertEquals("Veuillez vérifier votre connexion internet svp!", alert())
        // usable again, so the message can be sent once the connection is back
        assertEquals(true, a.text(R.id.btnEmailSend).isEnabled)
    }

    @Test
    fun leavingBeforeTheDelayedSendOrBeforeItsAnswerEndsQuietly() {
        val before = Stub.server.emails().size
        val cancelled = ecrire()
        answeredAfter(1) {
            cancelled.send("Objet", "Message", "", "01020304")
            cancelled.text(R.id.btnEmailAnnule).performClick()
            // Removed from opened before destroying, so close does not destroy it again.
            opened.removeAt(opened.size - 1).pause().stop().destroy()
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        assertEquals(before, Stub.server.emails().size)

        val left = ecrire()
        answeredAfter(2) {
            left.send("Objet", "Message", "", "01020304")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
            opened.removeAt(opened.size - 1).pause().stop().destroy()
        }
        assertEquals(before + 1, Stub.server.emails().size)
    }

    @Test
    fun withNothingSavedTheClientLinksAreFetchedAndAnAnswerAfterLeavingIsDropped() {
        answeredAfter(1) {
            screen(ClientFragment.TAG!!)
            opened.removeAt(opened.size - 1).pause().stop().destroy()
        }
        val a = screen(ClientFragment.TAG!!)
        val lv = a.findViewById<ListView>(R.id.lvRelationClient)
        waitUntil { lv.adapter?.count == 4 }
        assertFalse(a.isFinishing)
        assertNotNull(Prefs.getData<List<Any>>("RelationClient", object : TypeToken<List<Any>>() {}.type))
    }

    @Test
    fun aFailedSendSaysSoAndKeepsTheForm() {
        // Kept so the property can be restored and later requests reach the stub server again.
        val origin = Stub.server.origin()
        val a = ecrire()
        // ServerSocket(0) takes a free port and use closes it, leaving a port nothing listens on,
        // so the next request fails to connect. VolleySingleton reads the property per request, so
        // this takes effect without a new queue.
        System.setProperty("sodeci.server", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        try {
            a.send("Objet", "Message", "", "01020304")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
            waitUntil { ShadowToast.getTextOfLatestToast() == "Une erreur s'est produite" }
        } finally {
            System.setProperty("sodeci.server", origin)
        }
        // The subject is still there, so a failed send keeps the form.
        assertEquals("Objet", a.text(R.id.etEmailSujet).text.toString())
    }

    // ---- RecommanderFragment, hosted where MainActivity.updateContent puts it

    private fun recommander(c: ActivityController<MainActivity>): MainActivity {
        // Offline from the start, so the first valid send below alerts instead of sharing.
        setOnline(false)
        val main = open(c)
        // commitNow attaches the fragment before returning, so its views can be found at once.
        main.supportFragmentManager.beginTransaction()
            .replace(R.id.main_fragment, RecommanderFragment.newInstance("Recommander"), RecommanderFragment.TAG).commitNow()
        return main
    }

    @Test
    fun recommanderChecksItsFieldsSharesAndCancels() {
        val c = Robolectric.buildActivity(MainActivity::class.java)
        val main = recommander(c)
        val (nom, msg) = listOf(R.id.etRecomNomPre, R.id.etRecomMsg).map { main.findViewById<EditText>(it) }
        val text = msg.text.toString()
        assertEquals(true, text.startsWith("Bonjour,") && !text.contains("<br>"))
        val send = main.text(R.id.btnRecomSend)
        msg.setText(" ")
        send.performClick()
        assertEquals("Nom et Prenoms requis!" to "Message requis!", nom.error to msg.error)
        nom.setText("Awa")
        msg.setText(text)
        send.performClick()
        assertEquals("Veuillez vérifier votre connexion internet svp!", alert())
        setOnline(true)
        send.performClick()
        // The chooser carries the actual share intent in EXTRA_INTENT.
        val share = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_SEND, "Awa", text), listOf(share.action, share.getStringExtra(Intent.EXTRA_SUBJECT), share.getStringExtra(Intent.EXTRA_TEXT)))
        // disabled while the chooser is up, usable again once the user is back
        assertEquals(false, send.isEnabled)
        // Pausing then resuming stands for leaving the chooser and coming back.
        c.pause().resume()
        assertEquals(true, send.isEnabled)
        main.findViewById<EditText>(R.id.etRecomEmail).setText("awa@client.example")
        main.text(R.id.btnRecomAnnule).performClick()
        assertEquals(listOf("", ""), listOf(R.id.etRecomNomPre, R.id.etRecomEmail).map { main.text(it).text.toString() })
    }

    @Test
    fun recommanderAfterARotationAlertsOnTheNewScreen() {
        val c = Robolectric.buildActivity(MainActivity::class.java)
        recommander(c)
        c.recreate()
        c.get().findViewById<EditText>(R.id.etRecomNomPre).setText("Awa")
        c.get().text(R.id.btnRecomSend).performClick()
        assertSame(c.get(), (ShadowAlertDialog.getLatestAlertDialog().context as ContextWrapper).baseContext)
    }
}
