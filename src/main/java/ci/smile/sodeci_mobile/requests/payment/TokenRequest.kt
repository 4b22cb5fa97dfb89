package ci.smile.sodeci_mobile.requests.payment

import android.content.Context
import com.android.volley.RequestQueue

/**
 * The bill-payment API's token request (URL_PAYMENT_TOKEN), beside the other payment requests.
 */
class TokenRequest(private val queue: RequestQueue, private val context: Context)
