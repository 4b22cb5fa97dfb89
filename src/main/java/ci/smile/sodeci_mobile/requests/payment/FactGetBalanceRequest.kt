/*
 * Fetches a customer's balance by POSTing a DataGetBalance as JSON with a Bearer token, and
 * reports the result through one callback. getBalance serializes the input with Gson and builds a
 * Volley JsonObjectRequest. Its response listener parses the body into DataGetBalanceResponse, and
 * its error listener maps Volley error types to string resources. The method then queues the
 * request and returns at once, so the caller learns the outcome only through onSuccess or onError.
 */
package ci.smile.sodeci_mobile.requests.payment

import android.content.Context

import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.constants.AppConstants
import ci.smile.sodeci_mobile.constants.UrlConstants
import ci.smile.sodeci_mobile.entities.requests.paiement.DataGetBalance
import ci.smile.sodeci_mobile.entities.requests.paiement.DataGetBalanceResponse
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

import org.json.JSONException
import org.json.JSONObject

class FactGetBalanceRequest(private val queue: RequestQueue, private val context: Context) {

    private val gson = Gson()
    /**
     * Resolved once per instance and reused for every parse; the Gson instance above is likewise
     * shared by all calls on this object.
     */
    private val collectionType: Type

    init {
        collectionType = object : TypeToken<DataGetBalanceResponse>() {}.type
    }

    @Throws(JSONException::class)
    fun getBalance(dataBalance: DataGetBalance, token: String,
                      callback: RequestCallback<Int>) {

        // The Gson string is turned into a JSONObject because JsonObjectRequest takes an org.json
        // body; the JSONObject constructor is what can throw JSONException.
        val dataObject = JSONObject(gson.toJson(dataBalance))

        val postRequest = object : JsonObjectRequest(Request.Method.POST, UrlConstants.URL_BALANCE, dataObject, Response.Listener { jsonObject ->

            val balanceResponse = gson.fromJson<DataGetBalanceResponse>(jsonObject.toString(), collectionType)

            // Volley routes HTTP error statuses and unparseable bodies to the error listener, so
            // this check handles a successful reply. Any non-null code marks failure, even when
            // solde is also set.
            if (balanceResponse?.code != null) {
                callback.onError("Erreur pendant la récupération du solde du client")
                return@Listener
            }

            // Without a code, solde decides: a body with solde 1500 gives onSuccess("succès",
            // 1500), while a body with neither field gives the NUll_STRING error.
            if (balanceResponse?.solde != null) {
                callback.onSuccess("succès", balanceResponse?.solde!!)
            } else {
                callback.onError(AppConstants.NUll_STRING)
            }

        }, Response.ErrorListener { error ->

            Logger.d("SERVICE GET ERROR: " + error.localizedMessage)

            // Starts as the empty string when Volley supplies no message, and is passed on
            // unchanged if the error matches none of the types below.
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

            override fun getHeaders(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["Content-Type"] = "application/json; charset=UTF-8"
                params["Authorization"] = "Bearer $token"
                return params
            }
        }


        // One retry with the default backoff multiplier: a first attempt that times out is sent
        // again once, with its timeout doubled, so the server can receive at most two requests.
        postRequest.retryPolicy = DefaultRetryPolicy(
                AppConstants.REQUEST_TIMEOUT,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        queue.add(postRequest)


    }
}
