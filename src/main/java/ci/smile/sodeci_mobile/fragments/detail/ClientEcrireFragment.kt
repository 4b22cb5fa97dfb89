/*
 * Runs a contact form where a user enters a subject, a message and an email address and/or phone
 * number, then sends it as an email through a backend request. The send button's click handler
 * checks the fields in order and marks each failure on its field, then checks the network before
 * making any request. If the form passes, the handler starts a lookup of the recipient address,
 * whose first result replaces the address taken from the fragment arguments. After a fixed
 * two-second delay it builds the message and sends it to whatever address mail holds at that
 * moment. The request helpers are created in onViewCreated and must exist before the first click,
 * and a successful send clears the form through viderChamp.
 */
package ci.smile.sodeci_mobile.fragments.detail

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.entities.Parameter
import ci.smile.sodeci_mobile.entities.SendEmail
import ci.smile.sodeci_mobile.entities.requests.DataParameter
import ci.smile.sodeci_mobile.entities.requests.DataSendEmail
import ci.smile.sodeci_mobile.interfaces.RequestCallback
import ci.smile.sodeci_mobile.requests.ParameterRequest
import ci.smile.sodeci_mobile.requests.SendEmailRequest
import ci.smile.sodeci_mobile.singleton.VolleySingleton
import ci.smile.sodeci_mobile.utils.Util
import ci.smile.sodeci_mobile.utils.isNetworkAvailable
import ci.smile.sodeci_mobile.utils.requireView

import com.android.volley.RequestQueue
import com.google.gson.Gson
import com.orhanobut.logger.Logger

/**
 * Holds the recipient address and the request helpers across the view lifecycle. onCreate sets
 * retainInstance, so the same instance is kept across configuration changes.
 */
class ClientEcrireFragment : Fragment() {

    /**
     * Recipient address. It starts from the fragment arguments in onCreate and may be replaced by
     * the lookup result before the delayed send reads it.
     */
    var mail : String? = ""
    /**
     * Captured in onCreate. The wait and alert dialogs in the click handler are built from it
     * rather than from the live context.
     */
    var currentContext : Context? = null
    /**
     * Shared Volley queue from VolleySingleton, set in onViewCreated. Both request helpers below
     * are built on it, so the click handler relies on onViewCreated having run.
     */
    private var queue : RequestQueue? = null
    var request : SendEmailRequest? = null
    var parameterRequest : ParameterRequest? = null

    /**
     * Set by each validation step that fails and reset at the start of every tap. Later steps read
     * it so that only the first failure shows a toast, takes focus or sets the phone error.
     */
    var hasError = false

