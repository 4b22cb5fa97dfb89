/*
 * Extends Android and JDK types with small stateless helpers: describing screen size and density,
 * checking connectivity, setting full screen and a fixed orientation, converting strings (word
 * capitalising, accent removal, dates, HTML), clamping dates to day bounds and styling text. Most
 * stand alone. computeDiff builds the per-unit map that toElapsedTime turns into a French label.
 * StaticOrientation relies on isPhone, newDateFormat parses through toDate, and
 * replaceAllIgnoreFilters wraps replaceAll in a filter swap.
 */
package ci.smile.sodeci_mobile.utils

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.Html
import android.text.InputFilter
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.view.Window
import android.view.WindowManager
import java.io.IOException
import java.text.Normalizer
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Calendar.HOUR_OF_DAY
import java.util.Calendar.MILLISECOND
import java.util.Calendar.MINUTE
import java.util.Calendar.SECOND
import java.util.Calendar.getInstance
import java.util.Date
import java.util.EnumSet
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeUnit.MILLISECONDS

/**
 * Screen layout    = (Small / Normal / Large / XLarge)
 */
inline val Context.screenLayout: String
    get() = when (resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) {
        // Masking with SCREENLAYOUT_SIZE_MASK keeps only the size bits, so direction or
        // long-screen flags do not affect the match.
        Configuration.SCREENLAYOUT_SIZE_LARGE       -> "Large"
        Configuration.SCREENLAYOUT_SIZE_NORMAL      -> "Normal"
        Configuration.SCREENLAYOUT_SIZE_SMALL       -> "Small"
        Configuration.SCREENLAYOUT_SIZE_XLARGE      -> "XLarge"
        else                                        -> "Screen layout not found"
    }

/**
 * Density          = (ldpi / mdpi / hdpi / xhdpi / xxhdpi / xxxhdpi)
 */
inline val Context.density: String
    get() {
        val density = resources.displayMetrics.density
        return when {
            // The first matching upper bound wins, so a density of 2.625 passes 2.0 and is
            // reported as "xxhdpi".
            density <= 0.75     -> "ldpi"
            density <= 1.0      -> "mdpi"
            density <= 1.5      -> "hdpi"
            density <= 2.0      -> "xhdpi"
            density <= 3.0      -> "xxhdpi"
            density > 3.0       -> "xxxhdpi"
            else                -> "Density not found"
        }
    }

/**
 * check if mobile connect is available
 */
fun Context.isNetworkAvailable(): Boolean {
    val connectivityManager: ConnectivityManager    = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // activeNetworkInfo is null when no network is active, and the null check turns that into
    // false.
    val networkInfo: NetworkInfo?                   = connectivityManager.activeNetworkInfo
    
    return networkInfo != null && networkInfo.isConnected
}

/**
 * Hide status & action bar
 */
fun AppCompatActivity.setFullScreen() {
    // requestWindowFeature must run before the content view is set, so this belongs early in
    // onCreate.
    requestWindowFeature(Window.FEATURE_NO_TITLE)
    window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
    this.supportActionBar?.hide()
}

/**
 * Check if screen layout is Phone type
 */
val Context.isPhone: Boolean
    get() = when (resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) {
        // Only large and xlarge count as non-phone; small, normal and undefined sizes all report
        // true.
        Configuration.SCREENLAYOUT_SIZE_LARGE,
        Configuration.SCREENLAYOUT_SIZE_XLARGE  -> false
        else                                    -> true
    }

/**
 * Locks the orientation: portrait on phones, landscape on larger screens
 */
fun Context.StaticOrientation() {
    // The cast throws ClassCastException when the receiver is not an Activity.
    if (isPhone) (this as Activity).requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    else (this as Activity).requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
}

/**
 * Class Canonical name
 */
inline val Fragment.tag: String
    get() = this::class.java.canonicalName
/**
 * CamelCase every word of the current String
 * camel case  => Camel Case
 */
