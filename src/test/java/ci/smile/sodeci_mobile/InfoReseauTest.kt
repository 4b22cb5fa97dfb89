/*
 * Drives the network-notice screens through Robolectric. Every activity is built through launch,
 * or added to controllers by hand, so tearDown can pause, stop and destroy them in that order.
 * openNotices waits until the home screen's prefetch has saved "InfoReseaux" in Prefs, taps
 * llReseau, then launches the DetailActivity from the intent that tap recorded. rows waits until
 * info_List has at least one child, because rows are laid out asynchronously. The text extension
 * reads the rendered strings, so assertions check upper-cased titles and French-formatted dates as
 * shown, not adapter data.
 */
package ci.smile.sodeci_mobile

import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import ci.smile.sodeci_mobile.Adapters.InfoAdapter
import ci.smile.sodeci_mobile.activities.DetailActivity
import ci.smile.sodeci_mobile.activities.MainActivity
import ci.smile.sodeci_mobile.entities.InfoReseaux
import ci.smile.sodeci_mobile.fragments.detail.InfoReseauFragment
import ci.smile.sodeci_mobile.utils.Prefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Network notices (issue 11): the home tile, show/hide, share, the large-screen pane, the push by id. */
@RunWith(RobolectricTestRunner::class)
class InfoReseauTest {
    /**
     * Collects every controller made by launch, plus the one built by hand in the rotation test,
     * so tearDown can walk them after each test and no activity outlives its test.
     */
    private val controllers = mutableListOf<ActivityController<*>>()
    /**
     * The exact text a long notice shows while collapsed. The show/hide and recycling tests
     * compare against it character for character, so any change to the cut length or its trailing
     * dots must be made here too.
     */
    private val longCut = "En raison de travaux de renforcement du réseau, la distribution d'eau ..."

    @After
    fun tearDown() = controllers.forEach { it.pause().stop().destroy() }

    @Test
    fun theTileShowsTheNoticesWithFrenchDates() {
        val list = rows(openNotices())
        // The title is expected upper-cased while the notice data elsewhere in these tests is
        // mixed case, so the row changes the case when binding.
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals("COUPURE D'EAU À ADJAMÉ", list.getChildAt(0).text(R.id.info_title))
        // Rows show the date in long French form: weekday, day, month name, year and time. The
        // newer notice is expected in the first row.
        assertEquals("mardi, 05 mars 2019 08:30", list.getChildAt(0).text(R.id.info_date))
        assertEquals("lundi, 04 mars 2019 17:15", list.getChildAt(1).text(R.id.info_date))
    }

    @Test
    fun aLongMessageIsCutWithShowAndHide() {
        val list = rows(openNotices())
        val long = list.getChildAt(0)
        assertEquals(longCut, long.text(R.id.info_content))
        // Tapping tvInfoShow swaps the cut text for the full message; tvInfoHide must then restore
        // exactly the cut text.
        long.findViewById<View>(R.id.tvInfoShow).performClick()
        assertTrue(long.text(R.id.info_content).trim().endsWith("mercredi de 8h à 18h. Merci de faire des réserves."))
        long.findViewById<View>(R.id.tvInfoHide).performClick()
        assertEquals(longCut, long.text(R.id.info_content))
        val short = list.getChildAt(1)
        assertEquals("La distribution est rétablie.", short.text(R.id.info_content).trim())
        // A message short enough to need no cut gets no show toggle at all.
        assertEquals(View.GONE, short.findViewById<View>(R.id.tvInfoShow).visibility)
    }

