/*
 * Sets up the application when it starts: preferences, a lifecycle handler, logging and OneSignal
 * push notifications, then the app language. The App is its own lifecycle delegate. When it goes
 * to the background it sets a REFRESH flag to 1 and zeroes a set of counters in Prefs. Static
 * fields in the companion expose the application context, the OneSignal user id and the current
 * language to other code.
 */
package ci.smile.sodeci_mobile

import android.app.Application
import android.content.Context
import android.content.res.Configuration

import ci.smile.sodeci_mobile.interfaces.LifecycleDelegate
import ci.smile.sodeci_mobile.utils.AppLifecycleHandler

import ci.smile.sodeci_mobile.utils.OneSignalNotificationOpenedHandler
import ci.smile.sodeci_mobile.utils.Prefs
import ci.smile.sodeci_mobile.utils.Util

import com.blankj.utilcode.util.Utils
import com.google.gson.reflect.TypeToken
import com.onesignal.OneSignal
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger

class App: Application(), LifecycleDelegate{
    companion object {
		
        var oneSignalUserId: String?=null
        var appContext: Context? = null

        var SystemCurrentLanguage: String? = null

        /**
         * Builds a new mutable list of five fixed strings on each call, so no caller can alter a
         * list shared with another.
         */
        fun getParams(): List<String>{
			var listOf = mutableListOf<String>()
			listOf.add("YOUR_CLIENT_ID")
			listOf.add("public")
			listOf.add("password")
			listOf.add("YOUR_CLIENT_SECRET")
			listOf.add("YOUR_API_SECRET")
			return listOf
        }
    }

    /**
     * Sets REFRESH to 1 and resets eight named counters to 0; the typ argument is only logged.
     */
    override fun onAppBackgrounded(typ: Int) {
        Logger.d("APPLICATION_DOWNB", typ.toString())
        Prefs.saveData("REFRESH",  1)
        Logger.d("APPPPPPP" + Prefs.getData("REFRESH", object : TypeToken<Int>() {}.type))
        Prefs.saveData("InfoReseauxStat",  0)
        Prefs.saveData("AllAgenceStat",  0)
        Prefs.saveData("FlashInfoStat",  0)
        Prefs.saveData("RubriqueBonReflexeStat",  0)
        Prefs.saveData("RelationClientStat",  0)
        Prefs.saveData("ServiceStat",  0)
        Prefs.saveData("DetailServiceStat",  0)
        Prefs.saveData("QuizStat",  0)
    }

    override fun onAppForegrounded(typ: Int) {
        Logger.d("APPLICATION_DOWN", typ.toString())
    }

    private fun registerLifecycleHandler(lifeCycleHandler: AppLifecycleHandler) {
        registerActivityLifecycleCallbacks(lifeCycleHandler)
        registerComponentCallbacks(lifeCycleHandler)
    }

    override fun onCreate() {
        super.onCreate()
        // Prefs is initialised before the lifecycle handler is registered, so it is ready before
        // any delegate callback can reach onAppBackgrounded.
        Prefs.init(this)
        registerLifecycleHandler(AppLifecycleHandler(this))
        Utils.init(this)
        Logger.addLogAdapter(AndroidLogAdapter())

        // ONESIGNAL
        OneSignal.startInit(this)
                .setNotificationOpenedHandler(OneSignalNotificationOpenedHandler())
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init()

        // The user id arrives only through this callback, so oneSignalUserId stays null until it
        // fires.
        OneSignal.idsAvailable(object : OneSignal.IdsAvailableHandler {
            override fun idsAvailable(userId: String?, registrationId: String?) {
                oneSignalUserId = userId
                Logger.d("User:" + userId)
                registrationId?.let {
                    Logger.d("registrationId:" + registrationId)
                }
            }
        })

         appContext= applicationContext


         Util.setLanguage(this, Util.language)
         SystemCurrentLanguage = Util.language

    }

    /**
     * Reapplies Util.language after every configuration change, since such changes can replace the
     * locale the app set in onCreate.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Util.setLanguage(this, Util.language)
        SystemCurrentLanguage = Util.language
    }

}