fun String.toCamelCase(): String {
    if (isNullOrEmpty()) return this
    
    val arr: CharArray      = toCharArray()
    // Only whitespace re-arms this flag, so a leading digit does not consume it: "3d plan" becomes
    // "3D Plan". Other letters keep their case.
    var capitalizeNext: Boolean  = true
    val phrase: StringBuilder   = StringBuilder()
    
    for (c in arr) {
        if (capitalizeNext && Character.isLetter(c)) {
            phrase.append(Character.toUpperCase(c))
            capitalizeNext = false
            continue
        } else if (Character.isWhitespace(c)) {
            capitalizeNext = true
        }
        phrase.append(c)
    }
    
    return phrase.toString()
}

fun String.stripAccents(): String {
    // NFD splits an accented letter into its base letter plus combining marks, and the regex
    // deletes the marks, so "é" becomes "e".
    val tmp: CharSequence = Normalizer.normalize(this, Normalizer.Form.NFD)
    return Regex("[\\p{InCombiningDiacriticalMarks}]").replace(tmp, "")
}

fun String.toDate(dateformat: String): Date {
    // An unparseable string yields the current date instead of throwing.
    val format = SimpleDateFormat(dateformat, Util.localValue)
    return try {
        format.parse(this)
    } catch (e: ParseException) {
        e.printStackTrace()
        Date()
    }
}

fun String.newDateFormat(oldDateFormat: String, newDateFormat: String): String {
    // Parsing goes through toDate, so input not matching oldDateFormat comes out as the current
    // date in newDateFormat.
    val format = SimpleDateFormat(newDateFormat, Util.localValue)
    return try {
        format.format(toDate(oldDateFormat))
    } catch (e: ParseException) {
        e.printStackTrace()
        this
    }
}

fun String.fromHtml(flag: Int = Html.FROM_HTML_MODE_LEGACY): Spanned {
    // Android N and later take the flag; older releases use the single-argument overload, which
    // has no flag.
    return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
        Html.fromHtml(this, flag)
    } else {
        Html.fromHtml(this)
    }
}

@Throws(IOException::class)
fun String.alfrescoLink(): String {
    // Every "http:" is rewritten; "https:" does not contain "http:", so secure links stay as they
    // are.
    return replace("http:", "https:")
}

fun Array<Char?>.toLabel(): String? {
    // Appends the chars in order; a single null element makes the whole result null, and an empty
    // array gives "".
    var label = ""
    forEach { if (it == null) return null else label += it }
    return label
}

fun View.clearFocus() {
    // Turning focusability off makes the view drop any focus it holds; turning it back on lets it
    // be focused again later.
    isFocusableInTouchMode = false
    isFocusable = false
    isFocusableInTouchMode = true
    isFocusable = true
}

fun Date.getEndOfDay(): Date {
	// Uses the default time zone, so the result is 23:59:59.999 local time on the same calendar
	// date.
	val calendar: Calendar = getInstance()
	calendar.time = this
	calendar.set(HOUR_OF_DAY, 23)
	calendar.set(MINUTE, 59)
	calendar.set(SECOND, 59)
	calendar.set(MILLISECOND, 999)
	return calendar.time
}

fun Date.getStartOfDay(): Date {
	val calendar: Calendar = getInstance()
	calendar.time = this
	calendar.set(HOUR_OF_DAY, 0)
	calendar.set(MINUTE, 0)
	calendar.set(SECOND, 0)
	calendar.set(MILLISECOND, 0)
	return calendar.time
}

fun Date.computeDiff(date1: Date): Map<TimeUnit, Long> {
	// Positive when the receiver is later than date1; otherwise every component comes out negative
	// or zero.
	var diffInMillisec: Long = this.time - date1.time
	
	// Reversing the enum puts DAYS first, so each unit takes what the larger ones left. For
	// example, 90061000 ms gives DAYS 1, HOURS 1, MINUTES 1, SECONDS 1 and zero below.
	val sortedEntries: MutableList<TimeUnit> = ArrayList(EnumSet.allOf(TimeUnit::class.java))
	sortedEntries.reverse()
	
	val result: MutableMap<TimeUnit, Long> = LinkedHashMap()
	for (unit: TimeUnit in sortedEntries) {
		val diff: Long = unit.convert(diffInMillisec, MILLISECONDS)
		diffInMillisec -= unit.toMillis(diff)
		result[unit] = diff
	}
	return result
}