    @Test
    fun theShareIconSendsTitleAndUrl() {
        val detail = openNotices()
        rows(detail).getChildAt(0).findViewById<View>(R.id.ivShare).performClick()
        // The share click starts a chooser, and the actual send intent travels in its EXTRA_INTENT
        // extra; the subject is the fixed prefix with nothing after it.
        val sent = shadowOf(detail).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Info Réseau : ", sent.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("Coupure d'eau à Adjamé\n\nhttp://partage.example/info-reseau/1", sent.getStringExtra(Intent.EXTRA_TEXT))
        // Notice 2 has no urlShare: the url asked of share/encoder is the one shared.
        waitUntil { (rows(detail).adapter as InfoAdapter).infoReseauxList[1].urlShare != null }
        // Tapped only after the wait above, once the adapter's second item holds the url that
        // arrived in the background.
        rows(detail).getChildAt(1).findViewById<View>(R.id.ivShare).performClick()
        val encoded = shadowOf(detail).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Expected text: the title, a blank line, then the server origin with the /share path, the
        // space encoded as %20, and the notice id at the end.
        assertEquals("Retour de l'eau à Cocody\n\n" + Stub.server.origin() + "/share/Info%20Reseau/2", encoded.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    @Config(qualifiers = "large")
    fun onALargeScreenTheFirstOrTappedNoticeShowsBesideTheList() {
        // The large qualifier selects the two-pane layout, in which flInfoDetail fills with the
        // first notice without any tap.
        val detail = openNotices()
        val list = rows(detail)
        val pane = detail.findViewById<View>(R.id.flInfoDetail)
        // The first notice reaches the pane with its date in the stored numeric form, while a
        // tapped notice shows the long French form. The two paths fill the pane differently.
        assertEquals("Coupure d'eau à Adjamé", pane.text(R.id.tvInfoDetailTitle))
        assertEquals("05/03/2019 08:30", pane.text(R.id.tvInfoDetailDate))
        list.getChildAt(1).performClick()
        // The pane refills asynchronously after the row click, so the test waits for the new title
        // before checking the date.
        waitUntil { pane.text(R.id.tvInfoDetailTitle) == "Retour de l'eau à Cocody" }
        assertEquals("lundi, 04 mars 2019 17:15", pane.text(R.id.tvInfoDetailDate))
    }

    @Test
    fun aPushWithActualiserOuiFetchesTheOneNoticeById() {
        // Two notices are saved first so the test can confirm that the push shows one of them
        // while leaving the saved list whole.
        Prefs.saveData("InfoReseaux", listOf(InfoReseaux("Coupure d'eau à Adjamé", "05/03/2019 08:30", idInfoReseaux = 1),
            InfoReseaux("Retour de l'eau à Cocody", "04/03/2019 17:15", idInfoReseaux = 2)))
        // The push asks for id 2 only, and the list must then hold exactly that one notice.
        val main = pushed("2")
        assertEquals(1, rows(main).adapter!!.itemCount)
        assertEquals("RETOUR DE L'EAU À COCODY", rows(main).getChildAt(0).text(R.id.info_title))
        // The saved list that normal opens show keeps both notices.
        assertEquals(2, Prefs.getData<List<Any>>("InfoReseaux", List::class.java)!!.size)
        // No notice 99: the stand-in's "Liste vide" error reads as none available.
        pushed("99")
        // The error arrives as a toast only after the fetch answers, hence the wait.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Aucune info réseaux disponible !" }
    }

    @Test
    fun withNothingSavedTheScreenFetchesTheListAndAfterARotationItsDialogsUseTheNewActivity() {
        Stub.server
        val host = launch(Activity::class.java)
        // Starting DetailActivity from a bare Activity skips MainActivity and its prefetch, so the
        // screen must fetch the notices itself.
        DetailActivity.startActivity(host, "Info Réseau", InfoReseauFragment.TAG)
        val screen = Robolectric.buildActivity(DetailActivity::class.java, shadowOf(host).nextStartedActivity).also { controllers += it }.setup()
        assertEquals(2, rows(screen.get()).adapter!!.itemCount)
        // recreate destroys and rebuilds the activity as a rotation would. The loading dialog
        // shown afterwards must belong to the new instance, which is checked through the base
        // context of the dialog's wrapper context.
        screen.recreate()
        val wait = ShadowDialog.getLatestDialog()
        assertSame(screen.get(), (wait.context as ContextWrapper).baseContext)
        // The dialog must then close once the fetch finishes.
        waitUntil { !wait.isShowing }
    }

    @Test
    fun aRecycledRowShowsTheTogglesOfItsNewMessage() {
        val list = rows(openNotices())
        val adapter = list.adapter as InfoAdapter
        // The first row is expanded, then rebound to the short message, whose hide toggle must be
        // gone.
        val row = list.findViewHolderForAdapterPosition(0) as InfoAdapter.ViewHolder
        row.itemView.findViewById<View>(R.id.tvInfoShow).performClick()
        adapter.bindViewHolder(row, 1)
        assertEquals(View.GONE, row.itemView.findViewById<View>(R.id.tvInfoHide).visibility)
        // Rebinding to the long message must show it collapsed again, so binding has to reset
        // toggle state from the data rather than keep the view's last state.
        adapter.bindViewHolder(row, 0)
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(R.id.tvInfoShow, R.id.tvInfoHide).map { row.itemView.findViewById<View>(it).visibility })
        assertEquals(longCut, row.itemView.text(R.id.info_content))
    }

    @Test
    @Config(qualifiers = "large")
    fun onALargeScreenEachListKeepsItsRowsOnce() {
        // Opening the notices twice yields two lists.
        rows(openNotices())
        val list = rows(openNotices())
        (list.adapter as InfoAdapter).bindViewHolder(list.findViewHolderForAdapterPosition(0) as InfoAdapter.ViewHolder, 0)
        // InfoAdapter.listView is static, so it persists across both screens; rebinding a row must
        // leave it at exactly two entries.
        assertEquals(2, InfoAdapter.listView.size)
    }

    /**
     * Builds the activity, runs setup (create, start, resume) and returns it, recording the
     * controller for tearDown. A null intent leaves Robolectric to make a default one.
     */
    private fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).also { controllers += it }.setup().get()

    /** Taps the home tile llReseau once the prefetch saved the notices; opens the DetailActivity it starts. */
    private fun openNotices(): DetailActivity {
        Stub.server
        val main = launch(MainActivity::class.java)
        // The tap waits until the prefetch has saved InfoReseaux, so it runs against a filled
        // cache.
        waitUntil { Prefs.getData<Any>("InfoReseaux", Any::class.java) != null }
        main.findViewById<View>(R.id.llReseau).performClick()
        // Under Robolectric the tile's click only records the intent; launching it is left to the
        // test.
        return launch(DetailActivity::class.java, shadowOf(main).nextStartedActivity)
    }

    /** MainActivity as a "info réseau" notification with actualiser "oui" starts it. */
    private fun pushed(id: String): MainActivity {
        Stub.server
        // These extras mimic the notification: pushTyp "infoR", actualise "oui", idContent as the
        // wanted notice id, and isPush true.
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra("pushTyp", "infoR").putExtra("actualise", "oui").putExtra("idContent", id).putExtra("isPush", true)
        return launch(MainActivity::class.java, intent)
    }

    private fun rows(activity: Activity): RecyclerView {
        // findViewById may give null before the fragment's view exists, so a missing list counts
        // as zero children.
        waitUntil { (activity.findViewById<RecyclerView?>(R.id.info_List)?.childCount ?: 0) > 0 }
        return activity.findViewById(R.id.info_List)
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
}
