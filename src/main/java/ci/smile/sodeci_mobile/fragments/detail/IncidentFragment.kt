/*
 * Collects an incident report (a required description, an optional title and contact, a place, and
 * an optional camera photo) and either posts it through IncidentRequest when the network is up or
 * stores it in SdeDatabase for later. The place field's visibility is the mode switch: when it is
 * hidden, coordinates from the location listener are expected; when it is shown, the typed place
 * is used and validated. Location starts in onViewCreated and passes through getLocalisation, the
 * permission result, askForActivatingGps and the settings result before updates reach
 * locationListener. The photo is written to the file named by getOutputMediaFile, then decoded in
 * onActivityResult into finalBitmap, which both buttons encode. EventBus messages, received only
 * between onStart and onStop, flip the mode or reload the saved incidents on a background thread
 * under the fragment's lock.
 */
package ci.smile.sodeci_mobile.fragments.detail

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StrictMode
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.activities.DetailActivity
import ci.smile.sodeci_mobile.bus.SendClickEvent
import ci.smile.sodeci_mobile.entities.IncidentResponse
import ci.smile.sodeci_mobile.entities.models.Incident
import ci.smile.sodeci_mobile.entities.models.SdeDatabase
import ci.smile.sodeci_mobile.entities.requests.DataIncident
import ci.smile.sodeci_mobile.interfaces.RequestCallback
import ci.smile.sodeci_mobile.requests.IncidentRequest
import ci.smile.sodeci_mobile.singleton.VolleySingleton
import ci.smile.sodeci_mobile.utils.Prefs
import ci.smile.sodeci_mobile.utils.Util
import ci.smile.sodeci_mobile.utils.isNetworkAvailable

