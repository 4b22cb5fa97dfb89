/*
 * Sends a service-list query to the server and turns the reply into callbacks. getAllService
 * serializes the DataService with Gson into the JSON body of a POST and adds it to the shared
 * Volley RequestQueue. When the request finishes, the JSON reply is parsed into a
 * DataServiceResponse, or the Volley failure is mapped to a localized string. Each finished
 * request ends in one call to either callback.onSuccess or callback.onError. The Context is used
 * only to read those error strings.
 */
package ci.smile.sodeci_mobile.requests

import android.content.Context
import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.constants.AppConstants
import ci.smile.sodeci_mobile.constants.UrlConstants
import ci.smile.sodeci_mobile.entities.ServiceDto
import ci.smile.sodeci_mobile.entities.requests.DataService
import ci.smile.sodeci_mobile.entities.requests.DataServiceResponse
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

class ServiceRequest (private val queue : RequestQueue, private val context: Context){

    private val gson = Gson()
    /**
     * Reflective Type for DataServiceResponse, built once per instance and reused by every parse
     * below.
     */
    private val collectionType = object : TypeToken<DataServiceResponse>() {}.type

    // GET
    fun getAllService(
        dataService : DataService,
        callback: RequestCallback<ServiceDto>
    ) {
        // The request body is whatever Gson produces for dataService, so the server sees Gson's
        // field names.
        val dataObject = JSONObject(gson.toJson(dataService))

        val request = object : JsonObjectRequest(
            Request.Method.POST,
            UrlConstants.URL_SERVICE_GET,
            dataObject,

            Response.Listener{ response ->
                Logger.json(dataObject.toString())
                // Fields missing from the reply stay null in data, so each read below falls back
                // to a default.
                val data: DataServiceResponse? = gson.fromJson(response.toString(),collectionType)
                // A null reply or a missing hasError flag counts as an error, not a success.
                if (data?.hasError ?: true) {
                    callback.onError(data?.status?.message ?: AppConstants.NUll_STRING)
                } else if (data?.itemsService != null) {
                    // Success needs hasError to be false and a non-null item list. The second
                    // argument is always null here, and the count defaults to 0 when absent.
                    callback.onSuccess(
                        data?.status?.message ?: AppConstants.NUll_STRING,
                        null,
                        data?.itemsService ?: ArrayList(),
                        data?.count ?: 0
                    )
                } else {
                    // Reached when the server reports no error but sends no items.
                    callback.onError(data?.status?.message ?: AppConstants.NUll_STRING)
                }
                Logger.d(data?.status?.message)
            },

            Response.ErrorListener { error ->
                Logger.json(dataObject.toString())
                Logger.d("SERVICE GET ERROR: ${error.localizedMessage}")
                // This raw message is kept only for failure types not matched below; a null
                // message becomes an empty string.
                var errorMessage : String = if (error.localizedMessage != null) error.localizedMessage else ""

                // Branches are tried in order and the first match wins. Because Volley's
                // NoConnectionError is a NetworkError, a lost connection gets the network message.
                when (error) {
                    is NetworkError -> errorMessage = context.resources.getString(R.string.volley_error__network)
                    is ServerError -> errorMessage = context.resources.getString(R.string.volley_error__server)
                    is AuthFailureError -> errorMessage = context.resources.getString(R.string.volley_error__auth_failure)
                    is ParseError -> errorMessage = context.resources.getString(R.string.volley_error__parse)
                    is NoConnectionError -> errorMessage = context.resources.getString(R.string.volley_error__no_connection)
                    is TimeoutError -> errorMessage = context.resources.getString(R.string.volley_error_timeout)
                }
                Logger.d(errorMessage)
                callback.onError(errorMessage)
            }
        )
        {
            // Every request carries an explicit JSON content type, and no other headers are added.
            override fun getHeaders(): MutableMap<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["Content-Type"] = "application/json; charset=utf-8"
                return params
            }
        }
        // Allows one retry, and the timeout grows by the multiplier of 1. For example, a 10 s
        // timeout becomes 20 s on the retry, so a failing request can take about 30 s before the
        // error listener runs.
        request.retryPolicy = DefaultRetryPolicy(
            AppConstants.REQUEST_TIMEOUT,
            1,
            1f
        )
        // Nothing is sent until the queue dispatches the request; this method returns at once.
        queue.add(request)
    }


}
