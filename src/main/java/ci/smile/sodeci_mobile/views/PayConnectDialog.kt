/*
 * Runs a mobile bill payment inside a non-cancelable dialog in three steps: fetch an access token,
 * start the payment with the entered phone number, then confirm it with an OTP. getToken runs from
 * onCreate and stores the token that both payment requests later send. Which of etFactNumTel or
 * etFactOtp is visible decides which step onClick runs, and makeViewChangement switches from the
 * phone step to the OTP step. A separate progress dialog covers each network phase. After a
 * successful confirmation the success message is shown, and closing it reports true to the
 * listener and closes this dialog.
 */
package ci.smile.sodeci_mobile.views

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Toast

import ci.smile.sodeci_mobile.App
import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.constants.PrefConstants
import ci.smile.sodeci_mobile.entities.requests.paiement.DataConfirmPayment
import ci.smile.sodeci_mobile.entities.requests.paiement.DataConfirmPaymentResponse
import ci.smile.sodeci_mobile.entities.requests.paiement.DataInitPayment
import ci.smile.sodeci_mobile.entities.requests.paiement.DataLoginToken
import ci.smile.sodeci_mobile.entities.requests.paiement.DataLoginTokenResponse
import ci.smile.sodeci_mobile.interfaces.OnAdapterListener
import ci.smile.sodeci_mobile.interfaces.RequestCallback
import ci.smile.sodeci_mobile.requests.payment.FactConfirmPayRequest
import ci.smile.sodeci_mobile.requests.payment.FactInitPaymentRequest
import ci.smile.sodeci_mobile.requests.payment.TokenLoginRequest
import ci.smile.sodeci_mobile.singleton.VolleySingleton
import ci.smile.sodeci_mobile.utils.Prefs
import ci.smile.sodeci_mobile.utils.Util
import ci.smile.sodeci_mobile.utils.isNetworkAvailable

import com.android.volley.RequestQueue
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.gson.reflect.TypeToken
import com.orhanobut.logger.Logger

import kotlinx.android.synthetic.main.payment_dialog.*

