/*
 * Robolectric tests of the photo alert form and of the alerts saved in Room when the device has no
 * connection. They cover the checks before sending, the offline save, the saved list with its
 * single and bulk sends and deletes, the upload on reconnect, the camera and the GPS. Each test
 * starts with a new database instance and sets the connection state and permissions before opening
 * a screen. The screens open through the app's own start intents, which next() launches.
 * Stub.server records what the app posts; each test reads its count before acting, so sentSince
 * returns only that test's uploads. Room rows are written and read off the main thread through
 * offMain.
 */
package ci.smile.sodeci_mobile

import android.Manifest.permission.*
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.*
import ci.smile.sodeci_mobile.Adapters.SauvegardeAdpter
import ci.smile.sodeci_mobile.activities.DetailActivity
import ci.smile.sodeci_mobile.activities.MainActivity
import ci.smile.sodeci_mobile.entities.models.Incident
import ci.smile.sodeci_mobile.entities.models.SdeDatabase
import ci.smile.sodeci_mobile.fragments.detail.IncidentFragment
import ci.smile.sodeci_mobile.utils.Util
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files
import java.time.Duration

/** Photo alerts (J8) and the saved ones (J9): form, checks, Room, the saved list, the uploads. */
@RunWith(RobolectricTestRunner::class)
class IncidentTest {
    /**
     * Read anew at each use, because Robolectric gives every test its own application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Every controller opened in a test, so closeAll can end them all.
     */
    private val opened = mutableListOf<ActivityController<*>>()

    /**
     * Stub.server is read so it is set up before any screen sends; the held database instance is
     * dropped so each test starts with a new one.
     */
    @Before fun freshDatabase() { Stub.server; SdeDatabase.DestroyInstance() }

    @After fun closeAll() {
        // Most recent first, so a detail screen ends before the activity that opened it;
        // runCatching lets one failing end leave the rest to run.
        opened.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        SdeDatabase.DestroyInstance()
    }

    @Test fun photoTileReportReachesTheStandIn() {
        setOnline(true)
        grant(ACCESS_FINE_LOCATION, CAMERA, WRITE_EXTERNAL_STORAGE)
        val main = launch(Intent(app, MainActivity::class.java), MainActivity::class.java)
        waitUntil { main.findViewById<View>(R.id.llPhoto) != null }
        main.findViewById<View>(R.id.llPhoto).performClick()
        // The tile only starts the alert screen, and next() launches it.
        val s = next(main)
        fix()
        // The screen shows the fix cut to two decimals: 5.3364 as 5.33 and -4.0267 as -4.02.
        assertEquals("Latitude: 5.33 - Longitude: -4.02", s.text(R.id.tvIncidentPosi))
        s.type(R.id.etIncidentTitre, "Fuite")
        s.type(R.id.etIncidentDescription, "Fuite d'eau rue 12")
        s.type(R.id.etIncidentContact, "0707070707")
        // The count before the send, so that only this test's incident is read.
        val before = Stub.server.incidents().size
        s.click(R.id.btIncidentSend)
        waitUntil { alert() == "Incident transmis avec succès!!!" }
        // The place sent is the full fix "5.3364,-4.0267"; the photo is "" because none was taken.
        val sent = Stub.server.incidents().drop(before).single()
        assertEquals(listOf("5.3364,-4.0267", "Fuite d'eau rue 12", "Fuite", "0707070707", ""),
            listOf("lieuxIncident", "descriptionIncident", "titreIncident", "contacts", "photo").map { sent[it].asString })
        // A report sent from the form is marked operationnel false.
        assertFalse(sent["operationnel"].asBoolean)
        // The date is sent as dd/MM/yyyy and the time as HH:mm.
        assertTrue("${sent["dateIncident"].asString} ${sent["heureIncident"].asString}".matches(Regex("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d")))
        // A successful send clears the form.
        assertEquals("", s.text(R.id.etIncidentDescription))
    }

