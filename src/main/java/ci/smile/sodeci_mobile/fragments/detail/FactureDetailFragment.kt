/*
 * Shows one invoice's details and lets the user pay it or add a calendar reminder for its due
 * date. onCreate fills the reference, amount, date, type and client name from the invoice stored
 * in Prefs under "detailFacture". onViewCreated shows either the unpaid layout or the paid layout,
 * based on type, and wires the buttons. The alert button asks for calendar permissions first;
 * putAlerte then runs either right away or from onRequestPermissionsResult. putAlerte uses
 * verifyEvent and getCalendarID to insert one all-day event and one reminder, and records the date
 * under "allEvent".
 */
package ci.smile.sodeci_mobile.fragments.detail

import android.annotation.SuppressLint
import android.content.AsyncQueryHandler
import android.content.ContentResolver
import android.content.ContentValues
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.CalendarContract
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.entities.requests.paiement.HydraMemberItem
import ci.smile.sodeci_mobile.interfaces.OnAdapterListener
import ci.smile.sodeci_mobile.utils.Prefs
import ci.smile.sodeci_mobile.utils.Util
import ci.smile.sodeci_mobile.views.PayConnectDialog

import com.google.gson.reflect.TypeToken
import com.orhanobut.logger.Logger

import java.util.Calendar
import java.util.Locale

class FactureDetailFragment : Fragment() {

    /**
     * Invoice read from Prefs in onCreate; when it is null, the text fields below keep their
     * empty-string defaults.
     */
    private var savedFacture: HydraMemberItem? = null
    private var numero: String? = ""
    private var montant: String? = ""
    private var dateFacture: String? = ""
    private var type: String? = ""
    var cr: ContentResolver? = null
    /**
     * Gson type token that lets Prefs.getData rebuild a HydraMemberItem from stored data.
     */
    private val factureType = object : TypeToken<HydraMemberItem>() {}.type
    /**
     * Dates of reminders created so far, loaded from and saved back to Prefs under "allEvent".
     */
    private var savedEvent: MutableList<String>? = ArrayList()
    /**
     * Built as surname, a space, then first names; it is "Inconnu" when the stored invoice has no
     * surname, and it is passed to the payment dialog.
     */
    private var clientName: String? = ""


