/*
 * Lets the user recommend the app: the message box is pre-filled with an HTML invitation, and the
 * send button checks the name and message fields and, when the network is available, hands them to
 * the system share chooser. onViewCreated takes the shared Volley queue, builds a SendEmailRequest
 * and wires the listeners. sendRecommandation disables the send button while it runs. The button
 * is re-enabled on every branch that does not open the chooser, and by onResume after the user
 * returns from it.
 */
package ci.smile.sodeci_mobile.fragments.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.requests.SendEmailRequest
import ci.smile.sodeci_mobile.singleton.VolleySingleton
import ci.smile.sodeci_mobile.utils.Util
import ci.smile.sodeci_mobile.utils.isNetworkAvailable
import com.android.volley.RequestQueue
import kotlinx.android.synthetic.main.fragment_recommander.*

/**
 * A simple [Fragment] subclass.
 * Use the [RecommanderFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class RecommanderFragment : Fragment() {

    companion object {
        var TITLE = "Recommander"
        var TAG_TITLE = "type"
        /**
         * Nullable because canonicalName returns null for classes without a canonical name.
         */
        val TAG: String? = RecommanderFragment::class.java.canonicalName
        /**
         * Stores the title in the arguments Bundle under TAG_TITLE, so it survives when the system
         * re-creates the fragment; an explicit null is stored as null.
         */
        fun newInstance(title: String? = "Home"): RecommanderFragment {
            val fragment = RecommanderFragment()
            val bundle = Bundle()
            bundle.putString(TAG_TITLE, title)
            fragment.arguments = bundle
            return fragment
        }
    }

    // Reset at the start of each validation, so only the first invalid field takes focus while
    // every invalid field shows its error.
    private var hasError: Boolean = false
    // Set in both onAttach and onCreate; the no-network alert dereferences it with !!.
    private var currentContext: Context? = null
    private var queue: RequestQueue? = null
    private var request: SendEmailRequest? = null
    private var emailsToSend = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        currentContext = context
        // Retain this Fragment Instance
        retainInstance = true
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        currentContext = context
    }

    override fun onResume() {
        super.onResume()
        // Back from the share chooser, the button disabled by the share is usable again.
        btnRecomSend?.isEnabled = true
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this Fragment
        return inflater.inflate(R.layout.fragment_recommander, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // activity!! is non-null here because onViewCreated runs only while the fragment is
        // attached.
        this.queue = VolleySingleton.getInstance(activity!!).requestQueue
        request = SendEmailRequest(this.queue!!, activity!!)

        val text = "Bonjour, <br><br> J'ai le plaisir de partager avec toi la nouvelle application SODECI Mobile. Cela te permettra d'avoir toutes les informations sur le réseau de distribution d'eau de la Côte d'Ivoire (travaux, amélioration ...).<br><br> Tu pourras aussi rentrer en contact plus facilement avec la SODECI grâce à des fonctionnalités telles que ''Nos Agences'' . Rend toi dans le PlayStore ou l'AppStore afin de la télécharger !<br><br>https://play.google.com/store/apps/details?id=ci.smile.sodecimobile <br><br> Bien à toi."
        // fromHtml turns each <br> into a line break; the store link stays plain text inside the
        // message.
        etRecomMsg.setText(Html.fromHtml(text))

        // Returning false leaves the touch unconsumed, so focus and cursor placement still happen
        // after the error is cleared.
        etRecomNomPre?.setOnTouchListener { _, _ ->
            etRecomNomPre.error = null
            false
        }
        etRecomMsg?.setOnTouchListener { _, _ ->
            etRecomMsg.error = null
            false
        }

        btnRecomSend.setOnClickListener {
            sendRecommandation()
        }

        // Clears the name and email errors; the message field keeps its text and any error.
        btnRecomAnnule.setOnClickListener {
            viderChamp()
            etRecomNomPre.error = null
            etRecomEmail.error = null
        }
    }


    // createChooser shows the app picker each time instead of reusing a default app; the name is
    // sent as both subject and title.
    private fun userTappedShare(subject: String?, titre: String, description: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TITLE, titre)
        intent.putExtra(Intent.EXTRA_TEXT, description)

        activity?.startActivity(Intent.createChooser(intent, "Choisir l'application avec laquelle partager :"))
    }

    private fun sendRecommandation() {
        // Disabled while validating; re-enabled on each path that does not open the share chooser,
        // and by onResume once the user comes back from it.
        btnRecomSend.isEnabled = false
        hasError = false
        val nomPr = etRecomNomPre.text.toString()
        // Trimming makes whitespace-only input count as empty, e.g. "   " fails, and setText("")
        // wipes the blanks.
        if (nomPr.trim() == "") {
            this.etRecomNomPre.setText("")
            // hasError was just reset, so an empty name always takes focus first.
            if (!hasError)
                etRecomNomPre.requestFocus()

            etRecomNomPre.error = "Nom et Prenoms requis!"
            hasError = true
        }

        val msg = etRecomMsg.text.toString()
        if (msg.trim() == "") {
            this.etRecomMsg.setText("")
            // The message takes focus only when the name passed; if both are empty, focus stays on
            // the name and both fields show errors.
            if (!hasError)
                etRecomMsg.requestFocus()
            etRecomMsg.error = "Message requis!"
            hasError = true
        }


        if (!hasError) {
            // The chooser opens only with network; otherwise an alert is shown and the button
            // becomes usable again.
            if (activity!!.isNetworkAvailable()) {
                userTappedShare(etRecomNomPre.text.toString(), etRecomNomPre.text.toString(), etRecomMsg.text.toString())
            } else {
                btnRecomSend.isEnabled = true
                Util.AlertDialog(
                    currentContext!!,
                    "Veuillez vérifier votre connexion internet svp!",
                    "Alert"
                ).show()
            }
        } else {
            btnRecomSend.isEnabled = true
        }
    }

    // Leaves the message text untouched and moves focus back to the name field.
    private fun viderChamp() {
        this.etRecomEmail.setText("")
        this.etRecomNomPre.setText("")

        this.etRecomNomPre.requestFocus()
    }

}
