/*
 * Sends a DataDetailService filter as a JSON POST to the detail-service endpoint through the
 * shared Volley queue and reports the result through a RequestCallback. Gson turns the payload
 * into a JSONObject on the way out and turns the reply into a DataDetailServiceResponse on the way
 * back. Each request ends in one callback: the response listener picks onSuccess or onError, and
 * transport failures go to onError through the error listener.
 */
package ci.smile.sodeci_mobile.requests

import android.content.Context
import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.constants.AppConstants
import ci.smile.sodeci_mobile.constants.UrlConstants
import ci.smile.sodeci_mobile.entities.DetailService
import ci.smile.sodeci_mobile.entities.requests.DataDetailService
import ci.smile.sodeci_mobile.entities.requests.DataDetailServiceResponse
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
 * The Context is used only to look up localized error strings for failed requests.
 */
class DetailServiceRequest(private val queue: RequestQueue, private val context: Context) {
    private val gson: Gson = Gson()
    /**
     * Built once so every reply is parsed to DataDetailServiceResponse without creating a new
     * TypeToken on each call.
     */
    private val collectionType: Type = object : TypeToken<DataDetailServiceResponse>() {}.type
    /**
     * Returns as soon as the request is queued, and the callback runs later when Volley delivers
     * the outcome.
     */
    fun getAllDetailService(dataDetailService: DataDetailService, callback: RequestCallback<DetailService>) {
            // The Gson round trip leaves null fields of the filter out of the body, because Gson
            // skips nulls by default.
            val dataObject  =  JSONObject(gson.toJson(dataDetailService))
            val request: JsonObjectRequest = object : JsonObjectRequest(Method.POST,
                UrlConstants.URL_DETAIL_SERVICE_GET, dataObject,
                Response.Listener { jsonResponse ->
                    Logger.json(dataObject.toString())
                    val dataDetailServiceResponse = gson.fromJson<DataDetailServiceResponse>(jsonResponse.toString(), collectionType)
                    // A null parse result, such as from an empty body, or a missing hasError flag
                    // counts as a failure, so only an explicit false reaches the success branch.
                    if (dataDetailServiceResponse?.hasError ?: true) {
                        callback.onError(dataDetailServiceResponse?.status?.message ?: AppConstants.NUll_STRING)
                    } else {
                        // A reply marked successful but with no item list is still reported as an
                        // error, while an empty list passes on to onSuccess.
                        if (dataDetailServiceResponse.itemsDetailCategorieService != null) {
                            val message = dataDetailServiceResponse.status?.message ?: AppConstants.NUll_STRING
                            val items: List<DetailService> = dataDetailServiceResponse.itemsDetailCategorieService ?: ArrayList()
                            // A missing count becomes 0 even when items are present, so callers
                            // should not take count as the list size.
                            val count = dataDetailServiceResponse.count ?: 0
                            callback.onSuccess(message, null, items, count)
                        } else {
                            callback.onError(dataDetailServiceResponse.status?.message ?: AppConstants.NUll_STRING)
                        }
                    }
                    Logger.d(dataDetailServiceResponse?.status?.message)
                },
                Response.ErrorListener { e ->
                    Logger.json(dataObject.toString())
                    Logger.d("SERVICE GET ERROR: " + e.localizedMessage)
                    // Starts from Volley's own message, or an empty string when there is none, and
                    // replaces it with a localized text when the error matches one of the listed
                    // types.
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
                // The returned map holds only Content-Type, so any other header has to be added
                // here.
                override fun getHeaders(): Map<String, String> {
                    val params: MutableMap<String, String> = HashMap()
                    params["Content-Type"] = "application/json; charset=utf-8"
                    return params
                }
            }
            // Allows one retry, and Volley grows the timeout by current × 1.0, which doubles it
            // for the retry. With a 10000 ms REQUEST_TIMEOUT, the attempts wait 10 s and then 20 s
            // before the error listener runs.
            request.retryPolicy = DefaultRetryPolicy(AppConstants.REQUEST_TIMEOUT, 1, 1.0f)
            queue.add(request)
    }
}
