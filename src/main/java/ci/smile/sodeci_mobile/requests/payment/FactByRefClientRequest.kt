/*
 * Fetches the unpaid items for a client reference and passes them to a RequestCallback. getfacture
 * builds a Volley GET request whose URL is URL_IMPAY_BY_REF_CLIENT with ref appended, and attaches
 * the bearer token through getHeaders. It then sets a retry policy and queues the request,
 * returning at once. Later, the success listener parses the body with Gson and chooses between
 * onSuccess and onError. The error listener instead turns the Volley error type into a localized
 * message.
 */
package ci.smile.sodeci_mobile.requests.payment

import android.content.Context
import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.constants.AppConstants
import ci.smile.sodeci_mobile.constants.UrlConstants
import ci.smile.sodeci_mobile.entities.requests.paiement.DataImpayByRefClient
import ci.smile.sodeci_mobile.entities.requests.paiement.HydraMemberItem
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
import com.android.volley.toolbox.StringRequest
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.orhanobut.logger.Logger
import java.lang.reflect.Type

class FactByRefClientRequest(private val queue: RequestQueue, private val context: Context) {

    private val gson = Gson()
    /**
     * The TypeToken gives Gson the wrapper type to parse into; callers only receive its
     * hydraMember list.
     */
    private val collectionType: Type = object : TypeToken<DataImpayByRefClient>(){}.type

    fun getfacture(token : String,ref : String,callback: RequestCallback<HydraMemberItem>){


        val request = object : StringRequest(
            Method.GET,
            UrlConstants.URL_IMPAY_BY_REF_CLIENT+ref,
            Response.Listener {

            // Gson returns null for an empty body, so every later access to the result goes
            // through safe calls.
            val dataImpayByRefClient : DataImpayByRefClient? = gson.fromJson(it, collectionType)

                // Only an explicit zero total counts as an empty list. A null total or a null
                // parse result falls to the else branch. For example, a total of 0 reports "Liste
                // vide" even if hydraMember has entries.
                if (dataImpayByRefClient?.hydraTotalItems == 0 ){

                    callback.onError("Liste vide")

                }else{

                    // Only a non-empty member list reaches onSuccess. An empty or missing list
                    // (or an empty body) with a non-zero total is reported with NUll_STRING.
                    if (dataImpayByRefClient?.hydraMember?.isEmpty() == false){

                        // The !! holds because the check just above already saw hydraMember
                        // non-null and non-empty.
                        callback.onSuccess("succès", items = dataImpayByRefClient?.hydraMember!!)

                    }else{

                        callback.onError(AppConstants.NUll_STRING)
                    }
                }

        },
            Response.ErrorListener {
                Logger.d("SERVICE GET ERROR: ${it.localizedMessage}")
                // Volley's own message is kept only for error types not matched below, and it is
                // empty when the error carries none.
                var errorMsg = it.localizedMessage ?: ""
                // Each recognised Volley error class is replaced by a string resource read through
                // the context, so the caller gets localized text.
                errorMsg = when (it) {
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
                        errorMsg
                    }
                }

                Logger.d(errorMsg)
                // Only the final message reaches the caller; the error object itself is not passed
                // on.
                callback.onError(errorMsg)
            }
            ){
            // Overriding getHeaders sends these two headers on each attempt, including the retry.
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val params = HashMap<String, String>()
                params["Content-Type"] = "application/json; charset=UTF-8"
                // The token is inserted as given, so callers pass it without the Bearer prefix.
                params["Authorization"] = "Bearer ${token}"
                return params
            }
        }

        // DefaultRetryPolicy takes a timeout in milliseconds, a retry count and a backoff
        // multiplier. Here that means one retry, and the multiplier of 1 doubles the timeout for
        // it: for example, 10000 ms for the first attempt, then 20000 ms.
        request.retryPolicy = DefaultRetryPolicy(AppConstants.REQUEST_TIMEOUT, 1,1f)
        // Adding the request to the queue runs it asynchronously; the callback fires later.
        queue.add(request)
    }

}
