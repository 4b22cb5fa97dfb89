/*
 * Runs a three-question quiz. The question list comes from the Prefs cache or, when that is
 * missing or empty and the network is up, from QuizRequest, whose result is cached for the next
 * time. generateNextQuiz draws a random index not yet used in the round, records it in
 * listRepAlreadyShow and sets currentQuiz, and setAdpater then draws that question and stores the
 * tapped proposal in response, so a draw must come before each display. The Next button scores
 * response against currentQuiz and, after a two-second delay, shows either the next question or
 * the round's results. The round counters and the list of shown indices are cleared by the Restart
 * button.
 */
package ci.smile.sodeci_mobile.fragments.detail

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import ci.smile.sodeci_mobile.Adapters.QuizResponseAdpter
import ci.smile.sodeci_mobile.Adapters.QuizResultatAdapter
import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.entities.ChoixReponsesItem
import ci.smile.sodeci_mobile.entities.Quiz
import ci.smile.sodeci_mobile.entities.requests.DataQuiz
import ci.smile.sodeci_mobile.interfaces.RequestCallback
import ci.smile.sodeci_mobile.requests.QuizRequest
import ci.smile.sodeci_mobile.singleton.VolleySingleton
import ci.smile.sodeci_mobile.utils.Prefs
import ci.smile.sodeci_mobile.utils.Util
import ci.smile.sodeci_mobile.utils.isNetworkAvailable
import ci.smile.sodeci_mobile.views.FontAwesomeTextView
import ci.smile.sodeci_mobile.views.NonScrollListView
import com.android.volley.RequestQueue
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.orhanobut.logger.Logger
import java.lang.reflect.Type

class QuizFragment : Fragment() {


    companion object {
        val TITLE = "Quiz"
        val TAG_TITLE = "type"
        val TAG = QuizFragment::class.java.canonicalName

        /**
         * The title is stored under TAG_TITLE and defaults to "Home"; an explicit null is stored
         * as null.
         */
        fun newInstance(title: String? = "Home"): QuizFragment {
            val fragment = QuizFragment()
            val bundle = Bundle()
            bundle.putString(TAG_TITLE, title)
            fragment.arguments = bundle

            return fragment
        }
    }

    /**
     * currentQuestion counts the questions drawn in the current round and appears in the title as
     * "Question N°x /3"; currentPoint counts the correct answers in that round.
     */
    var currentQuiz: Quiz? = null
    var currentQuestion: Int = 0
    var currentPoint: Int = 0

    private var quizMutableIterator: ListIterator<Quiz>? = null

    private var queue: RequestQueue? = null
    private var quizRequest: QuizRequest? = null

    var quizList: MutableList<Quiz> = mutableListOf()
    /**
     * Position in quizList of currentQuiz, set by generateNextQuiz.
     */
    private var currentIndex: Int = 0

