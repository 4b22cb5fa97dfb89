/*
 * Shows a payment web page in a WebView and ties a progress dialog to its page loads. onCreate
 * builds the dialog from the fragment's context. onViewCreated then loads the page and sets a
 * WebViewClient that shows the dialog whenever a page starts and dismisses it whenever one
 * finishes. newInstance puts a title into the arguments bundle. showList saves a list of invoice
 * items to Prefs and then opens DetailActivity on the invoice list fragment.
 */
package ci.smile.sodeci_mobile.fragments.detail

import android.app.ProgressDialog
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.activities.DetailActivity
import ci.smile.sodeci_mobile.entities.requests.paiement.HydraMemberItem
import ci.smile.sodeci_mobile.requests.payment.FactByRefClientRequest
import ci.smile.sodeci_mobile.requests.payment.FactByRefFactureRequest
import ci.smile.sodeci_mobile.requests.payment.TokenRequest
import ci.smile.sodeci_mobile.utils.Prefs
import ci.smile.sodeci_mobile.utils.Util

import com.android.volley.RequestQueue

import kotlinx.android.synthetic.main.fragment_paiement.view.*

class PaiementFragment : Fragment() {

    var currentContext: Context? = null

    private var token = ""
    private var queue: RequestQueue? = null
    private var factByRefFactRequest: FactByRefFactureRequest? = null
    private var factByRefClient: FactByRefClientRequest? = null
    private var tokenRequest: TokenRequest? = null

    private var waitDialog: ProgressDialog? = null

    companion object {
        val TITLE = "Paiement"
        val TAG_TITLE = "type"
        val TAG = PaiementFragment::class.java.canonicalName
        /**
         * The title defaults to "Home" when no value is given and is stored in the arguments under
         * TAG_TITLE.
         */
        fun newInstance(title: String? = "Home"):
                PaiementFragment {
            val fragment = PaiementFragment()
            val args = Bundle()
            args.putString(TAG_TITLE, title)
            fragment.setArguments(args)
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        currentContext = context
        // context is non-null only while the fragment is attached, and the !! throws if it is not.
        // The one dialog built here is shown and dismissed again for every page load.
        waitDialog = Util.WaitDialog(currentContext!!, "Chargement de la page facture en cours...")
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_paiement, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getView().webView?.loadUrl("https://eagence.example/appli_mobile/index.php")

        // Show the wait dialog while a page loads
        getView().webView?.webViewClient = object : WebViewClient() {
            // This runs for each page that completes, so the dialog closes after every navigation,
            // not only the first one.
            override fun onPageFinished(view: WebView?, url: String?) {
                waitDialog?.dismiss()
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                waitDialog?.show()
            }
        }

        getView().webView.settings.javaScriptEnabled = true
        val webSettings = getView().webView.settings
        // These flags are set only on Jelly Bean and later. Pages keep file and content access,
        // but scripts in file URLs may not read other files or origins.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.allowFileAccess = true
            webSettings.allowContentAccess = true
            webSettings.allowFileAccessFromFileURLs = false
            webSettings.allowUniversalAccessFromFileURLs = false
        }
    }

    fun showList(factList: List<HydraMemberItem>) {
      // The list is saved under the "FactureList" key before the new screen is started.
      Prefs.saveData("FactureList",factList)
        // The !! on context throws if this is called while the fragment is detached.
        DetailActivity.startActivity(context!!,"Mes Facture",FactureListeFragment.TAG)
    }

    private fun getFactureListe(ref:String = "") {

    }

}
