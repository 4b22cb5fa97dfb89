/*
 * Builds a JSON POST body from the given request object with Gson and reports the server's answer
 * through a RequestCallback. getAll creates two listeners: a success listener parses the reply
 * back into DataCategorieRubriqueBonReflexeResponse, and an error listener turns Volley failure
 * types into localized strings. Each path ends in exactly one onSuccess or onError call. The
 * request goes onto the RequestQueue given to the constructor, so getAll returns at once and the
 * callback runs later on Volley's delivery thread. The Context is used only to read the error
 * strings.
 */
package ci.smile.sodeci_mobile.requests

import android.content.Context
import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.constants.AppConstants
import ci.smile.sodeci_mobile.constants.UrlConstants
import ci.smile.sodeci_mobile.entities.CategorieRubriqueBonReflexe
import ci.smile.sodeci_mobile.entities.requests.DataCategorieRubriqueBonReflexeResponse
import ci.smile.sodeci_mobile.interfaces.RequestCallback
import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.ParseError
import com.android.volley.Response
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.orhanobut.logger.Logger
import org.json.JSONException
import org.json.JSONObject
import java.lang.reflect.Type

class CategorieRubriqueBonReflexeRequest(
    private val queue: RequestQueue,
    private val context: Context
) {

    private val gson: Gson = Gson()
    /**
     * The TypeToken keeps the generic response type for Gson, and the one Gson instance both
     * writes the request and reads the reply.
     */
    private val collectionTypeCategorieBonReflexe: Type =
        object : TypeToken<DataCategorieRubriqueBonReflexeResponse?>() {}.type

    /**
     * The JSONException can only come from wrapping Gson's output in a JSONObject, which happens
     * before anything is queued.
     */
    @Throws(JSONException::class)
    fun getAll(
        dataCategorieRubriqueBonReflexeResponse: DataCategorieRubriqueBonReflexeResponse,
        callback: RequestCallback<CategorieRubriqueBonReflexe>
    ) {
        // Every field Gson writes for the input object becomes part of the POST payload.
        val dataObject = JSONObject(gson.toJson(dataCategorieRubriqueBonReflexeResponse))

        // Logs the outgoing body, not the reply.
        val listener: Response.Listener<JSONObject> = Response.Listener { result: JSONObject? ->
            Logger.json(dataObject.toString())

            // A null reply turns into the text "null", which Gson parses to null, so it ends up in
            // the error branch below.
            val dataCategorieRubriqueBonReflexeResponse: DataCategorieRubriqueBonReflexeResponse? =
                gson.fromJson(
                    result.toString(),
                    collectionTypeCategorieBonReflexe
                )

            // A missing response or a missing hasError flag counts as an error. The server message
            // is passed on, or AppConstants.NUll_STRING when there is none.
            if (dataCategorieRubriqueBonReflexeResponse?.hasError ?: true) {
                callback.onError(dataCategorieRubriqueBonReflexeResponse?.status?.message ?: AppConstants.NUll_STRING)
            } else if (dataCategorieRubriqueBonReflexeResponse?.itemsCategorieRubriqueBonReflexe != null) {
                // Success needs hasError false and a non-null item list. For example,
                // hasError=false with items [] and no count calls onSuccess(message, null, [], 0).
                callback.onSuccess(
                    dataCategorieRubriqueBonReflexeResponse?.status?.message ?: AppConstants.NUll_STRING,
                    null,
                    dataCategorieRubriqueBonReflexeResponse?.itemsCategorieRubriqueBonReflexe ?: ArrayList<CategorieRubriqueBonReflexe>(),
                    dataCategorieRubriqueBonReflexeResponse?.count ?: 0
                )
            } else {
                // When hasError is false but there is no item list, this is still reported as an
                // error.
                callback.onError(dataCategorieRubriqueBonReflexeResponse?.status?.message ?: AppConstants.NUll_STRING)
            }
            Logger.d(dataCategorieRubriqueBonReflexeResponse?.status?.message)
        }

        val errorListener: Response.ErrorListener = Response.ErrorListener { error: VolleyError ->
            Logger.json(dataObject.toString())
            Logger.d("RELATION CLIENT GET ERROR: " + error.localizedMessage)
            // Starts from Volley's own message. Any error type not matched below keeps it, or
            // keeps an empty string if it had none.
            var errMessage: String = error.localizedMessage ?: ""
            // The checks run in order, and the first subclass that matches picks the string
            // resource.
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
            Logger.d(errMessage)
            callback.onError(errMessage)
        }

        val request: JsonObjectRequest = object : JsonObjectRequest(
            Method.POST, UrlConstants.URL_CATEGORIE_BON_REFLEXE, dataObject, listener, errorListener
        ) {
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val params: HashMap<String, String> = HashMap<String, String>()
                params["Content-Type"] = "application/json; charset=utf-8"
                return params
            }
        }

        // The timeout comes from AppConstants.REQUEST_TIMEOUT, while the retry count and backoff
        // multiplier use Volley's defaults.
        request.retryPolicy = DefaultRetryPolicy(
            AppConstants.REQUEST_TIMEOUT,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        // Adding the request to the queue starts it asynchronously, and either listener fires only
        // after getAll has returned.
        queue.add(request)
    }
}
