/*
 * Shows saved agencies as markers on a Google map and opens walking or driving directions to a
 * chosen one in an external maps view. onMapReady hands control to setUpMap, which checks the
 * coarse-location permission and the GPS provider, moves the camera, and draws markers: agencies
 * within 5000 m of the known position, or every agency with coordinates when no position is known.
 * The permission result and the location-settings result both call setUpMap again, so the whole
 * setup can run more than once. EventBus registration, from onAttach or onResume until onStop,
 * lets a "SearchTrigger" message open a search dialog, and both that dialog and a click on a
 * marker's info window build the directions URL from currentPosition.
 */
package ci.smile.sodeci_mobile.fragments.detail

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import ci.smile.sodeci_mobile.Adapters.MapInfoWindowAdapter
import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.bus.SendClickEvent
import ci.smile.sodeci_mobile.entities.Agence
import ci.smile.sodeci_mobile.interfaces.OnAdapterListener
import ci.smile.sodeci_mobile.utils.Prefs
import ci.smile.sodeci_mobile.utils.Util
import ci.smile.sodeci_mobile.utils.isNetworkAvailable
import ci.smile.sodeci_mobile.views.MapSearchDialog

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.gson.reflect.TypeToken
import com.orhanobut.logger.Logger

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * The suppression covers the deprecated APIs used below, such as Html.fromHtml(String) and
 * ProgressDialog.
 */
