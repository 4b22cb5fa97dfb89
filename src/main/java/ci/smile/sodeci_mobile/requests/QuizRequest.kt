/*
 * Posts a DataQuiz to the quiz endpoint as JSON through the supplied Volley queue and delivers the
 * outcome to a RequestCallback<Quiz>. Gson turns the argument into the request body and parses the
 * reply into DataQuizResponse through the stored type token. A reply with hasError false and an
 * item list leads to onSuccess. A declared or implied error, and any transport failure, lead to
 * onError with either the server's message or a localized Volley error text. Both listener paths
 * also log the outgoing body as JSON.
 */
package ci.smile.sodeci_mobile.requests

import android.content.Context
import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.constants.AppConstants
import ci.smile.sodeci_mobile.constants.UrlConstants
import ci.smile.sodeci_mobile.entities.Quiz
import ci.smile.sodeci_mobile.entities.requests.DataQuiz
import ci.smile.sodeci_mobile.entities.requests.DataQuizResponse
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
import org.json.JSONObject
import java.lang.reflect.Type

class QuizRequest(private val queue : RequestQueue, private val context: Context)
{

    /**
     * Used for both serializing the DataQuiz argument and deserializing the DataQuizResponse
     * reply.
     */
    private val gson: Gson = Gson()
    /**
     * Captures DataQuizResponse as a Type once per instance, so every call to get parses with the
     * same token.
     */
    private val collectionType: Type = object : TypeToken<DataQuizResponse>() {}.type


    /**
     * Get all Quiz
     */
     fun get(dataQuiz: DataQuiz, callback: RequestCallback<Quiz>) {
         // dataObject is kept in scope so both listeners can log exactly what was sent.
         val dataObject: JSONObject = JSONObject(gson.toJson(dataQuiz))

         val  request = object : JsonObjectRequest(
                Request.Method.POST,
                UrlConstants.URL_QUIZ,
                dataObject,
                Response.Listener<JSONObject> { jsonResponse ->
                    Logger.json(dataObject.toString())
                    // Parsing goes through the JSONObject's string form. Fields the reply lacks
                    // are left unset by Gson, which the null checks below guard against.
                    val response: DataQuizResponse? = gson.fromJson<DataQuizResponse>(jsonResponse.toString(), collectionType)


                    // A missing response or a missing hasError flag is treated as an error. The
                    // server's status message is passed on when present, otherwise
                    // AppConstants.NUll_STRING.
                    if (response?.hasError ?: true  ) {
                        callback.onError ( response?.status?.message ?: AppConstants.NUll_STRING)

                    } else {
                        // If the reply declares no error but carries no quiz list, the request
                        // still fails through onError instead of reporting success with no items.
                        response?.itemsQuiz?.let {
                            callback.onSuccess( response.status?.message ?: AppConstants.NUll_STRING , items = it, count = response.count ?: 0)
                        }?: kotlin.run {
                            callback.onError(  response?.status?.message ?: AppConstants.NUll_STRING )
                        }
                    }

                    // Logs the server status after the callback has already been called, whichever
                    // branch ran.
                    Logger.d(response?.status?.message )

                },
                Response.ErrorListener { error ->
                    Logger.json(dataObject.toString())
                    Logger.d("Quiz GET ERROR: ${error.localizedMessage}")
                    // The localized message is the fallback for error types not matched below. If
                    // that message is also null, the callback receives empty text.
                    var msgError: String = error.localizedMessage ?: ""
                    if (error is NetworkError) {
                        msgError = context.resources.getString(R.string.volley_error__network)
                    } else if (error is ServerError) {
                        msgError = context.resources.getString(R.string.volley_error__server)
                    } else if (error is AuthFailureError) {
                        msgError = context.resources.getString(R.string.volley_error__auth_failure)
                    } else if (error is ParseError) {
                        msgError = context.resources.getString(R.string.volley_error__parse)
                    } else if (error is NoConnectionError) {
                        msgError = context.resources.getString(R.string.volley_error__no_connection)
                    } else if (error is TimeoutError) {
                        msgError = context.resources.getString(R.string.volley_error_timeout)
                    }

                    Logger.d(msgError)
                    callback.onError(msgError)
                }) {
            // Overrides Volley's header map so the POST declares a UTF-8 JSON content type.
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val params = HashMap<String, String>()
                params["Content-Type"] = "application/json; charset=utf-8"
                return params
            }
        }

        // With one retry and a 1.0 multiplier, the second attempt waits twice
        // AppConstants.REQUEST_TIMEOUT; for example, 20000 ms grows to 40000 ms.
        request.retryPolicy = DefaultRetryPolicy(
                AppConstants.REQUEST_TIMEOUT,
                1, 1.0f)
        // Hands the request to the shared queue and returns without waiting; the listeners above
        // run when Volley finishes.
        queue.add(request)
    }

}
