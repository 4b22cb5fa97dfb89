/*
 * Exercises the good-practices section: the rubric list reached from the home tile, a rubric's
 * tips in a RecyclerView with one tip open at a time, the tip-proposal form and its checks, and
 * the three-question quiz. Screens are reached in two ways. One is through the home tile, after
 * the start-up prefetch has stored RubriqueBonReflexe, AllBonReflexe and Quiz in Prefs. The other
 * is directly, through the intent DetailActivity.startActivity builds, with Prefs either seeded or
 * left empty so that the fragment fetches from the server. Every activity goes through launch so
 * closeAll can destroy it, and settle advances the main looper so posted and delayed work runs.
 */
package ci.smile.sodeci_mobile

import android.app.Activity
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.util.Base64
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import ci.smile.sodeci_mobile.activities.DetailActivity
import ci.smile.sodeci_mobile.activities.MainActivity
import ci.smile.sodeci_mobile.entities.BonReflexe
import ci.smile.sodeci_mobile.entities.ChoixReponsesItem
import ci.smile.sodeci_mobile.entities.ConseilItem
import ci.smile.sodeci_mobile.entities.Quiz
import ci.smile.sodeci_mobile.entities.RubriqueBonReflexe
import ci.smile.sodeci_mobile.entities.SousRubriqueBonReflexesDtoItem
import ci.smile.sodeci_mobile.fragments.detail.PropositionAstuceFragment
import ci.smile.sodeci_mobile.fragments.detail.QuizFragment
import ci.smile.sodeci_mobile.fragments.detail.ReflexDetailFragment
import ci.smile.sodeci_mobile.fragments.detail.ReflexeFragment
import ci.smile.sodeci_mobile.utils.Prefs
import com.google.gson.reflect.TypeToken
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket
import java.time.Duration

/** Good practices: the rubric list, a rubric's tips, proposing a tip, the quiz (issue 10). */
@RunWith(RobolectricTestRunner::class)
class ReflexesTest {

    /**
     * Kept in launch order; closeAll destroys in reverse. A test that closes a screen early
     * removes its controller first, so that screen is not destroyed twice.
     */
    private val opened = mutableListOf<ActivityController<*>>()

    @After
    fun closeAll() = opened.reversed().forEach { it.pause().stop().destroy() }

