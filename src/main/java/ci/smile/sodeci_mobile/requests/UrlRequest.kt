/*
 * Asks the server for share data and reports the result through a RequestCallback<Url>. Because
 * get is an operator with two parameters, callers can write urlRequest[dataShare, callback]. It
 * posts the Gson-serialized DataShare as a JSON body to the share endpoint through the given
 * Volley queue. The reply is parsed into a DataShareResponse and routed to onSuccess or onError.
 * Volley failures become localized messages read through the held Context, and each finished
 * request ends in a single callback.
 */
package ci.smile.sodeci_mobile.requests

import android.content.Context
import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.constants.AppConstants
import ci.smile.sodeci_mobile.constants.UrlConstants
import ci.smile.sodeci_mobile.entities.Url
import ci.smile.sodeci_mobile.entities.requests.DataShare
import ci.smile.sodeci_mobile.entities.requests.DataShareResponse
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

class UrlRequest (private val queue : RequestQueue, private val context: Context){

    private val gson = Gson()
    /**
     * Type token for DataShareResponse, created once and shared by all replies handled by this
     * instance.
     */
    private val collectionType = object : TypeToken<DataShareResponse>() {}.type

    // GET
    operator fun get(
        dataShare : DataShare,
        callback: RequestCallback<Url>
    ) {
        // Gson output is wrapped in a JSONObject because JsonObjectRequest takes its body in that
        // form.
        val dataObject = JSONObject(gson.toJson(dataShare))

        val request = object : JsonObjectRequest(
            Request.Method.POST,
            UrlConstants.URL_SHARE,
            dataObject,

            Response.Listener{ response ->
                Logger.json(dataObject.toString())
                // The JSONObject reply is turned back into text so Gson can map it onto
                // DataShareResponse.
                val data: DataShareResponse? = gson.fromJson(response.toString(),collectionType)
                // A missing reply or a missing hasError flag is treated as a failure.
                if (data?.hasError ?: true) {
                    callback.onError(data?.status?.message ?: AppConstants.NUll_STRING)
                } else if (data?.itemsShare != null) {
                    // Only a reply with hasError false and a non-null itemsShare list lands here.
                    // The second argument is always null, and a missing count becomes 0.
                    callback.onSuccess(
                        data?.status?.message ?: AppConstants.NUll_STRING,
                        null,
                        data?.itemsShare ?: ArrayList(),
                        data?.count ?: 0
                    )
                } else {
                    // An error-free reply without a share list still ends in onError.
                    callback.onError(data?.status?.message ?: AppConstants.NUll_STRING)
                }
                // Logs the server message whatever branch ran, including null when the reply had
                // none.
                Logger.d(data?.status?.message)
            },

            Response.ErrorListener { error ->
                Logger.json(dataObject.toString())
                Logger.d("Share GET ERROR: ${error.localizedMessage}")
                // Serves as the message only for failure types the when below does not match; a
                // null message becomes an empty string.
                var errorMessage : String = if (error.localizedMessage != null) error.localizedMessage else ""

                // The first matching type sets the message. A NoConnectionError matches the
                // NetworkError branch first, because it is a subclass of NetworkError.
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
            // Builds a fresh header map each time Volley asks, containing only the JSON content
            // type.
            override fun getHeaders(): MutableMap<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["Content-Type"] = "application/json; charset=utf-8"
                return params
            }
        }
        // Allows one retry, and a backoff multiplier of 1 doubles the timeout for that retry. For
        // example, a 10 s timeout becomes 20 s, so a failure may take about 30 s before it is
        // reported.
        request.retryPolicy = DefaultRetryPolicy(
            AppConstants.REQUEST_TIMEOUT,
            1,
            1f
        )
        // The call is asynchronous: the callbacks run later, when the queue delivers the response.
        queue.add(request)
    }


}
