/*
 * Tracks one foreground flag across two callback kinds. onTrimMemory with TRIM_MEMORY_UI_HIDDEN
 * clears the flag and reports the background, and the next onActivityResumed sets it and reports
 * the foreground. Both callbacks must reach the same instance because they share the flag. Every
 * other lifecycle and configuration callback does nothing.
 */
package ci.smile.sodeci_mobile.utils

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.os.Bundle
import ci.smile.sodeci_mobile.interfaces.LifecycleDelegate

/**
 * Tells the delegate when the app's UI goes to the background (the system trims memory with
 * TRIM_MEMORY_UI_HIDDEN) and when an activity resumes after that.
 */
class AppLifecycleHandler(private val lifecycleDelegate: LifecycleDelegate) :
    Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    /**
     * Starts false, so the first resume after creation already reports a foreground event.
     */
    private var appInForeground = false

    override fun onActivityResumed(activity: Activity) {
        if (!appInForeground) {
            appInForeground = true
            // Passes the fixed TRIM_MEMORY_UI_HIDDEN constant, not a level received from the
            // system. Further resumes while the flag is set report nothing.
            lifecycleDelegate.onAppForegrounded(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        }
    }

    override fun onTrimMemory(level: Int) {
        // Other trim levels, including higher ones, neither clear the flag nor reach the delegate.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            appInForeground = false
            lifecycleDelegate.onAppBackgrounded(level)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
    override fun onConfigurationChanged(newConfig: Configuration) {}
    override fun onLowMemory() {}
}
