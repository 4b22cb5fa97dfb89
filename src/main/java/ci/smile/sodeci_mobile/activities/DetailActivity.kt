/*
 * Hosts one detail screen picked by a string tag. Callers launch it through the companion
 * startActivity, which packs a title, tag, optional data and a fake flag into the intent. onCreate
 * reads these back and passes the tag to updateContent, which shows the matching toolbar icon and
 * swaps the matching fragment into the detail_fragment container. Toolbar clicks and network
 * changes travel over the default EventBus as SendClickEvent messages: the activity posts action
 * names for the hosted fragment and reacts to "online", "offline", "MAPVIEW" and "MAPVIEWEND". Bus
 * registration follows onStart/onResume and onPause/onStop, and the connectivity receiver follows
 * onResume/onStop on API 24 and later.
 */
package ci.smile.sodeci_mobile.activities

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.bus.SendClickEvent
import ci.smile.sodeci_mobile.constants.AppConstants
import ci.smile.sodeci_mobile.fragments.detail.AbonnementFragment
import ci.smile.sodeci_mobile.fragments.detail.ClientEcrireFragment
import ci.smile.sodeci_mobile.fragments.detail.ClientFragment
import ci.smile.sodeci_mobile.fragments.detail.DetailFlashInfos
import ci.smile.sodeci_mobile.fragments.detail.DetailIncidentFragment
import ci.smile.sodeci_mobile.fragments.detail.FactureDetailFragment
import ci.smile.sodeci_mobile.fragments.detail.FactureListeFragment
import ci.smile.sodeci_mobile.fragments.detail.IncidentFragment
import ci.smile.sodeci_mobile.fragments.detail.InfoReseauFragment
import ci.smile.sodeci_mobile.fragments.detail.LocaliserAgenceFragment
import ci.smile.sodeci_mobile.fragments.detail.PaiementFragment
import ci.smile.sodeci_mobile.fragments.detail.PropositionAstuceFragment
import ci.smile.sodeci_mobile.fragments.detail.QuizFragment
import ci.smile.sodeci_mobile.fragments.detail.ReflexDetailFragment
import ci.smile.sodeci_mobile.fragments.detail.ReflexeFragment
import ci.smile.sodeci_mobile.fragments.detail.SauvegardeFragment
import ci.smile.sodeci_mobile.fragments.detail.ServiceDetailFragment
import ci.smile.sodeci_mobile.fragments.detail.ServiceFragment
import ci.smile.sodeci_mobile.fragments.main.FlashInfosFragment
import ci.smile.sodeci_mobile.utils.NetworkChangeListener
import ci.smile.sodeci_mobile.utils.Prefs
import ci.smile.sodeci_mobile.utils.Util
import ci.smile.sodeci_mobile.utils.StaticOrientation
import ci.smile.sodeci_mobile.utils.setFullScreen
import ci.smile.sodeci_mobile.utils.isNetworkAvailable
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import java.util.Date
import kotlinx.android.synthetic.main.activity_detail.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * The whole screen is chosen from currentFragmentTag; currentFragmentTitle and currentFragmentData
 * are passed into the fragment that tag selects.
 */
class DetailActivity : AppCompatActivity() {
    companion object {
        var toRefresh: Boolean = false
        /**
         * Bundle key under which onSaveInstanceState stores the current tag so a recreated
         * activity shows the same fragment.
         */
        val STATE_FRAGMENT_TAG = "state:fragment_tag"
        val CURRENT_FRAGMENT_TITLE = "TITLE"
        val CURRENT_FRAGMENT_TAG = "TAG"
        val CURRENT_FRAGMENT_DATA = "DATA"
        val FAKE = "FAKE"

        /**
         * title defaults to "Détail" and data to null, so a caller only has to give the tag; the
         * tag must be one that updateContent maps, or the new activity finishes itself.
         */
        fun startActivity(context: Context, title: String = "Détail", tag: String, data:String?=null, isFake: Boolean? = false) {
            val intent = Intent(context, DetailActivity::class.java)
            intent.putExtra(CURRENT_FRAGMENT_TITLE, title)
            intent.putExtra(CURRENT_FRAGMENT_TAG, tag)
            intent.putExtra(CURRENT_FRAGMENT_DATA, data)
            intent.putExtra(FAKE, isFake)

            context.startActivity(intent)
        }
    }

    /**
     * The setter keeps the toolbar title in step with the field; a null value shows
     * AppConstants.NUll_STRING, and before setContentView the safe call simply skips the view.
     */
    var currentFragmentTitle : String? = null
        set(value) {
            field = value
            findViewById<TextView>(R.id.tvTitle)?.text = value ?: AppConstants.NUll_STRING
        }