    /**
     * Gson reflection type used by Prefs.getData to rebuild the cached list of Quiz objects.
     */
    val quizType: Type = object : TypeToken<Collection<Quiz>>() {}.type
    private var savedQuiz: List<Quiz>? = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cache is read once per instance, and retainInstance keeps this instance and its
        // fields across configuration changes.
        savedQuiz = Prefs.getData("Quiz", quizType)
        retainInstance = true

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_quiz, container, false)

    }

    /**
     * Text of the proposal last tapped for the question on screen; it is cleared after each Next
     * click.
     */
    var response = ""

    /**
     * Indices into quizList already shown in this round, in display order. Its size drives the
     * round: below 3 another question is drawn, and at 3 the results are shown.
     */
    var listRepAlreadyShow: MutableList<Int>? = mutableListOf()

    /**
     * True while a Next click waits for its delayed display, so a second click cannot score the
     * question not yet shown.
     */
    private var nextPending = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        view.findViewById<Button>(R.id.btQuizNext).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // Clicks are ignored while no question is loaded or while a delayed display is
                // pending.
                if (currentQuiz != null && !nextPending) {
                    // This is a substring test, not equality. For example, if reponse is "12" and
                    // the tapped text is "120", the answer still counts as correct. A null reponse
                    // is compared as the text "null".
                    if (response.contains(currentQuiz?.reponse.toString())) {
                        currentPoint++
                        val toast = Toast.makeText(
                            this@QuizFragment.context,
                            "Bravo !",
                            Toast.LENGTH_SHORT
                        )
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0)
                        toast.show()
                    } else {
                        val toast = Toast.makeText(
                            this@QuizFragment.context,
                            "Désolé!",
                            Toast.LENGTH_SHORT
                        )
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0)
                        toast.show()
                    }
                    // Cleared so the next question cannot be scored with the previous choice.
                    response = ""

                    // The next question is drawn at once, so currentQuiz already points to it, but
                    // it is only drawn on screen after the delay that lets the toast be seen. With
                    // fewer than 3 quizzes in the list, neither branch runs, so the screen moves
                    // neither to another question nor to the results.
                    if (listRepAlreadyShow?.size!! < 3 && quizList.size >= 3) {
                        generateNextQuiz()
                        nextPending = true
                        Handler().postDelayed(
                            object : Runnable {
                                override fun run() {
                                    nextPending = false
                                    // Shows the question drawn just before the delay started.
                                    setAdpater(currentQuiz!!)
                                }
                            },
                            2000 // value in milliseconds
                        )
                    } else if (listRepAlreadyShow?.size == 3) {

                        // Reached after the third answer. For example, after the first Next the
                        // size is 1, so another question is drawn, and after the third Next the
                        // size is 3, so this branch runs.
                        nextPending = true
                        Handler().postDelayed(
                            object : Runnable {
                                override fun run() {
                                    nextPending = false
                                    // The user may have left during the delay.
                                    if (!isAdded) return
                                    view.findViewById<TextView>(R.id.tvQuizTitre).text = "Résultat du questionnaire"
                                    // The score is shown out of a fixed 3, matching the number of
                                    // questions in a round.
                                    view.findViewById<TextView>(R.id.tvQuizQuestion).text = "Réponse(s) trouvée(s):$currentPoint / 3"

                                    view.findViewById<TextView>(R.id.tvQuizResponsLibel).text = "Les bonnes réponses"

                                    val qrIcon = view.findViewById<ImageView>(R.id.ivQuizIcon)
                                    qrIcon?.visibility = View.GONE

                                    val btnQiuzEnd = view.findViewById<Button>(R.id.btQuizEnd)
                                    btnQiuzEnd?.visibility = View.VISIBLE

                                    val btnQiuzNext = view.findViewById<Button>(R.id.btQuizNext)
                                    btnQiuzNext?.visibility = View.GONE

                                    val btnQiuzQuit = view.findViewById<Button>(R.id.btnQuizQuit)
                                    btnQiuzQuit?.visibility = View.GONE

                                    val retartQuiz = view.findViewById<Button>(R.id.btnQuizRestart)
                                    retartQuiz?.visibility = View.VISIBLE
                                    // Restart brings back the question layout and clears the round
                                    // state before drawing a new first question. The same quizList
                                    // is used again, so questions from the last round can come up
                                    // again.
                                    view.findViewById<Button>(R.id.btnQuizRestart)?.setOnClickListener(object : View.OnClickListener {
                                        override fun onClick(v: View?) {

                                            view.findViewById<TextView>(R.id.tvQuizQuestion).setTextColor(Color.RED)
                                            view.findViewById<Button>(R.id.btQuizEnd)?.visibility = View.GONE
                                            view.findViewById<Button>(R.id.btQuizNext)?.visibility = View.VISIBLE
                                            view.findViewById<Button>(R.id.btnQuizQuit)?.visibility = View.VISIBLE
                                            view.findViewById<Button>(R.id.btnQuizRestart)?.visibility = View.GONE
                                            view.findViewById<ImageView>(R.id.ivQuizIcon)?.visibility = View.VISIBLE
                                            view.findViewById<TextView>(R.id.tvQuizRemarqBad)?.visibility = View.GONE
                                            view.findViewById<TextView>(R.id.tvQuizRemarqGood).visibility = View.GONE
                                            view.findViewById<TextView>(R.id.tvQuizRemarqMedium).visibility = View.GONE
                                            view.findViewById<NonScrollListView>(R.id.lvQuizRep).visibility = View.GONE
                                            view.findViewById<ImageView>(R.id.ivQuiz).visibility = View.GONE
                                            view.findViewById<NonScrollListView>(R.id.lvQuizProposRep).visibility = View.VISIBLE
                                            listRepAlreadyShow = mutableListOf()
                                            currentQuestion = 0
                                            currentPoint = 0
                                            generateNextQuiz()
                                            setAdpater(currentQuiz!!)

                                        }
                                    })

                                    // Collects the quizzes of this round in the order they were
                                    // shown, for the results list.
                                    val result = mutableListOf<Quiz>()
                                    listRepAlreadyShow?.forEach {
                                        result.add(quizList[it])
                                    }


                                    // Three correct answers get the glad image and remark, two get
                                    // the medium one, and zero or one get the bad one.
                                    if (currentPoint == 3) {
                                        view.findViewById<ImageView>(R.id.ivQuiz).setImageDrawable(resources.getDrawable(R.drawable.emoji_glad))
                                        view.findViewById<TextView>(R.id.tvQuizRemarqGood).visibility = View.VISIBLE
                                    } else if (currentPoint == 2) {
                                        view.findViewById<ImageView>(R.id.ivQuiz).setImageDrawable(resources.getDrawable(R.drawable.emodji_sad))
                                        view.findViewById<TextView>(R.id.tvQuizRemarqMedium).visibility = View.VISIBLE
                                    } else {
                                        view.findViewById<ImageView>(R.id.ivQuiz).setImageDrawable(resources.getDrawable(R.drawable.emoji_bad))
                                        view.findViewById<TextView>(R.id.tvQuizRemarqBad).visibility = View.VISIBLE
                                    }
                                    view.findViewById<ImageView>(R.id.ivQuiz).visibility = View.VISIBLE

                                    view.findViewById<NonScrollListView>(R.id.lvQuizProposRep).visibility = View.GONE
                                    // The results list takes the place of the proposals list in
                                    // the same area of the layout.
                                    val adapter = QuizResultatAdapter(result)
                                    view.findViewById<NonScrollListView>(R.id.lvQuizRep).adapter = adapter
                                    view.findViewById<NonScrollListView>(R.id.lvQuizRep).visibility = View.VISIBLE


                                    // End closes the whole hosting activity, not just this
                                    // fragment.
                                    view.findViewById<Button>(R.id.btQuizEnd).setOnClickListener(
                                        object : View.OnClickListener {
                                            override fun onClick(v: View?) {
                                                activity?.finish()
                                            }
                                        }
                                    )
                                }
                            },
                            2000 // value in milliseconds
                        )

                    }

                }
            }
        })

        view.findViewById<Button>(R.id.btnQuizQuit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Quit also closes the hosting activity, at any point in the round.
                activity?.finish()
            }
        })

        // A view rebuilt by the retained instance shows the question already drawn. Otherwise
        // quizzes cached in Prefs take precedence, and the network is only asked when the cache is
        // missing or empty. The cast relies on the stored list being mutable.
        if (currentQuiz != null) {
            setAdpater(currentQuiz!!)
        } else if (savedQuiz != null && savedQuiz!!.isNotEmpty()) {
            quizList = savedQuiz as MutableList<Quiz>

            generateNextQuiz()

            setAdpater(currentQuiz!!)

        } else {

            // With no cache and no network, nothing is requested and no question is shown.
            if (activity!!.isNetworkAvailable()) {

                val context = requireContext()

                // The request queue and QuizRequest are created only on this path, so both stay
                // null when the cache is used.
                queue = VolleySingleton.getInstance(context).requestQueue
                quizRequest = QuizRequest(queue!!, context)
                val wainting = Util.WaitDialog(context, "Chargement des questionnaires en cours...")
                wainting.show()
                // The wait dialog is dismissed in both callbacks, so it stays open until the
                // request succeeds or fails.
                quizRequest?.get(DataQuiz(mutableListOf(Quiz(null))), object : RequestCallback<Quiz> {

                    override fun onSuccess(message: String, item: Quiz?, items: List<Quiz>?, count: Int) {

                        wainting.dismiss()

                        // Each received quiz is logged as JSON, through Logger and through Log
                        // with the tag "XXXX".
                        items?.forEach {
                            Logger.json(Gson().toJson(it))
                            Log.d("XXXX", Gson().toJson(it))
                        }


                        // A non-empty result is saved under the same "Quiz" key that onCreate
                        // reads, so the next new instance uses the cache and skips the network.
                        if (items!!.isNotEmpty()) {
                            Prefs.saveData("Quiz", items)
                            quizList = items.toMutableList()

                            generateNextQuiz()

                            setAdpater(currentQuiz!!)

                        } else {
                            // An empty result only shows a toast, and the quiz screen stays
                            // without a question.
                            Toast.makeText(
                                this@QuizFragment.context,
                                "Aucun Quiz disponible actuellement !!!",
                                Toast.LENGTH_SHORT
                            ).show()
                        }

                    }

                    override fun onError(message: String) {
                        wainting.dismiss()

                        // The error message from the request is shown to the user as a toast.
                        Toast.makeText(this@QuizFragment.context, message, Toast.LENGTH_SHORT).show()
                    }

                })

            }
        }

    }

    /**
     * Picks a random index and draws again while it is already in listRepAlreadyShow, so no
     * question repeats within a round. It then records the index, advances currentQuestion and
     * sets currentQuiz.
     */
    fun generateNextQuiz() {
        var rand = false
        while (!rand) {
            currentIndex = Util.rand(0, quizList.size)
            if (listRepAlreadyShow!!.contains(currentIndex)) {

            } else {
                rand = true
            }
        }
        // Keeps currentQuestion equal to the size of listRepAlreadyShow within a round, since both
        // go up together here and are both reset on Restart.
        listRepAlreadyShow?.add(currentIndex)

        currentQuestion++
        currentQuiz = quizList[currentIndex]
    }

    /**
     * Puts the question and its number on screen, binds its proposals to the list and installs the
     * tap handler that fills response. It reads view, so it does nothing visible while no view
     * exists.
     */
    @SuppressLint("ResourceType")
    fun setAdpater(quiz: Quiz) {

        view?.findViewById<TextView>(R.id.tvQuizQuestion)?.text = quiz.question
        view?.findViewById<TextView>(R.id.tvQuizTitre)?.text = "Question N°$currentQuestion /3"
        // The proposals list is cast to MutableList for QuizResponseAdpter.
        val adpter = QuizResponseAdpter(quiz.choixReponses as MutableList<ChoixReponsesItem>)
        view?.findViewById<NonScrollListView>(R.id.lvQuizProposRep)?.adapter = adpter


        view?.findViewById<NonScrollListView>(R.id.lvQuizProposRep)?.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                // A later tap replaces the earlier choice, so only the last tapped proposal is
                // scored.
                response = quiz.choixReponses!![position].libelleResponse.toString()

                // The tapped row gets the green background and its check icon, which marks it as
                // the selected answer.
                val opts = view.findViewById<LinearLayout>(R.id.llQuizProp)
                opts.background = Drawable.createFromXml(this@QuizFragment.resources, resources.getXml(R.drawable.green_choice_link_with_corner))
                view.findViewById<FontAwesomeTextView>(R.id.iconQuizProp).visibility = View.VISIBLE

                Log.d("Choix = ", response)
                // count is the adapter's item count, and getChildAt looks up each row among the
                // list's child views by that same position.
                val count = this@QuizFragment.view!!.findViewById<NonScrollListView>(R.id.lvQuizProposRep).count
                // Reset every other proposal to the unselected look
                for (r in 0..count - 1) {
                    val child = this@QuizFragment.view!!.findViewById<NonScrollListView>(R.id.lvQuizProposRep).getChildAt(r)
                    if (r != position) {
                        val opts = child.findViewById<LinearLayout>(R.id.llQuizProp)
                        opts.background = Drawable.createFromXml(this@QuizFragment.resources, resources.getXml(R.drawable.white_choce_link_with_corner))
                        child.findViewById<FontAwesomeTextView>(R.id.iconQuizProp).visibility = View.GONE
                    }
                }
            }
        })
    }

}