    @Test fun checksOnlineAndTheServerError() {
        setOnline(true)
        grant(ACCESS_FINE_LOCATION)
        val s = incidentScreen()
        s.click(R.id.btIncidentSend)
        // With the device online and no fix, the position check comes first and no field error is
        // set.
        assertEquals("Impossible de soumettre votre déclaration car votre position géographique est inconnue",
            ShadowToast.getTextOfLatestToast())
        fix()
        s.click(R.id.btIncidentSend)
        // With a fix, an empty description stops the send with a field error.
        assertEquals("Description requise", s.findViewById<EditText>(R.id.etIncidentDescription).error)
        s.type(R.id.etIncidentDescription, "Coupure")
        // Nothing answers on port 1, so the send fails.
        System.setProperty("sodeci.server", "http://127.0.0.1:1")
        try {
            s.click(R.id.btIncidentSend)
            waitUntil { alert() == "Impossible de traiter votre soumission!!!. Veuillez réessayer plus tard" }
        } finally {
            System.setProperty("sodeci.server", Stub.server.origin())
        }
        // A failed send keeps what was typed.
        assertEquals("Coupure", s.text(R.id.etIncidentDescription))
    }

    @Test fun offlineReportIsSavedInRoomAndListed() {
        setOnline(false)
        grant(CAMERA, WRITE_EXTERNAL_STORAGE)
        val s = incidentScreen()
        s.type(R.id.etIncidentDescription, "Compteur cassé")
        s.click(R.id.btIncidentSend)
        // Offline there is no fix, so the place must be typed and is required.
        assertEquals("Lieu de l'incident requis", s.findViewById<EditText>(R.id.etIncidentLieu).error)
        s.type(R.id.etIncidentLieu, "Cocody")
        s.click(R.id.btIncidentSend)
        // Offline, the send asks whether to save the alert instead.
        assertTrue(alert()!!.startsWith("Vous ne disposé pas de l'accès Internet"))
        yes()
        waitUntil { rows().size == 1 }
        // The confirmation appears after a delay, so the main clock is moved 2 seconds ahead.
        idle(2000)
        assertEquals("L'alerte photo a été sauvegardée avec succès.", alert())
        // Empty title and contact fields are saved as "Non spécifié".
        val row = rows().single()
        assertEquals(listOf("Cocody", "Compteur cassé", "Non spécifié", "Non spécifié"),
            listOf(row.lieuxIncident, row.descriptionIncident, row.titreIncident, row.contacts))

        val list = savedList(s)
        // The bottom line uses the singular for one alert.
        assertEquals("SODECI Mobile- Une Alerte photo", list.text(R.id.tvSauveBottom))
        // llFlashInfo is the row's body, which opens the detail.
        onRow(list, 0, R.id.llFlashInfo)
        val detail = next(list)
        assertEquals("Cocody Compteur cassé", detail.text(R.id.tvDetIncLieu) + " " + detail.text(R.id.tvDetIncDesc))
    }

    @Test fun savedRowsAreSentOrDeletedOneByOneOrAll() {
        setOnline(true)
        // Rows are listed newest first, so row 0 is "C".
        store("A", "B", "C")
        val list = savedList(incidentScreen())
        assertEquals("SODECI Mobile-3 Alertes photos", list.text(R.id.tvSauveBottom))
        val before = Stub.server.incidents().size
        onRow(list, 0, R.id.tvIncidentSend)
        // Each single send asks for confirmation first.
        assertEquals("Confirmez-vous l'envoie de cette alerte photo ?", alert())
        yes()
        waitUntil { alert()!!.startsWith("L'alerte photo a été transmise avec succès") }
        assertEquals(listOf("C"), sentSince(before))
        // A saved alert is sent without the operationnel field that the form adds.
        assertFalse(Stub.server.incidents().last().has("operationnel"))
        // The sent row leaves the table, and the other two stay newest first.
        waitUntil { descriptions() == listOf("B", "A") }
        // Closing the success dialog lets yes() find the next confirmation and not this one.
        ShadowAlertDialog.getLatestAlertDialog().dismiss()

        // Row 0 is now "B", so "A" is left.
        onRow(list, 0, R.id.tvIncidentSupr)
        yes()
        waitUntil { descriptions() == listOf("A") }
        idle(500)
        assertEquals("Alert photo supprimée avec succès", ShadowToast.getTextOfLatestToast())
        // The bottom line is rewritten for the single alert left.
        assertEquals("SODECI Mobile- Une Alerte photo", list.text(R.id.tvSauveBottom))

        // Item 1 of the forward menu deletes every saved alert; with nothing left, the list screen
        // finishes.
        forward(list, 1)
        waitUntil { rows().isEmpty() }
        idle(3000)
        assertEquals("Alertes photos supprimées avec succès!", ShadowToast.getTextOfLatestToast())
        assertTrue(list.isFinishing)
    }