import com.android.volley.RequestQueue
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.orhanobut.logger.Logger

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class IncidentFragment : Fragment() {
    /**
     * Request code for the camera intent, checked in onActivityResult. The location permission
     * request also uses 100, but its answer comes through onRequestPermissionsResult, a separate
     * callback, so the two do not meet.
     */
    private val PICK_FROM_CAMERA = 100
    /**
     * In-memory copy of the locally saved incidents. It is rebuilt from the DAO on create, on
     * resume and on the "incidentList" event, and written to Prefs under "IncidentSauve". It is
     * reassigned from background threads, each holding the fragment's lock while it does.
     */
    private var incidentList: MutableList<Incident>? = ArrayList()
    /**
     * Captured once in onCreate and used afterwards for permission checks, dialogs and the
     * location service.
     */
    private var currentContext: Context? = null
    /**
     * Null until a last known location or a listener update arrives. Both buttons refuse to act
     * while it is null and the place field is hidden.
     */
    private var currentPosition: LatLng? = null
    /**
     * The 150x150 scaled photo. Null means no photo, and then an empty string is sent or stored in
     * its place.
     */
    var finalBitmap: Bitmap? = null
    /**
     * Reset at the start of each verifyImput call, which returns it.
     */
    private var hasError: Boolean = false
    /**
     * Set from the outcome of the location permission check, in getLocalisation and in
     * onRequestPermissionsResult.
     */
    private var isGranted: Boolean? = false
    /**
     * Once true, askForActivatingGps no longer shows the enable-GPS dialog and goes straight to
     * registering for updates.
     */
    private var isGpsOn: Boolean? = false

    /**
     * Full-size decode of the captured file; only the scaled copy is shown and sent.
     */
    var bitmapToSend: Bitmap? = null
    /**
     * Set by getOutputMediaFile before the camera starts and read back in onActivityResult, so the
     * camera must write to this exact path.
     */
    var imagePath: String? = null
    private var photoUri: Uri? = null
    private var incidentRequest: IncidentRequest? = null

    private var queue: RequestQueue? = null
    private var photo: String? = null
    private var locationManager: LocationManager? = null
    /**
     * One listener is registered for both the GPS and network providers, so each fix from either
     * provider overwrites currentPosition and the last one to arrive wins. The label cuts the
     * coordinate strings short: a latitude of 5.3456 shows as "5.34" (first four characters) and a
     * longitude of -4.0123 as "-4.01" (first five).
     */
    private val locationListener: LocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location?) {
            Log.d("Enter", "ICI")
            if (location != null) {
                currentPosition = LatLng(location.latitude, location.longitude)
                // Hiding the place field puts the form in coordinate mode, so both buttons will
                // use currentPosition.
                val etLieu = view!!.findViewById<EditText>(R.id.etIncidentLieu)
                etLieu?.visibility = View.GONE

                val tvPosition = view!!.findViewById<TextView>(R.id.tvIncidentPosi)
                tvPosition?.text = "Latitude: " + location.latitude.toString().substring(0, 4) + " - Longitude: " + location.longitude.toString().substring(0, 5)
                Log.d("Coordonnées GPS", "LAtitude: ${location.latitude} et Longitude : ${location.longitude}")
            }
        }

        // A provider turning off leaves currentPosition at its last value.
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String?) {}

        override fun onProviderDisabled(provider: String?) {}
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("ONCREATE", "OOOP")
        currentContext = getContext()
        // This manager registers the updates; askForActivatingGps and onActivityResult fetch a
        // separate one only to test whether GPS is enabled.
        locationManager = context?.getSystemService(Context.LOCATION_SERVICE) as LocationManager?

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                val m = StrictMode::class.java.getMethod("disableDeathOnFileUriExposure")
                m.invoke(null)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        // Shares the app-wide Volley queue; one IncidentRequest serves every send from this
        // fragment.
        queue = VolleySingleton.getInstance(context!!).requestQueue
        incidentRequest = IncidentRequest(queue!!, context!!)

        // The fragment instance and its fields (position, photo, list) survive configuration
        // changes. onCreate is then not repeated, but the view is rebuilt and onViewCreated runs
        // again.
        retainInstance = true
        // Reads the database off the main thread and replaces the list with its rows. Prefs is
        // written only when at least one row exists, so an empty table leaves any previously
        // stored Prefs value untouched.
        Thread { synchronized(this) {
            val sdeDatabase = SdeDatabase.getSdeDatabase(getContext())
            try {
                val items = sdeDatabase.incidentDao().loadAllIncident()
                if (items.isNotEmpty()) {
                    incidentList = ArrayList()
                    for (item in items) {
                        incidentList?.add(item)
                    }
                    if (incidentList != null && !incidentList!!.isEmpty()) {
                        Prefs.saveData("IncidentSauve", incidentList)
                    }
                }
            } catch (e: Exception) {
                // A failed read leaves an empty list, and Prefs keeps whatever it held before.
                incidentList = ArrayList()
                e.printStackTrace()
            }
        } }.start()
    }

    /**
     * From API 23 the fine location permission, which the GPS provider needs, is requested at
     * runtime with code 100. The answer arrives in onRequestPermissionsResult, which continues
     * with askForActivatingGps. Below API 23 the permission is granted at install time.
     */
    private fun getLocalisation() {

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                isGranted = if (ContextCompat.checkSelfPermission(this.currentContext!!, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 100)
                    false
                } else {
                    askForActivatingGps()
                    true
                }
            } else {
                isGranted = true
                askForActivatingGps()
            }

            Log.d("ISRANTED", isGranted.toString())
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    /**
     * If GPS is off and has not been accepted before, this shows a dialog and returns. ACTIVER
     * opens the location settings with code 2000, handled in onActivityResult, and REFUSER shows
     * the place field and finishes the host activity. Otherwise it registers both providers with a
     * 1000 ms minimum interval and a 0 m minimum distance, then seeds currentPosition from the
     * last known GPS location, falling back to the network one. The missing-permission lint check
     * is suppressed for this method.
     */
    @SuppressLint("MissingPermission")
    private fun askForActivatingGps() {
        val manager = this.currentContext!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // GPS is off and was never switched on: ask the user to enable it
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (!isGpsOn!!) {
                val alertDialog = AlertDialog.Builder(activity)
                        .setTitle("Demande")
                        .setMessage("Vous-devez activer votre GPS pour nous permettre d'avoir votre position")
                        .setPositiveButton("ACTIVER") { _, _ ->
                            val intent = Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                            startActivityForResult(intent, 2000)
                        }
                        .setNegativeButton("REFUSER") { dialogInterface, _ ->
                            val etLieu = view!!.findViewById<EditText>(R.id.etIncidentLieu)
                            etLieu?.visibility = View.VISIBLE

                            dialogInterface.dismiss()
                            activity?.finish()
                        }.create()

                alertDialog.show()
                // Nothing is registered on this path; registration happens in onActivityResult
                // once the user returns with GPS on.
                return
            }
        }

        Log.d("EnterLocation", "TRU")
        Log.d("IsGranted", isGranted.toString())

        isGpsOn = true

        if (isGpsOn!!) {
            Log.d("EnterLocation", "TRU")
            locationManager?.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0f, locationListener)
            locationManager?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0f, locationListener)

            try {
                // Showing a cached fix right away gives the form a position before the first
                // update arrives. GPS is preferred, and the network fix is read only when GPS has
                // none.
                val locationGPS = locationManager?.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                if (locationGPS != null) {
                    currentPosition = LatLng(locationGPS.latitude, locationGPS.longitude)
                    val tvPosition = view!!.findViewById<TextView>(R.id.tvIncidentPosi)
                    tvPosition?.text = "Latitude: " + locationGPS.latitude.toString().substring(0, 4) + " - Longitude: " + locationGPS.longitude.toString().substring(0, 5)
                    Log.d("GPSLAST", currentPosition.toString())
                } else {
                    val locationNewtW = locationManager?.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                    if (locationNewtW != null) {
                        currentPosition = LatLng(locationNewtW.latitude, locationNewtW.longitude)
                        val tvPosition = view!!.findViewById<TextView>(R.id.tvIncidentPosi)
                        tvPosition?.text = "Latitude: " + locationNewtW.latitude.toString().substring(0, 4) + " - Longitude: " + locationNewtW.longitude.toString().substring(0, 5)
                        Log.d("NEWTWORKLAST", currentPosition.toString())
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            Log.d("ici", "OOOOOOOOP")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_incident, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Network availability picks the starting mode. Offline, the typed place field is shown
        // and the coordinate label is blanked; online, the field is hidden and location is
        // requested below.
        if (!isNetworkAvailable(activity!!)) {
            view.findViewById<TextView>(R.id.tvIncidentPosi)?.text = ""
            view.findViewById<EditText>(R.id.etIncidentLieu)?.visibility = View.VISIBLE

        } else {
            val etLieu = view!!.findViewById<EditText>(R.id.etIncidentLieu)
            etLieu?.visibility = View.GONE

        }


        if (isNetworkAvailable(activity!!)) {
            getLocalisation()
            // currentPosition may already hold a value, kept by the retained instance or seeded
            // from a last known location in askForActivatingGps, so the label is refreshed here.
            if (currentPosition != null)
                view.findViewById<TextView>(R.id.tvIncidentPosi)?.text = "Latitude: ${currentPosition?.latitude.toString().substring(0, 4)} - Longitude: ${currentPosition?.longitude.toString().substring(0, 5)}"
        }

        // The photo view stays disabled until onRequestPermissionsResult with code 0 confirms both
        // the camera and storage permissions. Only then is its click listener installed through
        // setUpPhoto.
        if (ContextCompat.checkSelfPermission(currentContext!!, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            val ivPhoto = view.findViewById<ImageView>(R.id.ivIncidentPhoto)
            ivPhoto.isEnabled = false
            requestPermissions(arrayOf<String>(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), 0)

        } else
            setUpPhoto()

        // Touching a field clears the error set by verifyImput. Returning false lets the EditText
        // still handle the touch for focus and cursor placement.
        view.findViewById<EditText>(R.id.etIncidentContact).setOnTouchListener { v, event ->
            view.findViewById<EditText>(R.id.etIncidentContact).error = null
            false
        }

        // The place field's error-clearing listener is attached only if the field is visible at
        // the moment the view is created.
        if (view!!.findViewById<EditText>(R.id.etIncidentLieu) != null && view!!.findViewById<EditText>(R.id.etIncidentLieu).visibility == View.VISIBLE)
            view!!.findViewById<EditText>(R.id.etIncidentLieu)?.setOnTouchListener { v, event ->
                view!!.findViewById<EditText>(R.id.etIncidentLieu)?.error = null
                false
            }

        view.findViewById<EditText>(R.id.etIncidentDescription).setOnTouchListener { v, event ->
            view.findViewById<EditText>(R.id.etIncidentDescription).error = null
            false
        }

        view.findViewById<EditText>(R.id.etIncidentTitre).setOnTouchListener { v, event ->
            view.findViewById<EditText>(R.id.etIncidentTitre).error = null
            false
        }

        // verifyImput returns true when a field is missing, so the negated call goes ahead only on
        // valid input. The first branch blocks sending in coordinate mode while no fix has
        // arrived.
        view.findViewById<Button>(R.id.btIncidentSend).setOnClickListener {
            if (currentPosition == null && view!!.findViewById<EditText>(R.id.etIncidentLieu) != null && view!!.findViewById<EditText>(R.id.etIncidentLieu)?.visibility == View.GONE) {
                Util.showToatFromCenter(activity!!, "Impossible de soumettre votre déclaration car votre position géographique est inconnue")
            } else if (!verifyImput()) {
                if (isNetworkAvailable(activity!!)) {
                    val waitDialog = Util.WaitDialog(this.currentContext!!, "Soumission de l'incident en cours!!!")
                    waitDialog.show()
                    var textPosition: String = ""


                    // Date and time come from the device clock, in the "dd/MM/yyyy" and "HH:mm"
                    // patterns; 9:05 pm, for example, becomes "21:05".
                    val dateLocale = SimpleDateFormat("dd/MM/yyyy").format(Date())
                    val heureLocale = SimpleDateFormat("HH:mm").format(Calendar.getInstance().time).toString()
                    val etLieu = view!!.findViewById<EditText>(R.id.etIncidentLieu)
                    // In coordinate mode the full-precision pair is sent, such as
                    // "5.3456,-4.0123"; in typed mode the field text is sent. If neither applies,
                    // or the text is empty, the value becomes "Non spécifié".
                    if (currentPosition != null && etLieu != null && etLieu.visibility == View.GONE) {
                        textPosition = "${currentPosition!!.latitude},${currentPosition!!.longitude}"
                    } else {
                        if (etLieu != null && etLieu?.visibility == View.VISIBLE)
                            textPosition = view!!.findViewById<EditText>(R.id.etIncidentLieu).text.toString()
                    }

                    if (textPosition == "")
                        textPosition = "Non spécifié"

                    photo = if (finalBitmap != null) Util.BitMapToString(finalBitmap!!) else ""
                    // Arguments are positional: place, description, a false flag, time, photo,
                    // date, title, contact. Reordering them changes what the server receives.
                    val incidentBody = DataIncident(textPosition, view.findViewById<EditText>(R.id.etIncidentDescription).text.toString(), false, heureLocale,
                            photo, dateLocale,
                            view.findViewById<EditText>(R.id.etIncidentTitre).text.toString(), view.findViewById<EditText>(R.id.etIncidentContact).text.toString())

                    // The wait dialog is dismissed before the isAdded check, so it closes even
                    // when the answer is dropped. A success callback counts as accepted only when
                    // the response carries an id; otherwise the same error dialog as onError is
                    // shown.
                    incidentRequest?.post(incidentBody, object : RequestCallback<IncidentResponse> {
                        override fun onSuccess(message: String, item: IncidentResponse?, items: List<IncidentResponse>?, count: Int) {
                            waitDialog.dismiss()
                            // An answer after the user left the form is dropped.
                            if (!isAdded) return
                            Logger.json(Gson().toJson(item))
                            if (item?.id != null) {
                                Util.AlertDialog(currentContext!!, "Incident transmis avec succès!!!", "Info").show()
                                viderChamp()
                            } else Util.AlertDialog(currentContext!!, "Impossible de traiter votre soumission!!!. Veuillez réessayer plus tard", "Message d'erreur").show()
                        }

                        override fun onError(message: String) {
                            waitDialog.dismiss()
                            if (!isAdded) return
                            Util.AlertDialog(currentContext!!, "Impossible de traiter votre soumission!!!. Veuillez réessayer plus tard", "Message d'erreur").show()
                        }
                    })
                } else {
                    // Offline, accepting the prompt clicks the save button, reusing its checks and
                    // its database write instead of duplicating them.
                    val dialog = android.app.AlertDialog.Builder(context)
                            .setTitle("Acme Eau")
                            .setMessage("Vous ne disposé pas de l'accès Internet actuellement, souhaiter vous l'enregistrer localement pour une tranmission ultérieure ?")
                            .setPositiveButton("Oui") { _, _ ->
                                view.findViewById<Button>(R.id.btIncidentSave)?.performClick()
                            }.setNegativeButton("Non") { dialogInterface, _ ->
                                dialogInterface.dismiss()
                            }

                    dialog.create().show()
                }
            }
        }

        // Uses the same position and input checks as the send button, then builds and inserts the
        // Incident on a background thread under the fragment's lock.
        view.findViewById<Button>(R.id.btIncidentSave).setOnClickListener {
            if (currentPosition == null && view!!.findViewById<EditText>(R.id.etIncidentLieu) != null && view!!.findViewById<EditText>(R.id.etIncidentLieu)?.visibility == View.GONE)
                Util.showToatFromCenter(activity!!, "Impossible de soumettre votre déclaration car votre position géographique est inconnue", Toast.LENGTH_LONG)
            else if (!verifyImput()) {
                    val waitDialog = Util.WaitDialog(this.currentContext!!, "Sauvegarde locale en cours ...")
                    waitDialog.show()
                    Thread { synchronized(this) {
                        try {
                            val sdeDatabase = SdeDatabase.getSdeDatabase(currentContext)
                            // Unlike the send path, the coordinates are used whenever they are
                            // known, even if the place field is visible. The typed text is used
                            // only when there is no fix and the field is shown.
                            val textPosition =
                                    if (currentPosition != null) "${currentPosition!!.latitude},${currentPosition!!.longitude}" else view!!.findViewById<EditText>(R.id.etIncidentLieu)?.let {
                                        if (view!!.findViewById<EditText>(R.id.etIncidentLieu) != null && view!!.findViewById<EditText>(R.id.etIncidentLieu)?.visibility == View.VISIBLE) view!!.findViewById<EditText>(R.id.etIncidentLieu)?.text.toString() else ""
                                    } ?: ""
                            // Empty place, contact and title are stored as "Non spécifié". The
                            // description gets no default because verifyImput already requires it.
                            val positonNs = if (textPosition == "") "Non spécifié" else textPosition

                            photo = if (finalBitmap != null) Util.BitMapToString(finalBitmap!!) else ""

                            val contact = view.findViewById<EditText>(R.id.etIncidentContact).text.toString()
                            val contatc = if (contact == "") "Non spécifié" else contact
                            val titre = view.findViewById<EditText>(R.id.etIncidentTitre).text.toString()
                            val titreOk = if (titre == "") "Non spécifié" else titre
                            val dateLocale = SimpleDateFormat("dd/MM/yyyy").format(Date())
                            val heureLocale = SimpleDateFormat("HH:mm").format(Calendar.getInstance().time).toString()

                            val incident = Incident()
                            incident.lieuxIncident = positonNs
                            incident.contacts = contatc
                            incident.dateIncident = dateLocale
                            incident.heureIncident = heureLocale
                            incident.descriptionIncident = view.findViewById<EditText>(R.id.etIncidentDescription).text.toString()
                            incident.operationnel = false
                            incident.titreIncident = titreOk
                            incident.photo = photo
                            // After the insert, the row is also appended to the in-memory list and
                            // Prefs is rewritten, so both match the database without a reload.
                            sdeDatabase.incidentDao().insertIncident(incident)
                            incidentList?.add(incident)
                            Prefs.saveData("IncidentSauve", incidentList)
                            Log.d("Data", "Pass")
                            // The form is reset and the success dialog shown once the row is
                            // stored; a failed save keeps the form and says so.
                            android.os.Handler(android.os.Looper.getMainLooper()).post {
                                viderChamp()
                                waitDialog.dismiss()
                                Util.AlertDialog(currentContext!!, "L'alerte photo a été sauvegardée avec succès.", "Information").show()
                            }
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                            android.os.Handler(android.os.Looper.getMainLooper()).post {
                                waitDialog.dismiss()
                                Util.AlertDialog(currentContext!!, "Impossible de sauvegarder l'alerte photo. Veuillez réessayer", "Message d'erreur").show()
                            }
                        }

                    } }.start()
                }

            }
    }

    /**
     * Returns true when something is missing. The description is always required; the place is
     * required only while its field is visible. The title and contact are not checked. Focus goes
     * to the first missing field: the description if it is empty, otherwise the place.
     */
    private fun verifyImput(): Boolean {
        hasError = false
        if (view!!.findViewById<EditText>(R.id.etIncidentDescription).text.toString() == "") {
            if (!hasError)
                view!!.findViewById<EditText>(R.id.etIncidentDescription).requestFocus()
            view!!.findViewById<EditText>(R.id.etIncidentDescription).error = "Description requise"
            hasError = true

        }
        if (view!!.findViewById<EditText>(R.id.etIncidentLieu) != null && view!!.findViewById<EditText>(R.id.etIncidentLieu)?.visibility == View.VISIBLE) {
            if (view!!.findViewById<EditText>(R.id.etIncidentLieu)?.text.toString() == "") {
                if (!hasError)
                    view!!.findViewById<EditText>(R.id.etIncidentLieu)?.requestFocus()
                view!!.findViewById<EditText>(R.id.etIncidentLieu)?.error = "Lieu de l'incident requis"
                hasError = true
            }
        }

        return hasError
    }

  /**
   * Runs only once the camera permission is known to be granted. Each tap creates a new output
   * file, records its path in imagePath and launches the camera to write the photo there.
   */
  fun setUpPhoto() {
        view!!.findViewById<ImageView>(R.id.ivIncidentPhoto).requestFocus()

        view!!.findViewById<ImageView>(R.id.ivIncidentPhoto).setOnClickListener {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // Without a Pictures folder to write to, the camera is not started.
            val file = getOutputMediaFile() ?: return@setOnClickListener Util.showToatFromCenter(activity!!, "Impossible d'enregistrer la photo sur ce mobile", Toast.LENGTH_LONG)
            photoUri = Uri.fromFile(file)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
            // Assigning flags replaces any flags already set on the intent, leaving only the read
            // grant.
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

            startActivityForResult(intent, PICK_FROM_CAMERA)
        }
    }

    /**
     * Clears the text fields and the photo, and shows the placeholder image. The place field is
     * cleared only in typed mode, and currentPosition is kept.
     */
    fun viderChamp() {
        finalBitmap = null
        view!!.findViewById<EditText>(R.id.etIncidentContact)?.text!!.clear()
        view!!.findViewById<EditText>(R.id.etIncidentDescription)?.text!!.clear()
        view!!.findViewById<EditText>(R.id.etIncidentTitre)?.text!!.clear()
        view!!.findViewById<ImageView>(R.id.ivIncidentPhoto)?.setImageResource(R.drawable.icon_photo_gray)
        view!!.findViewById<EditText>(R.id.etIncidentTitre)?.requestFocus()
        if (view!!.findViewById<EditText>(R.id.etIncidentLieu) != null && view!!.findViewById<EditText>(R.id.etIncidentLieu)?.visibility == View.VISIBLE) {
            view!!.findViewById<EditText>(R.id.etIncidentLieu)?.setText("")
        }
    }

    /**
     * newInstance stores the title in the arguments under the key "type", defaulting to TITLE. TAG
     * is the class's canonical name.
     */
    companion object {
        val TITLE: String = "Gestion d'incident"
        val TAG_TITLE: String = "type"
        val TAG = IncidentFragment::class.java.canonicalName

        fun newInstance(title: String? = TITLE): IncidentFragment {
            var myFragment = IncidentFragment();
            val bundle = Bundle();
            bundle.putString(TAG_TITLE, title)
            myFragment.setArguments(bundle)
            return myFragment
        }
    }

    /**
     * Code 0 answers the camera and storage request made in onViewCreated; the photo view is
     * enabled only when both entries are granted. Code 100 answers the location request from
     * getLocalisation and goes on to askForActivatingGps when it is granted.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            0 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    view!!.findViewById<ImageView>(R.id.ivIncidentPhoto).isEnabled = true
                    setUpPhoto()
                }
            }

            100 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    isGranted = true
                    askForActivatingGps()
                } else {
                    Util.AlertDialog(this.currentContext!!, "La permission pour accéder à votre position est réquise pour que votre déclaration soit parfaite !!!", "Information")?.show()
                    isGranted = false
                }
        }
    }


    /**
     * For the camera result, the file at imagePath is decoded at full size in RGB_565, which uses
     * two bytes per pixel instead of four. It is then scaled to 150x150 without filtering,
     * ignoring the aspect ratio. A 4000x3000 photo still needs about 24,000,000 bytes for the
     * first decode, hence the OutOfMemoryError catch.
     */
    @SuppressLint("MissingPermission")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == PICK_FROM_CAMERA) {
            if (resultCode == Activity.RESULT_OK && resultCode != 0) {
                try {
                    val options = BitmapFactory.Options()
                    options.inJustDecodeBounds = false
                    options.inPreferredConfig = Bitmap.Config.RGB_565
                    options.inDither = true
                    bitmapToSend = BitmapFactory.decodeFile(imagePath, options)
                    finalBitmap = Bitmap.createScaledBitmap(bitmapToSend,
                            150, 150, false)

                    view!!.findViewById<ImageView>(R.id.ivIncidentPhoto).setImageBitmap(finalBitmap)

                } catch (e: OutOfMemoryError) {
                    e.printStackTrace()
                    Util.showToatFromCenter(activity!!, "Mémoire insuffissante pour traiter cette image. Veuillez réessayer svp!", Toast.LENGTH_LONG)
                }
            }
        } else if (requestCode == 2000) {
            // Code 2000 is the return from the location settings screen. If GPS is now on, updates
            // start here; if not, askForActivatingGps shows the dialog again, since isGpsOn is
            // still false.
            val manager = this.currentContext!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager

            if (manager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Log.d("ICIRESULT", "OK")
                isGpsOn = true
                locationManager?.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0f, locationListener)
                locationManager?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0f, locationListener)
            } else askForActivatingGps()
        }
    }


    /**
     * Returns a file under the public Pictures directory in a "CameraDemo" folder, creating the
     * folder if needed, or null if it cannot be created. The name follows
     * "IMG_yyyyMMdd_HHmmss.jpg", so two captures within the same second share a path. Setting
     * imagePath is a side effect that onActivityResult depends on.
     */
    private fun getOutputMediaFile(): File? {
        val mediaStorageDir = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "CameraDemo")!!

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null
            }
        }

        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())

        imagePath = mediaStorageDir!!.path + File.separator + "IMG_" + timeStamp + ".jpg"
        return File(mediaStorageDir!!.path + File.separator + "IMG_" + timeStamp + ".jpg")
    }

    /**
     * Handles four messages on the main thread. "incidentList" reloads the saved incidents and
     * opens the saved-list screen. "online" hides the place field and restarts the location flow.
     * "isOffline" and "isOnline" only switch the field and clear the label, without requesting
     * location.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(eve: SendClickEvent) {
        if (eve.message == "incidentList") {

            val loadingDialog = Util.WaitDialog(currentContext!!, "Chargement des sauvegardes en cours ...")
            loadingDialog?.show();
            // The worker thread clears this flag, then hands the reloaded list to the main thread.
            var isLoadin: Boolean = true
            // Reloads the saved incidents under the fragment's lock. An empty table empties the
            // list but, as in onCreate, leaves Prefs unchanged.
            Thread { synchronized(this) {
                val items = SdeDatabase.getSdeDatabase(context).incidentDao().loadAllIncident()
                if (items.isEmpty())
                    incidentList = ArrayList()
                else {
                    incidentList = ArrayList()
                    for (item in items) {
                        incidentList?.add(item)
                    }
                    if (incidentList != null && !incidentList!!.isEmpty()) {
                        Prefs.saveData("IncidentSauve", incidentList)
                    }
                }
                isLoadin = false
                Log.d("LOADININ", isLoadin.toString())
                // The result is handed to the main thread, which opens the "Mes Sauvegardes"
                // screen with SauvegardeFragment only if at least one saved incident was found,
                // and otherwise shows a dialog.
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    if (!isLoadin) {
                        loadingDialog?.dismiss()
                        if (incidentList != null && !incidentList!!.isEmpty())
                            DetailActivity.startActivity(currentContext as Context, "Mes Sauvegardes", SauvegardeFragment.TAG)
                        else
                            Util.AlertDialog(currentContext!!, "Aucune sauvegarde disponible sur votre mobile", "Acme Eau").show()
                    }
                }
            } }.start()
            Log.d("LOADINO", isLoadin.toString())
        } else if (eve.message == "online") {
            Log.d("Online", "YES")
            view!!.findViewById<EditText>(R.id.etIncidentLieu)?.visibility = View.GONE
            getLocalisation()
        } else if (eve.message == "isOffline") {
            Log.d("ISOffline", "OK")
            view!!.findViewById<TextView>(R.id.tvIncidentPosi)?.text = ""
            view!!.findViewById<EditText>(R.id.etIncidentLieu)?.visibility = View.VISIBLE

        } else if (eve.message == "isOnline") {
            Log.d("ISONline", "OK")
            view!!.findViewById<TextView>(R.id.tvIncidentPosi)?.text = ""
            view!!.findViewById<EditText>(R.id.etIncidentLieu)?.visibility = View.GONE
        }
    }

    /**
     * Registration is limited to the started state, so events posted while the fragment is stopped
     * are not delivered to it.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this);
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        Log.d("RESUME", "OOOP")
        // Refreshes the list on each resume so that rows added elsewhere are picked up. This
        // thread has no exception handler, unlike the reload in onCreate.
        Thread { synchronized(this) {
            val items = SdeDatabase.getSdeDatabase(context).incidentDao().loadAllIncident()
            if (items.isEmpty())
                incidentList = ArrayList()
            else {
                incidentList = ArrayList()
                for (item in items) {
                    incidentList?.add(item)
                }
                if (incidentList != null && !incidentList!!.isEmpty()) {
                    Prefs.saveData("IncidentSauve", incidentList)
                }
            }
        } }.start()



    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        Log.d("ATTACH", "OOP")
    }

    // The fixes update this view, so location updates end with it; onViewCreated starts them again.
    override fun onDestroyView() {
        super.onDestroyView()
        locationManager?.removeUpdates(locationListener)
    }

}
