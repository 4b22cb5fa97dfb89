/*
 * Starts a payment by POSTing a DataInitPayment as JSON with a Bearer token, and returns the new
 * transaction ID through a callback. initPay serializes the input with Gson and builds a Volley
 * JsonObjectRequest whose response listener reads DataInitPaymentResponse. That listener checks
 * three things in order: a known insufficient-funds error, then any code, then the transaction ID.
 * The error listener turns Volley error types into string resources. The request is queued and the
 * method returns before any reply arrives.
 */
package ci.smile.sodeci_mobile.requests.payment

import android.content.Context

import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.constants.AppConstants
import ci.smile.sodeci_mobile.constants.UrlConstants
import ci.smile.sodeci_mobile.entities.requests.paiement.DataInitPayment
import ci.smile.sodeci_mobile.entities.requests.paiement.DataInitPaymentResponse
import ci.smile.sodeci_mobile.interfaces.RequestCallback

import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.ParseError
import com.android.volley.Request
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

class FactInitPaymentRequest(private val queue: RequestQueue, private val context: Context) {

    private val gson = Gson()
    private val collectionType: Type

    init {
        collectionType = object : TypeToken<DataInitPaymentResponse>() {}.type
    }

    fun initPay(dataInitPay: DataInitPayment, token: String,
                      callback: RequestCallback<String>) {

        val dataObject = JSONObject(gson.toJson(dataInitPay))

        val postRequest = object : JsonObjectRequest(Request.Method.POST, UrlConstants.URL_INIT_PAY, dataObject, Response.Listener { jsonObject ->

            val initPaymentResponse = gson.fromJson<DataInitPaymentResponse>(jsonObject.toString(), collectionType)

            // This runs before the code check so that a reply carrying both a code and an error
            // text containing NOT_ENOUGH_FUND gets the specific message instead of the raw error.
            // The match is a case-sensitive substring test.
            if (initPaymentResponse?.error != null && initPaymentResponse.error!!.contains("NOT_ENOUGH_FUND")) {
                callback.onError("Pas assez de crédit pour éffectuer ce payement")
                return@Listener
            }

            if (initPaymentResponse?.code != null) {
                // A code with no error text falls back to the generic message; a code with error
                // "X" passes "X" to onError.
                val errorMessage = initPaymentResponse?.error ?: "Une erreur c'est produite"
                callback.onError(errorMessage)
                return@Listener
            }

            // An error field without a code also ends up here. A non-empty transactionID then
            // counts as success, while a missing or empty ID such as "" reports NUll_STRING.
            if (!initPaymentResponse?.transactionID.isNullOrEmpty()) {
                callback.onSuccess("succès", initPaymentResponse?.transactionID!!)
            } else {
                callback.onError(AppConstants.NUll_STRING)
            }

        }, Response.ErrorListener { error ->

            Logger.d("SERVICE GET ERROR: " + error.localizedMessage)
            // toString adds the error's class name to the message, which the line above does not
            // log.
            Logger.d("ERRORREQUEST: " + error.toString())

            var message = error.localizedMessage ?: ""

            if (error is NetworkError) {
                message = context.resources.getString(R.string.volley_error__network)
            } else if (error is ServerError) {
                message = context.resources.getString(R.string.volley_error__server)
            } else if (error is AuthFailureError) {
                message = context.resources.getString(R.string.volley_error__auth_failure)
            } else if (error is ParseError) {
                message = context.resources.getString(R.string.volley_error__parse)
            } else if (error is NoConnectionError) {
                message = context.resources.getString(R.string.volley_error__no_connection)
            } else if (error is TimeoutError) {
                message = context.resources.getString(R.string.volley_error_timeout)
            }

            Logger.d(message)
            callback.onError(message)

        }) {

            // The headers are rebuilt from the token captured from initPay's argument, so every
            // attempt, including a retry, carries the same Bearer value.
            override fun getHeaders(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["Content-Type"] = "application/json; charset=UTF-8"
                params["Authorization"] = "Bearer $token"
                return params
            }
        }


        // With one retry, a payment initiation that times out is resent with twice the timeout, so
        // the server may receive it twice.
        postRequest.retryPolicy = DefaultRetryPolicy(
                AppConstants.REQUEST_TIMEOUT,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        queue.add(postRequest)


    }

}
