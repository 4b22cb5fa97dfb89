/*
 * Fetches flash-info items by posting a DataFlashInfo filter as JSON to the flash-info endpoint
 * and passing the outcome to a RequestCallback. The request object goes through Gson into a
 * JSONObject, and the reply is read into a DataFlashInfoResponse. Exactly one callback fires per
 * call: onSuccess or onError from the response listener, or onError from the error listener with a
 * localized message.
 */
package ci.smile.sodeci_mobile.requests

import android.content.Context
import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.constants.AppConstants
import ci.smile.sodeci_mobile.constants.UrlConstants
import ci.smile.sodeci_mobile.entities.FlashInfo
import ci.smile.sodeci_mobile.entities.requests.DataFlashInfo
import ci.smile.sodeci_mobile.entities.requests.DataFlashInfoResponse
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

/**
 * The Context only resolves localized error texts, and the queue runs and retries the request.
 */
class FlashInfoRequest(private val queue: RequestQueue, private val context: Context) {
    private val gson = Gson()
    /**
     * Reused for every reply so parsing always targets DataFlashInfoResponse.
     */
    private val collectionType: Type = object : TypeToken<DataFlashInfoResponse>() {}.type

    /**
     * Non-blocking: the outcome arrives through the callback after Volley completes or gives up on
     * the request.
     */
    fun getAllFlashInfo(dataFlashInfo: DataFlashInfo, callback: RequestCallback<FlashInfo>) {
        // Null fields of dataFlashInfo are left out of the posted body, since Gson omits nulls by
        // default.
        val dataObject  =  JSONObject(gson.toJson(dataFlashInfo))
        val request: JsonObjectRequest = object : JsonObjectRequest(Method.POST,
                UrlConstants.URL_FLASH_INFO, dataObject,
                Response.Listener { jsonResponse ->
                    Logger.json(dataObject.toString())
                    val dataFlashInfoResponse = gson.fromJson<DataFlashInfoResponse>(jsonResponse.toString(), collectionType)
                    // Any unreadable reply that parses to null, or a missing hasError flag, is
                    // treated as an error, so success needs hasError to be false.
                    if (dataFlashInfoResponse?.hasError ?: true) {
                        callback.onError(dataFlashInfoResponse?.status?.message ?: AppConstants.NUll_STRING)
                    } else {
                        // A missing itemsFlashInfo turns an otherwise successful reply into an
                        // onError call, and an empty list still counts as success.
                        if (dataFlashInfoResponse.itemsFlashInfo != null) {
                            val message = dataFlashInfoResponse.status?.message ?: AppConstants.NUll_STRING
                            val items: List<FlashInfo> = dataFlashInfoResponse.itemsFlashInfo ?: ArrayList()
                            // A null count falls back to 0 and is passed as is, without being
                            // checked against the item list.
                            val count = dataFlashInfoResponse.count ?: 0
                            callback.onSuccess(message, null, items, count)
                        } else {
                            callback.onError(dataFlashInfoResponse.status?.message ?: AppConstants.NUll_STRING)
                        }
                    }
                    Logger.d(dataFlashInfoResponse?.status?.message)
                },
                Response.ErrorListener { e ->
                    Logger.json(dataObject.toString())
                    Logger.d("SERVICE GET ERROR: " + e.localizedMessage)
                    // Volley's own message is the fallback. Each matching error type overrides it
                    // with a string resource, and unmatched types keep the raw text or an empty
                    // string.
                    var errorMessage = e.localizedMessage ?: ""
                    if (e is NetworkError) {
                        errorMessage = context.resources.getString(R.string.volley_error__network)
                    } else if (e is ServerError) {
                        errorMessage = context.resources.getString(R.string.volley_error__server)
                    } else if (e is AuthFailureError) {
                        errorMessage = context.resources.getString(R.string.volley_error__auth_failure)
                    } else if (e is ParseError) {
                        errorMessage = context.resources.getString(R.string.volley_error__parse)
                    } else if (e is NoConnectionError) {
                        errorMessage = context.resources.getString(R.string.volley_error__no_connection)
                    } else if (e is TimeoutError) {
                        errorMessage = context.resources.getString(R.string.volley_error_timeout)
                    }
                    Logger.d(errorMessage)
                    callback.onError(errorMessage)
                }) {
                // Overrides the headers entirely, so Content-Type is the only header sent.
                override fun getHeaders(): Map<String, String> {
                    val params: MutableMap<String, String> = HashMap()
                    params["Content-Type"] = "application/json; charset=utf-8"
                    return params
                }
            }
            // One retry, with the timeout doubled by the 1.0 multiplier, so a hung request can
            // take about three times REQUEST_TIMEOUT to fail.
            request.retryPolicy = DefaultRetryPolicy(AppConstants.REQUEST_TIMEOUT, 1, 1.0f)
            queue.add(request)
    }
}