    private fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).also { opened += it }.setup().get()

    /**
     * Advances the main looper's clock by ms and runs whatever was posted to fire before then; the
     * default is 100 ms, and the quiz pauses use 2000.
     */
    private fun settle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The home screen once the start-up prefetch has stored the lists of the stand-in server. */
    private fun home(): MainActivity {
        Stub.server
        val main = launch(MainActivity::class.java)
        // The prefetch is asynchronous; all three Prefs keys being non-null marks it as finished.
        // Reading them as Any only checks that each is present.
        waitUntil { listOf("RubriqueBonReflexe", "AllBonReflexe", "Quiz").all { Prefs.getData<Any>(it, Any::class.java) != null } }
        return main
    }

    /** The réflexes tile: the list screen it opens. */
    private fun tile(main: MainActivity): DetailActivity {
        main.findViewById<View>(R.id.llReflexe).performClick()
        return launch(DetailActivity::class.java, shadowOf(main).nextStartedActivity)
    }

    /** A screen opened with the intent DetailActivity.startActivity builds. */
    private fun screen(title: String, tag: String, data: String? = null): DetailActivity {
        // A plain Activity acts as the caller, so only the intent that
        // DetailActivity.startActivity builds matters.
        val from = launch(Activity::class.java)
        DetailActivity.startActivity(from, title, tag, data)
        return launch(DetailActivity::class.java, shadowOf(from).nextStartedActivity)
    }

    private fun rows(rv: RecyclerView) = (0 until rv.childCount).map { rv.getChildAt(it) }

    /**
     * Share goes through a chooser, and the text sits in the wrapped EXTRA_INTENT; reading it
     * consumes the next started activity.
     */
    private fun sharedText(activity: Activity): String? =
        shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)

    private fun latestMessage() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    /**
     * The spinner's entries, read from its adapter in order.
     */
    private fun items(spinner: Spinner) = (0 until spinner.adapter.count).map { spinner.adapter.getItem(it) }

    /** The screen's fragment loses its view and gets a new one, as a retained fragment does. */
    private fun rebuildView(activity: DetailActivity, tag: String) {
        // Detaching and then attaching destroys and recreates the fragment's view while the
        // fragment instance and its fields survive; commitNow applies each step at once.
        val fm = activity.supportFragmentManager
        val fragment = fm.findFragmentByTag(tag)!!
        fm.beginTransaction().detach(fragment).commitNow()
        fm.beginTransaction().attach(fragment).commitNow()
        settle()
    }

    /** Saves n quizzes whose right answer is "Rn". */
    private fun saveQuizzes(n: Int) = Prefs.saveData("Quiz", (1..n).map {
        // Quiz n has the right answer Rn, with choice id n*10+1, and a wrong answer Faux, with id
        // n*10+2; for example, n=2 gives choices 21 R2 and 22 Faux.
        Quiz(it, "R$it", "Question $it ?", listOf(ChoixReponsesItem(it * 10 + 1, "R$it"), ChoixReponsesItem(it * 10 + 2, "Faux")))
    })

    @Test
    fun tileListsTheRubricsAndQuizThenARubricShowsItsTips() {
        val list = tile(home())
        val lv = list.findViewById<ListView>(R.id.lvRubriqueReflex)
        assertEquals(listOf("Économiser l'eau", "Hygiène et santé", "Protéger le réseau", "QUIZ"),
            (0 until lv.adapter.count).map { (lv.adapter.getItem(it) as RubriqueBonReflexe).libelleRubriqueBonReflexe })

        // The click goes through the adapter's item id, as a tap would.
        lv.performItemClick(null, 0, lv.adapter.getItemId(0))
        val next = shadowOf(list).nextStartedActivity
        assertEquals("1", next.getStringExtra(DetailActivity.CURRENT_FRAGMENT_DATA))
        val detail = launch(DetailActivity::class.java, next)
        settle()
        assertEquals("Économiser l'eau", detail.text(R.id.tvTitle))
        val subs = rows(detail.findViewById(R.id.list_reflexe))
        assertEquals(listOf("Dans la cuisine", "Dans la salle de bain"), subs.map { it.findViewById<TextView>(R.id.reflexe_detail_titre).text.toString() })
        val html = String(Base64.decode(shadowOf(subs[1].findViewById<WebView>(R.id.reflex_detail_content)).lastLoadData.data, Base64.DEFAULT))
        assertEquals("<p>Préférez une douche courte à un bain.</p><p>Fermez le robinet pendant le brossage des dents.</p>", html)
    }

    @Test
    fun withoutSavedTipsTheyAreFetchedOneOpensAtATimeAndShareAsksTheEncoderWithoutUrl() {
        Stub.server
        val detail = screen("Économiser l'eau", ReflexDetailFragment.TAG, "1")
        val rv = detail.findViewById<RecyclerView>(R.id.list_reflexe)
        waitUntil { rv.adapter?.itemCount == 2 }
        waitUntil { Prefs.getData<String>("reflexeUrlId", String::class.java) == "121" }
        settle()
        val (kitchen, bath) = rows(rv)
        kitchen.findViewById<View>(R.id.ll_reflexe_detail_element).performClick()
        bath.findViewById<View>(R.id.ll_reflexe_detail_element).performClick()
        assertEquals(View.GONE, kitchen.findViewById<View>(R.id.reflex_detail_ll).visibility)
        assertEquals(View.VISIBLE, bath.findViewById<View>(R.id.reflex_detail_ll).visibility)

        kitchen.findViewById<View>(R.id.btreflexe_detail_button).performClick()
        assertEquals("http://partage.example/bon-reflexe/11", sharedText(detail))
        bath.findViewById<View>(R.id.btreflexe_detail_button).performClick()
        assertEquals(Stub.server.origin() + "/share/Bon%20Reflexe/121", sharedText(detail))
    }

    @Test
    fun theTipTheUserOpensStaysWithItsItemWhenRowsAreRecycledAndATipWithoutAdviceOrUrlBinds() {
        Stub.server
        // Thirty sub-rubrics of rubric 5; the first has no advice and no URL, so binding must cope
        // with both being missing.
        Prefs.saveData("AllBonReflexe", listOf(BonReflexe(5, (0 until 30).map {
            SousRubriqueBonReflexesDtoItem(if (it == 0) listOf() else listOf(ConseilItem("<p>Conseil $it</p>", 500 + it)),
                50 + it, "Cas $it", if (it == 0) null else "http://partage.example/$it")
        })))
        val detail = screen("Cas", ReflexDetailFragment.TAG, "5")
        // The same list opened from a push for the tip "Cas 1", as MainActivity shows it.
        Prefs.saveData("newPushId", 51)
        Prefs.saveData("pushIdRub", "5")
        // The fragment is replaced by one opened as if from a push for tip 51, Cas 1, which
        // therefore starts open.
        detail.supportFragmentManager.beginTransaction()
            .replace(R.id.detail_fragment, ReflexDetailFragment.newInstance("Cas", "5", true, "non")).commitNow()
        settle()
        val rv = detail.findViewById<RecyclerView>(R.id.list_reflexe)
        // The titles of the rows now on screen whose tip panel is visible.
        fun open() = rows(rv).filter { it.findViewById<View>(R.id.reflex_detail_ll).visibility == View.VISIBLE }
            .map { it.findViewById<TextView>(R.id.reflexe_detail_titre).text.toString() }
        assertEquals(listOf("Cas 1"), open())
        // Tapping Cas 0 moves the open state to that row.
        rows(rv)[0].findViewById<View>(R.id.ll_reflexe_detail_element).performClick()
        assertEquals(listOf("Cas 0"), open())
        // Scrolls 4000 px in 20 steps, settling after each so rows are recycled; Cas 0 is then off
        // screen, and no visible row may be open.
        repeat(20) { rv.scrollBy(0, 200); settle() }
        assertEquals(listOf<String>(), open())
        rv.scrollToPosition(0); settle()
        // Back at the top, Cas 0 is still the open row: the open state follows the item, not the
        // recycled view.
        assertEquals(listOf("Cas 0"), open())
    }

    @Test
    fun aRubricWithoutTipsSaysNoDetailWhenFetchedAndShowsNoneWhenSaved() {
        Stub.server
        val fetched = screen("Inconnue", ReflexDetailFragment.TAG, "9")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Aucun détail trouvé" }
        assertTrue(fetched.isFinishing)

        val saved = screen("Inconnue", ReflexDetailFragment.TAG, "9")
        assertEquals(0, saved.findViewById<RecyclerView>(R.id.list_reflexe).adapter!!.itemCount)
    }

    @Test
    fun tipsRecreatedAfterTheirFirstLoadWaitOnTheLiveScreenAndStayShown() {
        Stub.server
        val from = launch(Activity::class.java)
        DetailActivity.startActivity(from, "Économiser l'eau", ReflexDetailFragment.TAG, "1")
        val controller = Robolectric.buildActivity(DetailActivity::class.java, shadowOf(from).nextStartedActivity).also { opened += it }.setup()
        val rv = { controller.get().findViewById<RecyclerView>(R.id.list_reflexe) }
        waitUntil { rv().adapter?.itemCount == 2 }
        controller.recreate()
        // The dialog's context wraps an activity, and that base activity must be the recreated
        // one, not the destroyed one.
        assertSame(controller.get(), (ShadowDialog.getLatestDialog().context as ContextWrapper).baseContext)
        waitUntil { !ShadowDialog.getLatestDialog().isShowing }
        assertEquals(2, rv().adapter?.itemCount)
    }

    @Test
    fun offlineWithoutSavedTipsSaysSoAndCloses() {
        Stub.server
        setOnline(false)
        val detail = screen("Économiser l'eau", ReflexDetailFragment.TAG, "1")
        assertEquals("Vérifier votre connexion Internet", ShadowToast.getTextOfLatestToast())
        assertTrue(detail.isFinishing)
    }

    @Test
    fun plusOpensTheProposalWhichReachesTheServer() {
        val list = tile(home())
        list.findViewById<View>(R.id.addIcon).performClick()
        val next = shadowOf(list).nextStartedActivity
        assertEquals(PropositionAstuceFragment.TAG, next.getStringExtra(DetailActivity.CURRENT_FRAGMENT_TAG))
        val prop = launch(DetailActivity::class.java, next)
        settle()
        val cat = prop.findViewById<Spinner>(R.id.spCategorie)
        val sub = prop.findViewById<Spinner>(R.id.spSouCategorie)
        assertEquals(listOf("Dans la cuisine", "Dans la salle de bain"), items(sub))
        cat.setSelection(1); settle()
        assertEquals(listOf("Conserver l'eau", "Nettoyer les réservoirs"), items(sub))
        sub.setSelection(1); settle()

        val field = prop.findViewById<EditText>(R.id.etAstuce)
        field.setText("brouillon")
        prop.findViewById<View>(R.id.btAstuceClean).performClick()
        assertEquals("", field.text.toString())
        // nanoTime makes the text unique, so single picks this run's proposal among any the server
        // has kept.
        val tip = "Récupérez l'eau de pluie " + System.nanoTime()
        field.setText(tip)
        prop.findViewById<View>(R.id.btSendProp).performClick()
        assertEquals("Etes-vous certains de vouloir transmettre votre bon réflexe ?", latestMessage())
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { latestMessage() == "Votre réflexe a été soumis avec succès!!!" }
        val sent = Stub.server.proposals().single { it.get("astuce").asString == tip }
        assertEquals(2, sent.get("idRubriqueBonReflexeDto").asInt)
        assertEquals(22, sent.get("idCategorieBonReflexeDto").asInt)
        assertEquals("", field.text.toString())
    }

    @Test
    fun proposalChecksEachStopTheSendingAndAServerRefusalShowsTheErrorAlert() {
        Stub.server
        Prefs.saveData("RubriqueBonReflexe", listOf(RubriqueBonReflexe("", 7), RubriqueBonReflexe("Sans nom", 8), RubriqueBonReflexe("Inconnue", 9)))
        Prefs.saveData("AllBonReflexe", listOf(7 to "A", 8 to "", 9 to "B").map { (id, label) ->
            BonReflexe(id, listOf(SousRubriqueBonReflexesDtoItem(idSousRubrique = id * 10 + 1, sousRubrique = label)))
        })
        val prop = screen("Proposition", PropositionAstuceFragment.TAG)
        settle()
        val cat = prop.findViewById<Spinner>(R.id.spCategorie)
        val send = prop.findViewById<View>(R.id.btSendProp)
        val field = prop.findViewById<EditText>(R.id.etAstuce)
        send.performClick()
        assertEquals("Veuillez choisir une catégorie svp !!!", latestMessage())
        assertEquals("Veuillez saisir une astuce svp !", field.error.toString())

        field.setText("Une astuce")
        cat.setSelection(1); settle()
        send.performClick()
        assertEquals("Veuillez choisir une sous catégorie svp !!!", latestMessage())

        cat.setSelection(2); settle()
        send.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { latestMessage() == "Une erreur est survénu pendant la soumission de votre reflexe!!!" }
        assertEquals("Rubrique ou sous-rubrique inconnue", ShadowToast.getTextOfLatestToast())
        assertEquals("Une astuce", field.text.toString())

        setOnline(false)
        val before = ShadowAlertDialog.getLatestAlertDialog()
        send.performClick()
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(send.isEnabled)
    }

    @Test
    fun proposalWithoutSavedTipsOffersEverySubRubricAndARubricWithoutThemSendsNothing() {
        Stub.server
        Prefs.saveData("RubriqueBonReflexe", listOf(RubriqueBonReflexe("Économiser l'eau", 1), RubriqueBonReflexe("Inconnue", 9)))
        val prop = screen("Proposition", PropositionAstuceFragment.TAG)
        val sub = prop.findViewById<Spinner>(R.id.spSouCategorie)
        waitUntil { sub.adapter != null }
        settle()
        assertEquals(listOf("Dans la cuisine", "Dans la salle de bain"), items(sub))

        prop.findViewById<Spinner>(R.id.spCategorie).setSelection(1)
        waitUntil { sub.adapter.count == 0 }
        settle()
        prop.findViewById<EditText>(R.id.etAstuce).setText("Une astuce")
        prop.findViewById<View>(R.id.btSendProp).performClick()
        assertNotEquals("Etes-vous certains de vouloir transmettre votre bon réflexe ?", latestMessage())
        assertTrue(prop.findViewById<View>(R.id.btSendProp).isEnabled)
    }

    @Test
    fun aSubRubricAnswerAfterTheProposalScreenClosedIsDropped() {
        Stub.server
        Prefs.saveData("RubriqueBonReflexe", listOf(RubriqueBonReflexe("Économiser l'eau", 1)))
        // The block opens the proposal screen with rubric 1 saved and destroys it at once;
        // answeredAfter(1) receives that block.
        answeredAfter(1) {
            screen("Proposition", PropositionAstuceFragment.TAG)
            settle()
            // The controller is removed from opened so closeAll does not destroy it again.
            opened.removeAt(opened.size - 1).pause().stop().destroy()
        }
    }

    /** Answers the three questions shown, reading each one and picking its right or a wrong answer. */
    private fun play(quiz: Activity, right: Boolean): List<String> {
        // Reads the shown question and finds its answer among the saved quizzes. It picks the
        // first choice whose label contains that answer, or the first that does not for a wrong
        // round, then checks for the Bravo or Désolé toast after Next. Returns the three questions
        // asked.
        val all = Prefs.getData<List<Quiz>>("Quiz", object : TypeToken<List<Quiz>>() {}.type)!!
        return (1..3).map { n ->
            assertEquals("Question N°$n /3", quiz.text(R.id.tvQuizTitre))
            val question = quiz.text(R.id.tvQuizQuestion)
            val answer = all.single { it.question == question }.reponse!!
            val lv = quiz.findViewById<ListView>(R.id.lvQuizProposRep)
            // Uses contains rather than equals; with right=false it takes the first choice whose
            // label lacks the answer.
            val pick = (0 until lv.adapter.count).first { (lv.adapter.getItem(it) as ChoixReponsesItem).libelleResponse!!.contains(answer) == right }
            lv.performItemClick(lv.getChildAt(pick), pick, 0)
            quiz.findViewById<View>(R.id.btQuizNext).performClick()
            assertEquals(if (right) "Bravo !" else "Désolé!", ShadowToast.getTextOfLatestToast())
            // The next question appears after a posted delay, which 2000 ms covers.
            settle(2000)
            question
        }
    }

    @Test
    fun quizRowFetchesTheQuizThenARoundScoresRightAndARestartedRoundWrong() {
        val main = home()
        Prefs.clearData("Quiz")
        val list = tile(main)
        val lv = list.findViewById<ListView>(R.id.lvRubriqueReflex)
        lv.performItemClick(null, 3, 0)
        waitUntil { shadowOf(list).peekNextStartedActivity() != null }
        val quiz = launch(DetailActivity::class.java, shadowOf(list).nextStartedActivity)
        settle()

        val asked = play(quiz, right = true)
        assertEquals(3, asked.toSet().size)
        assertEquals("Réponse(s) trouvée(s):3 / 3", quiz.text(R.id.tvQuizQuestion))
        assertEquals(View.VISIBLE, quiz.findViewById<View>(R.id.tvQuizRemarqGood).visibility)
        val results = quiz.findViewById<ListView>(R.id.lvQuizRep).adapter
        assertEquals(asked, (0 until results.count).map { (results.getItem(it) as Quiz).question })

        quiz.findViewById<View>(R.id.btnQuizRestart).performClick()
        settle()
        play(quiz, right = false)
        assertEquals("Réponse(s) trouvée(s):0 / 3", quiz.text(R.id.tvQuizQuestion))
        assertEquals(View.VISIBLE, quiz.findViewById<View>(R.id.tvQuizRemarqBad).visibility)
        quiz.findViewById<View>(R.id.btQuizEnd).performClick()
        assertTrue(quiz.isFinishing)
    }

    @Test
    fun quizScreenWithoutSavedQuizFetchesItsOwnAndQuitCloses() {
        Stub.server
        val quiz = screen("Quiz", QuizFragment.TAG)
        waitUntil { quiz.text(R.id.tvQuizTitre) == "Question N°1 /3" }
        quiz.findViewById<View>(R.id.btnQuizQuit).performClick()
        assertTrue(quiz.isFinishing)
    }

    @Test
    fun aRebuiltQuizViewKeepsItsQuestionAndANextTappedTwiceMovesOnOnce() {
        saveQuizzes(4)
        val quiz = screen("Quiz", QuizFragment.TAG)
        settle()
        val first = quiz.text(R.id.tvQuizQuestion)
        rebuildView(quiz, QuizFragment.TAG)
        assertEquals("Question N°1 /3", quiz.text(R.id.tvQuizTitre))
        assertEquals(first, quiz.text(R.id.tvQuizQuestion))

        val next = quiz.findViewById<View>(R.id.btQuizNext)
        next.performClick()
        next.performClick()
        settle(2000)
        assertEquals("Question N°2 /3", quiz.text(R.id.tvQuizTitre))
    }

    @Test
    fun leavingTheQuizRightAfterTheLastAnswerIsQuiet() {
        saveQuizzes(3)
        val quiz = screen("Quiz", QuizFragment.TAG)
        settle()
        val next = quiz.findViewById<View>(R.id.btQuizNext)
        repeat(2) { next.performClick(); settle(2000) }
        assertEquals("Question N°3 /3", quiz.text(R.id.tvQuizTitre))
        next.performClick()
        quiz.onBackPressed()
        // Removed from opened because this test destroys it itself.
        opened.removeAt(opened.lastIndex).pause().stop().destroy()
        settle(2000)
        assertTrue(quiz.isDestroyed)
    }

    @Test
    fun aRebuiltRubricListShowsOneQuizRowAndAQuizThatCannotOpenLeavesTheListUsable() {
        Stub.server
        Prefs.saveData("RubriqueBonReflexe", listOf(RubriqueBonReflexe("Économiser l'eau", 1), RubriqueBonReflexe("Hygiène et santé", 2)))
        val list = screen("Réflexes", ReflexeFragment.TAG)
        rebuildView(list, ReflexeFragment.TAG)
        val lv = list.findViewById<ListView>(R.id.lvRubriqueReflex)
        assertEquals(listOf("Économiser l'eau", "Hygiène et santé", "QUIZ"),
            (0 until lv.adapter.count).map { (lv.adapter.getItem(it) as RubriqueBonReflexe).libelleRubriqueBonReflexe })

        setOnline(false)
        lv.performItemClick(null, 2, 0)
        assertEquals("Aucun quiz disponible!", ShadowToast.getTextOfLatestToast())
        assertTrue(lv.isEnabled)

        setOnline(true)
        val origin = Stub.server.origin()
        // ServerSocket(0) takes a free port and closes it again, so nothing listens there when
        // sodeci.server points requests at it.
        System.setProperty("sodeci.server", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        try {
            lv.performItemClick(null, 2, 0)
            waitUntil { ShadowToast.getTextOfLatestToast() == "Serveur indisponible pour le moment!" }
        } finally {
            // Restored in finally, so later tests reach the server again.
            System.setProperty("sodeci.server", origin)
        }
        assertTrue(lv.isEnabled)
    }

    @Test
    @Config(qualifiers = "large")
    fun largeScreenShowsTheLargeList() {
        val list = tile(home())
        val lv = list.findViewById<ListView>(R.id.lvRubriqueReflexLarge)
        assertEquals(4, lv.adapter.count)
        lv.performItemClick(null, 3, 0)
        assertEquals(QuizFragment.TAG, shadowOf(list).nextStartedActivity.getStringExtra(DetailActivity.CURRENT_FRAGMENT_TAG))
    }
}