/**
 * Short French label for a diff built by computeDiff, ignoring its sign
 */
internal fun Map<TimeUnit, Long>.toElapsedTime(): String {
	// The !! calls expect every unit key present, as computeDiff supplies; absolute values make
	// past and future diffs read alike.
	val d: Long = if (this[TimeUnit.DAYS]!! < 0) this[TimeUnit.DAYS]!! * -1 else this[TimeUnit.DAYS]!!
	val h: Long = if (this[TimeUnit.HOURS]!! < 0) this[TimeUnit.HOURS]!! * -1 else this[TimeUnit.HOURS]!!
	val m: Long = if (this[TimeUnit.MINUTES]!! < 0) this[TimeUnit.MINUTES]!! * -1 else this[TimeUnit.MINUTES]!!
	val s: Long = if (this[TimeUnit.SECONDS]!! < 0) this[TimeUnit.SECONDS]!! * -1 else this[TimeUnit.SECONDS]!!
	
	var diff = d
	if (diff < 0) {
		diff *= -1
	}
	
	// Under a day, only the largest nonzero unit is shown: 3h 20min gives "3h", and all zero gives
	// "".
	if (diff == 0L) {
		if (h > 0) return "${h}h"
		if (m > 0) return "${m}min"
		if (s > 0) return "${s}s"
		return ""
	} else if (diff == 1L) {
		return "$diff jour"
	} else if (diff in 1..6) {
		return "$diff jours"
	} else if (diff == 7L) {
		return "${(diff / 7).toInt()} semaine"
	} else if (diff in 7..30) {
		return "${(diff / 7).toInt()} semaines"
	} else if (diff in 31..364) {
		return "${(diff / 30).toInt()} mois"
	} else if (diff in 365..732) {
		return "${(diff / 365).toInt()} année"
	} else {
		return "${(diff / 365).toInt()} années"
	}
}

fun SpannableStringBuilder.withSpan(vararg spans: Any, action: SpannableStringBuilder.() -> Unit):
		SpannableStringBuilder {
	// The start is taken before action runs, so the spans cover exactly the appended text. Length
	// 5 plus "abc" spans 5 to 8.
	val spanStart: Int = length
	action()
	spans.forEach { setSpan(it, spanStart, length, SPAN_EXCLUSIVE_EXCLUSIVE) }
	return this
}

/**
 * Pads single digits for clock display: 7 gives "07", 12 stays "12".
 */
internal fun Int.twoDigitTime(): String = if (this < 10) "0$this" else "$this"

fun Editable.replaceAll(newValue: String) {
    replace(0, length, newValue)
}

fun Editable.replaceAllIgnoreFilters(newValue: String) {
    // Filters are cleared so a length or character filter cannot alter the new value; the saved
    // array is restored afterwards for typing.
    val currentFilters = filters
    filters = arrayOf<InputFilter>()
    replaceAll(newValue)
    filters = currentFilters
}

fun Char.decimalValue(): Int {
    // Converts by offset from '0', so '7' gives 7; non-digits throw.
    if (!isDigit())
        throw IllegalArgumentException("Out of range")
    return this - '0'
}

internal fun String.dateInFormat(format: String): Date? {
    // Returns null on failure, unlike toDate, which falls back to the current date.
    val simpleDateFormat = SimpleDateFormat(format, Locale.US)
    return try {
        simpleDateFormat.parse(this)
    } catch (e: ParseException) {
        e.printStackTrace()
        null
    }
}


internal fun getClickableSpan(color: Int, action: ((View) -> Unit)): ClickableSpan = object : ClickableSpan() {
	override fun onClick(view: View) { action(view) }
	// super applies the default link styling; the given color then replaces only the text color.
	override fun updateDrawState(ds: TextPaint) {
		super.updateDrawState(ds)
		ds.color = color
	}
}