@Suppress("DEPRECATION")
/**
 * A simple [Fragment] subclass.
 * Use the [AgenceMapFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class AgenceMapFragment : Fragment(), OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener{

    /**
     * Set in onCreate only when both argument coordinates are non-zero, and replaced by the fused
     * client's last location. While it is null, markers are not distance-filtered, and search and
     * directions do nothing.
     */
    private var currentPosition: LatLng? = null
    /**
     * Filled in onAttach and onCreate and dereferenced with !! for dialogs and system services, so
     * those calls expect the fragment to be attached.
     */
    private var currentContext : Context? = null

    var waitdialog : ProgressDialog? = null
    private var locationManager: LocationManager? = null
    private var map : GoogleMap? = null
    /**
     * Becomes true once coarse location is known to be granted. It gates the my-location layer and
     * the last-location request in setUpMap.
     */
    private var isgranted = false
    private var openMarker: Marker? = null
    private var polyline: Polyline? = null
    /**
     * Assigned only on the granted path of setUpMap, so it must not be read before that path has
     * run.
     */
    private lateinit var fusedLocationClient : FusedLocationProviderClient
    /**
     * Fixed camera target used by setUpMap at zoom 6.5. The camera is not moved to the device
     * position.
     */
    private var coteivoireCordinate : LatLng = LatLng(7.5658036,-5.6407498)
    /**
     * Once true, askForActivatingGps shows no prompt. It is set when the GPS provider is found
     * enabled.
     */
    var isGpsOn = false

    /**
     * Gson reflection type that lets Prefs deserialize the stored list of agencies.
     */
    val agenceType = object : TypeToken<Collection<Agence?>?>() {}.type
    /**
     * Read once, when the fragment object is constructed, and never refreshed afterwards. A null
     * value makes setUpMap show a toast instead of markers.
     */
    val agenceSaved : List<Agence>? = Prefs.getData("AllAgence",agenceType)
    /**
     * Radius in metres, compared against the Location.distanceBetween result. It matches the "5
     * km" text in the search toast.
     */
    val fixedDiastance = 5000.toDouble()


    /**
     * retainInstance keeps this object across configuration changes. The check on both coordinates
     * means a default of 0.0 leaves currentPosition null, and so does a partial argument such as
     * lat 5.3 with long 0.0.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
        currentContext = context

        arguments?.let {
            if (it.getDouble(TAG_LONGITUDE) != 0.0 && it.getDouble(TAG_LATITUDE) != 0.0){
                currentPosition = LatLng(it.getDouble(TAG_LATITUDE), it.getDouble(TAG_LONGITUDE))
                Logger.d("POSITION", currentPosition.toString())
            }

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // The layout must hold a child SupportMapFragment with id map. If the safe cast fails,
        // getMapAsync is never called and the map is never set up.
        val view  = inflater.inflate(R.layout.fragment_agence_map, container, false)

        (childFragmentManager.findFragmentById(R.id.map) as? SupportMapFragment)?.getMapAsync(this)

        return view

    }

    companion object{
        var TITLE = "Localiser Agence"
            private set
        var TAG_LATITUDE = "lat"
            private set
        var TAG_LONGITUDE = "long"
            private set
        var TAG_TITLE = "type"
            private set
        val TAG = AgenceMapFragment::class.java.canonicalName
        /**
         * The parameters are nullable but unwrapped with !!, so passing an explicit null throws.
         * The 0.0 defaults mean "no position", as onCreate reads them.
         */
        fun newInstance(title : String? = "Home", latitude : Double? = 0.toDouble(), longitude : Double? = 0.toDouble()) : AgenceMapFragment {
            return AgenceMapFragment().apply {
                arguments = Bundle().apply {
                    putString(TAG_TITLE, title)
                    putDouble(TAG_LATITUDE, latitude!!)
                    putDouble(TAG_LONGITUDE, longitude!!)
                }
            }
        }

    }

    /**
     * The map is only usable from here on. Everything else that touches the map runs through
     * setUpMap or the listeners it installs.
     */
    override fun onMapReady(googleMap: GoogleMap?) {
        Logger.d("MapReady info", "HOOOOOOOOOO HAMMMMMMMMM READYYYYYYYYYY")
        map = googleMap
        setUpMap()
    }

    /**
     * Steps run in order: UI settings, permission check and GPS prompt, an asynchronous
     * last-location request, the camera move, then a synchronous marker pass. The asynchronous
     * listener fires later and replaces whatever the synchronous pass drew.
     */
    private fun setUpMap() {
        map?.uiSettings?.isMyLocationButtonEnabled = true

        map?.uiSettings?.isCompassEnabled = true

        map?.uiSettings?.isMapToolbarEnabled = true

        map?.uiSettings?.isRotateGesturesEnabled = true

        map?.uiSettings?.isZoomControlsEnabled = true


        // Request code 100 is handled in onRequestPermissionsResult. On a grant, that handler runs
        // setUpMap again, and this time it takes the granted branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Marshmallow+
            if (ContextCompat.checkSelfPermission(currentContext!!, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ) {
                requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), 100)
                isgranted = false
            } else {
                isgranted = true
                askForActivatingGps()
            }
        } else { // Pre-Marshmallow
            isgranted = true
            askForActivatingGps()
        }

        Logger.d("isgranted", isgranted.toString())
        Logger.d("GPSSTATUS", isGpsOn.toString())

        // isMyLocationEnabled needs the location permission, so it is set only when the permission
        // is held.
        if (isgranted){
            Logger.d("INTO","GPSWHAT")
            map?.isMyLocationEnabled = true

            fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity!!)
            // The listener runs after setUpMap has returned, and lastLocation may deliver null, in
            // which case nothing changes. The isAdded check stops work after the fragment has been
            // detached.
            fusedLocationClient.lastLocation.addOnSuccessListener { location ->
                if (!isAdded) return@addOnSuccessListener
                if (location != null) {
                    // Clearing removes every marker from the synchronous pass, including
                    // out-of-range ones drawn when no position was known, so only nearby agencies
                    // remain.
                    map?.clear()
                    currentPosition = LatLng(location.latitude, location.longitude)
                    Logger.d("Current positMap :Lat=", "${location.latitude} long= ${location.longitude}")

                    agenceSaved?.forEach {agence->
                        if (agence.latitude == null || agence.longitude == null) return@forEach
                        // distanceBetween writes the distance in metres into fs[0]. For example,
                        // an agency 3200 m away gets a marker, and one 5400 m away is skipped.
                        val fs = FloatArray(1)
                        Location.distanceBetween(currentPosition!!.latitude, currentPosition!!.longitude, agence.latitude!!, agence.longitude!! , fs);
                        Logger.d("DISTANCE 2", fs[0].toString())
                        if (fs[0] <= fixedDiastance){
                            Logger.d("Distance",
                                Util.getDistance(currentPosition!!, LatLng(agence.latitude!!, agence.longitude!!)).toString()
                            )

                            if (agence.latitude != null && agence.longitude != null ) {
                                map?.addMarker(
                                    MarkerOptions()
                                        .icon(BitmapDescriptorFactory.fromBitmap(mapIcon()))
                                        .position(LatLng(agence.latitude!!, agence.longitude!!))
                                        .title(Html.fromHtml("<strong>${agence.libelle}</strong>").toString())
                                        .snippet(Html.fromHtml("${agence.adresse}<br><strong>Contact:</strong>${agence.contact}").toString())
                                )
                                // Each call replaces the previous adapter and listener on the map,
                                // so every marker shares whichever pair was set last.
                                map?.setInfoWindowAdapter(MapInfoWindowAdapter(context!!))
                                map?.setOnInfoWindowClickListener(this)
                            }
                        }

                    }
                }
            }


        }
        map?.moveCamera(CameraUpdateFactory.newLatLngZoom(coteivoireCordinate,6.5f))

        // This pass runs synchronously, before the last-location callback, using a position that
        // came from the arguments or from an earlier fix.
        if (agenceSaved != null){
            agenceSaved.forEach {agence->
                if (currentPosition != null){
                    if (agence.latitude == null || agence.longitude == null) return@forEach

                    // Same 5000 m filter as the asynchronous pass, so markers match once the fix
                    // arrives.
                    Logger.d("CURRENT POSITION", currentPosition.toString())
                    Logger.d("Distance",
                        Util.getDistance(currentPosition!!, LatLng(agence.latitude!!, agence.longitude!!)).toString()
                    )

                    val fs = FloatArray(1)
                    Location.distanceBetween(currentPosition!!.latitude, currentPosition!!.longitude, agence.latitude!!, agence.longitude!! , fs);
                    Logger.d("DISTANCE 2", fs[0].toString())
                    if (fs[0] <= fixedDiastance){
                        Logger.d("Distance",
                            Util.getDistance(currentPosition!!, LatLng(agence.latitude!!, agence.longitude!!)).toString()
                        )

                        if (agence.latitude != null && agence.longitude != null) {
                            map?.addMarker(
                                MarkerOptions()
                                    .icon(BitmapDescriptorFactory.fromBitmap(mapIcon()))
                                    .position(LatLng(agence.latitude!!, agence.longitude!!))
                                    .title(Html.fromHtml("<strong>${agence.libelle}</strong>").toString())
                                    .snippet(Html.fromHtml("${agence.adresse}<br><strong>Contact:</strong>${agence.contact}").toString())
                            )

                            map?.setInfoWindowAdapter(MapInfoWindowAdapter(context!!))
                            map?.setOnInfoWindowClickListener(this)
                        }
                    }


                }
                else{
                    // No known position: every agency with coordinates is drawn, unfiltered.
                    if (agence.latitude != null && agence.longitude != null) {
                        map?.addMarker(
                            MarkerOptions()
                                .icon(BitmapDescriptorFactory.fromBitmap(mapIcon()))
                                .position(LatLng(agence.latitude!!, agence.longitude!!))
                                .title(Html.fromHtml("<strong>${agence.libelle}</strong>").toString())
                                .snippet(Html.fromHtml("${agence.adresse}<br><strong>Contact:</strong>${agence.contact}").toString())
                        )

                        map?.setInfoWindowAdapter(MapInfoWindowAdapter(context!!))
                        map?.setOnInfoWindowClickListener(this)
                    }
                }
            }
        }else{
            // Reached when no agency list was stored under "AllAgence".
            Util.showToatFromCenter(activity!!,"Impossible d'afficher les agences sur la carte!!!")
        }

    }

    /**
     * Decodes the drawable and scales it to 50x50 pixels on each call, which means once per marker
     * added.
     */
    fun mapIcon() : Bitmap{
        val imagebitmap = BitmapFactory.decodeResource(context!!.resources, R.drawable.marker)
        return Bitmap.createScaledBitmap(imagebitmap, 50, 50, false)

    }

    /**
     * Prompts only when the GPS provider is off and isGpsOn is still false. "ACTIVER" opens
     * location settings with request code 2000, which onActivityResult handles. "REFUSER" leaves
     * isGpsOn false, so the next setUpMap prompts again.
     */
    fun askForActivatingGps() {
        val locationManager = currentContext!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !isGpsOn) {
            val alertDialog = AlertDialog.Builder(currentContext!!)
            alertDialog.setTitle("Demande")
                .setMessage("Vous-devez activer votre GPS pour utiliser le service itinéraire")
                .setPositiveButton("ACTIVER") { _, _ ->
                    val locactionsetting = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    startActivityForResult(locactionsetting, 2000)
                }.setNegativeButton("REFUSER"
                ) { dialog, _ -> dialog.dismiss() }

            val dialog = alertDialog.create()
            dialog.show()
        }
        else {
            isGpsOn = true
        }
    }

    /**
     * The settings screen's result code is not used. The provider is checked again, and only if
     * GPS is now enabled does setup run again. If it is still off, nothing happens.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 2000) {
            val locationManager = currentContext!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Logger.d("ICIRESULT", "OK")

                isGpsOn = true
                setUpMap()
            }
        }
    }

    /**
     * An empty grantResults, as with a cancelled request, is handled as a denial, so the
     * information dialog is shown.
     */
    @SuppressLint("MissingPermission")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when(requestCode){
            100->
            {
                Logger.d("isgrantedP", isgranted.toString())

                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    isgranted = true
                    map?.uiSettings?.isMyLocationButtonEnabled = true
                    setUpMap()
                }else{
                    val dialog = Util.AlertDialog(currentContext!!, "La permission pour accéder à votre position est réquise pour que l'application fonctionne normalement !!!", "Information")
                    dialog?.show()
                    isgranted = false
                }

            }
        }
    }

    /**
     * Does nothing without a known position or a network connection.
     */
    override fun onInfoWindowClick(marker: Marker?) {
        Logger.d("Message", "Dedans")
        if (currentPosition != null){
            if (isNetworkAvailable(activity!!)){
                // The wait dialog is shown and dismissed at once, before the external maps view is
                // launched.
                val waitdialog = Util.WaitDialog(currentContext!!, "Affichage de l'itinéraire en cours ...")
                waitdialog?.show()
                waitdialog?.dismiss()

                // Origin is the device position and destination is the marker position, for
                // example origin=5.3,-4.0&destination=5.4,-4.1.
                val intent = Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.google.com/maps/dir/?api=1&origin=${currentPosition?.latitude},${currentPosition?.longitude}&destination=${marker?.position?.latitude},${marker?.position?.longitude}"))
                startActivity(intent)
            }
        }
    }


    /**
     * Posts "MAPVIEW" each time the map returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        Logger.d("RESUME MAP")
        // Registered again after onStop unregistered it, so search triggers reach a returning map.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        EventBus.getDefault().post(SendClickEvent("MAPVIEW"))

    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        currentContext = context
        // Registers without an isRegistered check, unlike onResume. onResume sees this
        // registration and skips its own.
        EventBus.getDefault().register(this)
        EventBus.getDefault().post(SendClickEvent("MAPVIEW"))

        Logger.d("ATTACH MAP")
    }


    /**
     * "MAPVIEWEND" is posted while still registered, and then events stop reaching this fragment
     * until onResume registers it again.
     */
    override fun onStop() {
        super.onStop()
        EventBus.getDefault().post(SendClickEvent("MAPVIEWEND"))
        EventBus.getDefault().unregister(this)

    }


    /**
     * Only "SearchTrigger" is handled, and only when a position is known. It first checks whether
     * any agency lies within the 5000 m radius.
     */
    @Subscribe
    fun onMessageEvent(event : SendClickEvent){
        when(event.message){
            "SearchTrigger"->{
                if (currentPosition != null){

                    var exists = false

                    agenceSaved?.forEach { agence ->
                        if (agence.latitude == null || agence.longitude == null) return@forEach
                        val fs = FloatArray(1)
                        Location.distanceBetween(currentPosition!!.latitude, currentPosition!!.longitude, agence.latitude!!, agence.longitude!! , fs);
                        if (fs[0] <= fixedDiastance){
                            exists = true
                        }
                    }

                    if (exists){
                        // Callback for a location picked in MapSearchDialog. It asks for
                        // confirmation before opening directions from currentPosition to the
                        // picked point.
                        val agencePickedListener = object : OnAdapterListener<LatLng> {
                            override fun onItemClick(data: LatLng) {
                                val waitDialog = Util.WaitDialog(currentContext!!, "Affichage de l'itinéraire en cours ...")

                                waitDialog?.show()
                                waitDialog?.dismiss()


                                val alertDialog = AlertDialog.Builder(currentContext)
                                alertDialog.setTitle("Demande")
                                    .setMessage("Voulez-vous suivre l'itinéraire ?")
                                    .setPositiveButton("OUI") { _, _ ->
                                        val intent = Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://www.google.com/maps/dir/?api=1&origin=${currentPosition?.latitude},${currentPosition?.longitude}&destination=${data.latitude},${data.longitude}"))
                                        startActivity(intent)
                                    }
                                    .setNegativeButton("NON") { dialog, _ -> dialog.dismiss()
                                    }

                                val dialog = alertDialog.create()
                                // The confirmation appears 1000 ms after the pick, through a
                                // Handler on the calling thread's looper.
                                Handler().postDelayed({
                                    dialog.show()
                                }, 1000)

                            }
                        }

                        // The dialog receives the current position and reports the chosen
                        // destination through agencePickedListener.
                        MapSearchDialog(currentContext,activity,agencePickedListener, currentPosition!!).show()
                    }else{
                        // Shown when no stored agency lies within fixedDiastance of the current
                        // position.
                        Util.showToatFromCenter(activity!!, "Aucune agence trouvée dans un rayon de 5 km")
                    }
                }
            }
        }

    }

}