    @Config(qualifiers = "large")
    @Test fun largeScreenShowsTheDetailBesideAndSendsAll() {
        setOnline(true)
        store("A", "B")
        val list = savedList(incidentScreen())
        // Row 1 is "A", shown in the pane beside the list rather than in a new screen.
        onRow(list, 1, R.id.llFlashInfo)
        idle(0)
        assertEquals("A", list.text(R.id.tvDetIncDesc))

        val before = Stub.server.incidents().size
        forward(list, 0)
        waitUntil { rows().isEmpty() }
        // Lets the background upload finish before the main clock is moved ahead for the final
        // message.
        Thread.sleep(100)
        idle(5000)
        assertTrue(alert()!!.startsWith("Vos alertes photos ont été transmises avec succès"))
        // Sent newest first: "B" and then "A".
        assertEquals(listOf("B", "A"), sentSince(before))
    }

    @Test fun reconnectUploadsEverySavedReportOnceThenEmptiesTheTable() {
        setOnline(true)
        store("A", "B")
        val before = Stub.server.incidents().size
        launch(Intent(app, MainActivity::class.java), MainActivity::class.java)
        // A connectivity broadcast is enough to start the upload of every saved row.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitUntil { rows().isEmpty() }
        // Waiting for the toast as well as the empty table ensures the whole upload has ended
        // before the count is checked.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Les incidents sauvegardés ont été transmis avec succès" }
        assertEquals(listOf("B", "A"), sentSince(before))
    }

    @Test fun photoTakenAfterGrantingIsScaledAndSent() {
        setOnline(true)
        grant(ACCESS_FINE_LOCATION)
        val s = incidentScreen()
        fix()
        val photo = s.findViewById<ImageView>(R.id.ivIncidentPhoto)
        // The photo view stays disabled until the camera permissions are granted.
        assertFalse(photo.isEnabled)
        val ask = shadowOf(s).lastRequestedPermission
        grant(*ask.requestedPermissions)
        // Both permissions that were asked for are reported as granted, which enables the photo.
        s.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
        val shown = shoot(s)
        // The 400×300 camera picture is shown as 150×150.
        assertEquals(150 to 150, shown.width to shown.height)
        s.type(R.id.etIncidentDescription, "Photo")
        s.click(R.id.btIncidentSend)
        waitUntil { Stub.server.incidents().lastOrNull()?.get("descriptionIncident")?.asString == "Photo" }
        // The photo is sent as Util.BitMapToString of the shown, scaled bitmap.
        assertEquals(Util.BitMapToString(shown), Stub.server.incidents().last()["photo"].asString)
    }

