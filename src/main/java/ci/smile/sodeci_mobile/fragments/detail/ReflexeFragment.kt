/*
 * A fragment that lists rubrics read from the local Prefs cache, adds a quiz row at the end, and
 * opens a detail or quiz screen through DetailActivity when a row is tapped. Data flows from
 * onCreate, which reads the cached rubrics and quizzes, to onViewCreated, which passes the rubrics
 * to setAdpter to fill the lists and attach click handlers. A tap disables the list until onResume
 * or a failed quiz load enables it again. When no quizzes are cached, getAllQuiz fetches them over
 * Volley and stores them in Prefs before opening the quiz. Between onStart and onStop the fragment
 * also receives SendClickEvent messages from EventBus.
 */
package ci.smile.sodeci_mobile.fragments.detail

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.Toast

import ci.smile.sodeci_mobile.Adapters.RubriqueReflexeAdpter
import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.activities.DetailActivity
import ci.smile.sodeci_mobile.bus.SendClickEvent
import ci.smile.sodeci_mobile.entities.Quiz
import ci.smile.sodeci_mobile.entities.RubriqueBonReflexe
import ci.smile.sodeci_mobile.entities.requests.DataQuiz
import ci.smile.sodeci_mobile.entities.requests.DataRubriqueBonReflexe
import ci.smile.sodeci_mobile.interfaces.RequestCallback
import ci.smile.sodeci_mobile.requests.BonReflexeRequest
import ci.smile.sodeci_mobile.requests.QuizRequest
import ci.smile.sodeci_mobile.singleton.VolleySingleton
import ci.smile.sodeci_mobile.utils.isNetworkAvailable
import ci.smile.sodeci_mobile.utils.Prefs
import ci.smile.sodeci_mobile.utils.Util
import ci.smile.sodeci_mobile.views.NonScrollListView

