/*
 * Helpers shared by the Robolectric tests. Stub starts one StubServer for the whole JVM and
 * publishes its origin in the "sodeci.server" system property. waitUntil polls a condition while
 * running the main looper, setOnline fakes connectivity, and answeredAfter holds the server's
 * answers back while a block runs, then counts the requests Volley finishes.
 */
package ci.smile.sodeci_mobile

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import ci.smile.sodeci_mobile.singleton.VolleySingleton
import com.android.volley.RequestQueue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import stubs.StubServer

/** The stand-in server, started once for all tests; the app's Volley queue is pointed at it. */
object Stub {
    val server: StubServer by lazy {
        // lazy starts the server only on first access, which is why tests name Stub.server before
        // opening activities.
        StubServer.start(0).also { System.setProperty("sodeci.server", it.origin()) }
    }
}

/** Runs the main looper until the condition holds (Volley answers on other threads). */
fun waitUntil(timeoutMs: Long = 15000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        // Throws IllegalStateException with this message once timeoutMs has passed without the
        // condition holding.
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        // Volley delivers answers by posting to the main looper, so idling it runs them; the short
        // sleep gives its worker threads time.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

fun setOnline(online: Boolean) {
    val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // The arguments are the state, TYPE_WIFI, subtype 0, available, and connected only when
    // online.
    shadowOf(cm).setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(
            if (online) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, online
        )
    )
}

/** Runs block while the stand-in holds its answers back (it answers under its own lock), then waits for [count] answers. */
fun answeredAfter(count: Int, block: () -> Unit) {
    var done = 0
    val queue = VolleySingleton.getInstance(RuntimeEnvironment.getApplication()).requestQueue
    val listener = RequestQueue.RequestFinishedListener<Any> { done++ }
    queue.addRequestFinishedListener(listener)
    try {
        // Holding Stub.server's monitor keeps the server, which answers under the same lock, from
        // replying until block returns.
        synchronized(Stub.server) { block() }
        waitUntil { done >= count }
    } finally { queue.removeRequestFinishedListener(listener) }
}
