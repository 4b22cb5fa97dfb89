/*
 * A stateless object. language reads the saved preference on every access, and localValue and
 * distanceBetween build on it. The dialog helpers return dialogs that are not yet shown, for the
 * caller to show. Both Share overloads end in the same chooser intent; the short-name overload
 * first maps its kind to a package word.
 */
package ci.smile.sodeci_mobile.utils

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.location.Location
import android.net.Uri
import android.util.Base64
import android.util.Patterns
import android.view.Gravity
import android.widget.Toast
import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.constants.AppConstants
import ci.smile.sodeci_mobile.constants.PrefConstants
import com.google.android.gms.maps.model.LatLng
import java.io.ByteArrayOutputStream
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.Random

/**
 * Dialogs, toasts, sharing, formatting and the app's language.
 */
object Util {

    /** The app's language code, saved under PREFS_DEFAULT_LANGUAGE; French by default. */
    val language: String
        get() = Prefs.getData<String>(PrefConstants.PREFS_DEFAULT_LANGUAGE, String::class.java)
            ?: AppConstants.LANGUAGE_FRENCH_CODE

    /** The Locale of the app's language, for dates. */
    val localValue: Locale
        get() = Locale(language)

    fun setLanguage(context: Context, language: String?) {
        // A null language falls back to the French code. The choice is not saved, so language
        // still returns the stored preference.
        val locale = Locale(language ?: AppConstants.LANGUAGE_FRENCH_CODE)
        Locale.setDefault(locale)
        // Works on a copy of the current configuration, then pushes it into this context's
        // resources together with the display metrics. Locale.setDefault also changes the JVM
        // default used by formatting that takes no explicit locale.
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
    }

    /** A "please wait" dialog, not shown: callers show and dismiss it. */
    fun WaitDialog(context: Context, message: String): ProgressDialog {
        val dialog = ProgressDialog(context)
        dialog.setMessage(message)
        dialog.isIndeterminate = true
        // Not cancelable, so Back cannot close it; only the caller's dismiss does.
        dialog.setCancelable(false)
        return dialog
    }

    /** An information dialog with one OK button, not shown: callers show it. */
    fun AlertDialog(context: Context, message: String, title: String = context.getString(R.string.app_name)): android.app.AlertDialog {
        val dialog = android.app.AlertDialog.Builder(context).setTitle(title).setMessage(message).create()
        // The button only dismisses the dialog and runs nothing else.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK") { d, _ -> d.dismiss() }
        return dialog
    }

    fun showToatFromCenter(activity: Activity, message: String, duration: Int = Toast.LENGTH_SHORT, err: Boolean = false) {
        val toast = Toast.makeText(activity, message, duration)
        toast.setGravity(Gravity.CENTER, 0, 0)
        // When the toast has no view, the safe calls skip the red tint and the toast still shows.
        if (err) toast.view?.background?.setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN)
        toast.show()
    }

    /** Writes a whole number with its thousands apart: "12500" gives "12 500". */
    fun distanceBetween(value: String): String {
        val symbols = DecimalFormatSymbols(localValue)
        // The separator is a space whatever the locale; the other symbols follow localValue. The
        // pattern keeps no decimals, so "1234567.4" gives "1 234 567". A non-numeric value throws
        // NumberFormatException.
        symbols.groupingSeparator = ' '
        return DecimalFormat("#,###", symbols).format(value.toDouble())
    }

    /** The distance in metres between two points. */
    fun getDistance(from: LatLng, to: LatLng): Float {
        val results = FloatArray(1)
        // Location.distanceBetween writes the distance into results[0]. A one-element array asks
        // for no bearings.
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results)
        return results[0]
    }

    /** A random number from min to max - 1. */
    fun rand(min: Int, max: Int): Int = Random().nextInt(max - min) + min

    /** The bitmap as JPEG, in Base64. */
    fun BitMapToString(bitmap: Bitmap): String {
        val stream = ByteArrayOutputStream()
        // JPEG drops any alpha channel even at quality 100, and Base64.DEFAULT breaks the output
        // into lines.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT)
    }

    /**
     * Matches the whole string against the platform e-mail pattern, so surrounding spaces make it
     * invalid.
     */
    fun isEmailValid(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()

    /** Shares the text with one app: "face" Facebook, "twi" Twitter. */
    fun Share(kind: String, text: String, title: String, context: Context, activity: Activity?) {
        // Any other kind passes through unchanged as the word the package name must contain.
        val app = when (kind) {
            "face" -> "facebook"
            "twi" -> "twitter"
            else -> kind
        }
        Share(listOf(app), text, title, context)
    }

    /** Shares the text with the installed app whose package names one of the given words, else through the chooser. */
    fun Share(packages: List<String>, text: String, title: String, context: Context) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_SUBJECT, title)
        intent.putExtra(Intent.EXTRA_TEXT, text)
        // Lists the activities able to send plain text and keeps the first whose package name
        // contains one of the words, ignoring case. For example, "abc" matches com.ABC.app.
        val app = context.packageManager.queryIntentActivities(intent, 0)
            .map { it.activityInfo.packageName }
            .firstOrNull { name -> packages.any { name.contains(it, true) } }
        // With a package set, the chooser offers only that app; when none matched, it offers every
        // sender. FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it.
        if (app != null) intent.setPackage(app)
        context.startActivity(Intent.createChooser(intent, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun shareSMS(kind: String, text: String, title: String, context: Context) {
        // An empty smsto: address leaves the recipient to the user, and the text travels in the
        // sms_body extra.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"))
        intent.putExtra("sms_body", text)
        context.startActivity(Intent.createChooser(intent, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
