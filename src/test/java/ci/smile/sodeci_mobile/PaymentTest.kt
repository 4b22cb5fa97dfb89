/*
 * Drives the bill-payment flow with Robolectric: the home screen's payment tile opens a
 * DetailActivity with a web page, bills fetched through the app's own request classes are handed
 * to PaiementFragment.showList, each list row opens a detail screen, and that screen's buttons
 * either add a calendar reminder or open the wallet-payment dialog. The helpers chain in order
 * (openPaymentScreen, fetch, showBills, openRow, openPayDialog, confirmPayment), and each one
 * launches the next activity from the intent the previous screen recorded. Every launched
 * controller is kept in controllers so destroy can tear all of them down after each test.
 */
package ci.smile.sodeci_mobile

import android.Manifest.permission.READ_CALENDAR
import android.Manifest.permission.WRITE_CALENDAR
import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.CalendarContract.AUTHORITY
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Reminders
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import ci.smile.sodeci_mobile.activities.DetailActivity
import ci.smile.sodeci_mobile.activities.MainActivity
import ci.smile.sodeci_mobile.constants.UrlConstants
import ci.smile.sodeci_mobile.entities.requests.paiement.DataTokenResponse
import ci.smile.sodeci_mobile.entities.requests.paiement.HydraMemberItem
import ci.smile.sodeci_mobile.fragments.detail.FactureDetailFragment
import ci.smile.sodeci_mobile.fragments.detail.PaiementFragment
import ci.smile.sodeci_mobile.interfaces.RequestCallback
import ci.smile.sodeci_mobile.requests.payment.FactByRefClientRequest
import ci.smile.sodeci_mobile.requests.payment.FactByRefFactureRequest
import ci.smile.sodeci_mobile.singleton.VolleySingleton
import ci.smile.sodeci_mobile.views.PayConnectDialog
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.CalendarProvider
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

/** J7 (the e-agency page) and J7b (bill list, detail, due-date reminder, wallet payment). */
@RunWith(RobolectricTestRunner::class)
class PaymentTest {
    /**
     * Every activity launched through launch, in launch order; destroy walks the list backwards so
     * later screens are torn down before the screens that started them.
     */
    private val controllers = mutableListOf<ActivityController<out Activity>>()

    /**
     * Runs after each test; calling pause, stop and destroy in that order gives fragments and
     * dialogs their normal teardown callbacks.
     */
    @After
    fun destroy() = controllers.reversed().forEach { it.pause().stop().destroy() }

