/*
 * Shows a list of agencies (Agence) kept in Prefs under "AllAgence", and on non-phone layouts also
 * a Google map with one marker per agency. On phones a bottom navigation swaps other fragments
 * into main_container instead of showing the map. Location access runs as a chain: permission
 * request (code 100), then a GPS-enable prompt (code 2000), then location updates that fill
 * currentPosition. Once currentPosition is known, markers are limited to agencies within 5000 m.
 * Tapping a marker's info window can fetch a route, draw it, and hand it to Google Maps. The
 * fields agenceSaved, currentPosition, isgranted and isGpsOn are shared state that decides which
 * of these steps run.
 */
package ci.smile.sodeci_mobile.fragments.detail

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.support.constraint.ConstraintLayout
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.GridView
import android.widget.Toast

import ci.smile.sodeci_mobile.Adapters.AgenceTabAdapter
import ci.smile.sodeci_mobile.Adapters.MapInfoWindowAdapter
import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.bus.SendClickEvent
import ci.smile.sodeci_mobile.entities.Agence
import ci.smile.sodeci_mobile.interfaces.RequestCallback
import ci.smile.sodeci_mobile.requests.AgenceRequest
import ci.smile.sodeci_mobile.singleton.VolleySingleton
import ci.smile.sodeci_mobile.utils.Prefs
import ci.smile.sodeci_mobile.utils.Util
import ci.smile.sodeci_mobile.utils.isNetworkAvailable
import ci.smile.sodeci_mobile.utils.isPhone
import ci.smile.sodeci_mobile.views.FontAwesomeTextView

import com.akexorcist.googledirection.DirectionCallback
import com.akexorcist.googledirection.GoogleDirection
import com.akexorcist.googledirection.model.Direction
import com.akexorcist.googledirection.model.Leg
import com.akexorcist.googledirection.model.Route
import com.akexorcist.googledirection.util.DirectionConverter
import com.android.volley.RequestQueue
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
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.orhanobut.logger.Logger

import java.lang.reflect.Type
import java.util.ArrayList

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Acts as OnMapReadyCallback only off phones, where onCreateView passes it to getMapAsync.
 * setUpMap registers it as the info-window click listener on each marker it adds.
 */
class LocaliserAgenceFragment : Fragment(), OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener {

