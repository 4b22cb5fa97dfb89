/*
 * Looks up unpaid items for a ref against URL_IMPAY_BY_REF_FACT and reports them through a
 * RequestCallback. The response has the same DataImpayByRefClient shape as the client lookup.
 * getfacture only builds and queues a bearer-authenticated Volley GET, then returns without
 * waiting. The parsed body goes through two checks: a zero total first, then a non-empty member
 * list. Network failures are mapped by error class to localized strings before onError is called.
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

class FactByRefFactureRequest(private val queue: RequestQueue, private val context: Context) {

    private val gson = Gson()
    /**
     * The parse target is the whole wrapper object; only its hydraMember list is handed on.
     */
    private val collectionType: Type = object : TypeToken<DataImpayByRefClient>(){}.type

    fun getfacture(token : String,ref : String,callback: RequestCallback<HydraMemberItem>){


        val request = object : StringRequest(
            Method.GET,
            UrlConstants.URL_IMPAY_BY_REF_FACT+ref,
            Response.Listener {

            // The result is null when the body is empty, which is why the checks below use safe
            // calls.
            val dataImpayByRefClient : DataImpayByRefClient? = gson.fromJson(it, collectionType)

                // The comparison is true only for a non-null total equal to 0. A null total or a
                // null result skips to the else branch. A total of 0 reports "Liste vide" whatever
                // hydraMember holds.
                if (dataImpayByRefClient?.hydraTotalItems == 0 ){

                    callback.onError("Liste vide")

                }else{

                    // A non-zero total with no members, a missing member list or an empty body is
                    // still an error, reported with NUll_STRING.
                    if (dataImpayByRefClient?.hydraMember?.isEmpty() == false){

                        // hydraMember was just seen as non-null and non-empty, so the !! does not
                        // throw here.
                        callback.onSuccess("succès", items = dataImpayByRefClient?.hydraMember!!)

                    }else{

                        callback.onError(AppConstants.NUll_STRING)
                    }
                }

        },
            Response.ErrorListener {
                Logger.d("SERVICE GET ERROR: ${it.localizedMessage}")
                // This fallback text is used only for error classes without a matching branch, and
                // it may be empty.
                var errorMsg = it.localizedMessage ?: ""
                // Known Volley error classes are swapped for string resources, so the caller shows
                // localized text rather than the exception message.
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
                // The caller receives only the message string, not the VolleyError.
                callback.onError(errorMsg)
            }
            ){
            // These headers are sent on the first attempt and on the retry alike.
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val params = HashMap<String, String>()
                params["Content-Type"] = "application/json; charset=UTF-8"
                // The token is placed after "Bearer " unchanged, so it must be passed without that
                // prefix.
                params["Authorization"] = "Bearer ${token}"
                return params
            }
        }

        // With one retry and a backoff multiplier of 1, the second attempt waits twice
        // REQUEST_TIMEOUT: for example, 15000 ms and then 30000 ms.
        request.retryPolicy = DefaultRetryPolicy(AppConstants.REQUEST_TIMEOUT, 1,1f)
        // Queuing starts the request in the background; nothing is returned to the caller.
        queue.add(request)
    }

}
