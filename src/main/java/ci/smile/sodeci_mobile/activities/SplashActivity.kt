/*
 * Shows a full-screen splash layout, logs the device's screen metrics for debugging, then after a
 * fixed delay opens MainActivity and finishes itself; all work starts in onCreate, and the delayed
 * callback is the only hand-off.
 */
package ci.smile.sodeci_mobile.activities

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity

import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.utils.StaticOrientation
import ci.smile.sodeci_mobile.utils.setFullScreen
import ci.smile.sodeci_mobile.utils.getScreenLayout
import ci.smile.sodeci_mobile.utils.getDensity

import com.blankj.utilcode.util.ScreenUtils
import com.orhanobut.logger.Logger

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StaticOrientation(this)
        setFullScreen(this)
        setContentView(R.layout.activity_splash)

        // These values feed only the Logger.d call below; none of them changes what the screen
        // shows.
        val screenWidth = ScreenUtils.getScreenWidth()
        val screenHeight = ScreenUtils.getScreenHeight()
        val screenLayout = getScreenLayout(this)
        val screenDensityDpi = ScreenUtils.getScreenDensityDpi()
        val screenDensity = ScreenUtils.getScreenDensity()
        val density = getDensity(this)

        Logger.d("Screen:" +
                "\n\tWidth: $screenWidth" +
                "\n\tHeight: $screenHeight" +
                "\n\tLayout: $screenLayout" +
                "\n\tDensity: " +
                "\n\t\tValue: $screenDensity" +
                "\n\t\tLabel: $density" +
                "\n\t\tDpi: $screenDensityDpi"
        )

        val SPLASH_TIME_OUT: Long = 3000
        // Handler() with no looper argument binds to the current thread's looper, which is the
        // main thread in onCreate, so the lambda runs on the UI thread after the delay in
        // milliseconds.
        Handler().postDelayed({
            // Starts MainActivity and then calls finish(), so pressing Back from the home screen
            // does not return to the splash.
            val homeScreen = Intent(this@SplashActivity, MainActivity::class.java)
            startActivity(homeScreen)
            finish()
        }, SPLASH_TIME_OUT)
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
    }

}
