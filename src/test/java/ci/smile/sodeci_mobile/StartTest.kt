/*
 * Follows the app start: SplashActivity, given three seconds of main-looper time, must start
 * MainActivity, which is then set up from that same intent. After the home screen's prefetch has
 * saved the "Quiz" list, it prints every visible text under main_fragment and every drawer label
 * rather than asserting them.
 */
package ci.smile.sodeci_mobile

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ci.smile.sodeci_mobile.activities.MainActivity
import ci.smile.sodeci_mobile.activities.SplashActivity
import ci.smile.sodeci_mobile.utils.Prefs
import com.google.gson.reflect.TypeToken
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The start: the launcher with the real App, the splash, then the home screen and its prefetch
 * from the stand-in server. The README's start command runs this class and reads what it prints.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun launcherReachesTheHomeScreen() {
        Stub.server
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Advances main-looper time by three seconds, so work the splash delayed by up to that
        // long runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)

        val controller = Robolectric.buildActivity(MainActivity::class.java, next).setup()
        val main = controller.get()
        waitUntil { Prefs.getData<List<Any>>("Quiz", object : TypeToken<List<Any>>() {}.type) != null }
        val texts = mutableListOf<String>()
        collectTexts(main.findViewById(R.id.main_fragment), texts)
        println("Home screen: " + texts.joinToString(" | "))
        val drawer = main.findViewById<android.widget.ListView>(R.id.lvDrawer)
        // getView with no convertView builds each drawer row afresh, so labels are read even for
        // rows not laid out.
        println("Drawer: " + (0 until drawer.adapter.count).joinToString(" | ") {
            drawer.adapter.getView(it, null, drawer).findViewById<TextView>(R.id.tvDrawer).text
        })
        // Torn down here because this class has no @After.
        controller.pause().stop().destroy()
    }

    /**
     * Depth-first walk that keeps non-blank texts; Button and EditText extend TextView, so their
     * texts count as well.
     */
    private fun collectTexts(view: View, into: MutableList<String>) {
        if (view is TextView && view.text.isNotBlank()) into += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), into)
    }
}