    /**
     * Loaded in onCreate. Played on gvAgence when the clHide panel is tapped.
     */
    var slideUp: Animation? = null
    var slideDown: Animation? = null
    private var currentContext: Context? = null
    /**
     * True while the agency grid is expanded. Each tap on clHide flips it.
     */
    var isShowing = false
    /**
     * Stays null until onMapReady runs on a non-phone layout with a non-null agenceSaved. Most
     * uses are null-safe, but the distance-filtered marker branches dereference it with !!.
     */
    private var map : GoogleMap? = null
    /**
     * setUpMap centres the camera here at zoom 7 on every run.
     */
    private var SenegalCordinate=LatLng(13.7329704, -15.1263119)
    private var agenceRequest: AgenceRequest? = null
    /**
     * Cached agency list. It is read from Prefs in onCreate and replaced in loadMap after a
     * successful fetch. If it is null or empty in onViewCreated, the hosting activity is finished.
     */
    private var agenceSaved : MutableList<Agence>? = mutableListOf<Agence>()
    private var queue: RequestQueue? = null
    var waitDialog: ProgressDialog? = null
    private var polyline: Polyline? = null
    /**
     * Starts null. locationListener and the fused lastLocation callbacks overwrite it. It decides
     * marker filtering, the coordinates passed to AgenceMapFragment, and whether a route can be
     * requested.
     */
    var currentPosition : LatLng? = null
    /**
     * Measured in metres, because Location.distanceBetween reports metres. When currentPosition is
     * known, agencies farther than this get no marker.
     */
    val fixedDiastance=5000.0
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private var agenceList: MutableList<Agence> = ArrayList()
    /**
     * Gson Type for the cached list, used by both Prefs.getData("AllAgence", ...) calls.
     */
    val agenceType: Type = object : TypeToken<Collection<Agence>>(){}.type
    /**
     * Set only once the GPS provider is seen enabled, in askForActivatingGps or onActivityResult.
     * Together with isgranted, it gates the fused-location lookup in setUpMap.
     */
    var isGpsOn : Boolean=false
    /**
     * Set from permission checks and results. In the non-phone branch it also stops
     * askForActivatingGps from running again on each setUpMap call.
     */
    private var isgranted : Boolean= false
    /**
     * Both items replace main_container through addFragment and return true so the item shows as
     * selected.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.action_home-> {
                val frag=AgenceLocaliserFragment.newInstance()
                addFragment(frag)
                return@OnNavigationItemSelectedListener true
            }

            R.id.action_map -> {
                // Posted before the swap. This fragment's own subscriber, onMessageEvent, does
                // nothing with it.
                EventBus.getDefault().post(SendClickEvent("MAPVIEW"))
                var frag: Fragment
               // Passes the known coordinates so the map fragment can start there. With no fix
               // yet, it is built without them.
               if (currentPosition!=null) {
                   frag = AgenceMapFragment.newInstance(
                       latitude = currentPosition?.latitude,
                       longitude = currentPosition?.longitude
                   )

               }else
               {
                   frag=AgenceMapFragment.newInstance()
               }
                addFragment(frag)
                return@OnNavigationItemSelectedListener true
            }
        }
        // Any other item id is still reported as handled.
        true
    }


    /**
     * onAttach runs before this, so context is non-null here. retainInstance keeps these fields,
     * including currentPosition and the flags, across configuration changes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.queue = VolleySingleton.getInstance(context!!).requestQueue
        this.agenceRequest= AgenceRequest(queue!!,context!!)
        retainInstance =true
        currentContext=context
        slideUp = AnimationUtils.loadAnimation(context!!, R.anim.map_slide_up)
        slideDown = AnimationUtils.loadAnimation(context!!, R.anim.map_slide_down)
        // This cached list is what onViewCreated later tests to decide whether the screen stays
        // open.
        agenceSaved= Prefs.getData("AllAgence",agenceType)
        // Assigns the locationManager field declared further down. askForActivatingGps and
        // onActivityResult register locationListener on it, and onDestroy unregisters it.
        locationManager=context?.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        currentContext = context
    }

    /**
     * Both branches inflate the same layout. Only off phones does it look up the child
     * SupportMapFragment with id map. If that fragment is absent, the safe cast yields null and
     * onMapReady never fires.
     */
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        var view: View?
        when
        {
            isPhone(currentContext!!)-> {
                view=inflater.inflate(R.layout.fragment_localiser_agence,container,false)
            }
            else->
            {
                view=inflater.inflate(R.layout.fragment_localiser_agence,container,false)
                Log.d("ICI","HOOP")
                val mapfragment = childFragmentManager.findFragmentById(R.id.map) as? SupportMapFragment
                mapfragment?.getMapAsync(this)
            }
        }
        return view

        }


    /**
     * On API 23 and above, asks for coarse and fine location under code 100 if coarse is not
     * granted. The answer goes to onRequestPermissionsResult. When already granted, or below API
     * 23, it goes straight to the GPS check. Any exception is printed and swallowed.
     */
    private fun getLocalisation(){

        try {
            if (Build.VERSION.SDK_INT>=23){
                if (ContextCompat.checkSelfPermission(currentContext!!, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), 100)
                }else
                {
                 askForActivatingGps()
                }
            }
            else
            {
                askForActivatingGps()
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }



    /**
     * Runs only with a non-empty cache; otherwise the activity is closed. The when takes the first
     * matching case only. A phone layout that has the bottom navigation gets the menu and
     * AgenceLocaliserFragment, and never gets the clHide toggle.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (agenceSaved != null && agenceSaved!!.isNotEmpty())
        {
            setAdapter(agenceSaved!!)
            when {

                getView()!!.findViewById<BottomNavigationView>(R.id.bottom_navigation) != null && isPhone(currentContext!!) -> {
                    Log.d("ici", "Dans add")
                    // The menu is inflated in code. Its item ids are the ones
                    // mOnNavigationItemSelectedListener matches.
                    getView()!!.findViewById<BottomNavigationView>(R.id.bottom_navigation)?.inflateMenu(R.menu.localisation_agence_menu)

                    getView()!!.findViewById<BottomNavigationView>(R.id.bottom_navigation)?.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
                // Loads the default tab content at once, as if action_home had been chosen.
                addFragment(AgenceLocaliserFragment.newInstance())
            }


            // Layouts with the collapsible panel land here, which includes phone layouts without a
            // bottom navigation.
            agenceSaved!=null && getView()!!.findViewById<ConstraintLayout>(R.id.clHide)!=null ->
            {
                setAdapter(agenceSaved!!)
                getView()!!.findViewById<ConstraintLayout>(R.id.clHide)?.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        // Collapsed state: swap the arrow icons, make the grid visible, then slide
                        // it up.
                        if(!isShowing)
                        {
                            getView()!!.findViewById<FontAwesomeTextView>(R.id.agence_toggle_up)?.visibility=View.GONE
                            getView()!!.findViewById<FontAwesomeTextView>(R.id.agence_toggle_down)?.visibility=View.VISIBLE
                            getView()!!.findViewById<GridView>(R.id.gvAgence)?.visibility=View.VISIBLE
                            getView()!!.findViewById<GridView>(R.id.gvAgence)?.startAnimation(slideUp)
                            isShowing=!isShowing
                        }
                        else if (isShowing)
                        {
                            getView()!!.findViewById<FontAwesomeTextView>(R.id.agence_toggle_down)?.visibility=View.GONE
                            getView()!!.findViewById<FontAwesomeTextView>(R.id.agence_toggle_up)?.visibility=View.VISIBLE
                            getView()!!.findViewById<GridView>(R.id.gvAgence)?.startAnimation(slideDown)

                            // Hide the grid once the slide-down animation has finished
                            Handler().postDelayed(
                                    {
                                        // The fragment's view can be destroyed within the 810 ms
                                        // wait, so the task stops instead of dereferencing a null
                                        // view.
                                        if (getView() == null) return@postDelayed
                                        getView()!!.findViewById<GridView>(R.id.gvAgence)?.visibility=View.GONE
                                        getView()!!.findViewById<GridView>(R.id.gvAgence)?.clearAnimation()
                                    },810
                            )
                            // The flag flips right away, not when the delayed hide runs.
                            isShowing=!isShowing
                        }

                    }
                })
            }
        }}
        else{
            // With no cached agencies there is nothing to show, so the whole activity is closed.
            activity?.finish()
        }
    }

    /**
     * Acts only off phones. With a network, it shows a wait dialog, fetches every agency, caches
     * the result under "AllAgence", and refreshes agenceSaved and the grid. Without a network, it
     * only reloads agenceSaved from the cache.
     */
    fun loadMap()
    {
        if (!isPhone(currentContext!!)) {

            var activity=this.activity
            if (activity!=null && isNetworkAvailable(activity)) {

                waitDialog = Util.WaitDialog(currentContext!!, "Chargement des Agences en cours ...")
                waitDialog?.show()
                agenceRequest?.getAllAgence(object : RequestCallback<Agence> {
                    override fun onSuccess(message: String, item: Agence?, items: List<Agence>?, totalItemCount: Int) {
                        waitDialog?.dismiss()

                        // Each item is logged as JSON twice, once through Logger and once through
                        // Log.
                        items?.forEach {
                            Logger.json(Gson().toJson(it))
                            Log.d("XXXX",Gson().toJson(it))
                        }
                        // An empty result shows a toast and leaves both the cache and agenceSaved
                        // as they were.
                        if (items!!.isNotEmpty()) {
                            agenceList = items.toMutableList()
                            Prefs.saveData("AllAgence", agenceList)
                            agenceSaved = agenceList
                            setAdapter(agenceList)
                        } else {
                            Util.showToatFromCenter(this@LocaliserAgenceFragment.activity!!, "Aucune rubrique disponible")
                        }
                    }

                    // Any request error dismisses the dialog and shows the request's message.
                    override fun onError(message: String) {
                        waitDialog?.dismiss()
                        Util.showToatFromCenter(this@LocaliserAgenceFragment.activity!!, message)
                    }
                })
            }
            else {
                agenceSaved= Prefs.getData("AllAgence",agenceType)
            }

        }
    }

    /**
     * Off phones, this configures the map, runs the permission and GPS steps, then draws markers.
     * The synchronous loop at the end runs first. The asynchronous lastLocation callback later
     * clears the map and redraws only agencies within 5000 m. On phones, it only refreshes
     * currentPosition. It is called again from onMapReady, onRequestPermissionsResult and
     * onActivityResult.
     */
    private fun setUpMap() {

        if (!isPhone(currentContext!!)) {
            Log.d("Setting Map", "HOOOOOOOOOO HAMMMMMMMMM READYYYYYYYYYY")
            map?.uiSettings?.isMyLocationButtonEnabled = true
            map?.uiSettings?.isCompassEnabled = true
            map?.uiSettings?.isMapToolbarEnabled = true
            map?.uiSettings?.isRotateGesturesEnabled = true
            map?.uiSettings?.isZoomControlsEnabled = true
            if (Build.VERSION.SDK_INT>=23){
                if (ContextCompat.checkSelfPermission(currentContext!!, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED)
                {
                   // Only coarse location is requested here. A grant makes
                   // onRequestPermissionsResult call setUpMap again.
                   isgranted=false
                    requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), 100)
                }else
                {
                    // Granted on an earlier visit: the same GPS step as onRequestPermissionsResult.
                    if (!isgranted) askForActivatingGps()
                    // Set after the first granted pass, so later calls skip the GPS prompt.
                    isgranted=true
                }
            }
            else
            {
                askForActivatingGps()
                isgranted=true
            }

            // On the first call with GPS off, isGpsOn is still false, so this block is skipped.
            // onActivityResult re-runs setUpMap once GPS is switched on.
            if(isgranted && isGpsOn)
            {
                // Allowed here because isgranted is true only after a permission check, or below
                // API 23.
                map?.isMyLocationEnabled=true
                fusedLocationClient= LocationServices.getFusedLocationProviderClient(currentContext!!)
                fusedLocationClient.lastLocation
                        .addOnSuccessListener { location ->
                            // Got last known location. In some rare situations this can be null.
                            if (!isAdded) return@addOnSuccessListener
                            location?.let {
                                currentPosition= LatLng(location.latitude,location.longitude)
                                Log.d("Current position :Lat=",location.latitude.toString()+" long= "+location.longitude)
                                // Clears the unfiltered markers the synchronous loop below already
                                // drew, before redrawing by distance.
                                map?.clear()
                                agenceSaved?.forEach {agence->
                                    if (agence.latitude == null || agence.longitude == null) return@forEach
                                    // Location.distanceBetween writes the metre distance into
                                    // index 0. For example, an agency 3,200 m away passes (3200 ≤
                                    // 5000), while one 7,500 m away gets no marker.
                                    val result = FloatArray(1)

                                    Location.distanceBetween(
                                            currentPosition!!.latitude,
                                            currentPosition!!.longitude,
                                            agence.latitude!!,
                                            agence.longitude!!, result)

                                    if (result[0]<=fixedDiastance)
                                    {
                                        map!!.addMarker(
                                                MarkerOptions()
                                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker))
                                                        .position(LatLng(agence.latitude!!, agence.longitude!!))
                                                        .title(agence.libelle)
                                                        .snippet(Html.fromHtml("${agence.adresse}" + "<br><strong>Contact:</strong>" + "${agence.contact}").toString())
                                        )
                                        // This call and the next set map-wide handlers. Repeating
                                        // them for every marker just re-installs the same adapter
                                        // and listener.
                                        map?.setInfoWindowAdapter(MapInfoWindowAdapter(context!!))
                                        map?.setOnInfoWindowClickListener(this)
                                    }
                                }
                            }
                        }
            }

            // This camera move runs before the asynchronous location callback can finish, so the
            // map always opens on SenegalCordinate.
            map?.moveCamera(CameraUpdateFactory.newLatLngZoom(SenegalCordinate,7f))

            if (agenceSaved!=null)
            {
                // With a known position, the map is wiped so only agencies within range get
                // markers.
                if (currentPosition!=null) map?.clear()
                agenceSaved?.forEach {agence ->

                    if (currentPosition!=null)
                    {
                        // Agencies without coordinates are skipped. Returning from the lambda
                        // moves on to the next agency.
                        if (agence.latitude == null || agence.longitude == null) return@forEach
                        val result = FloatArray(1)
                        Location.distanceBetween(
                                currentPosition!!.latitude,
                                currentPosition!!.longitude,
                                agence.latitude!!,
                                agence.longitude!!,
                                result)

                        // Same 5000 m test as in the callback above, using the last known
                        // currentPosition.
                        if (result[0]<=fixedDiastance) {
                            if (agence.latitude != null && agence.longitude != null)
                            {
                                map!!.addMarker(
                                        MarkerOptions()
                                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker))
                                                .position(LatLng(agence.latitude!!, agence.longitude!!))
                                                .title(agence.libelle)
                                                .snippet(Html.fromHtml("${agence.adresse}" + "<br><strong>Contact:</strong>" + "${agence.contact}").toString())
                                )
                                map?.setInfoWindowAdapter(MapInfoWindowAdapter(context!!))
                                map?.setOnInfoWindowClickListener(this)
                            }
                        }
                    }
                    else
                    {
                        // No position yet, so every agency with both coordinates gets a marker.
                        if (agence.latitude != null && agence.longitude != null)
                        {
                            map?.addMarker(
                                    MarkerOptions()
                                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker))
                                            .position(LatLng(agence.latitude!!, agence.longitude!!))
                                            .title(agence.libelle)
                                            .snippet(Html.fromHtml("${agence.adresse}" + "<br><strong>Contact:</strong>" + "${agence.contact}").toString())
                            )
                            map?.setInfoWindowAdapter(MapInfoWindowAdapter(context!!))
                            map?.setOnInfoWindowClickListener(this)
                        }
                    }
                }
            }
            else
            {
                // Reached only when agenceSaved is null, which onMapReady already excludes before
                // calling here.
                Util.showToatFromCenter(activity!!,"Impossible d'afficher les agences sur la carte!!!", Toast.LENGTH_SHORT)

            }

        }
        else
        {
            // Phone path: the permission request goes through the activity rather than the
            // fragment, and no map work follows.
            if (Build.VERSION.SDK_INT>=23){
                if (ContextCompat.checkSelfPermission(currentContext!!, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED)
                {
                   isgranted=false
                    ActivityCompat.requestPermissions(activity!!, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), 100)
                }else
                {
                    isgranted=true
                }
            }
            else
            {
                // Below API 23, permission is treated as granted and the GPS check runs directly.
                askForActivatingGps()
                isgranted=true
            }

            if(isgranted && isGpsOn)
            {
                // On phones the fused result only updates currentPosition, which later feeds the
                // map tab's arguments.
                fusedLocationClient= LocationServices.getFusedLocationProviderClient(currentContext!!)
                fusedLocationClient.lastLocation
                        .addOnSuccessListener { location ->
                            // Got last known location. In some rare situations this can be null.
                            location?.let {
                                currentPosition= LatLng(location.latitude,location.longitude)
                                Log.d("Current position :Lat=",location.latitude.toString()+" long= "+location.longitude)
                            }
                        }
            }
        }

    }

    /**
     * Fills gvAgence from the given list. On phones it also starts the permission and GPS chain,
     * so every call on a phone re-runs it.
     */
    private fun setAdapter(agenceList: MutableList<Agence>)
    {
        view!!.findViewById<GridView>(R.id.gvAgence)?.adapter= AgenceTabAdapter(agenceList)
        if (isPhone(activity!!)) {
            getLocalisation()

        }
    }

    /**
     * Uses the activity's fragment manager, not the child one, so main_container must belong to
     * the host activity. Each swap goes on the back stack under the fragment's simple class name,
     * so Back restores the previous content.
     */
    private fun addFragment(frag: Fragment) {
        Log.d("idContainer",R.id.main_container.toString())
        activity!!.supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(R.anim.design_bottom_sheet_slide_in,R.anim.design_bottom_sheet_slide_out)
                .replace(R.id.main_container, frag,frag.javaClass.simpleName)
                .addToBackStack(frag.javaClass.simpleName)
                .commit()
    }

    /**
     * The map is kept, and markers drawn, only off phones and only when a cached list exists.
     */
    override fun onMapReady(googleMap: GoogleMap?) {
        if (!isPhone(context!!) && agenceSaved!=null) {
            map = googleMap
            if (agenceSaved!=null)
            setUpMap()
        }
    }

    /**
     * If the GPS provider is off and isGpsOn is false, it shows a dialog that opens location
     * settings under code 2000, which onActivityResult handles. Refusing leaves isGpsOn false.
     * Otherwise it marks GPS on and subscribes locationListener to both GPS and network updates.
     * Callers reach it after a permission check, or below API 23.
     */
    @SuppressLint("MissingPermission")
    fun askForActivatingGps () {
        val locationManager=currentContext!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !isGpsOn) {
                    var dialog = AlertDialog.Builder(currentContext!!).setTitle("Demande")
                            .setMessage("Vous-devez activer votre GPS pour utiliser le service itinéraire")
                            .setPositiveButton("ACTIVER") { di, i ->
                                startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 2000)

                            }.setNegativeButton("REFUSER") { di, i ->
                                di.dismiss()
                            }.create()
                    dialog.show()
                }
                else
                {
                    isGpsOn=true
                    // Updates every 1000 ms with a 0 m minimum move, so each fix from either
                    // provider overwrites currentPosition.
                    this.locationManager?.requestLocationUpdates(LocationManager.GPS_PROVIDER,1000L,0f,locationListener)
                    this.locationManager?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,1000L,0f,locationListener)
            }
    }

    /**
     * Handles code 100 from both fragment requests. Only the first entry is checked; coarse
     * location is first in both requested arrays.
     */
    @SuppressLint("MissingPermission")
    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        if (requestCode == 100)
        {
            if (grantResults.size >0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                isgranted = true
                // A grant continues the chain: GPS check, then a full setUpMap pass.
                askForActivatingGps()
                // Null-safe because map is never set on phones.
                map?.uiSettings?.isMyLocationButtonEnabled=true
                setUpMap()
            }
            else
            {
                // A refusal only shows an information dialog; nothing is requested again here.
                var dialog= Util.AlertDialog(currentContext!!,"La permission pour accéder à votre position est réquise pour que l'application fonctionne normalement !!!", "Information")
                dialog?.show()
                isgranted = false
            }
        }
    }

    /**
     * Assigned in onCreate. askForActivatingGps also reads the system service into a local of the
     * same name for its provider check.
     */
    private var locationManager: LocationManager? = null

    /**
     * Only stores each fix in currentPosition and does not redraw markers. The new value takes
     * effect on the next setUpMap pass, the next map tab or the next route request.
     */
    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location?) {

            Log.d("Enter","ICI")
            if (location != null) {
                currentPosition= LatLng(location.latitude,location.longitude)
                Log.d("Coordonnées GPS","LAtitude: ${location.latitude} et Longitude : ${location.longitude}")
            }
        }

        override fun onProviderDisabled(provider: String?) {

        }

        override fun onProviderEnabled(provider: String?) {

        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {

        }
    }
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Stops the updates registered by askForActivatingGps and onActivityResult, so the listener
     * does not outlive the fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        locationManager?.removeUpdates(locationListener)
    }

    companion object{
        val TITLE="Localiser Agence"
        val TAG_TITLE : String="type"
        val TAG= LocaliserAgenceFragment::class.java.canonicalName
        /**
         * Stores the title under the key "type", defaulting to "Home".
         */
        fun newInstance(title:String?="Home"): LocaliserAgenceFragment
        {
            var frag=LocaliserAgenceFragment()
            val bundle = Bundle()
            bundle.putString(TAG_TITLE, title)
            frag.arguments = bundle
            return frag
        }
    }

    /**
     * Removes any earlier route first, so at most one drawn route is shown. Without a known
     * currentPosition the tap does nothing. Otherwise, on confirmation, it requests directions
     * from currentPosition to the marker, avoiding ferries and indoor paths. It draws the first
     * leg in red with width 5, then offers to open the same trip in Google Maps.
     */
    override fun onInfoWindowClick(marker: Marker?) {
        Log.d("Message","Dedans")
        polyline?.remove()

        if (currentPosition!=null){
            var dialog = AlertDialog.Builder(currentContext!!).setTitle("Demande")
                    .setMessage("Voulez-vous afficher l'itinéraire ?")
                    .setPositiveButton("OUI") { di, i ->

                        GoogleDirection.withServerKey("YOUR_GOOGLE_DIRECTIONS_SERVER_KEY")
                                .from(currentPosition)
                                .to(marker?.position)
                                .avoid("ferries")
                                .avoid("indoor")
                                .execute(object : DirectionCallback{
                                    override fun onDirectionSuccess(direction: Direction?, rawBody: String?) {
                                        // The directions reply is asynchronous. If the fragment's
                                        // view is gone by then, nothing is drawn.
                                        if (view == null) return

                                        if (direction!!.isOK)
                                        {
                                            // With a single origin and destination and no
                                            // waypoints, the first route's first leg covers the
                                            // whole trip.
                                            val route: Route = direction.routeList[0]
                                            val leg: Leg =route.legList[0]
                                            val directionPositionList: ArrayList<LatLng> = leg.directionPoint
                                            val polylineOptions = DirectionConverter.createPolyline(context, directionPositionList, 5, Color.RED)
                                            // Kept in polyline so the next info-window tap can
                                            // remove it.
                                            polyline=map?.addPolyline(polylineOptions)

                                            AlertDialog.Builder(currentContext).setTitle("Demande")
                                                    .setMessage("Voulez-vous suivre l'itinéraire ?")
                                                    .setPositiveButton("OUI") { di, i ->
                                                        var uri= Uri.parse("https://www.google.com/maps/dir/?api=1&" +
                                                                "origin=${currentPosition?.latitude},${currentPosition?.longitude}&" +
                                                                "destination=${marker?.position?.latitude},${marker?.position?.longitude}")
                                                        var mapIntent= Intent(Intent.ACTION_VIEW,uri)
                                                        startActivity(mapIntent)
                                                    }
                                                    .setNegativeButton("NON"){di,i-> di.dismiss()}.create().show()
                                        }

                                    }

                                    // A failed directions request is only logged, and no route is
                                    // drawn.
                                    override fun onDirectionFailure(t: Throwable?) {
                                        Log.d("Message","Erreur")

                                    }
                                })
                    }
                    .setNegativeButton("NON"){di,i-> di.dismiss()}.create()
            dialog.show()
        }
    }

    /**
     * Code 2000 comes back from the location settings screen. The result code is not used; the GPS
     * provider is checked again instead. If GPS is now on, the map path re-runs setUpMap, which
     * can now pass the isGpsOn gate, and the phone path subscribes locationListener directly.
     */
    @SuppressLint("MissingPermission")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 2000) {
            Log.d("ICIRESULT", "OK")

            val locationManager=currentContext!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            {
                isGpsOn=true
                if (!isPhone(activity!!))
                {
                    setUpMap()
                }
                else
                {
                    isGpsOn = true
                    this.locationManager?.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, locationListener)
                    this.locationManager?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 0f, locationListener)
                }
            }
        }
    }

    /**
     * Subscribes to SendClickEvent, including the "MAPVIEW" event this fragment posts, but takes
     * no action.
     */
    @Subscribe
    fun onMessageEvent(event: SendClickEvent)
    {

    }


}
