/*
 * Fetches the list of InfoReseaux entries by POSTing a DataInfoReseaux filter as JSON through a
 * Volley queue. Gson turns the filter into the request body and decodes the reply into a
 * DataInfoReseauxResponse. Its hasError flag and item list decide between onSuccess with the whole
 * list and onError. Transport failures are translated into localized messages from the Context
 * before reaching onError. The call only enqueues the request, so the callback fires later, once
 * per request.
 */
package ci.smile.sodeci_mobile.requests

import android.content.Context
import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.constants.AppConstants
import ci.smile.sodeci_mobile.constants.UrlConstants
import ci.smile.sodeci_mobile.entities.InfoReseaux
import ci.smile.sodeci_mobile.entities.requests.DataInfoReseaux
import ci.smile.sodeci_mobile.entities.requests.DataInfoReseauxResponse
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
 * INFORESEAUX REQUEST HANDLER
 */
@Suppress("DEPRECATION")
class InfoReseauxRequest(private val queue: RequestQueue, private val context: Context) {
    // fields
    private val gson = Gson()
    /**
     * Computed once per handler and passed to every fromJson call; the TypeToken subclass captures
     * the target class as a reflective Type.
     */
    private val collectionType: Type = object : TypeToken<DataInfoReseauxResponse>() {}.type

    /**
     * METHOD TO RETRIEVE ALL INFORESEAUX
     *
     * @param dataInfoReseau
     * @param callback
     */
    fun getAllInfoReseaux(dataInfoReseau: DataInfoReseaux, callback: RequestCallback<InfoReseaux>){
        // generate json body
        val dataObject=JSONObject(gson.toJson(dataInfoReseau))

        // generate a post request
        val request=object: JsonObjectRequest(
            Method.POST, UrlConstants.URL_INFO_RESEAU, dataObject,

            // success listener
            Response.Listener { response ->
                // log json body
                Logger.json(dataObject.toString())

                // initialize the response
                val dataInfoReseauxResponse: DataInfoReseauxResponse? =
                    gson.fromJson(response.toString(), collectionType)

                // A null hasError, or a reply Gson could not map to that field, is handled as an
                // error through the Elvis default of true.
                if (dataInfoReseauxResponse?.hasError ?: true){
                    // onError always gets a string: the server's status message, or
                    // AppConstants.NUll_STRING when status or its message is absent.
                    callback.onError(dataInfoReseauxResponse?.status?.message?: AppConstants.NUll_STRING)
                } else if(dataInfoReseauxResponse?.itemsInfoReseau != null){
                    // Only runs with hasError false and a non-null list; an empty list still
                    // counts as success, and a missing count becomes 0.
                    callback.onSuccess(
                        message = (dataInfoReseauxResponse.status?.message?: AppConstants.NUll_STRING),
                        items = (dataInfoReseauxResponse.itemsInfoReseau?: ArrayList()),
                        count = (dataInfoReseauxResponse.count?: 0)
                    )
                } else {
                    // A reply without an item list is reported as a failure, even though the
                    // server flagged no error.
                    callback.onError(dataInfoReseauxResponse?.status?.message?: AppConstants.NUll_STRING)
                }
                // log the status message
                Logger.d(dataInfoReseauxResponse?.status?.message)
            },

            // failure listener
            Response.ErrorListener { error ->
                // log json body
                Logger.json(dataObject.toString())

                // log error message
                Logger.d("SERVICE GET ERROR: ${error.localizedMessage}")

                // generate an error message to display to the user
                var errorMessage = error.localizedMessage ?: ""
                // The first Volley error type that matches picks the message; any other error
                // keeps its own localizedMessage, or an empty string if it has none.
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
                // With the retry policy set below, a timed-out first attempt of T ms is retried
                // once with a 2T timeout before this is reached.
                callback.onError(errorMessage)
            }
        ){
            // set request's header
            override fun getHeaders(): MutableMap<String, String> {
                // Replacing the base headers with this map leaves Content-Type as the only header
                // the override sends.
                val header=HashMap<String, String>()
                header["Content-Type"]="application/json; charset=utf-8"
                return header
            }
        }

        // set retry policy
        request.retryPolicy= DefaultRetryPolicy(
            AppConstants.REQUEST_TIMEOUT,
            1,
            1.0f
        )

        // add request to request queue
        queue.add(request)
    }
}
