/*
 * Posts an incident report as JSON through a Volley queue and turns the server's reply into calls
 * on a RequestCallback. The DataIncident is serialized with Gson into the request body. The
 * success listener decodes the reply with the same Gson instance into a DataIncidentResponse. The
 * error listener maps Volley error types to localized strings taken from the Context. post only
 * enqueues the request, so results arrive after it returns, and each listener ends in exactly one
 * onSuccess or onError call.
 */
package ci.smile.sodeci_mobile.requests

import android.content.Context
import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.constants.AppConstants
import ci.smile.sodeci_mobile.constants.UrlConstants
import ci.smile.sodeci_mobile.entities.IncidentResponse
import ci.smile.sodeci_mobile.entities.requests.DataIncident
import ci.smile.sodeci_mobile.entities.requests.DataIncidentResponse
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
 * The queue runs the request, and the context is used only to resolve the localized error messages
 * in the failure listener.
 */
@Suppress("DEPRECATION", "LocalVariableName")
class IncidentRequest(private val queue: RequestQueue, private val context: Context) {
    // fields
    private val gson = Gson()
    /**
     * Built once and reused for every reply; the anonymous TypeToken subclass yields the runtime
     * Type that Gson needs to decode into a DataIncidentResponse.
     */
    private val collectionType: Type = object : TypeToken<DataIncidentResponse>() {}.type

    /**
     * METHOD TO POST AN INCIDENT
     *
     * @param dataIncident
     * @param callback
     */
    fun post(dataIncident: DataIncident, callback: RequestCallback<IncidentResponse>) {
        // generate json body
        val dataObject = JSONObject(gson.toJson(dataIncident))

        // generate a post request
        val request = object : JsonObjectRequest(
            Method.POST, UrlConstants.URL_INCIDENT, dataObject,

            // success listener
            Response.Listener { response ->
                // log json body
                Logger.json(dataObject.toString())

                // initialize the response
                val dataIncidentResponse: DataIncidentResponse? =
                    gson.fromJson(response.toString(), collectionType)

                // A missing hasError flag counts as an error, so a reply like {} that decodes with
                // every field null goes to onError, not onSuccess.
                if (dataIncidentResponse?.hasError ?: true) {
                    // Falls back to AppConstants.NUll_STRING when the reply has no status message,
                    // so onError never receives null here.
                    callback.onError(dataIncidentResponse?.status?.message ?: AppConstants.NUll_STRING)
                } else if (dataIncidentResponse?.entity != null) {
                    // Reached only when hasError is false and an entity is present; a missing
                    // count is reported as 0.
                    callback.onSuccess(
                        message = (dataIncidentResponse.status?.message ?: AppConstants.NUll_STRING),
                        item = dataIncidentResponse.entity,
                        count = (dataIncidentResponse.count ?: 0)
                    )
                } else {
                    // hasError is false but no entity came back, which is still treated as a
                    // failure carrying the server's message.
                    callback.onError(dataIncidentResponse?.status?.message ?: AppConstants.NUll_STRING)
                }

                // log the status message
                Logger.d(dataIncidentResponse?.status?.message)
            },

            // failure listener
            Response.ErrorListener { error ->
                // log json body
                Logger.json(dataObject.toString())

                // log the error message
                Logger.d("SERVICE GET ERROR: ${error.localizedMessage}")

                // generate an error message to display to the user
                var errorMessage = error.localizedMessage ?: ""
                // Checks run top to bottom and the first matching type wins; an error matching
                // none keeps its localizedMessage, or an empty string if that is null.
                if (error is NetworkError) {
                    errorMessage = context.resources.getString(R.string.volley_error__network)
                } else if (error is ServerError) {
                    errorMessage = context.resources.getString(R.string.volley_error__server)
                } else if (error is AuthFailureError) {
                    errorMessage = context.getString(R.string.volley_error__auth_failure)
                } else if (error is ParseError) {
                    errorMessage = context.getString(R.string.volley_error__parse)
                } else if (error is NoConnectionError) {
                    errorMessage = context.getString(R.string.volley_error__no_connection)
                } else if (error is TimeoutError) {
                    errorMessage = context.getString(R.string.volley_error_timeout)
                }

                // log the formatted message and pass it to the callback
                Logger.d(errorMessage)
                // With DefaultRetryPolicy(T, 1, 1.0f), a first attempt that times out after T ms
                // is retried once with its timeout grown to 2T before this listener runs.
                callback.onError(errorMessage)
            }
        ) {
            // set request's header
            override fun getHeaders(): MutableMap<String, String> {
                // The override builds a fresh map, so Content-Type is the only header it supplies.
                val header = HashMap<String, String>()
                header["Content-Type"] = "application/json; charset=utf-8"
                return header
            }
        }

        // set retry policy
        request.retryPolicy = DefaultRetryPolicy(
            AppConstants.REQUEST_TIMEOUT,
            1,
            1.0f
        )

        // add request to request queue
        queue.add(request)
    }
}
