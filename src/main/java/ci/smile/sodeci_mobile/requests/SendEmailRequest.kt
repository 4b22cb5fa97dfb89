/*
 * Posts an e-mail request as JSON over Volley and reports either success or a message to a String
 * RequestCallback. sendEmail serializes DataSendEmail with Gson, sends it as a POST with a JSON
 * content-type header and the app's timeout, and queues it. A successful HTTP reply must still
 * pass two checks, the hasError flag and the status code, before onSuccess is called. Transport
 * failures are turned into localized messages from string resources.
 */
package ci.smile.sodeci_mobile.requests

import android.content.Context
import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.constants.AppConstants
import ci.smile.sodeci_mobile.constants.UrlConstants
import ci.smile.sodeci_mobile.entities.requests.DataSendEmail
import ci.smile.sodeci_mobile.entities.requests.DataSendEmailResponse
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
import org.json.JSONObject
import java.lang.reflect.Type

class SendEmailRequest(private val queue: RequestQueue, private val context: Context) {
    private val gson = Gson()

    /**
     * The type token is captured once per instance, so each reply is parsed as
     * DataSendEmailResponse.
     */
    private val collectionType: Type = object : TypeToken<DataSendEmailResponse>() {}.type

    fun sendEmail(dataSendEmail: DataSendEmail, callback: RequestCallback<String>) {
        val dataObject = JSONObject(gson.toJson(dataSendEmail))

        val request = object : JsonObjectRequest(Method.POST, UrlConstants.URL_SEND_EMAIL,
            dataObject, Response.Listener {
                val response = gson.fromJson<DataSendEmailResponse?>(
                    it.toString(),
                    collectionType
                )

                // A null parse result also takes this branch, since the elvis yields true when
                // response is null.
                if (response?.hasError ?: true) {
                    callback.onError(response?.status?.message ?: AppConstants.NUll_STRING)
                }else {
                    // The service reports a sent e-mail with status code 800
                    if (response?.status?.code?.toInt() == 800) {
                        // The success value is the fixed string OK, not the server's message. For
                        // example, hasError false with status code 800 gives onSuccess("OK"),
                        // while hasError false with code 200 gives onError with the status
                        // message.
                        callback.onSuccess("OK")
                    } else {
                        callback.onError(response?.status?.message ?: AppConstants.NUll_STRING)
                    }
                }

                // This logging runs after the callback in every branch.
                Logger.d(response?.status?.message)
            },
            Response.ErrorListener {
                Logger.d("SERVICE GET ERROR: ${it.localizedMessage}")
                var message = it.localizedMessage ?: ""

                // Each listed Volley error subtype is replaced by its own localized string, and
                // any other type keeps the message taken above.
                message = when (it) {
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
                        message
                    }
                }
                Logger.d(message)
                callback.onError(message)
            }
        ) {
            // Only the Content-Type header is returned, so no other headers are added by this
            // override.
            override fun getHeaders(): MutableMap<String, String> {
                val params: HashMap<String, String> = HashMap()
                params["Content-Type"] = "application/json; charset=utf-8"
                return params
            }
        }

        // The timeout comes from AppConstants.REQUEST_TIMEOUT, while the retry count and backoff
        // keep Volley's defaults.
        request.retryPolicy =
            DefaultRetryPolicy(
                AppConstants.REQUEST_TIMEOUT,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )

        // The call returns at once, and the outcome reaches the callback asynchronously through
        // the listeners.
        queue.add(request)
    }
}
