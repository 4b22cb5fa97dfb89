/*
 * Robolectric tests of the agency screens, driven through real activities. open fetches the list
 * through the app's queue, saves it under AllAgence and launches DetailActivity from the intent
 * DetailActivity.startActivity records. Location is steered through the shadow LocationManager and
 * permissions through the shadow application. Dialogs, toasts and started intents are read back
 * from shadows. Small screens split the list and the map across bottom-navigation tabs, while
 * large screens show the map and grid together under LocaliserAgenceFragment.TAG. Several tests
 * check that work still pending at destroy ends without a crash.
 */
package ci.smile.sodeci_mobile

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.support.design.widget.BottomNavigationView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import ci.smile.sodeci_mobile.activities.DetailActivity
import ci.smile.sodeci_mobile.activities.MainActivity
import ci.smile.sodeci_mobile.entities.Agence
import ci.smile.sodeci_mobile.fragments.detail.LocaliserAgenceFragment
import ci.smile.sodeci_mobile.interfaces.RequestCallback
import ci.smile.sodeci_mobile.requests.AgenceRequest
import ci.smile.sodeci_mobile.singleton.VolleySingleton
import ci.smile.sodeci_mobile.utils.Prefs
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.gson.reflect.TypeToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import java.time.Duration

/** Agencies (J10): the list and its call, the map of agencies within 5 km, the search, the directions. */
@RunWith(RobolectricTestRunner::class)
class AgenceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * The coarse and fine permissions, granted together by the tests that start out already
     * allowed.
     */
    private val location = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
    /**
     * The expected prefix of the directions intent. Its origin equals fix(5.3364, -4.0267) used
     * below, so only the destination differs between tests.
     */
    private val directions = "https://www.google.com/maps/dir/?api=1&origin=5.3364,-4.0267&destination="

    /**
     * Runs every task queued on the main looper; taps and callbacks here post work that only lands
     * after this.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun fix(lat: Double, lng: Double) = Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng }
    private fun gps(on: Boolean) = shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on)
    private fun texts(v: View, vararg ids: Int) = ids.map { v.findViewById<TextView>(it).text.toString() }
    /**
     * Pops the next intent the activity started, as action to data. It fails with a
     * NullPointerException when nothing was started.
     */
    private fun started(a: Activity) = shadowOf(a).nextStartedActivity.let { it.action to it.dataString }
    /**
     * Clicks a button of the newest alert dialog and idles, so whatever the click posts (the next
     * dialog, a started intent) is in place for the assertion.
     */
    private fun answer(button: Int) = ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick().also { idle() }
    private fun message() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    /** An agency the server sent without coordinates. */
    private val unplaced = Agence(libelle = "Agence Sans Position", adresse = "Inconnue", contact = "0102030409", id = 9)

    /** The agencies fetched and cached as HomeFragment.getAllAgence does (plus [extra]), then the screen it opens. */
    private fun open(vararg extra: Agence): ActivityController<DetailActivity> {
        // Stub.server is evaluated first, before the queue sends the fetch.
        Stub.server
        var saved = false
        // Uses the app's shared queue, so the fetch goes wherever VolleySingleton sends every
        // request. onError throws, so a failed fetch fails the test instead of opening an empty
        // screen.
        AgenceRequest(VolleySingleton.getInstance(app).requestQueue, app).getAllAgence(object : RequestCallback<Agence> {
            override fun onSuccess(message: String, item: Agence?, items: List<Agence>?, count: Int) {
                Prefs.saveData("AllAgence", items.orEmpty() + extra); saved = true
            }
            override fun onError(message: String) = throw AssertionError(message)
        })
        // The answer comes asynchronously; waiting for the flag makes the screen open over the
        // saved list.
        waitUntil { saved }
        // A bare activity acts as the caller. DetailActivity.startActivity only records the
        // intent, and building DetailActivity from it gives the screen the same extras a real
        // launch would.
        val home = Robolectric.buildActivity(Activity::class.java).get()
        DetailActivity.startActivity(home, "Agences", LocaliserAgenceFragment.TAG)
        // setup runs create, start and resume, and the idle lets the work they post finish before
        // the test looks.
        return Robolectric.buildActivity(DetailActivity::class.java, shadowOf(home).nextStartedActivity).setup().also { idle() }
    }

    private fun tab(a: DetailActivity, id: Int) {
        // Setting selectedItemId fires the navigation listener as a tap would.
        a.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = id
        idle()
    }

    /**
     * Finds the tab fragment by tag and its child map fragment by id; the !! makes a missing tab
     * fail at once.
     */
    private fun mapView(a: DetailActivity, tag: String) =
        a.supportFragmentManager.findFragmentByTag(tag)!!.childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment

    private fun map(a: DetailActivity, tag: String): GoogleMap {
        var map: GoogleMap? = null
        // The map arrives through the callback only once the looper idles, and map!! fails if it
        // never came.
        mapView(a, tag).getMapAsync { map = it }
        idle()
        return map!!
    }

    /** Opens a marker's info window (the user's tap on the marker) and taps the window. */
    private fun tapInfoWindow(a: DetailActivity, tag: String, title: String): List<String> {
        // The marker is picked by title; first throws when no marker has that title, which is how
        // a missing agency fails.
        map(a, tag).markers.first { it.title == title }.showInfoWindow()
        // The info window is taken as the last child of the map fragment's view after
        // showInfoWindow. Clicking it is the user's tap on the window.
        val window = (mapView(a, tag).view as ViewGroup).let { it.getChildAt(it.childCount - 1) }
        window.performClick()
        return texts(window, R.id.tvInfoAgenceLibelle, R.id.tvInfoAgenceAdresse)
    }

    private fun answerPermission(a: Activity, thenIdle: Boolean = true) {
        // Reads the last permission request the activity made, grants exactly those permissions
        // and answers with a result array of zeros, each meaning PERMISSION_GRANTED.
        val request = shadowOf(a).lastRequestedPermission
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        // With thenIdle false, a test can destroy the screen before the answer's posted work runs.
        if (thenIdle) idle()
    }

    @Test
    fun homeTileListsTheAgenciesAndTheContactCalls() {
        Stub.server
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Waits until the start-up fetch has saved the list under AllAgence.
        waitUntil { Prefs.getData<List<Agence>>("AllAgence", object : TypeToken<List<Agence>>() {}.type) != null }
        main.get().findViewById<View>(R.id.llAgence).performClick()
        val c = Robolectric.buildActivity(DetailActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup()
        idle()
        val list = c.get().findViewById<RecyclerView>(R.id.agence_recyclerview)
        assertEquals(5, list.adapter!!.itemCount)
        val row = list.getChildAt(0)
        assertEquals(listOf("Agence Plateau", "Avenue des Palmiers, Plateau", "0102030401"),
            texts(row, R.id.tvAgenceLibelle, R.id.tvAgenceAdresse, R.id.tvagencecontact))
        row.findViewById<View>(R.id.llAgenceItem).performClick()
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.lvAgence).visibility)

        row.findViewById<View>(R.id.tvagencecontact).performClick()
        assertEquals("Souhaitez-vous contacter l'agence de Agence Plateau (Attention cet appel peut engendrer des frais) ?", message())
        answer(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Intent.ACTION_DIAL to "tel:0102030401", started(c.get()))
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        row.findViewById<View>(R.id.tvagencecontact).performClick()
        answer(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Intent.ACTION_CALL to "tel:0102030401", started(c.get()))
        c.pause().stop().destroy()
        main.pause().stop().destroy()
    }

    @Test
    fun aRecycledRowShowsItsNewAgencyCollapsed() {
        val c = open()
        val list = c.get().findViewById<RecyclerView>(R.id.agence_recyclerview)
        val row = list.getChildAt(0)
        row.findViewById<View>(R.id.llAgenceItem).performClick()
        // Calling bindViewHolder on the same holder mimics recycling without scrolling.
        list.adapter!!.bindViewHolder(list.getChildViewHolder(row), 1)
        assertEquals(listOf("Agence Adjamé", "0102030402"), texts(row, R.id.tvAgenceLibelle, R.id.tvagencecontact))
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE),
            listOf(R.id.agence_detail_toggle_down, R.id.agence_detail_toggle_up, R.id.lvAgence).map { row.findViewById<View>(it).visibility })
        row.findViewById<View>(R.id.llAgenceItem).performClick()
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.lvAgence).visibility)
        c.pause().stop().destroy()
    }

    @Test
    fun permissionAndGpsPromptGiveTheMapTabItsPositionAndDirections() {
        gps(false)
        val c = open()
        val a = c.get()
        answerPermission(a)
        assertEquals("Vous-devez activer votre GPS pour utiliser le service itinéraire", message())
        answer(AlertDialog.BUTTON_POSITIVE)
        val settings = shadowOf(a).nextStartedActivityForResult
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.action)
        gps(true)
        // Delivering RESULT_OK for the settings request is what resumes the flow once GPS is on.
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null)
        shadowOf(lm).simulateLocation(fix(5.3364, -4.0267))
        idle()
        // The fused client has no fix of its own, so the map works from the position its host hands it.
        for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.PASSIVE_PROVIDER)) shadowOf(lm).setLastKnownLocation(p, null)
        tab(a, R.id.action_map)
        // Three of the five agencies lie within 5 km of the fix. They are not sorted by distance
        // here, unlike the search results further down.
        assertEquals(listOf("Agence Plateau", "Agence Adjamé", "Agence Treichville"), map(a, "AgenceMapFragment").markers.map { it.title })

        // The info window puts the address and the contact on a second line. Tapping it opens
        // directions to that agency's 5.34,-4.025.
        assertEquals(listOf("Agence Plateau", "Avenue des Palmiers, Plateau\nContact:0102030401"),
            tapInfoWindow(a, "AgenceMapFragment", "Agence Plateau"))
        assertEquals(Intent.ACTION_VIEW to directions + "5.34,-4.025", started(a))
        c.pause().stop().destroy()
    }

    @Test
    fun mapShowsAllAgenciesWithoutAPositionAndNoneFarFromThem() {
        shadowOf(app).grantPermissions(*location)
        gps(true)
        val c = open()
        val a = c.get()
        tab(a, R.id.action_map)
        assertEquals(5, map(a, "AgenceMapFragment").markers.size)

        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(7.6906, -5.0303))
        tab(a, R.id.action_home)
        tab(a, R.id.action_map)
        assertEquals(0, map(a, "AgenceMapFragment").markers.size)
        // The latest dialog is kept so the assertion below proves the filter opened no new one.
        val dialog = ShadowDialog.getLatestDialog()
        a.findViewById<View>(R.id.filterIcon).performClick()
        assertEquals("Aucune agence trouvée dans un rayon de 5 km", ShadowToast.getTextOfLatestToast())
        assertEquals(dialog, ShadowDialog.getLatestDialog())
        c.pause().stop().destroy()
    }

    @Test
    fun mapAndSearchSkipAnAgencyWithoutCoordinatesAndSearchStillAnswersAfterReturning() {
        shadowOf(app).grantPermissions(*location)
        gps(true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(7.6906, -5.0303))
        val c = open(unplaced)
        val a = c.get()
        tab(a, R.id.action_map)
        assertEquals(0, map(a, "AgenceMapFragment").markers.size)
        a.findViewById<View>(R.id.filterIcon).performClick()
        assertEquals("Aucune agence trouvée dans un rayon de 5 km", ShadowToast.getTextOfLatestToast())

        // Stop and restart keep the same activity instance, so the filter has to keep working
        // across a trip away from the screen.
        c.pause().stop().restart().resume()
        idle()
        val toasts = ShadowToast.shownToastCount()
        a.findViewById<View>(R.id.filterIcon).performClick()
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
        c.pause().stop().destroy()
    }

    @Test
    fun mapTabGivenThePositionSkipsAnAgencyWithoutCoordinates() {
        shadowOf(app).grantPermissions(*location)
        gps(true)
        val c = open(unplaced)
        val a = c.get()
        shadowOf(lm).simulateLocation(fix(5.3364, -4.0267))
        idle()
        for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.PASSIVE_PROVIDER)) shadowOf(lm).setLastKnownLocation(p, null)
        tab(a, R.id.action_map)
        assertEquals(listOf("Agence Plateau", "Agence Adjamé", "Agence Treichville"), map(a, "AgenceMapFragment").markers.map { it.title })
        c.pause().stop().destroy()
    }

    @Test
    fun leavingTheMapBeforeTheFixArrivesDoesNotCrash() {
        shadowOf(app).grantPermissions(*location)
        gps(false)
        val c = open()
        val a = c.get()
        answer(AlertDialog.BUTTON_NEGATIVE)
        tab(a, R.id.action_map)
        answer(AlertDialog.BUTTON_POSITIVE)
        val settings = shadowOf(a).nextStartedActivityForResult
        gps(true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(5.3364, -4.0267))
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null)
        c.pause().stop().destroy()
        idle()
    }

    @Test
    fun searchFiltersNearbyAgenciesByNameNearestFirstAndOffersTheRoute() {
        shadowOf(app).grantPermissions(*location)
        gps(true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(5.3364, -4.0267))
        val c = open()
        val a = c.get()
        tab(a, R.id.action_map)
        // The search reads the saved agencies itself; one without coordinates comes first.
        Prefs.saveData("AllAgence", listOf(unplaced) + Prefs.getData<List<Agence>>("AllAgence", object : TypeToken<List<Agence>>() {}.type)!!)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.filterIcon).visibility)
        a.findViewById<View>(R.id.filterIcon).performClick()
        val search = ShadowDialog.getLatestDialog()
        val field = search.findViewById<EditText>(R.id.etMapFilter)
        val results = search.findViewById<ListView>(R.id.lvMapResult)
        fun rows() = (0 until results.adapter.count).map { i ->
            texts(results.adapter.getView(i, null, results), R.id.tvFilterAgenceName, R.id.tvFilterAgenceDistance).joinToString(" ")
        }
        field.setText("A")
        // A single letter lists nothing, though every saved name begins with it.
        assertEquals(emptyList<String>(), rows())
        field.setText("ag")
        // Case is ignored. Treichville and Adjamé both round to 2 Km, yet Treichville comes first,
        // so the order follows the unrounded distance. The agency without coordinates matches "ag"
        // but is absent.
        assertEquals(listOf("Agence Plateau 0 Km", "Agence Treichville 2 Km", "Agence Adjamé 2 Km"), rows())
        field.setText("tr")
        assertEquals(listOf("Agence Treichville 2 Km"), rows())

        // Clicks the only row, at position 0. The dialog closes at once, and the route question
        // appears only after the 1000 ms idle.
        results.performItemClick(null, 0, 3)
        assertFalse(search.isShowing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertEquals("Voulez-vous suivre l'itinéraire ?", message())
        answer(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Intent.ACTION_VIEW to directions + "5.315,-4.03", started(a))
        c.pause().stop().destroy()
    }

    @Test
    @Config(qualifiers = "large")
    fun largeScreenShowsTheMapAndTheGridWithItsToggleAndCall() {
        val c = open()
        val a = c.get()
        assertEquals(5, map(a, LocaliserAgenceFragment.TAG).markers.size)
        val grid = a.findViewById<GridView>(R.id.gvAgence)
        assertEquals(View.GONE, grid.visibility)
        a.findViewById<View>(R.id.clHide).performClick()
        assertEquals(listOf(View.VISIBLE, View.GONE, View.VISIBLE),
            listOf(grid, a.findViewById(R.id.agence_toggle_up), a.findViewById<View>(R.id.agence_toggle_down)).map { it.visibility })
        assertEquals(5, grid.adapter.count)
        val cell = grid.adapter.getView(1, null, grid)
        assertEquals(listOf("Agence Adjamé", "Boulevard du Marché, Adjamé", "2"), texts(cell, R.id.tvAgenceLibelle, R.id.tvAgenceAdresse, R.id.tvNumber))
        cell.findViewById<View>(R.id.btCall).performClick()
        assertEquals("Souhaiter-vous contacter l'agence de Agence Adjamé (Attention cet appel peut engendrer des frais) ?", message())
        answer(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Intent.ACTION_DIAL to "tel:0102030402", started(a))

        a.findViewById<View>(R.id.clHide).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(810))
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE),
            listOf(grid, a.findViewById(R.id.agence_toggle_up), a.findViewById<View>(R.id.agence_toggle_down)).map { it.visibility })
        c.pause().stop().destroy()
    }

    @Test
    @Config(qualifiers = "large")
    fun largeScreenDrawsTheRouteOnceLocationIsGranted() {
        gps(true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(5.3364, -4.0267))
        val c = open()
        val a = c.get()
        val map = map(a, LocaliserAgenceFragment.TAG)
        answerPermission(a)
        assertEquals(listOf("Agence Plateau", "Agence Adjamé", "Agence Treichville"), map.markers.map { it.title })

        tapInfoWindow(a, LocaliserAgenceFragment.TAG, "Agence Treichville")
        assertEquals("Voulez-vous afficher l'itinéraire ?", message())
        answer(AlertDialog.BUTTON_POSITIVE)
        idle()
        // Exactly one polyline with two points, the fix then the agency, as LatLng.toString
        // renders them.
        assertEquals("[lat/lng: (5.3364,-4.0267), lat/lng: (5.315,-4.03)]", map.polylines.single().points.toString())
        assertEquals("Voulez-vous suivre l'itinéraire ?", message())
        answer(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Intent.ACTION_VIEW to directions + "5.315,-4.03", started(a))
        c.pause().stop().destroy()
    }

    @Test
    @Config(qualifiers = "large")
    fun largeScreenSkipsAnAgencyWithoutCoordinatesOnceThePositionIsKnown() {
        shadowOf(app).grantPermissions(*location)
        gps(true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(5.3364, -4.0267))
        val c = open(unplaced)
        val a = c.get()
        assertEquals(listOf("Agence Plateau", "Agence Adjamé", "Agence Treichville"), map(a, LocaliserAgenceFragment.TAG).markers.map { it.title })
        c.pause().stop().destroy()
    }

    @Test
    @Config(qualifiers = "large")
    fun leavingTheLargeScreenBeforeTheFixArrivesDoesNotCrash() {
        gps(true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(5.3364, -4.0267))
        val c = open()
        val a = c.get()
        answerPermission(a, thenIdle = false)
        c.pause().stop().destroy()
        idle()
    }

    @Test
    @Config(qualifiers = "large")
    fun leavingTheLargeScreenStopsLocationUpdatesAndItsPendingRouteAndCollapse() {
        shadowOf(app).grantPermissions(*location)
        gps(true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(5.3364, -4.0267))
        val c = open()
        val a = c.get()
        assertEquals(1, shadowOf(lm).requestLocationUpdateListeners.size)
        tapInfoWindow(a, LocaliserAgenceFragment.TAG, "Agence Adjamé")
        val offer = ShadowAlertDialog.getLatestAlertDialog()
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        a.findViewById<View>(R.id.clHide).performClick()
        a.findViewById<View>(R.id.clHide).performClick()
        c.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(810))
        assertEquals(offer, ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(0, shadowOf(lm).requestLocationUpdateListeners.size)
    }

    @Test
    @Config(qualifiers = "large")
    fun largeScreenAlreadyGrantedShowsOnlyNearbyAgenciesAndOffersTheRoute() {
        shadowOf(app).grantPermissions(*location)
        gps(true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(5.3364, -4.0267))
        val c = open()
        val a = c.get()
        assertEquals(listOf("Agence Plateau", "Agence Adjamé", "Agence Treichville"), map(a, LocaliserAgenceFragment.TAG).markers.map { it.title })
        tapInfoWindow(a, LocaliserAgenceFragment.TAG, "Agence Adjamé")
        assertEquals("Voulez-vous afficher l'itinéraire ?", message())
        c.pause().stop().destroy()
    }
}
