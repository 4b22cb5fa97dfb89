/*
 * Exchanges DataLoginToken credentials for a DataLoginTokenResponse by POSTing them as JSON
 * through Volley. getToken serializes the input with Gson and queues a JsonObjectRequest. The
 * response listener rejects replies with an error field and accepts those with a non-empty
 * accessToken. The error listener maps Volley error types to localized messages. Results reach the
 * caller only through the callback, after getToken has returned.
 */
package ci.smile.sodeci_mobile.requests.payment

import android.content.Context

import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.constants.AppConstants
import ci.smile.sodeci_mobile.constants.UrlConstants
import ci.smile.sodeci_mobile.entities.requests.paiement.DataLoginToken
import ci.smile.sodeci_mobile.entities.requests.paiement.DataLoginTokenResponse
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

class TokenLoginRequest(private val queue: RequestQueue, private val context: Context) {

    private val gson = Gson()
    private val collectionType: Type

    init {
        collectionType = object : TypeToken<DataLoginTokenResponse>() {}.type
    }

    fun getToken(dataTokenLogin: DataLoginToken,
                 callback: RequestCallback<DataLoginTokenResponse>) {

        val dataObject = JSONObject(gson.toJson(dataTokenLogin))

        val postRequest = object : JsonObjectRequest(Request.Method.POST, UrlConstants.URL_TOKEN_LOGIN, dataObject, Response.Listener { jsonObject ->

            val loginTokenResponse = gson.fromJson<DataLoginTokenResponse>(jsonObject.toString(), collectionType)

            // Any non-null error field gives the fixed parameter message, even when an accessToken
            // is also present.
            if (loginTokenResponse?.error != null) {
                callback.onError("Erreur de paramètre de connexion")
                return@Listener
            }

            // On success the whole parsed response is handed over, not only the token; an
            // accessToken that is null or "" gives the NUll_STRING error.
            if (!loginTokenResponse?.accessToken.isNullOrEmpty()) {
                callback.onSuccess("succès", loginTokenResponse)
            } else {
                callback.onError(AppConstants.NUll_STRING)
            }

        }, Response.ErrorListener { error ->

            Logger.d("SERVICE GET ERROR: " + error.localizedMessage)

            // The empty string covers a null Volley message; this value remains only when none of
            // the type checks below match.
            var message = error.localizedMessage ?: ""

            // The branches are tested in order and the first matching type sets the resource
            // message.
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

            // Only Content-Type is sent here; unlike the balance and payment requests, this call
            // has no Authorization header.
            override fun getHeaders(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["Content-Type"] = "application/json; charset=UTF-8"
                return params
            }
        }


        // One retry with the default multiplier, so a timed-out login is sent a second time with
        // double the timeout.
        postRequest.retryPolicy = DefaultRetryPolicy(
                AppConstants.REQUEST_TIMEOUT,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        queue.add(postRequest)


    }
}