    /**
     * setup takes the activity through create, start and resume, so the returned activity has its
     * views ready to click. The controller is registered before setup runs.
     */
    private fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).also { controllers += it }.setup().get()

    /** The home screen's payment tile, as the user taps it. */
    private fun openPaymentScreen(): DetailActivity {
        // Read only for its effect, before any activity exists.
        Stub.server
        // Connectivity is set before the first activity is created.
        setOnline(true)
        val main = launch(MainActivity::class.java)
        // The tile click starts DetailActivity through an intent that Robolectric only records, so
        // the next line launches that activity itself.
        main.findViewById<View>(R.id.llPaiement).performClick()
        return launch(DetailActivity::class.java, shadowOf(main).nextStartedActivity)
    }

    /** A bill-payment token from the stand-in's login_check (nothing in the app asks for one). */
    private fun paymentToken(): String {
        // Only the path of URL_PAYMENT_TOKEN is kept and joined to the test server's origin, so
        // the token request goes to the local server whatever host the constant names.
        val c = URL(Stub.server.origin() + URI(UrlConstants.URL_PAYMENT_TOKEN).path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        // The body is an empty JSON object; writing it to outputStream sends the POST.
        c.outputStream.use { it.write("{}".toByteArray()) }
        // The response is parsed as DataTokenResponse, and its token must be present, or !! throws
        // and the test fails.
        return c.inputStream.reader().use { Gson().fromJson(it, DataTokenResponse::class.java).token!! }
    }

    /**
     * Calls a getfacture method bound to an app request object, searching by client or by bill
     * reference, with a fresh token. It then blocks until the callback fires; onError fails the
     * test with the message, so an error never returns an empty list.
     */
    private fun fetch(getfacture: (String, String, RequestCallback<HydraMemberItem>) -> Unit, ref: String): List<HydraMemberItem> {
        var bills: List<HydraMemberItem>? = null
        getfacture(paymentToken(), ref, object : RequestCallback<HydraMemberItem> {
            override fun onSuccess(message: String, item: HydraMemberItem?, items: List<HydraMemberItem>?, count: Int) { bills = items }
            override fun onError(message: String) = fail(message)
        })
        // The callback arrives asynchronously, so the helper waits on the captured list instead of
        // returning at once.
        waitUntil { bills != null }
        return bills!!
    }

    /** PaiementFragment.showList on the fragment the app shows, then the list screen it opens. */
    private fun showBills(screen: DetailActivity, bills: List<HydraMemberItem>): ListView {
        (screen.supportFragmentManager.findFragmentByTag(PaiementFragment.TAG) as PaiementFragment).showList(bills)
        // showList starts the list screen as a new activity, which is launched here from the
        // intent the payment screen recorded.
        val list = launch(DetailActivity::class.java, shadowOf(screen).nextStartedActivity)
        // populateItems makes the ListView build its row views, so getChildAt works without a real
        // layout pass.
        return list.findViewById<ListView>(R.id.lvFactureListe).also { shadowOf(it).populateItems() }
    }

    /**
     * Clicks a row, then launches the detail screen that the row's activity started; the row's
     * context is taken to be that activity.
     */
    private fun openRow(row: View): DetailActivity {
        row.performClick()
        return launch(DetailActivity::class.java, shadowOf(row.context as Activity).nextStartedActivity)
    }

    /**
     * Shortcut to one bill's detail: fetch by bill reference, show the list, then open its first
     * row. For example, ref F2019030003 gives the detail screen the reminder test uses.
     */
    private fun openBill(ref: String): DetailActivity {
        val screen = openPaymentScreen()
        val queue = VolleySingleton.getInstance(screen).requestQueue
        return openRow(showBills(screen, fetch(FactByRefFactureRequest(queue, screen)::getfacture, ref)).getChildAt(0))
    }

    /** Pay opens PayConnectDialog, which fetches the wallet token behind its wait dialog. */
    private fun openPayDialog(detail: DetailActivity): PayConnectDialog {
        // The pay button shows a ProgressDialog while PayConnectDialog fetches its token.
        detail.findViewById<View>(R.id.tvDetailfacturePay).performClick()
        val shown = ShadowDialog.getShownDialogs()
        // Right after the click, the last dialog shown must be the wait dialog; if the cast fails,
        // the order of dialogs has changed.
        val init = shown.last() as ProgressDialog
        // The wait dialog closing marks the end of the token fetch.
        waitUntil { !init.isShowing }
        // Exactly one PayConnectDialog must have been shown, and it must still be on screen.
        return shown.filterIsInstance<PayConnectDialog>().single().also { assertTrue(it.isShowing) }
    }

    private fun next(pay: Dialog) = pay.findViewById<View>(R.id.btnNext).performClick()

    /**
     * Next, with a phone number entered, asks for confirmation in an AlertDialog; its positive
     * button sends the payment request.
     */
    private fun confirmPayment(pay: Dialog) {
        next(pay)
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Etes-vous sûr de vouloir payer cette facture ?", shadowOf(ask).message)
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /**
     * The three texts of a bill row, in the order the expected lists use.
     */
    private fun texts(row: View) = listOf(R.id.tvFactureNumber, R.id.tvFactureDate, R.id.tvFactureMontant)
        .map { row.findViewById<TextView>(it).text.toString() }

    @Test
    fun paymentTileLoadsTheEAgencyPageOverHttpsWithJavaScriptBehindAWaitDialog() {
        val web = openPaymentScreen().findViewById<WebView>(R.id.webView)
        val url = "https://eagence.example/appli_mobile/index.php"
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        // Robolectric loads no pages, so the client's callbacks are invoked directly.
        shadowOf(web).webViewClient.onPageStarted(web, url, null)
        val wait = ShadowDialog.getLatestDialog() as ProgressDialog
        assertTrue(wait.isShowing)
        assertEquals("Chargement de la page facture en cours...", shadowOf(wait).message)
        shadowOf(web).webViewClient.onPageFinished(web, url)
        assertFalse(wait.isShowing)
        // the bill API behind the same screen is reached over https as well
        assertEquals(listOf(true, true, true), listOf(UrlConstants.URL_PAYMENT_TOKEN, UrlConstants.URL_IMPAY_BY_REF_CLIENT,
            UrlConstants.URL_IMPAY_BY_REF_FACT).map { it.startsWith("https://") })
    }

    @Test
    fun aClientsBillsAreListedAndARowOpensItsDetailWithTheDueDate() {
        val screen = openPaymentScreen()
        val queue = VolleySingleton.getInstance(screen).requestQueue
        val list = showBills(screen, fetch(FactByRefClientRequest(queue, screen)::getfacture, "100200300"))
        assertEquals(listOf(
            listOf("REF : F2019030001", "Date d'échéance : 31/03/2019", "12 500 F CFA"),
            listOf("REF : F2019040002", "Date d'échéance : 30/04/2019", "8 300 F CFA")
        ), (0 until list.childCount).map { texts(list.getChildAt(it)) })

        // Row 1 is the second bill, so the detail must show F2019040002 and not the first bill.
        val detail = openRow(list.getChildAt(1))
        assertEquals("F2019040002", detail.findViewById<TextView>(R.id.tvDetailFactureRef).text.toString())
        assertEquals("8 300 FCFA", detail.findViewById<TextView>(R.id.tvDetailFactureMontant).text.toString())
        assertEquals("30/04/2019", detail.findViewById<TextView>(R.id.tvDetailFactureDate).text.toString())
    }

    @Test
    fun theReminderIsAddedOnTheDueDayOnceTheCalendarIsAllowedAndOnlyOnce() {
        // Registers the calendar content provider under the platform authority so that queries on
        // Events and Reminders resolve.
        Robolectric.buildContentProvider(CalendarProvider::class.java).create(AUTHORITY)
        val detail = openBill("F2019030003")
        // A lambda, so each call queries again and sees the events inserted since the last call.
        val events = { detail.contentResolver.query(Events.CONTENT_URI, arrayOf(Events._ID, Events.TITLE, Events.DTSTART), null, null, null)!! }
        val alert = detail.findViewById<View>(R.id.tvDetailfactureAlert)
        // Without permission, the click only requests it; no event is written yet.
        alert.performClick()
        // The platform keeps one request at a time: READ_CALENDAR is the one the user is asked.
        assertEquals(listOf(READ_CALENDAR), shadowOf(detail).lastRequestedPermission.requestedPermissions.toList())
        assertEquals(0, events().count)

        // Grants both permissions, then hands the result to the detail fragment by hand, with
        // request code 100, as the platform would after the permission dialog.
        shadowOf(detail.application).grantPermissions(READ_CALENDAR, WRITE_CALENDAR)
        detail.supportFragmentManager.findFragmentByTag(FactureDetailFragment.TAG)!!
            .onRequestPermissionsResult(100, arrayOf(READ_CALENDAR), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("Rappel créer avec succès!", ShadowToast.getTextOfLatestToast())
        // Exactly one event exists; the cursor is moved onto it before its columns are read.
        val event = events().apply { assertEquals(1, count); moveToFirst() }
        assertEquals("Facture SODECI n°REF:F2019030003", event.getString(1))
        // The event starts at midnight of the due date in the default time zone, 31/03/2019 00:00.
        assertEquals("31/03/2019 00:00", SimpleDateFormat("dd/MM/yyyy HH:mm").format(Date(event.getLong(2))))
        val reminder = detail.contentResolver.query(Reminders.CONTENT_URI,
            arrayOf(Reminders.EVENT_ID, Reminders.MINUTES, Reminders.METHOD), null, null, null)!!
        assertEquals(1, reminder.count)
        reminder.moveToFirst()
        // The reminder belongs to that event and is an alert. It fires 24 * 60 = 1440 minutes
        // early, which is one day before the due date.
        assertEquals(listOf(event.getLong(0), 24 * 60L, Reminders.METHOD_ALERT.toLong()), (0..2).map { reminder.getLong(it) })

        // A second tap after the reminder exists only shows a toast; the event count stays at 1.
        alert.performClick()
        assertEquals("Alerte déja crée", ShadowToast.getTextOfLatestToast())
        assertEquals(1, events().count)
    }

    @Test
    fun thePaymentIsConfirmedWithTheOtpTheWalletSentAndNoOther() {
        val detail = openBill("F2019030001")
        val pay = openPayDialog(detail)
        pay.findViewById<EditText>(R.id.etFactNumTel).setText("0700000001")
        confirmPayment(pay)
        val otp = pay.findViewById<EditText>(R.id.etFactOtp)
        // Each poll advances the main looper by 10 ms, so posted UI updates run until the OTP
        // field becomes visible.
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); otp.visibility == View.VISIBLE }
        assertEquals(View.GONE, pay.findViewById<View>(R.id.etFactNumTel).visibility)

        next(pay)
        assertEquals("Code OTP requis!", otp.error)
        // Appending a digit gives a string longer than the issued code, so it can never match.
        otp.setText(Stub.server.lastOtp() + "0")
        next(pay)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Erreur lors de la confirmation du payement!" }
        assertTrue(pay.isShowing)

        otp.setText(Stub.server.lastOtp())
        next(pay)
        waitUntil { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message == "Votre payement à été éffectué avec succès!" }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the pending main-thread work, so the dismiss and the finish caused by OK happen
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(pay.isShowing)
        assertTrue(detail.isFinishing)
    }

    @Test
    fun thePhoneIsRequiredAndAWalletShortOfFundsIsRefused() {
        val pay = openPayDialog(openBill("F2019030001"))
        val phone = pay.findViewById<EditText>(R.id.etFactNumTel)
        val before = ShadowDialog.getLatestDialog()
        next(pay)
        assertEquals("Numéro tel réquis!", phone.error)
        // The latest dialog is the same as before the click, so no confirmation alert was shown.
        assertSame(before, ShadowDialog.getLatestDialog())

        phone.setText("0700000002")
        confirmPayment(pay)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Pas assez de crédit pour éffectuer ce payement" }
        assertEquals(View.VISIBLE, phone.visibility)
        assertTrue(pay.isShowing)
    }
}
