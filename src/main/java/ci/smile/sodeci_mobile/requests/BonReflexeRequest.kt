/*
 * Fetches two lists from a remote service through Volley: RubriqueBonReflexe items and BonReflexe
 * items. Each public method serializes its request object with Gson into a JSON body, posts it to
 * a fixed URL from UrlConstants, and adds it to the shared RequestQueue. The reply is parsed with
 * a Gson type built once per instance. The caller hears back only through RequestCallback:
 * onSuccess with the status message, the item list and a count, or onError with a message.
 * Transport failures become localized strings from the Context's resources.
 */
package ci.smile.sodeci_mobile.requests

import android.content.Context

import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.constants.AppConstants
import ci.smile.sodeci_mobile.constants.UrlConstants
import ci.smile.sodeci_mobile.entities.BonReflexe
import ci.smile.sodeci_mobile.entities.RubriqueBonReflexe
import ci.smile.sodeci_mobile.entities.requests.DataBonReflexe
import ci.smile.sodeci_mobile.entities.requests.DataBonReflexeResponse
import ci.smile.sodeci_mobile.entities.requests.DataRubriqueBonReflexe
import ci.smile.sodeci_mobile.entities.requests.DataRubriqueBonReflexeResponse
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
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.orhanobut.logger.Logger

import java.util.HashMap

import org.json.JSONObject

class BonReflexeRequest(private val queue: RequestQueue, private val context: Context) {
    /**
     * One Gson instance both serializes request bodies and parses responses for the two methods.
     */
    private val gson = Gson()
    /**
     * The response Type is computed once, when the object is built, and reused for every parse in
     * getAllRubriqueBonReflexe. The next field does the same for getAllBonReflexe.
     */
    private val collectionType = object : TypeToken<DataRubriqueBonReflexeResponse>() {}.type
    private val collectionTypeBonReflexe = object : TypeToken<DataBonReflexeResponse>() {}.type
    /**
     * Posts the request and returns at once. The result arrives later through exactly one callback
     * method, chosen by whichever listener Volley invokes.
     */
    fun getAllRubriqueBonReflexe(dataRubriqueBonReflexe: DataRubriqueBonReflexe, callback: RequestCallback<RubriqueBonReflexe> ) {
        // Gson turns the request object into a JSON string, which is parsed again into a
        // JSONObject because JsonObjectRequest takes its body in that form. With Gson's default
        // settings, null fields are left out of the body.
        val dataObject = JSONObject(gson.toJson(dataRubriqueBonReflexe))
        val request: JsonObjectRequest = object : JsonObjectRequest(Request.Method.POST, UrlConstants.URL_RUBRIQUE_BON_REFLEXE, dataObject,
                Response.Listener { response: JSONObject ->
                        Logger.json(dataObject.toString())
                        // A reply of {} parses to an object whose fields are all null. hasError is
                        // then null, so the caller receives onError with AppConstants.NUll_STRING.
                        val dataRubriqueBonReflexeResponse: DataRubriqueBonReflexeResponse? = gson.fromJson(response.toString(), collectionType)
                        // A missing hasError flag is treated as an error
                        if (dataRubriqueBonReflexeResponse == null || dataRubriqueBonReflexeResponse.hasError ?: true) {
                            callback.onError(dataRubriqueBonReflexeResponse?.status?.message ?: AppConstants.NUll_STRING)
                        } else {
                            // A reply that reports no error but carries no item list is still
                            // treated as a failure, so onSuccess is only ever given a non-null
                            // list.
                            if (dataRubriqueBonReflexeResponse.itemsRubriqueBonReflexe == null) {
                                callback.onError(dataRubriqueBonReflexeResponse.status?.message ?: AppConstants.NUll_STRING)
                            } else {
                                // The second argument is always null here, and a missing count
                                // becomes 0.
                                callback.onSuccess(dataRubriqueBonReflexeResponse.status?.message?: AppConstants.NUll_STRING,
                                        null,
                                        dataRubriqueBonReflexeResponse.itemsRubriqueBonReflexe ?: arrayListOf(),
                                        dataRubriqueBonReflexeResponse.count ?: 0)
                            }
                        }
                    // Runs after the callback on every branch, and the logged message may be null.
                    Logger.d(dataRubriqueBonReflexeResponse?.status?.message)
                },
                Response.ErrorListener { error: VolleyError ->
                    Logger.json(dataObject.toString())
                    Logger.d("RELATION CLIENT GET ERROR: " + error.localizedMessage)
                    // The raw message is kept only for error types not matched below. A null
                    // message becomes an empty string.
                    var errorMessage = error.localizedMessage ?: ""
                    // Known Volley error types are replaced by localized text from string
                    // resources, so the caller shows a translated message instead of the library's
                    // wording.
                    errorMessage = if (error is NetworkError) {
                        context.resources.getString(R.string.volley_error__network)
                    } else if (error is ServerError) {
                        context.resources.getString(R.string.volley_error__server)
                    } else if (error is AuthFailureError) {
                        context.resources.getString(R.string.volley_error__auth_failure)
                    } else if (error is ParseError) {
                        context.resources.getString(R.string.volley_error__parse)
                    } else if (error is NoConnectionError) {
                        context.resources.getString(R.string.volley_error__no_connection)
                    } else if (error is TimeoutError) {
                        context.resources.getString(R.string.volley_error_timeout)
                    } else {
                        errorMessage
                    }
                    Logger.d(errorMessage)
                    callback.onError(errorMessage)
                }) {
            // Each request carries a JSON content type header. No other header is added here.
            override fun getHeaders(): Map<String, String> {
                val headers: MutableMap<String, String> = HashMap()
                headers["Content-Type"] = "application/json; charset=utf-8"
                return headers
            }
        }
        // Uses timeout AppConstants.REQUEST_TIMEOUT, one retry and backoff multiplier 1. In
        // Volley, a retry's timeout grows by the current timeout times the multiplier. For
        // example, with a 30000 ms timeout the first attempt waits 30000 ms and the retry waits
        // 60000 ms.
        request.retryPolicy = DefaultRetryPolicy(
                AppConstants.REQUEST_TIMEOUT,
                1,
                1f)
        // The request runs asynchronously on Volley's threads, and nothing here keeps a reference
        // to it or cancels it.
        queue.add(request)
    }
    