    private var currentFragmentTag : String? = null
    private var currentFragmentData : String? = null
    private var resumeNumber = 0
    private var isFake: Boolean? = false
    private var refreshStatus : Int? = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StaticOrientation(this)
        setFullScreen(this)
        Log.d("Date",Date().toString())
        Log.d("Detail","Created")
        setContentView(R.layout.activity_detail)
        // Resets the stored "REFRESH" value to 0 each time a detail screen is created.
        Prefs.saveData("REFRESH",0)

        currentFragmentTitle = intent.getStringExtra(CURRENT_FRAGMENT_TITLE)
        currentFragmentTag = intent.getStringExtra(CURRENT_FRAGMENT_TAG)
        currentFragmentData = intent.getStringExtra(CURRENT_FRAGMENT_DATA)
        // getBooleanExtra returns false when the extra is absent, so isFake is never null after
        // this line, which the !! below relies on.
        isFake = intent.getBooleanExtra(FAKE, false)
        if(currentFragmentData!=null)
        Log.d("currentFragmentData=",currentFragmentData)
        findViewById<TextView>(R.id.tvTitle)?.text = currentFragmentTitle?: AppConstants.NUll_STRING
        if(isFake!!) {
            findViewById<TextView>(R.id.fakeData)?.visibility = View.VISIBLE
            Util.AlertDialog(this, "Désolé votre connexion internet ne nous permet pas de satisfaire votre requête.", "SODECI Mobile").show()
        }
        findViewById<ImageView>(R.id.btnBack)?.setOnClickListener{
            finish()
        }
        tvRetour.setOnClickListener{
            finish()
        }

