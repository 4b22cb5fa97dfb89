/*
 * Posts a relation-client query as JSON over Volley and reports the outcome through a
 * RequestCallback. get serializes the DataRelationClient with Gson, builds a POST
 * JsonObjectRequest with a JSON content-type header and a retry policy, then queues it, so the
 * result arrives later in one of two listeners. The success listener parses the body into
 * DataResponse and chooses onSuccess or onError. The error listener turns Volley error types into
 * localized strings from resources.
 */
package ci.smile.sodeci_mobile.requests

import android.content.Context
import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.constants.AppConstants
import ci.smile.sodeci_mobile.constants.UrlConstants
import ci.smile.sodeci_mobile.entities.RelationClient
import ci.smile.sodeci_mobile.entities.requests.DataRelationClient
import ci.smile.sodeci_mobile.entities.requests.DataResponse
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

class RelationClientRequest(private val queue: RequestQueue, private val context: Context) {
    private val gson = Gson()

    /**
     * The type token is built once per instance, so every parse in get targets DataResponse.
     */
    private val collectionType: Type = object : TypeToken<DataResponse>() {}.type

    fun get(dataRelationClient: DataRelationClient, callback: RequestCallback<RelationClient>) {
        // Going through Gson's JSON string makes the request body's field names follow Gson's
        // serialization of DataRelationClient.
        val dataObject = JSONObject(gson.toJson(dataRelationClient))

        val request = object : JsonObjectRequest(Method.POST, UrlConstants.URL_RELATION_CLIENT_GET,
            dataObject, Response.Listener {
                Logger.json(dataObject.toString())
                val response = gson.fromJson<DataResponse?>(
                    it.toString(),
                    collectionType
                )

                // A body that parses to null counts as an error, because the elvis falls back to
                // true when response is null.
                if (response?.hasError ?: true){
                    callback.onError(response?.status?.message ?: AppConstants.NUll_STRING)
                }else {
                    // Even when no error is flagged, a missing item list goes to onError, so
                    // onSuccess only receives a non-null list. The count defaults to 0 when
                    // absent.
                    if (response?.itemsRelationClient != null) {
                        callback.onSuccess(response?.status?.message ?: AppConstants.NUll_STRING, null, response?.itemsRelationClient ?: arrayListOf(), response?.count ?: 0)
                    }else {
                        callback.onError(response?.status?.message ?: AppConstants.NUll_STRING)
                    }
                }

                Logger.d(response?.status?.message)
            },
            Response.ErrorListener {
                Logger.json(dataObject.toString())
                Logger.d("RELATION CLIENT GET ERROR: ${it.localizedMessage}")
                // Volley's raw message is kept as the fallback for error types not matched below,
                // or an empty string when it is null.
                var message = it.localizedMessage ?: ""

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
            // This replaces the default headers entirely, so Content-Type is the only header added
            // here.
            override fun getHeaders(): MutableMap<String, String> {
                val params: HashMap<String, String> = HashMap()
                params["Content-Type"] = "application/json; charset=utf-8"
                return params
            }
        }

        // The timeout comes from AppConstants.REQUEST_TIMEOUT, while the retry count and backoff
        // multiplier keep Volley's defaults.
        request.retryPolicy =
            DefaultRetryPolicy(
                AppConstants.REQUEST_TIMEOUT,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )

        // Enqueuing returns immediately, and the callback fires later from one of the listeners
        // above.
        queue.add(request)
    }
}