    @Test fun theNextReportAfterASentOneCarriesNoPhotoUntilANewOneIsTaken() {
        setOnline(true)
        grant(ACCESS_FINE_LOCATION, CAMERA, WRITE_EXTERNAL_STORAGE)
        val s = incidentScreen()
        fix()
        shoot(s)
        s.type(R.id.etIncidentDescription, "Avec photo")
        s.click(R.id.btIncidentSend)
        waitUntil { alert() == "Incident transmis avec succès!!!" }
        s.type(R.id.etIncidentDescription, "Sans photo")
        // Held so the wait can tell the second success dialog from the first.
        val first = ShadowAlertDialog.getLatestAlertDialog()
        s.click(R.id.btIncidentSend)
        // waits for the answer too, so that it is not delivered during the next test
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() !== first && alert() == "Incident transmis avec succès!!!" }
        assertEquals("Sans photo", Stub.server.incidents().last()["descriptionIncident"].asString)
        // The photo of the first report is not reused: the second carries "".
        assertEquals("", Stub.server.incidents().last()["photo"].asString)
    }

    @Test fun onlyTheCoarseLocationAsksForTheFineOneBeforeTheGpsIsListenedTo() {
        setOnline(true)
        grant(ACCESS_COARSE_LOCATION, CAMERA, WRITE_EXTERNAL_STORAGE)
        val s = incidentScreen()
        val ask = shadowOf(s).lastRequestedPermission
        // With only the coarse location granted, the screen asks for the fine one.
        assertEquals(listOf(ACCESS_FINE_LOCATION), ask?.requestedPermissions?.toList())
        fix()
        // A fix before the fine location is granted is not shown.
        assertEquals("", s.text(R.id.tvIncidentPosi))
        grant(ACCESS_FINE_LOCATION)
        // The permission result starts the GPS updates, so the next fix is shown.
        s.onRequestPermissionsResult(ask!!.requestCode, ask.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        fix()
        assertEquals("Latitude: 5.33 - Longitude: -4.02", s.text(R.id.tvIncidentPosi))
    }

    @Test fun aFixAfterLeavingTheFormIsNoLongerListenedTo() {
        setOnline(true)
        grant(ACCESS_FINE_LOCATION, CAMERA, WRITE_EXTERNAL_STORAGE)
        incidentScreen()
        fix()
        // Destroying the alert screen must remove its location listener.
        opened.last().pause().stop().destroy()
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        assertEquals(emptyList<Any>(), shadowOf(lm).locationUpdateListeners)
        // A fix after the screen has gone must reach no listener and throw nothing.
        fix()
    }

    @Test fun withoutAPicturesFolderThePhotoClickSaysSoInsteadOfCrashing() {
        setOnline(false)
        grant(CAMERA, WRITE_EXTERNAL_STORAGE)
        val s = incidentScreen()
        // A link to nowhere where the app's folder goes: the folder can't be made.
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "CameraDemo")
        // Removes any folder left from an earlier run, so the link can be made.
        folder.deleteRecursively()
        // The link points inside itself at a target that does not exist, so the folder can neither
        // be found nor made.
        Files.createSymbolicLink(folder.toPath(), File(folder, "nowhere").toPath())
        try {
            s.click(R.id.ivIncidentPhoto)
        } finally {
            // delete() removes the link itself and not its target.
            folder.delete()
        }
        assertEquals("Impossible d'enregistrer la photo sur ce mobile", ShadowToast.getTextOfLatestToast())
        // No camera activity is started when the folder cannot be made.
        assertNull(shadowOf(s).nextStartedActivity)
    }

    @Test fun aFailedOfflineSaveKeepsTheFormAndSaysSo() {
        setOnline(false)
        grant(CAMERA, WRITE_EXTERNAL_STORAGE)
        val s = incidentScreen()
        Thread.sleep(500)
        s.type(R.id.etIncidentLieu, "Cocody")
        s.type(R.id.etIncidentDescription, "Compteur cassé")
        // The instance is dropped so the next save opens the database file again.
        SdeDatabase.DestroyInstance()
        val file = app.getDatabasePath("SDE_DB")
        file.delete()
        // A directory where the database file goes, so Room cannot open it and the save fails.
        file.mkdirs()
        try {
            s.click(R.id.btIncidentSave)
            // The save runs off the main thread; the clock is moved ahead so its failure dialog
            // can show.
            idle(2000)
            waitUntil { alert() == "Impossible de sauvegarder l'alerte photo. Veuillez réessayer" }
        } finally {
            // The directory is removed and the instance dropped, so later tests get a working
            // database.
            file.deleteRecursively()
            SdeDatabase.DestroyInstance()
        }
        assertEquals("Compteur cassé", s.text(R.id.etIncidentDescription))
    }

    @Test fun sendingAllOfThreeSavedAlertsReportsTheirSuccess() {
        setOnline(true)
        store("A", "B", "C")
        val list = savedList(incidentScreen())
        val before = Stub.server.incidents().size
        forward(list, 0)
        idle(5000)
        // A longer wait, since three uploads are made one after another.
        waitUntil(20000) { alert()!!.startsWith("Vos alertes photos ont été transmises avec succès") }
        // All three are sent newest first, and the table is left empty.
        assertEquals(listOf("C", "B", "A"), sentSince(before))
        assertEquals(emptyList<Incident>(), rows())
    }

    @Test fun sendingAllKeepsTheAlertTheServerRefusedAndSaysSo() {
        setOnline(true)
        // The alert with the empty description is the one the server refuses, so it stays saved.
        store("A", "")
        val list = savedList(incidentScreen())
        val before = Stub.server.incidents().size
        forward(list, 0)
        // Waits only until one row has gone, since the refused row stays.
        waitUntil { rows().size < 2 }
        Thread.sleep(100)
        idle(5000)
        assertEquals("Une erreur c'est produite lors de la tranmission des Alertes photo.", alert())
        assertEquals(listOf(""), descriptions())
        // Only "A" reached the server's list.
        assertEquals(listOf("A"), sentSince(before))
    }

    @Test fun aFailedSendOfOneSavedAlertClosesTheWaitAndKeepsIt() {
        setOnline(true)
        store("A")
        val list = savedList(incidentScreen())
        onRow(list, 0, R.id.tvIncidentSend)
        // Set after the row's confirmation has opened, so only the send itself fails.
        System.setProperty("sodeci.server", "http://127.0.0.1:1")
        try {
            yes()
            waitUntil { ShadowToast.getTextOfLatestToast() == "Une erreur est survenue lors de l'envoi de l'alerte. Veuillez réessayer plus tard svp !" }
        } finally {
            System.setProperty("sodeci.server", Stub.server.origin())
        }
        // The wait dialog must close on failure and not stay on screen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(listOf("A"), descriptions())
    }

    @Test fun aDescriptionLongOnlyByItsSpacesIsPreviewedWithoutCrashing() {
        setOnline(true)
        store("Fuite" + " ".repeat(100) + "rue 12")
        val list = savedList(incidentScreen())
        idle(0)
        val row = list.findViewById<RecyclerView>(R.id.lvSauvegard).findViewHolderForAdapterPosition(0)!!.itemView
        // Runs of spaces in the description are shown as one space, and the preview ends with
        // "...".
        assertEquals("Fuite rue 12...", row.findViewById<TextView>(R.id.tvFlashPreview).text.toString())
    }

    @Config(qualifiers = "large")
    @Test fun largeScreenRowsAreKeptOnceForTheHighlightAndLetGoWithTheList() {
        setOnline(true)
        store("A", "B")
        val list = savedList(incidentScreen())
        idle(0)
        val shown = SauvegardeAdpter.listView.size
        val rv = list.findViewById<RecyclerView>(R.id.lvSauvegard)
        // Each rebind would run the adapter again; the size must not grow past the two rows.
        repeat(3) { rv.adapter!!.notifyDataSetChanged(); idle(100) }
        assertEquals(2, shown)
        assertEquals(shown, SauvegardeAdpter.listView.size)
        opened.last().pause().stop().destroy()
        // Ending the screen empties SauvegardeAdpter.listView.
        assertEquals(0, SauvegardeAdpter.listView.size)
    }

    @Test fun aFailedReconnectUploadKeepsTheReportForTheNextConnection() {
        setOnline(true)
        store("A")
        val before = Stub.server.incidents().size
        launch(Intent(app, MainActivity::class.java), MainActivity::class.java)
        // Set after the launch, so only the upload on the broadcast fails.
        System.setProperty("sodeci.server", "http://127.0.0.1:1")
        try {
            app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
            // Waits 3 seconds by the clock, because a failed upload leaves no change to wait for.
            val end = System.currentTimeMillis() + 3000
            waitUntil { System.currentTimeMillis() > end }
        } finally {
            System.setProperty("sodeci.server", Stub.server.origin())
        }
        assertEquals(listOf("A"), descriptions())
        // No success toast after the failure.
        assertNotEquals("Les incidents sauvegardés ont été transmis avec succès", ShadowToast.getTextOfLatestToast())
        // The next broadcast, with the server back, sends the row that was kept.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitUntil { rows().isEmpty() }
        waitUntil { ShadowToast.getTextOfLatestToast() == "Les incidents sauvegardés ont été transmis avec succès" }
        assertEquals(listOf("A"), sentSince(before))
    }

    @Test fun quickReconnectBroadcastsUploadEachSavedReportOnce() {
        setOnline(true)
        store("A", "B")
        val before = Stub.server.incidents().size
        launch(Intent(app, MainActivity::class.java), MainActivity::class.java)
        // Three broadcasts in a row must still send each saved row once.
        repeat(3) { app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION)) }
        waitUntil { rows().isEmpty() }
        waitUntil { ShadowToast.getTextOfLatestToast() == "Les incidents sauvegardés ont été transmis avec succès" }
        // Leaves time for any duplicate upload to arrive before the list is checked.
        Thread.sleep(500)
        assertEquals(listOf("B", "A"), sentSince(before))
    }

    /** The photo view's camera, which writes its picture where the app asked; the bitmap the form then shows. */
    private fun shoot(s: Activity): Bitmap {
        // Registers MediaScanner under the MediaStore authority, so the app's request for the
        // picture's location is answered here.
        val scanner = Robolectric.setupContentProvider(MediaScanner::class.java, MediaStore.AUTHORITY)
        s.click(R.id.ivIncidentPhoto)
        // The photo click starts the camera for a result, and its intent is taken here.
        val shot = shadowOf(s).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.action)
        val camera = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
        // Writes a 400×300 PNG at the path the app gave, as the camera would.
        File(scanner.scanned!!).outputStream().use { camera.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Delivers RESULT_OK, after which the form loads the file and shows it scaled.
        shadowOf(s).receiveResult(shot.intent, Activity.RESULT_OK, Intent())
        // The bitmap the form shows, which the tests compare with what is sent.
        return (s.findViewById<ImageView>(R.id.ivIncidentPhoto).drawable as BitmapDrawable).bitmap
    }

    /** The device's media scanner, which turns the camera's file:// output into content:// (target < 30). */
    class MediaScanner : ContentProvider() {
        /**
         * The path the app passed to call(), which is where shoot() writes the picture.
         */
        var scanned: String? = null
        override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
            scanned = arg
            // The content uri is returned under EXTRA_STREAM in reply to the app's call().
            return Bundle().apply { putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1")) }
        }
        override fun onCreate() = true
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun getType(u: Uri): String? = null
        override fun insert(u: Uri, v: ContentValues?): Uri? = null
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private fun <T : Activity> launch(intent: Intent, cls: Class<T>): T =
        Robolectric.buildActivity(cls, intent).also { opened += it }.setup().get()

    /**
     * The app only starts DetailActivity, so it is launched from the intent the activity started.
     */
    private fun next(from: Activity) = launch(shadowOf(from).nextStartedActivity, DetailActivity::class.java)

    /** The photo-alert screen, opened from an activity with the app's own DetailActivity.startActivity. */
    private fun incidentScreen(): DetailActivity {
        // A bare Activity is enough as the caller of DetailActivity.startActivity.
        val from = Robolectric.buildActivity(Activity::class.java).also { opened += it }.setup().get()
        DetailActivity.startActivity(from, "Alerte Photo", IncidentFragment.TAG)
        return next(from)
    }

    /** The book icon: the saved list, which the app opens once its loader has read the saved rows. */
    private fun savedList(s: DetailActivity): DetailActivity {
        // The list opens only after a loader has read the rows off the main thread.
        s.click(R.id.bookIcon)
        // The sleep lets the loader thread finish; idle then runs what it posted.
        Thread.sleep(300)
        idle(600)
        // Launches the saved list from the intent the book icon started.
        return next(s)
    }

    private fun onRow(list: Activity, i: Int, id: Int) {
        // Runs pending layout so the row's view holder exists.
        idle(0)
        list.findViewById<RecyclerView>(R.id.lvSauvegard).findViewHolderForAdapterPosition(i)!!.itemView.findViewById<View>(id).performClick()
    }

    /** The forward icon's menu: 0 sends all, 1 deletes all; then confirm. */
    private fun forward(list: Activity, item: Int) {
        // The forward icon opens a list dialog whose item is then chosen.
        list.click(R.id.forwardIcon)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
        // Item choice opens a confirmation, answered yes.
        yes()
    }

    private fun fix() {
        // Feeds the GPS fix 5.3364, -4.0267 through the shadow location manager.
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 5.3364; longitude = -4.0267 })
        // Runs the listener's work posted to the main looper.
        idle(0)
    }

    /**
     * Each row is written in order, so the last description is the newest.
     */
    private fun store(vararg descriptions: String) = offMain {
        for (d in descriptions) dao().insertIncident(Incident().apply {
            // The description also serves as the title; place, contact and date are the same for
            // every row.
            descriptionIncident = d; lieuxIncident = "Yopougon"; titreIncident = d; contacts = "0101"
            dateIncident = "05/03/2019"; heureIncident = "10:00"; operationnel = false; photo = ""
        })
    }

    /**
     * Read off the main thread, since Room does not allow it there.
     */
    private fun rows() = offMain { dao().loadAllIncident().toList() }
    private fun descriptions() = rows().map { it.descriptionIncident }
    private fun dao() = SdeDatabase.getSdeDatabase(app).incidentDao()

    /** Room refuses the main thread, which is the test's. */
    private fun <T> offMain(block: () -> T): T {
        // Holds a result or an exception from the worker, so a failure there is rethrown to the
        // test.
        var result: Result<T>? = null
        // join() makes the call wait for the worker, so the result is set before it is read.
        Thread { result = runCatching(block) }.apply { start(); join() }
        return result!!.getOrThrow()
    }

    private fun grant(vararg p: String) = shadowOf(app).grantPermissions(*p)
    private fun yes() = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    /**
     * Only the descriptions the server received after the count n.
     */
    private fun sentSince(n: Int) = Stub.server.incidents().drop(n).map { it["descriptionIncident"].asString }
    /**
     * The latest alert's message, or null when no alert has been shown.
     */
    private fun alert() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }
    /**
     * Moves the main looper's clock ahead by ms and runs what falls due.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
}
