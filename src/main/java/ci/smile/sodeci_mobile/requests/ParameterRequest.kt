/*
 * Sends a DataParameter to the parameter endpoint as a JSON POST through the supplied Volley queue
 * and reports the outcome through a RequestCallback<Parameter>. The body is the Gson serialization
 * of the argument, and the reply is parsed back with Gson into DataParameterResponse using the
 * stored type token. A server-declared error, a missing item list and a transport failure each end
 * in onError, and only a complete, error-free reply reaches onSuccess. Each request produces one
 * callback call.
 */
package ci.smile.sodeci_mobile.requests

import android.content.Context
import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.constants.AppConstants
import ci.smile.sodeci_mobile.constants.UrlConstants
import ci.smile.sodeci_mobile.entities.Parameter
import ci.smile.sodeci_mobile.entities.requests.DataParameter
import ci.smile.sodeci_mobile.entities.requests.DataParameterResponse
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

class ParameterRequest(private val queue : RequestQueue, private val context: Context)
{

    /**
     * One Gson instance serves both directions: it serializes the outgoing DataParameter and
     * parses the reply.
     */
    private val gson: Gson = Gson()
    /**
     * The empty anonymous TypeToken subclass is what lets Gson read the generic argument and
     * expose DataParameterResponse as a reflective Type for fromJson.
     */
    private val collectionType: Type = object : TypeToken<DataParameterResponse>() {

    }.type


    /**
     * Get all parameters
     */
     fun getParameter(dataParameter: DataParameter, callback: RequestCallback<Parameter>) {
        // Round-tripping through a Gson string turns the data object into the JSONObject body that
        // JsonObjectRequest needs.
        val jsonObject = JSONObject(gson.toJson(dataParameter))
        val request = object: JsonObjectRequest(
                Request.Method.POST,
                UrlConstants.URL_PARAMETER,
                jsonObject,
                Response.Listener<JSONObject> { jsonResponse ->


                    val response: DataParameterResponse? = gson.fromJson<DataParameterResponse>(jsonResponse.toString(), collectionType)

                    // A null response or a null hasError flag counts as an error, so only an
                    // explicit hasError of false reaches the success branch.
                    if (response?.hasError ?: true  ) {
                        callback.onError(response?.status?.message ?: AppConstants.NUll_STRING)

                    } else {
                        // Even without a declared error, a missing item list is reported through
                        // onError. When the list is present, count falls back to 0 if the reply
                        // leaves it out.
                        response?.itemsParametres?.let {
                            callback.onSuccess(response.status?.message ?: AppConstants.NUll_STRING, items = it, count = response.count ?: 0)
                        }?: kotlin.run {
                            callback.onError(response?.status?.message ?: AppConstants.NUll_STRING)
                        }
                    }

                    // This runs after the callback has returned, so anything the callback does
                    // happens before this log line.
                    Logger.d(response?.status?.message )

                },
                Response.ErrorListener { error ->
                    Logger.d("SERVICE GET ERROR: ${error.localizedMessage}")
                    // Starts from Volley's own message, or empty text when there is none. The
                    // checks below replace it with a localized string for the listed error
                    // subclasses, and any other VolleyError keeps this value.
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
            // Supplies the header map sent with the request, declaring a UTF-8 JSON body. Any
            // extra header has to be added to this map.
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val params = HashMap<String, String>()
                params["Content-Type"] = "application/json; charset=utf-8"
                return params
            }
        }

        // The retry policy allows one retry. With a multiplier of 1.0, Volley adds the current
        // timeout to itself before retrying, so a timeout of 30000 ms becomes 60000 ms on the
        // second attempt.
        request.retryPolicy = DefaultRetryPolicy(AppConstants.REQUEST_TIMEOUT,
                1, 1.0f)
         // The method only enqueues the request and returns at once; results arrive later through
         // the callback.
         queue.add(request)
    }
}
