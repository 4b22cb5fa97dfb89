/*
 * Shows one flash info item, with its date and HTML body, and a share button that sends the item's
 * share link as plain text. newInstance puts the values into the arguments under the companion
 * keys, and onCreate copies them into fields. When online with no link given, onCreate asks the
 * server for one for this id, and the answer replaces url later. onViewCreated fills the views and
 * wires the share button, which reads url only when tapped, so a tap before the answer arrives
 * shares an empty string.
 */
package ci.smile.sodeci_mobile.fragments.detail

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView

import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.entities.Share
import ci.smile.sodeci_mobile.entities.Url
import ci.smile.sodeci_mobile.entities.requests.DataShare
import ci.smile.sodeci_mobile.interfaces.RequestCallback
import ci.smile.sodeci_mobile.requests.UrlRequest
import ci.smile.sodeci_mobile.singleton.VolleySingleton
import ci.smile.sodeci_mobile.utils.isNetworkAvailable
import ci.smile.sodeci_mobile.views.FontAwesomeTextView

import com.android.volley.RequestQueue
import com.google.gson.Gson
import com.orhanobut.logger.Logger

class DetailFlashInfoFragment : Fragment() {


    companion object {

        var TITRE = "TITRE"
            private set
        var DATE = "SOUS_TITRE"
            private set
        var CONTENU = "CONTENU"
            private set
        var ID = "id"
            private set
        var URL_To_Share = "url"
            private set
        val TAG = DetailFlashInfoFragment::class.java.canonicalName

        /**
         * Each default applies only when that parameter is omitted. The values are stored under
         * the companion keys, which onCreate reads back.
         */
        fun newInstance(titre: String? = "Inconnu",
                        date: String? = "inconnu",
                        contenu: String? = "Inconnu",
                        id: String? = "",
                        url: String? = ""
        ): DetailFlashInfoFragment {
            val detailFragment = DetailFlashInfoFragment()
            val args = Bundle()
            args.putString(TITRE, titre)
            args.putString(DATE, date)
            args.putString(CONTENU, contenu)
            args.putString(URL_To_Share, url)
            args.putString(ID, id)
            detailFragment.arguments = args

            return detailFragment
        }
    }

    private var currentContext: Context? = null
    private var queue: RequestQueue? = null
    private var urlRequest: UrlRequest? = null

    private var titre = ""
    private var date = ""
    private var contenu = ""
    private var id = ""
    /**
     * Share link sent as the text of the share intent. An empty string means no link is known yet,
     * and it is set from the argument or later from the server answer.
     */
    var url = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        titre = arguments!!.getString(TITRE)
        contenu = arguments!!.getString(CONTENU)
        date = arguments!!.getString(DATE)
        id = arguments!!.getString(ID)
        // Read with a default of "" so that a missing key gives an empty string, which is the
        // condition that triggers the server lookup below.
        url = arguments!!.getString(URL_To_Share, "")

        currentContext = context
        retainInstance = true
        queue = VolleySingleton.getInstance(context!!).requestQueue

        urlRequest = UrlRequest(queue!!, currentContext!!)

        // The lookup runs only when online and when no link was passed in. Offline with no link,
        // url stays "" and sharing sends empty text.
        if (currentContext!!.isNetworkAvailable() && url == "") {
            // The request body holds a single Share made of the label "Flash Info" and this item's
            // id.
            val shares = arrayOf(Share("Flash Info", id))
            val share = DataShare(shares.toMutableList())

            urlRequest?.get(share, object : RequestCallback<Url> {
                override fun onSuccess(message: String, item: Url?, items: List<Url>?, count: Int) {
                    Logger.json(Gson().toJson(items))
                    if (items != null && items.isNotEmpty()) {
                        // Only the first returned entry is used, and any others are ignored. An
                        // empty or null list leaves url unchanged.
                        url = items[0].url.toString()
                    }
                }

                override fun onError(message: String) {
                    // A failed lookup resets url to the empty string.
                    url = ""
                }
            })
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_detail_flash_infos, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.view!!.findViewById<TextView>(R.id.tvDetailFlashInfoHeure).text = date
        // The content is rendered as HTML by the WebView rather than as plain text.
        this.view!!.findViewById<WebView>(R.id.tvDetailFlashInfoContenu).loadData(contenu, "text/html", null)

        this.view!!.findViewById<FontAwesomeTextView>(R.id.ivFlashShare)
                .setOnClickListener { userTappedShare("FLash Info", url) }
    }

    /**
     * Builds a text/plain ACTION_SEND intent with the subject and body and wraps it in a chooser
     * so the user picks the app. Because of activity?., nothing happens when the fragment is
     * detached.
     */
    private fun userTappedShare(subject: String, description: String) {

        //Set message properties like title and body
        val sendIntent = Intent(Intent.ACTION_SEND)
        sendIntent.type = "text/plain"
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        sendIntent.putExtra(Intent.EXTRA_TEXT, description)
        activity?.startActivity(Intent.createChooser(sendIntent, "Choisir l'application avec laquelle partager :"))

    }


}
