/*
 * Posts a request body describing network info to the agency endpoint with Volley, then reports
 * the result through a RequestCallback. The JSON reply is parsed by Gson into a
 * DataAgenceResponse. An error flag, a missing flag or a missing entity list goes to onError;
 * otherwise the agency list and its count go to onSuccess. Transport failures are mapped to
 * localized resource strings before onError is called.
 */
package ci.smile.sodeci_mobile.requests

import android.content.Context

import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.constants.AppConstants
import ci.smile.sodeci_mobile.constants.UrlConstants
import ci.smile.sodeci_mobile.entities.Agence
import ci.smile.sodeci_mobile.entities.requests.DataAgenceResponse
import ci.smile.sodeci_mobile.entities.requests.DataInfoReseaux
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
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.orhanobut.logger.Logger

import java.lang.reflect.Type

import org.json.JSONObject

class AgenceRequest(private val queue: RequestQueue,private val context: Context) {

    private val gson = Gson()
    /**
     * Captures the full DataAgenceResponse type for Gson; it is built once per instance and reused
     * by every call.
     */
    private val collectionType: Type = object : TypeToken<DataAgenceResponse?>() {}.type

    fun getAllAgence( callback: RequestCallback<Agence>) {
        val dataInfoReseaux = DataInfoReseaux()
        // The body is a default DataInfoReseaux serialized by Gson, then re-read as a JSONObject
        // because JsonObjectRequest takes one.
        val reseauxObject = JSONObject(gson.toJson(dataInfoReseaux))
        val postAgence = object : JsonObjectRequest(
            Method.POST,
            UrlConstants.URL_AGENCE,
            reseauxObject,
            Response.Listener { jsonObject ->
                val dataAgenceResponse: DataAgenceResponse? = gson.fromJson(jsonObject.toString(), collectionType)
                // A null response or a null hasError counts as an error, so only an explicit false
                // reaches the success branch.
                if (dataAgenceResponse?.hasError?:true) {
                    val message = dataAgenceResponse?.status?.message ?: AppConstants.NUll_STRING
                    callback.onError(message)
                } else {
                    if (dataAgenceResponse?.entity != null) {
                        val message = dataAgenceResponse?.status?.message ?: AppConstants.NUll_STRING
                        // The entity list was just checked for null, so the empty-list fallback
                        // only satisfies the nullable type.
                        val agences: List<Agence> = dataAgenceResponse?.entity ?: arrayListOf()
                        // A missing count is reported as 0; the second onSuccess argument is
                        // always null here.
                        val count = dataAgenceResponse?.count ?: 0
                        callback.onSuccess(message, null, agences, count)
                    } else {
                        val message = dataAgenceResponse?.status?.message ?: AppConstants.NUll_STRING
                        callback.onError(message)
                    }
                }
                // Runs after either callback, so the status message is logged on success and on
                // error alike.
                Logger.d(dataAgenceResponse?.status?.message)
            },
            Response.ErrorListener { error ->
                Logger.d("SERVICE GET ERROR: ${error.localizedMessage}")
                val message = error.localizedMessage ?: ""
                // Recognized Volley error types map to string resources; any other error falls
                // back to its localized message, or to an empty string when that is null.
                val errorMessage = when (error) {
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
                Logger.d(errorMessage)
                callback.onError(errorMessage)
            }) {
            // Sends a JSON UTF-8 content type, and this override returns no other headers.
            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                headers["Content-Type"] = "application/json; charset=utf-8"
                return headers
            }
        }
        postAgence.retryPolicy = DefaultRetryPolicy(AppConstants.REQUEST_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT) // Setting request timeout
        // Queuing sends the request asynchronously, so getAllAgence returns at once and the
        // callback runs later.
        queue.add(postAgence)
    }
}