        // On recreation the saved tag is used, except when the data is "infoPush"; then the tag
        // from the launching intent is used instead. Example: saved tag null with data "infoPush"
        // still opens the intent's screen.
        if (savedInstanceState != null && currentFragmentData!="infoPush") {
            // Restore value of members from saved state
            currentFragmentTag = savedInstanceState.getString(STATE_FRAGMENT_TAG, null)
            updateContent(currentFragmentTag)
        } else {
            if (currentFragmentTag != null){
                updateContent(currentFragmentTag)
            } else {
                // Without a tag there is nothing to show, so the activity closes at once.
                finish()
            }
        }
    }

    /**
     * Sets up the toolbar icon for the tag first, then builds and attaches the fragment; a null
     * tag or a tag with no mapping closes the activity. Example: IncidentFragment.TAG shows
     * bookIcon, whose click posts "incidentList" for the hosted fragment to handle.
     */
    private fun updateContent(tag: String?, `object`: Any? = null) {
        if (tag != null) {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            if(tag == ReflexeFragment.TAG){
                addIcon.visibility=View.VISIBLE
                addIcon.setOnClickListener {
                    EventBus.getDefault().post(SendClickEvent("addAction"))
                }
            }
            else if(tag == DetailFlashInfos.TAG){
                shareIcon.visibility=View.VISIBLE
                shareIcon.setOnClickListener {
                    EventBus.getDefault().post(SendClickEvent("shareAction"))
                }
            }
            else if(tag == IncidentFragment.TAG){
                bookIcon.visibility=View.VISIBLE
                bookIcon.setOnClickListener {
                    Log.d("click", "click sur l'element clipboard")
                    EventBus.getDefault().post(SendClickEvent("incidentList"))

                }
            }
            else if(tag == SauvegardeFragment.TAG){
                forwardIcon.visibility=View.VISIBLE
                forwardIcon.setOnClickListener {
                    Log.d("click",  "click sur l'element forwardIcon")
                    EventBus.getDefault().post(SendClickEvent("forward"))

                }
            } else{
                addIcon.visibility = View.GONE
                shareIcon.visibility = View.GONE
                bookIcon.visibility = View.GONE
            }

            // Maps each known tag to a new fragment; most receive only the title, the detail
            // screens also receive currentFragmentData, and ClientFragment receives only the data.
            val fragment: Fragment? = when (tag) {

                ClientFragment.TAG -> ClientFragment.newInstance(currentFragmentData)
                ServiceFragment.TAG -> ServiceFragment.newInstance(currentFragmentTitle)
                ReflexeFragment.TAG -> ReflexeFragment.newInstance(currentFragmentTitle)
                PaiementFragment.TAG -> PaiementFragment.newInstance(currentFragmentTitle)
                IncidentFragment.TAG -> IncidentFragment.newInstance(currentFragmentTitle)
                ReflexDetailFragment.TAG -> ReflexDetailFragment.newInstance(currentFragmentTitle,currentFragmentData)
                AbonnementFragment.TAG -> AbonnementFragment.newInstance(currentFragmentTitle)
                ClientEcrireFragment.TAG -> ClientEcrireFragment.newInstance(currentFragmentTitle,currentFragmentData)
                QuizFragment.TAG -> QuizFragment.newInstance(currentFragmentTitle)
                InfoReseauFragment.TAG -> InfoReseauFragment.newInstance(currentFragmentTitle)
                ServiceDetailFragment.TAG -> ServiceDetailFragment.newInstance(currentFragmentTitle,currentFragmentData)
                PropositionAstuceFragment.TAG -> PropositionAstuceFragment.newInstance(currentFragmentTitle)
                LocaliserAgenceFragment.TAG -> LocaliserAgenceFragment.newInstance(currentFragmentTitle)
                FlashInfosFragment.TAG -> FlashInfosFragment.newInstance(currentFragmentTitle)
                DetailFlashInfos.TAG -> DetailFlashInfos.newInstance(currentFragmentTitle,currentFragmentData)
                SauvegardeFragment.TAG-> SauvegardeFragment.newInstance(currentFragmentTitle)
                DetailIncidentFragment.TAG -> DetailIncidentFragment.newInstance(currentFragmentTitle)
                FactureListeFragment.TAG -> FactureListeFragment.newInstance(currentFragmentTitle)
                FactureDetailFragment.TAG -> FactureDetailFragment.newInstance(currentFragmentTitle)
                else -> null
            }

            // The tag is used as the fragment's tag in replace, so the fragment can later be
            // looked up by it; an already added fragment is only shown instead of being added
            // again.
            fragment?.let { frag ->
                if (frag.isAdded) {
                    fragmentTransaction.show(frag)
                } else {
                    fragmentTransaction.replace(R.id.detail_fragment, frag, tag)
                }
                // A commit after onSaveInstanceState throws IllegalStateException; here
                // updateContent runs only from onCreate, before any state is saved.
                fragmentTransaction.commit()
            }?: finish()
        } else {
            finish()
        }
    }

    /**
     * Stores the tag read back by the restore branch in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(STATE_FRAGMENT_TAG, currentFragmentTag)

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState)
    }

    /**
     * Closes the activity directly instead of popping fragments; replace is done without
     * addToBackStack, so there is no fragment history to return to.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun onDestroy()
    {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
    @Subscribe
    fun onMessageEvent(event: SendClickEvent) {
        if(event.message=="online"){
            // The banner fades out over 700 ms and is set to GONE after the same 700 ms delay, so
            // it disappears once the animation has finished.
            YoYo.with(Techniques.FadeOutUp)
                    .duration(700)
                    .repeat(0)
                    .playOn(findViewById(R.id.netWorkStatus))
            Handler().postDelayed({
                findViewById<TextView>(R.id.netWorkStatus)?.visibility = View.GONE
            },700)
            // A different message name is relayed to fragments, so this handler does not react
            // again to its own post.
            EventBus.getDefault().post(SendClickEvent("isOnline"))
        }else if(event.message=="offline"){
            findViewById<TextView>(R.id.netWorkStatus)?.visibility = View.VISIBLE
            YoYo.with(Techniques.Flash)
                    .duration(700)
                    .repeat(0)
                    .playOn(findViewById(R.id.netWorkStatus))
            EventBus.getDefault().post(SendClickEvent("isOffline"))
            Log.d("receiv","event")

        }
        else if(event.message== "MAPVIEW"){
            findViewById<ImageView>(R.id.filterIcon)?.visibility = View.VISIBLE
            findViewById<ImageView>(R.id.filterIcon)?.setOnClickListener {
                EventBus.getDefault().post(SendClickEvent("SearchTrigger"))
            }
        }
        else if(event.message == "MAPVIEWEND"){
            findViewById<ImageView>(R.id.filterIcon)?.visibility = View.GONE
        }

    }

    override fun onResume() {
        super.onResume()
        // onPause unregisters from the bus; a resume without a stop registers again here.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        Log.d("DETSTART","OOOOK")
        // Shows the offline banner at once if there is no network when the screen resumes.
        if(!isNetworkAvailable(this))
        {
            findViewById<TextView>(R.id.netWorkStatus)?.visibility = View.VISIBLE

        }
        YoYo.with(Techniques.Flash)
                .duration(700)
                .repeat(0)
                .playOn(findViewById(R.id.netWorkStatus))
        // From API 24, apps do not receive CONNECTIVITY_CHANGE through manifest-declared
        // receivers, so the listener is registered at runtime.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
            val intentFilter = IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
            registerReceiver(mBroadcast, intentFilter)
        }

    }
    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    override fun onStart() {
        super.onStart()
        // Registration here lets the toolbar and network messages reach this activity while it is
        // visible.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
        // Uses the same version check as onResume, so a receiver is only unregistered on versions
        // where it was registered.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
            unregisterReceiver(mBroadcast)
        }
    }

    /**
     * A single listener instance is kept because unregisterReceiver must receive the same object
     * that registerReceiver was given.
     */
    val mBroadcast : NetworkChangeListener = NetworkChangeListener()
}