    companion object {
        val TITLE = "Détail Facture"
        val TAG_TITLE = "type"
        val TAG = FactureDetailFragment::class.java.canonicalName
        val TAG_NUMERO = "numero"
        val TAG_MONTANT = "montant"
        val TAG_DATE = "date"


        /**
         * Puts the title, number, amount and date into the arguments bundle under the TAG_ keys;
         * onCreate reads its values from Prefs instead.
         */
        fun newInstance(title: String? = TITLE,
                        numero: String? = "",
                        montant: String? = "",
                        date: String? = "") =
            FactureDetailFragment().apply {
                arguments = Bundle().apply {
                    putString(TAG_TITLE, title)
                    putString(TAG_NUMERO, numero)
                    putString(TAG_MONTANT, montant)
                    putString(TAG_DATE, date)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Resolver kept in cr for the inserts in putAlerte; context must already be attached here.
        cr = context!!.contentResolver
        savedFacture = Prefs.getData("detailFacture", factureType)
        val statutType = object : TypeToken<MutableList<String>>() {}.type
        savedEvent = Prefs.getData("allEvent", statutType)
        if (savedFacture != null) {
            numero = savedFacture?.refFacture
            montant = savedFacture?.montantFacture
            dateFacture = savedFacture?.dateEch
            type = savedFacture?.type
            if (savedFacture?.nomCli != null) {
                clientName = savedFacture?.nomCli + " "
                if (savedFacture?.prenomsCli != null) {
                    clientName += savedFacture?.prenomsCli
                }
            } else {
                clientName = "Inconnu"
            }
            Logger.d("Client  Name: $clientName")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_facture_detail, container, false)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val ref: TextView = this.view!!.findViewById(R.id.tvDetailFactureRef)
        ref.setText(numero)
        // "TableImpayes" marks an unpaid invoice, which shows the amount block; any other type
        // relabels the date as the payment date, hides the pay bar and shows the claim block.
        if (type == "TableImpayes") {
            val llHide: LinearLayout? = this.view!!.findViewById(R.id.llDetailFactureHide)
            llHide?.visibility = View.VISIBLE
            val tvMontant: TextView? = this.view!!.findViewById(R.id.tvDetailFactureMontant)
            if (tvMontant != null) {
                // The amount is passed through Util.distanceBetween and suffixed with the
                // currency; montant must not be null here.
                tvMontant?.text = (Util.distanceBetween(montant!!)) + " FCFA"
            }
        } else {
            val typeDate: TextView? = this.view!!.findViewById(R.id.tvTypeDate)
            typeDate?.text = "Date de paiement:"
            val layoutFactureBottomPay: LinearLayout? = this.view!!.findViewById(R.id.llDetailFactureBottomPay)
            layoutFactureBottomPay?.visibility = View.GONE
            val llHide: LinearLayout? = this.view!!.findViewById(R.id.llDetailFactureHide)
            llHide?.visibility = View.GONE
            val llReclame: LinearLayout? = this.view!!.findViewById(R.id.llDetailFactureReclame)
            llReclame?.visibility = View.VISIBLE
        }

        val date: TextView? = this.view!!.findViewById(R.id.tvDetailFactureDate)
        date?.setText(dateFacture)

        val pay: TextView? = this.view!!.findViewById(R.id.tvDetailfacturePay)
        pay?.setOnClickListener(object : View.OnClickListener {
            @SuppressLint("SimpleDateFormat", "WrongConstant")
            override fun onClick(v: View?) {
                // montant is converted with toInt, so it must be a whole-number string; when the
                // dialog reports back with its callback, the screen closes through onBackPressed.
                val dialog = PayConnectDialog(context, activity, montant?.toInt(),
                    clientName,
                    object : OnAdapterListener<Boolean> {
                        override fun onItemClick(data: Boolean) {
                            activity!!.onBackPressed()
                        }

                    })
                dialog.show()
            }

        })

        val alert: TextView? = this.view!!.findViewById(R.id.tvDetailfactureAlert)
        alert?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Runtime permission checks only apply from API 23; on older versions the manifest
                // grants calendar access and the alert is created at once.
                if (Build.VERSION.SDK_INT >= 23) {
                    val REQUEST_CODE = 100
                    var readCall = ContextCompat.checkSelfPermission(context!!, android.Manifest.permission.READ_CALENDAR)
                    if (readCall != PackageManager.PERMISSION_GRANTED) {
                        // Read and write are requested separately with codes 100 and 101, which
                        // onRequestPermissionsResult tells apart.
                        requestPermissions(arrayOf(android.Manifest.permission.READ_CALENDAR), REQUEST_CODE)
                    }
                    var writeCall = ContextCompat.checkSelfPermission(context!!, android.Manifest.permission.WRITE_CALENDAR)
                    if (writeCall != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(arrayOf(android.Manifest.permission.WRITE_CALENDAR), REQUEST_CODE + 1)
                    }
                    // Both values were read before any request, so putAlerte runs here only when
                    // both permissions were already held; otherwise the permission callback
                    // decides.
                    if (readCall == PackageManager.PERMISSION_GRANTED && writeCall == PackageManager.PERMISSION_GRANTED) {
                     putAlerte()
                    }
                } else {
                    putAlerte()
                }
            }
        })