    /**
     * Follows the same flow as getAllRubriqueBonReflexe, but uses URL_BON_REFLEXE, the
     * DataBonReflexeResponse type and the itemsBonReflexes list. A null list again leads to
     * onError.
     */
    fun getAllBonReflexe(dataBonReflexe: DataBonReflexe, callback: RequestCallback<BonReflexe>) {
        val dataObject = JSONObject(gson.toJson(dataBonReflexe))
        val request: JsonObjectRequest = object : JsonObjectRequest(Request.Method.POST, UrlConstants.URL_BON_REFLEXE, dataObject,
                Response.Listener { response: JSONObject ->
                    Logger.json(dataObject.toString())
                    // Parsed with the Type held in collectionTypeBonReflexe, which is built once
                    // per instance.
                    val dataBonReflexeResponse: DataBonReflexeResponse? = gson.fromJson(response.toString(), collectionTypeBonReflexe)
                    // A missing hasError flag is treated as an error
                    if (dataBonReflexeResponse == null || dataBonReflexeResponse.hasError ?: true) {
                        callback.onError(dataBonReflexeResponse?.status?.message ?: AppConstants.NUll_STRING)
                    } else {
                        if (dataBonReflexeResponse.itemsBonReflexes == null) {
                            callback.onError(dataBonReflexeResponse.status?.message ?: AppConstants.NUll_STRING)
                        } else {
                            callback.onSuccess(dataBonReflexeResponse.status?.message?: AppConstants.NUll_STRING,
                                    null,
                                    dataBonReflexeResponse.itemsBonReflexes ?: arrayListOf(),
                                    dataBonReflexeResponse.count ?: 0)
                        }
                    }
                    Logger.d(dataBonReflexeResponse?.status?.message)
                },
                Response.ErrorListener { error: VolleyError ->
                        Logger.json(dataObject.toString())
                        // The log text matches the other method's, so log lines alone do not show
                        // which endpoint failed.
                        Logger.d("RELATION CLIENT GET ERROR: " + error.localizedMessage)
                        var errorMessage = error.localizedMessage ?: ""
                        errorMessage = if (error is NetworkError) {
                            context.resources.getString(R.string.volley_error__network)
                        } else if (error is ServerError) {
                            context.resources.getString(R.string.volley_error__server)
                        } else if (error is AuthFailureError) {
                            context.resources.getString(R.string.volley_error__auth_failure)
                        } else if (error is ParseError) {
                            context.resources.getString(R.string.volley_error__parse)
                        } else if (error is NoConnectionError) {
                            context.resources.getString(R.string.volley_error__no_connection)
                        } else if (error is TimeoutError) {
                            context.resources.getString(R.string.volley_error_timeout)
                        } else {
                            errorMessage
                        }
                        Logger.d(errorMessage)
                        // The caller gets only the message text, not the VolleyError, so status
                        // codes and response bodies are not passed on.
                        callback.onError(errorMessage)
                    }) {
            override fun getHeaders(): Map<String, String> {
                val headers: MutableMap<String, String> = HashMap()
                headers["Content-Type"] = "application/json; charset=utf-8"
                return headers
            }
        }
        // Same retry settings as the other method: one retry, and the second attempt is allowed
        // twice the initial timeout.
        request.retryPolicy = DefaultRetryPolicy(
                AppConstants.REQUEST_TIMEOUT,
                1,
                1f)
        queue.add(request)
    }
}
