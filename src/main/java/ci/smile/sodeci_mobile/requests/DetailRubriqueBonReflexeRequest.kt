/*
 * Sends a DataDetailRubriqueBonReflexe as a Gson-serialized JSON POST to
 * UrlConstants.URL_SEND_PROPOSITION_BON_REFLEXE and turns the reply or failure into one
 * RequestCallback call. postReflexe builds the body first. It then builds a listener that parses
 * the reply as DataDetailRubriqueBonReflexeResponse and checks its hasError flag and item list. A
 * separate error listener maps Volley error classes to string resources. Finally postReflexe adds
 * the request to the shared RequestQueue and returns without waiting.
 */
package ci.smile.sodeci_mobile.requests

import android.content.Context
import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.constants.AppConstants
import ci.smile.sodeci_mobile.constants.UrlConstants
import ci.smile.sodeci_mobile.entities.DetailRubriqueBonReflexe
import ci.smile.sodeci_mobile.entities.requests.DataDetailRubriqueBonReflexe
import ci.smile.sodeci_mobile.entities.requests.DataDetailRubriqueBonReflexeResponse
import ci.smile.sodeci_mobile.interfaces.RequestCallback
import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.ParseError
import com.android.volley.Response
import com.android.volley.RequestQueue
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.orhanobut.logger.Logger
import org.json.JSONObject
import java.lang.reflect.Type

class DetailRubriqueBonReflexeRequest(
    private val queue: RequestQueue,
    private val context: Context
) {
    private val gson: Gson = Gson()
    /**
     * Gson needs this captured Type to parse the reply into the response class.
     */
    private val collectionType: Type =
        object : TypeToken<DataDetailRubriqueBonReflexeResponse?>() {}.type

    /**
     * The input and output types differ: the body is the request object, while the reply carries
     * hasError, status, the item list and count. A JSONException from building the body reaches
     * the caller before anything is sent.
     */
    fun postReflexe(
        dataDetailRubriqueBonReflexe: DataDetailRubriqueBonReflexe,
        callback: RequestCallback<DetailRubriqueBonReflexe>
    ) {
        val dataObject: JSONObject = JSONObject(gson.toJson(dataDetailRubriqueBonReflexe))

        // Logs the body that was sent, not the reply.
        val listener: Response.Listener<JSONObject> = Response.Listener { result: JSONObject? ->
            Logger.json(dataObject.toString())

            // If result is null, its text is "null", Gson returns null, and the hasError check
            // then treats it as an error.
            val dataDetailRubriqueBonReflexeResponse: DataDetailRubriqueBonReflexeResponse? =
                gson.fromJson(
                    result.toString(),
                    collectionType
                )

            // A null response or a null hasError falls back to true, so only an explicit
            // hasError=false can succeed.
            if (dataDetailRubriqueBonReflexeResponse?.hasError ?: true) {
                callback.onError(dataDetailRubriqueBonReflexeResponse?.status?.message ?: AppConstants.NUll_STRING)
            } else if (dataDetailRubriqueBonReflexeResponse?.itemsDetailRubriqueBonReflexe != null) {
                // Reached only with hasError=false and a non-null list. The count defaults to 0,
                // so a reply with two items and no count calls onSuccess(message, null, those two,
                // 0).
                callback.onSuccess(
                    dataDetailRubriqueBonReflexeResponse?.status?.message ?: AppConstants.NUll_STRING,
                    null,
                    dataDetailRubriqueBonReflexeResponse?.itemsDetailRubriqueBonReflexe ?: ArrayList(),
                    dataDetailRubriqueBonReflexeResponse?.count ?: 0
                )
            } else {
                // A reply without errors but with no item list is still reported as an error,
                // using the server message if present.
                callback.onError(dataDetailRubriqueBonReflexeResponse?.status?.message ?: AppConstants.NUll_STRING)
            }
            Logger.d(dataDetailRubriqueBonReflexeResponse?.status?.message)
        }

        val errorListener: Response.ErrorListener = Response.ErrorListener { error: VolleyError ->
            Logger.json(dataObject.toString())
            Logger.d("RELATION CLIENT GET ERROR: " + error.localizedMessage)
            // Volley's own message is the fallback for error classes not matched below, and an
            // empty string is used when that message is null.
            var errMessage: String = error.localizedMessage ?: ""
            // The branches are tested in order, and the first class that matches decides the
            // localized message.
            if (error is NetworkError) {
                errMessage = context.resources.getString(R.string.volley_error__network)
            } else if (error is ServerError) {
                errMessage = context.resources.getString(R.string.volley_error__server)
            } else if (error is AuthFailureError) {
                errMessage = context.resources.getString(R.string.volley_error__auth_failure)
            } else if (error is ParseError) {
                errMessage = context.resources.getString(R.string.volley_error__parse)
            } else if (error is NoConnectionError) {
                errMessage = context.resources.getString(R.string.volley_error__no_connection)
            } else if (error is TimeoutError) {
                errMessage = context.resources.getString(R.string.volley_error_timeout)
            }
            Logger.d(errMessage);
            callback.onError(errMessage)
        }

        // The anonymous subclass exists only to supply headers. The method, URL, body and both
        // listeners are passed straight to JsonObjectRequest.
        val request: JsonObjectRequest = object : JsonObjectRequest(
            Method.POST,
            UrlConstants.URL_SEND_PROPOSITION_BON_REFLEXE,
            dataObject,
            listener,
            errorListener
        ) {
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val params: HashMap<String, String> = HashMap<String, String>()
                // The only header sent is the JSON Content-Type.
                params.put("Content-Type", "application/json; charset=utf-8")
                return params
            }
        }

        // Uses AppConstants.REQUEST_TIMEOUT as the initial timeout, with Volley's default retry
        // count and backoff multiplier.
        request.retryPolicy = DefaultRetryPolicy(
            AppConstants.REQUEST_TIMEOUT,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        // Adding the request to the queue is the last step, so both listeners and the retry policy
        // are already attached when Volley picks it up.
        queue.add(request)
    }
}