        val claim: TextView = this.view!!.findViewById(R.id.tvDetailfactureReclam)
        claim.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
            }

        })
    }

    @SuppressLint("MissingPermission")
    private fun putAlerte() {
        // dateFacture must hold three slash-separated numbers in day/month/year order; a missing
        // part or a non-number throws here, before the try block.
        Log.d("DATEALERT", dateFacture!!.split("/").get(1))
        val y = dateFacture!!.split("/").get(2).toInt()
        // Calendar months start at zero, so a month part of 7 becomes 6.
        val m = dateFacture!!.split("/").get(1).toInt() - 1
        val d = dateFacture!!.split("/").get(0).toInt()
        // Duplicate check by exact title, so a second alert for the same invoice number is
        // refused.
        val canAdd = verifyEvent("Facture SODECI n°REF:$numero")
        try {
            if (canAdd) {
                val calId = getCalendarID().toLong()
                val beginTime = Calendar.getInstance(Locale.getDefault())
                // The event spans the due date from 00:00 to 23:59 in the default time zone.
                beginTime.set(y, m, d, 0, 0)
                val startMillis = beginTime.timeInMillis
                val endTime = Calendar.getInstance(Locale.getDefault())
                endTime.set(y, m, d, 23, 59)
                val endMillis = endTime.timeInMillis
                val values = ContentValues()
                values.put(CalendarContract.Events.DTSTART, startMillis)
                values.put(CalendarContract.Events.DTEND, endMillis)
                values.put(CalendarContract.Events.TITLE, "Facture SODECI n°REF:$numero")
                values.put(CalendarContract.Events.DESCRIPTION, "Paiement dans une agence SODECI ou via mobile Money")
                values.put(CalendarContract.Events.CALENDAR_ID, calId)
                val timeZone = Calendar.getInstance().getTimeZone()
                values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone.getID())
                val uri = cr!!.insert(CalendarContract.Events.CONTENT_URI, values)
                // The new event's id is the last segment of the URI returned by the insert, and
                // the reminder needs it; a null URI throws and is caught below.
                val eventID = uri!!.getLastPathSegment().toLong()
                Logger.d("ENVENTID : $eventID")

                val reminderValues = ContentValues()
                // 24 * 60 = 1440 minutes, so the alert fires one day before the event starts.
                reminderValues.put(CalendarContract.Reminders.MINUTES, 24 * 60)
                reminderValues.put(CalendarContract.Reminders.EVENT_ID, eventID)
                reminderValues.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
                var reminderUri = cr!!.insert(CalendarContract.Reminders.CONTENT_URI, reminderValues)
                if (reminderUri == null) {
                    Util.showToatFromCenter(activity!!, "Echec de la création de l'alerte")
                }else {
                    if (savedEvent.isNullOrEmpty()) {
                        savedEvent = java.util.ArrayList<String>()
                    }
                    // The stored string uses the zero-based m, so a month part of 7 is recorded as
                    // 6.
                    savedEvent!!.add("$d/$m/$y")
                    Prefs.saveData("allEvent", savedEvent)
                    Util.showToatFromCenter(activity!!, "Rappel créer avec succès!")
                }
            } else {
                Util.showToatFromCenter(activity!!, "Alerte déja crée")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d("Echec Event", "YES")
        }
    }

    @SuppressLint("MissingPermission")
    private fun verifyEvent(mtitle: String): Boolean {
        val cr = context!!.contentResolver
        val uri = Uri.parse("content://com.android.calendar/events")
        val cursor = cr.query(uri, arrayOf(CalendarContract.Events.TITLE), null, null, null)
        var can = true
        cursor!!.moveToFirst()
        while (!cursor.isAfterLast()) {
            val title = cursor.getString(0)
            if (title == mtitle) {
                can = false
            }
            cursor.moveToNext()
        }
        return can
    }

    /**
     * Returns the _ID of the first calendar the provider lists, or 1 when it lists none; the id
     * must parse as an Int.
     */
    private fun getCalendarID(): Int {
        val projection = arrayOf(CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)
        val calendars = Uri.parse("content://com.android.calendar/calendars")
        var calID = "1"
        val managedCursor = context!!.contentResolver.query(calendars, projection, null, null, null)
        if (managedCursor!!.moveToFirst()) {
            val calName: String

            val nameIndex = managedCursor.getColumnIndex(projection[1])
            val idIndex = managedCursor.getColumnIndex(projection[0])
            calName = managedCursor.getString(nameIndex)
            calID = managedCursor.getString(idIndex)
            Logger.d("CALLENDAR ID IS $calID")
            managedCursor.moveToNext()
            managedCursor.close()
        }
        return calID.toInt()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            // Code 100 is the read request. The alert is created if read was granted, or if write
            // is held even though read was refused.
            100 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    putAlerte()
                } else if (ContextCompat.checkSelfPermission(context!!, android.Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                    putAlerte()
                }
            }
            // Code 101 is the write request. If write was refused and read is still missing, read
            // is asked for again with code 100, so the next result comes back through the branch
            // above.
            101 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    putAlerte()
                } else if (ContextCompat.checkSelfPermission(context!!, android.Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(arrayOf(android.Manifest.permission.READ_CALENDAR), 100)
                } else {
                    putAlerte()
                }
            }
        }
    }

    /**
     * AsyncQueryHandler bound to the fragment's resolver cr; both completion callbacks are empty,
     * so completed inserts and deletes trigger nothing.
     */
    private inner class EventQueryHandler : AsyncQueryHandler(cr) {

        override fun onInsertComplete(token: Int, cookie: Any?, uri: Uri?) {
        }

        override fun onDeleteComplete(token: Int, cookie: Any?, result: Int) {
        }
    }
}