@Suppress("UNREACHABLE_CODE")
class PayConnectDialog(
    context: Context?,
    activity: Activity?,
    solde: Int?,
    name: String?,
    val listener: OnAdapterListener<Boolean>
) : Dialog(context), View.OnClickListener {
    private var otpCode = ""
    // Stays empty until getToken's success callback stores the access token; both payment requests
    // send whatever value it holds when they are made.
    private var token = ""
    // Built from solde with toString, so 1500 becomes "1500" and a null solde becomes the text
    // "null".
    private var amount: String = solde.toString()
    // These fixed merchant values go into both the init and the confirm payloads.
    private var merchant_msisdn: String = "000000000"
    private var merchant_pin: String = "MERCHANT_PIN"

    private var initPayRequest: FactInitPaymentRequest? = null
    // Set to this dialog in onCreate so the nested dismiss listener in confirmPayment can close
    // the payment dialog itself.
    var payDialog: Dialog? = null

    private var queue: RequestQueue? = null
    private var confirmPayRequest: FactConfirmPayRequest? = null
    private var tokenRequest: TokenLoginRequest? = null

    private var initDialog: ProgressDialog? = null
    private var loadingBalance: ProgressDialog? = null
    private val ctx = context
    private var payementDialog: ProgressDialog? = null
    // Reset at each button press and set by the field checks; it gates both the focus choice and
    // the network call.
    private var hasError = false
    private var activity = activity
    private var clientName = name
    // Read from preferences in onCreate and passed into the token login data.
    private var clientSecret: String? = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.payment_dialog)
        // The back button does not close the dialog, so it closes only through ivClose or through
        // the payment flow's own dismiss calls.
        setCancelable(false)

        payDialog = this
        btnNext.setOnClickListener(this)

        // Uses a non-null assertion on the context, so creating this dialog with a null context
        // throws here.
        loadingBalance = Util.WaitDialog(ctx!!, "Vérification du compte en cours ...")
        payementDialog = Util.WaitDialog(ctx!!, "Opération en cours...")
        initDialog = Util.WaitDialog(ctx!!, "Initialisation en cours ...")

        YoYo.with(Techniques.BounceIn).duration(1500).repeat(0).playOn(etFactNumTel)

        // All three request helpers share the single Volley queue from the singleton.
        queue = VolleySingleton.getInstance(ctx!!).requestQueue
        initPayRequest = FactInitPaymentRequest(queue!!, ctx!!)
        confirmPayRequest = FactConfirmPayRequest(queue!!, ctx!!)
        tokenRequest = TokenLoginRequest(queue!!, ctx!!)

        // Reads the value stored under PREFS_KEY and deserializes it as a plain String through a
        // Gson TypeToken.
        clientSecret = Prefs.getData(PrefConstants.PREFS_KEY, object : TypeToken<String>() {}.type)
        if (clientSecret == null) {
            Toast.makeText(ctx, "Impossible de charger les paramètres !", Toast.LENGTH_LONG).show()
            dismiss()
        }

        ivClose?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }
        })

        Logger.d("MONTANT FACTURE: $amount")

        // The token request starts as soon as the layout and helpers are ready.
        getToken()
    }


    // Shows the init spinner, builds the login payload from App.getParams and the client secret,
    // and stores the returned access token; offline it only shows a toast and leaves the dialog
    // open.
    private fun getToken() {
        if (activity!!.isNetworkAvailable()) {

            val params = App.getParams()
            initDialog?.show()

            // Arguments are picked from params by index, so this order must match DataLoginToken's
            // constructor order.
            val loginData = DataLoginToken(
                params[4],
                params[2],
                clientSecret,
                params[1],
                params[3],
                params[0]
            )

            tokenRequest?.getToken(loginData, object : RequestCallback<DataLoginTokenResponse> {
                override fun onSuccess(
                    message: String,
                    item: DataLoginTokenResponse?,
                    items: List<DataLoginTokenResponse>?,
                    totalItem: Int
                ) {
                    initDialog?.dismiss()

                    // A response without accessToken counts as a failure: a toast is shown and the
                    // dialog closes.
                    if (item?.accessToken != null) {
                        this@PayConnectDialog.token = item?.accessToken!!
                    } else {
                        Util.showToatFromCenter(
                            activity!!,
                            "Impossible d'initialiser le processus de payement. Veuillez reéssayer plus tard!"
                        )
                        dismiss()
                    }

                }

                // Any request error closes both the spinner and the payment dialog before showing
                // the server message.
                override fun onError(message: String) {
                    initDialog?.dismiss()
                    dismiss()
                    Util.showToatFromCenter(activity!!, message!!)
                }
            })

        } else {
            Util.showToatFromCenter(activity!!, err = true, message = "Connexion internet indisponible")
        }
    }

    // One handler serves both steps; the fields' visibility, not a separate state variable, tells
    // which step is active.
    override fun onClick(v: View?) {
        when (v) {
            this.btnNext -> {
                hasError = false

                // The phone number is checked only while its field is visible, which is the first
                // step.
                if (etFactNumTel != null && etFactNumTel!!.visibility == View.VISIBLE) {
                    if (etFactNumTel!!.text.toString().trim().equals("")) {
                        hasError = true
                        etFactNumTel!!.error = "Numéro tel réquis!"
                        etFactNumTel!!.requestFocus()
                        etFactNumTel!!.setText("")
                    }

                }


                if (etFactOtp != null && etFactOtp!!.visibility == View.VISIBLE) {
                    if (etFactOtp!!.text.toString().trim().equals("")) {
                        // Focus moves to the OTP field only when the phone check has not already
                        // failed, so the first failing field keeps focus.
                        if (!hasError) etFactOtp!!.requestFocus()
                        etFactOtp!!.error = "Code OTP requis!"
                        etFactOtp!!.setText("")
                        hasError = true
                    }
                }

                Log.d("HASERROR", hasError.toString())

                if (!hasError) {
                    if (activity!!.isNetworkAvailable()) {
                        // A visible phone field means the payment has not been started yet;
                        // otherwise the OTP branch below runs.
                        if (etFactNumTel != null && etFactNumTel!!.visibility == View.VISIBLE) {
                            val msg = "Etes-vous sûr de vouloir payer cette facture ?"


                            // Asks the user to confirm before any money request is sent; choosing
                            // NON only closes this alert.
                            val dialog = AlertDialog.Builder(context)
                                .setTitle("SDE Mobile")
                                .setMessage(msg)
                                .setPositiveButton("OUI",
                                    object : DialogInterface.OnClickListener {
                                        override fun onClick(dialogInterface: DialogInterface?, which: Int) {
                                            // Network is checked again when OUI is pressed, since
                                            // time may have passed since the button press.
                                            if (activity!!.isNetworkAvailable()) {
                                                payementDialog?.show()

                                                // The payload carries the amount, the merchant
                                                // values and the trimmed phone number typed in the
                                                // first step.
                                                val payment = DataInitPayment(
                                                    amount,
                                                    merchant_msisdn, merchant_pin,
                                                    etFactNumTel!!.text.toString().trim()
                                                )
                                                initPayRequest?.initPay(
                                                    payment,
                                                    token,
                                                    object : RequestCallback<String> {
                                                        override fun onSuccess(
                                                            message: String,
                                                            item: String?,
                                                            items: List<String>?,
                                                            totalItem: Int
                                                        ) {
                                                            payementDialog?.dismiss()
                                                            Logger.d(item)
                                                            // Only a non-empty response switches to the OTP
                                                            // step; an empty body leaves the phone step visible
                                                            // so the user can press again.
                                                            if (!item.equals("") && item != null) {
                                                                makeViewChangement()
                                                            }


                                                        }

                                                        override fun onError(message: String) {
                                                            payementDialog?.dismiss()
                                                            Util.showToatFromCenter(
                                                                activity!!,
                                                                message = message!!
                                                            )
                                                        }

                                                    })

                                            }


                                        }

                                    })
                                .setNegativeButton("NON", object : DialogInterface.OnClickListener {
                                    override fun onClick(dialogInterface: DialogInterface?, which: Int) {
                                        dialogInterface!!.dismiss()
                                    }

                                })
                                .create()
                            dialog.show()
                        } else {
                            // Second step: the trimmed OTP text is sent for confirmation.
                            if (etFactOtp != null && etFactOtp!!.visibility == View.VISIBLE) {
                                confirmPayment(etFactOtp!!.text.toString().trim())
                            }
                        }

                    } else {
                        Util.showToatFromCenter(activity!!, err = true, message = "Connexion internet indisponible")
                    }
                }
            }
        }
    }

    // Hides the phone field, reveals the OTP field and relabels the button and title, so the next
    // onClick takes the confirmation branch.
    private fun makeViewChangement() {
        YoYo.with(Techniques.BounceInDown).duration(1000).repeat(0).playOn(etFactNumTel)
        etFactNumTel?.visibility = View.GONE
        // Posts the reveal of the OTP field to the main looper with a 5 ms delay, so it runs after
        // the phone field has been hidden.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                etFactOtp?.visibility = View.VISIBLE
                YoYo.with(Techniques.BounceIn).duration(1500).repeat(0).playOn(etFactOtp)
            }

        }, 5)
        btnNext.text = context.getString(R.string.pay_ok)
        tvWizallTitle?.text = context.getString(R.string.Pay_Confirm_paiement)

        // Changes the button's existing layout params in place to wrap content, sizing it to the
        // new label.
        val btnParam = btnNext.layoutParams
        btnParam.width = ViewGroup.LayoutParams.WRAP_CONTENT
        btnParam.height = ViewGroup.LayoutParams.WRAP_CONTENT
    }


    // Sends the OTP with the merchant values and the stored token; on success a message dialog is
    // shown, and the rest of the flow waits until the user closes it.
    private fun confirmPayment(otp: String) {
        payementDialog?.show()
        val payment = DataConfirmPayment(merchant_msisdn, merchant_pin, otp)

        confirmPayRequest?.initPay(
            payment,
            token,
            object : RequestCallback<DataConfirmPaymentResponse> {
                override fun onSuccess(
                    message: String,
                    item: DataConfirmPaymentResponse?,
                    items: List<DataConfirmPaymentResponse>?,
                    totalItem: Int
                ) {
                    payementDialog?.dismiss()
                    val dialog = Util.AlertDialog(
                        ctx!!,
                        message = "Votre payement à été éffectué avec succès!"
                    )
                    dialog?.show()
                    // The listener gets true and the payment dialog closes only when the success
                    // message is dismissed, not when the response arrives.
                    dialog?.setOnDismissListener(object : DialogInterface.OnDismissListener {
                        override fun onDismiss(dialogInterface: DialogInterface?) {
                            listener.onItemClick(true)
                            payDialog?.dismiss()
                        }

                    })

                }

                // On failure the dialog stays at the OTP step with a fixed error message, so the
                // user can enter the code again and retry.
                override fun onError(message: String) {

                    payementDialog?.dismiss()
                    Util.showToatFromCenter(
                        activity!!,
                        message = "Erreur lors de la confirmation du payement!"
                    )
                }
            })


    }
}
