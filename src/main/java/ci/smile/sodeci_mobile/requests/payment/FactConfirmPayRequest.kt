/*
 * Posts a payment confirmation and reports the server's answer through a RequestCallback. initPay
 * converts the DataConfirmPayment to JSON with Gson and wraps it in a Volley JsonObjectRequest to
 * URL_CONFIRM_PAY with bearer-token headers. It then queues the request with one retry. A reply is
 * converted back into a DataConfirmPaymentResponse and classified. A present code means failure, a
 * present amount means success, and anything else is reported as an error. Transport failures are
 * mapped to localized strings as in the invoice lookups.
 */
package ci.smile.sodeci_mobile.requests.payment

import android.content.Context
import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.constants.AppConstants
import ci.smile.sodeci_mobile.constants.UrlConstants
import ci.smile.sodeci_mobile.entities.requests.paiement.DataConfirmPayment
import ci.smile.sodeci_mobile.entities.requests.paiement.DataConfirmPaymentResponse
import ci.smile.sodeci_mobile.interfaces.RequestCallback
import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.ParseError
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.toolbox.JsonObjectRequest
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.orhanobut.logger.Logger
import java.lang.reflect.Type
import org.json.JSONObject

class FactConfirmPayRequest(private val queue: RequestQueue,private val context: Context){


    private val gson = Gson()
    /**
     * The reply is re-parsed from its JSON text into this response type, after Volley has already
     * parsed it into a JSONObject.
     */
    private val collectionType: Type = object : TypeToken<DataConfirmPaymentResponse>(){}.type

    fun initPay(dataConfirm: DataConfirmPayment,token : String,callback: RequestCallback<DataConfirmPaymentResponse>){

        // The body goes through a string because JsonObjectRequest needs an org.json body. A
        // default Gson leaves out null fields, so unset properties are absent from the posted
        // JSON.
        val jsonobject = JSONObject(gson.toJson(dataConfirm))

            // JsonObjectRequest parses the reply into a JSONObject before the listener runs. A
            // reply that is not a JSON object arrives as a ParseError in the error listener
            // instead.
            val request = object : JsonObjectRequest(Method.POST, UrlConstants.URL_CONFIRM_PAY, jsonobject,
                Response.Listener { response ->

                    val confirmResponse: DataConfirmPaymentResponse? =
                        gson.fromJson(response.toString(), collectionType)

                    // Any non-null code, whatever its value, counts as a failure, even when amount
                    // is also set. For example, {"code":400} with no error field reports the fixed
                    // French message.
                    if ( confirmResponse?.code != null  ){

                        callback.onError(confirmResponse?.error ?: "Une erreur c'est produite")

                    }else{

                        // The amount is rendered with toString, so a zero amount gives "0" and
                        // still counts as success. Only a missing amount, or one that renders
                        // empty, fails.
                        val content = when {
                            confirmResponse != null -> {
                                confirmResponse.amount?.toString()
                            }
                            else -> null
                        }

                        // A missing amount is reported through onError with NUll_STRING.
                        if ( !content.isNullOrEmpty()){

                            // The !! holds because a non-empty content can only come from a
                            // non-null confirmResponse.
                            callback.onSuccess("succès",confirmResponse!!)
                        }else{

                            callback.onError(AppConstants.NUll_STRING)
                        }
                    }
                },
                Response.ErrorListener {
                    Logger.d("SERVICE GET ERROR: ${it.localizedMessage}")
                    // This is Volley's raw message, used only when no branch below matches; it may
                    // be empty.
                    var errorMsg = it.localizedMessage ?: ""
                    // Each recognised error class is turned into a string resource through the
                    // context, giving the caller localized text.
                    errorMsg = when (it) {
                        is NetworkError -> {
                            context.resources.getString(R.string.volley_error__network)
                        }
                        is ServerError -> {
                            context.resources.getString(R.string.volley_error__server)
                        }
                        is AuthFailureError -> {
                            context.resources.getString(R.string.volley_error__auth_failure)
                        }
                        is ParseError -> {
                            context.resources.getString(R.string.volley_error__parse)
                        }
                        is NoConnectionError -> {
                            context.resources.getString(R.string.volley_error__no_connection)
                        }
                        is TimeoutError -> {
                            context.resources.getString(R.string.volley_error_timeout)
                        }
                        else -> {
                            errorMsg
                        }
                    }

                    Logger.d(errorMsg)
                    // The caller gets only the message string; the error object is dropped after
                    // logging.
                    callback.onError(errorMsg)
                }
            )
            {
                // These headers are attached to every attempt, the retry included.
                @Throws(AuthFailureError::class)
                override fun getHeaders(): Map<String, String> {
                    val params: MutableMap<String, String> = HashMap()
                    params["Content-Type"] = "application/json; charset=UTF-8"
                    // The token is used as given after "Bearer ", so callers must not add the
                    // prefix themselves.
                    params["Authorization"] = "Bearer ${token}"
                    return params
                }

            }

            // One retry with a multiplier of 1 gives the second attempt double the timeout. A POST
            // that timed out on the client can therefore be sent a second time.
            request.retryPolicy = DefaultRetryPolicy(AppConstants.REQUEST_TIMEOUT, 1,1f)
            // The request runs asynchronously once queued, and initPay returns at once.
            queue.add(request)

    }

}