    companion object {
        /**
         * Packs the title and address into the arguments bundle under TAG_TITLE and TAG_EMAIL, and
         * onCreate reads the address back. Passing an explicit null stores null under the key.
         */
        fun newInstance(title: String? = "Ecrire", mail: String? = "contact@mail.example"): ClientEcrireFragment {
            val frag = ClientEcrireFragment()
            val bundle = Bundle()
            bundle.putString(TAG_TITLE, title)
            bundle.putString(TAG_EMAIL, mail)
            frag.arguments = bundle
            return frag
        }

        val TITLE: String = "Nous Ecrire"

        /**
         * Bundle keys shared by newInstance and onCreate. Changing one side alone would make
         * onCreate fall back to its default address.
         */
        val TAG_TITLE = "type"
        val TAG_EMAIL = "mail"

        val TAG = ClientEcrireFragment::class.java.canonicalName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getString returns its default when the key is missing or mapped to null. If there are no
        // arguments at all, the safe call makes mail null.
        mail = arguments?.getString(TAG_EMAIL, "destinataire@mail.example")
        currentContext = context

        Logger.d("Email" , mail)

        // Keeps this instance across configuration changes, so mail and the request fields survive
        // a rotation.
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_client_ecrire, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before any click, because the send handler uses request and parameterRequest,
        // both built on this queue. The !! throws if the fragment is not attached to an activity.
        queue = VolleySingleton.getInstance(activity!!).requestQueue
        request = SendEmailRequest(queue!!, activity!!)
        parameterRequest = ParameterRequest(queue!!, activity!!)

        (requireView().findViewById<EditText>(R.id.etEmailSujet)).setOnTouchListener { _, _ ->
            requireView().findViewById<EditText>(R.id.etEmailSujet).error = null
            // Touching a field clears its error mark. Returning false lets the touch continue to
            // the EditText's normal handling, such as focus and cursor placement.
            false
        }

        (requireView().findViewById<EditText>(R.id.etEmailMsg)).setOnTouchListener { _, _ ->
            requireView().findViewById<EditText>(R.id.etEmailMsg).error = null
            false
        }

        (requireView().findViewById<EditText>(R.id.etEmailMail)).setOnTouchListener { _, _ ->
            requireView().findViewById<EditText>(R.id.etEmailMail).error = null
            false
        }

        (requireView().findViewById<EditText>(R.id.etEmailTel))?.setOnTouchListener { _, _ ->
            requireView().findViewById<EditText>(R.id.etEmailTel).error = null
            false
        }

        requireView().findViewById<Button>(R.id.btnEmailSend).setOnClickListener {
            // Disabled on each tap to block repeated sends. It is re-enabled on a validation error,
            // when the delayed send starts, or when there is no network, so a later tap can send.
            requireView().findViewById<Button>(R.id.btnEmailSend).isEnabled = false

            var contact : String? = ""
            // Cleared on every tap so that a failure from an earlier tap does not block this one.
            hasError = false

            // A subject made only of spaces is emptied and flagged. As the first check, its error
            // is always set when it fails.
            if (requireView().findViewById<EditText>(R.id.etEmailSujet)?.text.toString().trim() == "") {
                requireView().findViewById<EditText>(R.id.etEmailSujet).setText("")
                requireView().findViewById<EditText>(R.id.etEmailSujet).error = "Objet requis !"
                hasError = true
            }

            // The message error is always set on failure, but focus moves here only if the subject
            // passed.
            if (requireView().findViewById<EditText>(R.id.etEmailMsg)?.text.toString().trim() == "") {
                requireView().findViewById<EditText>(R.id.etEmailMsg).setText("")
                if(!hasError) {
                    requireView().findViewById<EditText>(R.id.etEmailMsg).requestFocus()
                }
                requireView().findViewById<EditText>(R.id.etEmailMsg).error = "Message requis !"
                hasError = true
            }

            // Contact : 13 caractères avec l'indicatif 00225, ou 8 caractères sans indicatif
            if (requireView().findViewById<EditText>(R.id.etEmailMail)?.text.toString().trim() == "") {
                // With no email, a phone number is mandatory. If both are blank, the toast appears
                // only when the subject and message passed.
                if ((requireView().findViewById<EditText>(R.id.etEmailTel))?.text.toString().trim() == "") {
                    requireView().findViewById<EditText>(R.id.etEmailMail).setText("")
                    requireView().findViewById<EditText>(R.id.etEmailTel).setText("")
                    if(!hasError) {
                        Util.showToatFromCenter(activity!!, "Veuillez saisir votre e-mail ou votre contact")
                    }
                    hasError = true
                } else {

                    // Only trimmed lengths of 13 and 8 are accepted. For example, 0022507123456
                    // has 13 characters and starts with 00225, so it passes; 07123456 has 8
                    // characters and passes; 0712345 has 7 characters and fails.
                    if ((requireView().findViewById<EditText>(R.id.etEmailTel)).text.toString().trim().length == 13

                        || (requireView().findViewById<EditText>(R.id.etEmailTel)).text.toString().trim().length == 8) {
                        if ((requireView().findViewById<EditText>(R.id.etEmailTel)).text.toString().trim().length == 13) {
                            if ((requireView().findViewById<EditText>(R.id.etEmailTel)).text.toString().trim().substring(0, 5) == "00225") {
                                //code juste
                            } else {

                                if (!hasError) {
                                    requireView().findViewById<EditText>(R.id.etEmailTel).error = "contact invalide"
                                }
                                hasError = true
                            }
                        }
                        if ((requireView().findViewById<EditText>(R.id.etEmailTel)).text.toString().trim().length == 8) {
                            // An 8-character number must not begin with 00225, so 00225123 fails
                            // here. substring(0, 5) cannot go out of range because the length is
                            // known to be 8.
                            if ((requireView().findViewById<EditText>(R.id.etEmailTel)).text.toString().trim().substring(0, 5) == "00225") {

                                if (!hasError) {
                                    requireView().findViewById<EditText>(R.id.etEmailTel).error = "contact invalide"
                                }
                                hasError = true
                            } else {
                                //code juste
                            }
                        }

                    } else {

                        if (!hasError) {
                            requireView().findViewById<EditText>(R.id.etEmailTel).error = "contact invalide"
                        }
                        hasError = true

                    }

                }
            } else {
                // When an email is given, it must satisfy Util.isEmailValid. Focus moves to it
                // only if no earlier check failed.
                if (!Util.isEmailValid(requireView().findViewById<EditText>(R.id.etEmailMail)?.text.toString().trim())) {
                    if(!hasError) {
                        requireView().findViewById<EditText>(R.id.etEmailMail)?.requestFocus()
                    }
                    requireView().findViewById<EditText>(R.id.etEmailMail)?.error = "Email invalide !"
                    hasError = true
                }
                // With an email present the phone is optional, but a non-blank phone goes through
                // the same 13/8 length and 00225 prefix rules as above.
                if ((requireView().findViewById<EditText>(R.id.etEmailTel)).text.toString().trim().length > 0) {

                    if ((requireView().findViewById<EditText>(R.id.etEmailTel)).text.toString().trim().length == 13

                        || (requireView().findViewById<EditText>(R.id.etEmailTel)).text.toString().trim().length == 8) {

                        if ((requireView().findViewById<EditText>(R.id.etEmailTel)).text.toString().trim().length == 13) {
                            if ((requireView().findViewById<EditText>(R.id.etEmailTel)).text.toString().trim().substring(0, 5) == "00225") {
                                //code juste
                            } else {
                                if (!hasError) {
                                    requireView().findViewById<EditText>(R.id.etEmailTel).error = "contact invalide"
                                }
                                hasError = true

                            }
                        }

                        if ((requireView().findViewById<EditText>(R.id.etEmailTel)).text.toString().trim().length == 8) {
                            if ((requireView().findViewById<EditText>(R.id.etEmailTel)).text.toString().trim().substring(0, 5) == "00225") {

                                if (!hasError) {
                                    requireView().findViewById<EditText>(R.id.etEmailTel).error = "contact invalide"
                                }
                                hasError = true
                            } else {
                                //code juste
                            }
                        }

                    }else{

                        if (!hasError) {
                            requireView().findViewById<EditText>(R.id.etEmailTel).error = "contact invalide"
                        }
                        hasError = true

                    }
                }
            }

            // Requests start only after every check passed and the activity reports a network
            // connection.
            if (!hasError) {
                if (activity!!.isNetworkAvailable()) {
                    val dialog = Util.WaitDialog(currentContext!!, "Récupération email en cours ...")
                    dialog?.show()
                    // Asks the backend for one parameter identified by this label. On success, the
                    // first returned item's valeurParametre replaces mail; an empty list or an
                    // error leaves mail as it was.
                    val dataParameter = DataParameter(mutableListOf(Parameter("email back office sodeci", null, 1)))
                    parameterRequest?.getParameter(dataParameter, object : RequestCallback<Parameter> {
                        override fun onSuccess(message: String, item: Parameter?, items: List<Parameter>?, count: Int) {
                            // Each returned item is logged twice as JSON, and this has no effect
                            // on the send.
                            items?.forEach {
                                Logger.json(Gson().toJson(it))
                                Logger.d("XXXX", Gson().toJson(it))
                            }
                            if (items != null && items.isNotEmpty()) {
                                mail = items[0].valeurParametre

                                Logger.d("EMAIl" , mail)

                            }
                        }

                        override fun onError(message: String) {

                        }
                    })

                    // Laisse le temps de récupérer l'adresse du destinataire avant l'envoi
                    Handler().postDelayed(Runnable {
                        // The user may have left during the delay: nothing is sent then.
                        if (getView() == null) return@Runnable

                        // The lookup dialog closes here, after the fixed delay, rather than when
                        // the lookup answers. If the lookup is still pending at this point, mail
                        // still holds the address from the arguments.
                        dialog?.dismiss()
                        val waitDialog = Util.WaitDialog(currentContext!!, "Transmission du message en cours ...")
                        waitDialog.show()
                        requireView().findViewById<Button>(R.id.btnEmailSend).isEnabled = true
                        // Builds an HTML tail for the message body from the untrimmed field text,
                        // using <br> and <b> tags. It includes both contacts when both are filled,
                        // otherwise the email, otherwise the phone. Validation at tap time
                        // required at least one of them.
                        if (((requireView().findViewById<EditText>(R.id.etEmailTel)).text.toString().trim() != "")
                            && ((requireView().findViewById<EditText>(R.id.etEmailMail)).text.toString().trim() != "")) {
                            contact = " <br> <br> Je reste joignable par téléphone au <b> " + requireView().findViewById<EditText>(R.id.etEmailTel).text.toString() + "  </b> et par mail au <b> " + requireView().findViewById<EditText>(R.id.etEmailMail).text.toString() + "</b> "
                        } else {
                            if ((requireView().findViewById<EditText>(R.id.etEmailMail)).text.toString().trim() != "") {
                                contact = " <br> <br> Je reste joignable par email au <b> " + requireView().findViewById<EditText>(R.id.etEmailMail).text.toString() + " "
                            } else {
                                contact = " <br> <br> Je reste joignable par téléphone au <b> " + requireView().findViewById<EditText>(R.id.etEmailTel).text.toString()
                            }
                        }

                        // With no email, the sender falls back to a fixed anonymous address;
                        // otherwise the trimmed email is used as the sender.
                        val from = if ((requireView().findViewById<EditText>(R.id.etEmailMail)).text.toString().trim() == "")
                            "Client anonyme<anonyme@client.example>"
                        else
                            (requireView().findViewById<EditText>(R.id.etEmailMail)).text.toString().trim()
                        // One SendEmail is built positionally from the sender, the subject, the
                        // message plus the contact tail, the recipient in mail, a fixed second
                        // address and the phone. The fields are read again here, so edits made
                        // during the delay are the ones sent.
                        val dataSendEmail = DataSendEmail(mutableListOf(
                            SendEmail(
                                from.trim(),
                                requireView().findViewById<EditText>(R.id.etEmailSujet).text.toString().trim(),
                                requireView().findViewById<EditText>(R.id.etEmailMsg).text.toString().trim() + contact,
                                mail?.trim(),
                                "support@agence.example",
                                (requireView().findViewById<EditText>(R.id.etEmailTel))?.text.toString().trim(),

                                )
                        ))

                        request?.sendEmail(dataSendEmail, object : RequestCallback<String> {
                            override fun onSuccess(message: String, item: String?, items: List<String>?, count: Int) {
                                // The reply may arrive after the fragment is gone. Returning early
                                // keeps context!! and activity!! from throwing.
                                if (!isAdded) return
                                Logger.d("Message serveur Email", message)
                                // Only the exact server message OK counts as success. Any other
                                // message is treated as a failure and the form is kept for another
                                // try.
                                if (message == "OK") {
                                    waitDialog.dismiss()
                                    Util.AlertDialog(context!!, "Merci d’avoir pris contact avec notre service client, nous vous reviendrons au plus vite…", "Information").show()
                                    // The fields are cleared only on success, so a failed send
                                    // keeps the user's text.
                                    viderChamp()
                                } else {
                                    waitDialog.dismiss()
                                    Util.showToatFromCenter(activity!!, "Une erreur s'est produite pendant l'envoi de votre message!")
                                }
                            }

                            // On a network or server failure, the message is logged and the form
                            // stays filled.
                            override fun onError(message: String) {
                                if (!isAdded) return
                                waitDialog.dismiss()
                                Logger.e("ERROR_CLIENT_ECRIRE", message)
                                Util.showToatFromCenter(activity!!, "Une erreur s'est produite")
                            }

                        })
                    }, 2000)
                } else {
                    // With no network nothing is sent: the button is restored and an alert asks
                    // the user to check the connection.
                    requireView().findViewById<Button>(R.id.btnEmailSend).isEnabled = true
                    Util.AlertDialog(currentContext!!, "Veuillez vérifier votre connexion internet svp!", "Alert").show()
                }
            } else {
                requireView().findViewById<Button>(R.id.btnEmailSend).isEnabled = true
            }
        }

        requireView().findViewById<Button>(R.id.btnEmailAnnule).setOnClickListener {
            // Cancel leaves the form through the activity's back handling without sending
            // anything.
            activity?.onBackPressed()
        }

    }

    // Permet de vider les champs
    fun viderChamp() {
        // Empties all four fields and puts focus on the subject. In this file it is called only
        // after a successful send, and it needs the view to exist.
        requireView().findViewById<EditText>(R.id.etEmailSujet).setText("")
        requireView().findViewById<EditText>(R.id.etEmailMail).setText("")
        requireView().findViewById<EditText>(R.id.etEmailMsg).setText("")
        requireView().findViewById<EditText>(R.id.etEmailTel).setText("")
        requireView().findViewById<EditText>(R.id.etEmailSujet).requestFocus()
    }

}