import com.android.volley.RequestQueue
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.orhanobut.logger.Logger

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ReflexeFragment : Fragment() {

    /**
     * Created in onCreate and created again in getAllQuiz, both times from the shared
     * VolleySingleton queue.
     */
    private var queue: RequestQueue? = null
    private var quizRequest: QuizRequest? = null
    private var rubriqueDetailRequest: BonReflexeRequest? = null
    /**
     * Read from Prefs only in onCreate. Null or empty means the quiz path in setAdpter must call
     * getAllQuiz before a quiz can open.
     */
    private var savedQuiz: MutableList<Quiz>? = mutableListOf()
    /**
     * Gson needs these runtime generic types to rebuild the cached JSON as typed lists in
     * Prefs.getData.
     */
    val quizType = object : TypeToken<Collection<Quiz>>() {}.type
    val rubriqueType = object : TypeToken<Collection<RubriqueBonReflexe>>() {}.type
    private var rubriqueBonReflexeList = mutableListOf<RubriqueBonReflexe>()
    /**
     * Filled in onCreate from the "RubriqueBonReflexe" key that getAllReflex writes. Because
     * retainInstance is set, it survives configuration changes.
     */
    private var rubriqueBonReflexeSaved: MutableList<RubriqueBonReflexe>? = mutableListOf()
    var waitDialog: ProgressDialog? = null
    var currentContext: Context? = null

    /**
     * Runs on the main thread, so it can start an activity directly. Only the "addAction" message
     * is handled and all other messages are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: SendClickEvent) {
        if (event.message == "addAction") {
            DetailActivity.startActivity(context as Context, "Proposition", PropositionAstuceFragment.TAG)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_reflexe, container, false)


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The list is built only from the cache loaded in onCreate. With no cached rubrics, the
        // host activity is closed. A copy is passed so the quiz entry is not added to the retained
        // list again each time the view is rebuilt.
        if (!rubriqueBonReflexeSaved.isNullOrEmpty()) {
            setAdpter(rubriqueBonReflexeSaved!!.toMutableList())
        }
        else{
            activity?.finish()
        }

    }

    /**
     * Shows a wait dialog and fetches every rubric when the device is online. Offline, it loads
     * the cached list and passes it to setAdpter, and does nothing when the cache is empty.
     */
    private fun getAllReflex() {

        // currentContext must already be set by onCreate, or this throws.
        waitDialog = Util.WaitDialog(currentContext!!, "Chargement des rubriques en cours ...")

        if (activity?.isNetworkAvailable() == true){
            waitDialog?.show()

            // The request body holds one rubric with a null id together with the literal "1".
            val reflexe = DataRubriqueBonReflexe(mutableListOf( RubriqueBonReflexe(idRubriqueBonReflexe = null)),"1")
            rubriqueDetailRequest?.getAllRubriqueBonReflexe(reflexe, object : RequestCallback<RubriqueBonReflexe> {
                override fun onSuccess(message: String, item: RubriqueBonReflexe?, items: List<RubriqueBonReflexe>?, count: Int) {
                    waitDialog?.dismiss()
                    if (items != null) {
                        for (rubriqueReflexe in items) {
                            Logger.json(Gson().toJson(rubriqueReflexe))
                            Log.d("XXXX",Gson().toJson(rubriqueReflexe))
                        }
                    }

                    // A non-empty result is cached under the same key that onCreate reads, so
                    // later views can be built without the network.
                    if (items!!.isNotEmpty()) {
                        rubriqueBonReflexeList = items.toMutableList()
                        Prefs.saveData("RubriqueBonReflexe", rubriqueBonReflexeList)
                        setAdpter(rubriqueBonReflexeList)
                    } else {
                        Toast.makeText(currentContext, "Aucune rubrique disponible", Toast.LENGTH_LONG).show()
                    }
                }

                override fun onError(err: String) {
                    waitDialog?.dismiss()
                    when {
                        // The error text is matched without regard to case. A message containing
                        // "vide" gets the "no reflex" toast, and any other error is reported as
                        // the server being down.
                        err.toLowerCase().contains("vide") -> Toast.makeText(currentContext, "Aucun Reflexe disponible !", Toast.LENGTH_SHORT).show()
                        else -> Toast.makeText(currentContext, "Serveur indisponible", Toast.LENGTH_SHORT).show()
                    }
                }
            })
        }
        else{
            Prefs.getData<MutableList<RubriqueBonReflexe>>("RubriqueBonReflexe", rubriqueType)?.let { setAdpter(it) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // context is read here, so this runs only after the fragment is attached.
        Log.d("contextF",context.toString())

        currentContext = context
        queue = VolleySingleton.getInstance(context!!).requestQueue
        rubriqueDetailRequest = BonReflexeRequest(queue!!, context!!)
        // Keeps this instance, and the lists read below, across configuration changes, so
        // onViewCreated can rebuild the view from the same cached data.
        retainInstance = true
        rubriqueBonReflexeSaved = Prefs.getData("RubriqueBonReflexe", rubriqueType)

        savedQuiz = Prefs.getData("Quiz", quizType)
    }

    /**
     * Changes the list it receives, because the quiz row is added to it directly. Both list views
     * share one adapter. Whichever of them the layout contains gets the adapter and a listener,
     * and a missing one is skipped through the safe calls.
     */
    fun setAdpter(rubriqueList: MutableList<RubriqueBonReflexe>) {
        Log.d("contextS",currentContext.toString())
        // The quiz entry is always appended as the last item
        rubriqueList.add(RubriqueBonReflexe("QUIZ", 0))
        val adapter = RubriqueReflexeAdpter(currentContext!!, rubriqueList)
        view?.findViewById<NonScrollListView>(R.id.lvRubriqueReflex)?.adapter=adapter
        view?.findViewById<ListView>(R.id.lvRubriqueReflexLarge)?.adapter=adapter
        // The list is disabled on the first tap so a quick second tap cannot launch a second
        // screen. onResume enables it again when the user comes back, and a quiz that cannot be
        // opened enables it at once.
        view?.findViewById<NonScrollListView>(R.id.lvRubriqueReflex)?.setOnItemClickListener { _, _, position, id ->
            view?.findViewById<NonScrollListView>(R.id.lvRubriqueReflex)?.isEnabled =false

            // The last position is always the quiz row added above. With 4 rubrics, for example,
            // the list holds 5 items and position 4 opens the quiz.
            if (position == rubriqueList.size - 1) {
                // Quizzes are fetched only when none are cached. Otherwise the quiz screen opens
                // with no network call.
                if (savedQuiz.isNullOrEmpty()) {
                    getAllQuiz()
                } else {
                    DetailActivity.startActivity(currentContext!!, "Quiz", QuizFragment.TAG, "")
                }
            } else {

                var rubriqueTitle = rubriqueList[position].libelleRubriqueBonReflexe

                // Long titles are cut to 27 characters plus "..." so they never exceed 30. A
                // 35-character title therefore becomes 30 characters.
                if (rubriqueTitle!!.length > 30){
                    rubriqueTitle = rubriqueTitle.substring(0,27)+"..."
                }

                // The rubric is identified by the row id the adapter reports, passed as a string,
                // and not by its position.
                DetailActivity.startActivity(currentContext!!, rubriqueTitle, ReflexDetailFragment.TAG,id.toString())
            }

        }

        // Every tap on the large list goes to the quiz path, whatever row was tapped.
        view?.findViewById<ListView>(R.id.lvRubriqueReflexLarge)?.setOnItemClickListener { _, _, _, _ ->
            view?.findViewById<ListView>(R.id.lvRubriqueReflexLarge)?.isEnabled =false

            if (savedQuiz.isNullOrEmpty()) {
                getAllQuiz()
            } else {
                DetailActivity.startActivity(currentContext!!, "Quiz", QuizFragment.TAG, "")
            }

        }
    }


    /**
     * Any path that does not open a new screen enables both lists again. Otherwise they would stay
     * disabled after the first tap.
     */
    private fun getAllQuiz() {
        if (activity!!.isNetworkAvailable()) {
            queue = VolleySingleton.getInstance(context!!).requestQueue
            // A new QuizRequest is built on each call from the shared queue.
            quizRequest = QuizRequest(queue!!, context!!)
            val waitDialog = Util.WaitDialog(context!!, "Chargement des questionnaires en cours...")
            waitDialog.show()
            val quiz = DataQuiz(mutableListOf((Quiz(null))))

            quizRequest?.get(quiz, object : RequestCallback<Quiz> {
                override fun onSuccess(message: String, item: Quiz?, items: List<Quiz>?, count: Int) {
                    waitDialog.dismiss()
                    if (items != null) {
                        for (quiz in items) {
                            Logger.json(Gson().toJson(quiz))
                            Log.d("XXXX",Gson().toJson(quiz))
                        }
                    }
                    if (items!!.isNotEmpty()) {
                        // The fetched list is cached for later use. savedQuiz is not changed here,
                        // and the quiz screen opens at once.
                        Prefs.saveData("Quiz", items)
                        DetailActivity.startActivity(currentContext!!, "Quiz", QuizFragment.TAG, "")
                    } else {
                        Util.showToatFromCenter(activity!!, "Aucun Quiz disponible actuellement !!!", Toast.LENGTH_SHORT)
                        view?.findViewById<NonScrollListView>(R.id.lvRubriqueReflex)?.isEnabled =true
                        view?.findViewById<ListView>(R.id.lvRubriqueReflexLarge)?.isEnabled =true
                    }
                }

                override fun onError(err: String) {
                    waitDialog.dismiss()
                    when {
                        err.toLowerCase().contains("vide") -> Util.showToatFromCenter(activity!!, "Aucun quiz disponible pour le moment", Toast.LENGTH_SHORT)
                        else -> {
                            // When a server error occurs and quizzes are cached, the quiz screen
                            // opens with the extra flag set to true. With no cache, only a toast
                            // is shown.
                            if (savedQuiz.isNullOrEmpty()) {
                                Util.showToatFromCenter(activity!!, "Serveur indisponible pour le moment!", Toast.LENGTH_SHORT)
                            }
                            else{
                                DetailActivity.startActivity(currentContext!!, "Quiz", QuizFragment.TAG,"",true)
                            }
                        }
                    }
                    view?.findViewById<NonScrollListView>(R.id.lvRubriqueReflex)?.isEnabled =true
                    view?.findViewById<ListView>(R.id.lvRubriqueReflexLarge)?.isEnabled =true
                }
            })

        } else {
            if (savedQuiz.isNullOrEmpty()) {
                Util.showToatFromCenter(activity!!, "Aucun quiz disponible!", Toast.LENGTH_SHORT)
                view?.findViewById<NonScrollListView>(R.id.lvRubriqueReflex)?.isEnabled =true
                view?.findViewById<ListView>(R.id.lvRubriqueReflexLarge)?.isEnabled =true
            }
            else{
                // Offline with cached quizzes, the quiz screen opens with the flag set to false,
                // unlike the error path above.
                DetailActivity.startActivity(currentContext!!, "Quiz", QuizFragment.TAG, "", false)
            }

        }
    }

    override fun onStart() {
        super.onStart()
        // Register and unregister are paired across onStart and onStop, so events arrive only
        // while the fragment is started and it is never registered twice.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }


    /**
     * Enables both lists again after a tap disabled them, once the user comes back from the screen
     * that was opened.
     */
    override fun onResume() {
        super.onResume()
        view?.findViewById<NonScrollListView>(R.id.lvRubriqueReflex)?.isEnabled =true
        view?.findViewById<ListView>(R.id.lvRubriqueReflexLarge)?.isEnabled =true
    }


    companion object {
        var TITLE = "Reflexe"
            private set
        var TAG_TITLE = "type"
            private set
        /**
         * The title is stored in the arguments under the "type" key. When no value is given, the
         * default is "Home".
         */
        fun newInstance(title: String? = "Home"): ReflexeFragment {
            val fragment = ReflexeFragment()
            val bundle = Bundle()
            bundle.putString(TAG_TITLE, title)
            fragment.arguments = bundle
            return fragment
        }

        /**
         * Uses the class's fully qualified name, so it is unique among fragment tags.
         */
        val TAG = ReflexeFragment::class.java.canonicalName

    }

}
