/*
 * Shows a detail screen with a header, a subtitle and a justified body text, all taken from the
 * fragment arguments, plus a share icon. newInstance packs five values into the argument Bundle,
 * and onCreate unpacks them. When no share URL was passed in, onCreate asks UrlRequest for one,
 * keyed by the service id. The request callback writes the shared url field and enables the share
 * icon if the view already exists. The click listener set in onViewCreated reads that same field
 * when it builds the text for the system share chooser.
 */
package ci.smile.sodeci_mobile.fragments.detail

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.entities.Share
import ci.smile.sodeci_mobile.entities.Url
import ci.smile.sodeci_mobile.entities.requests.DataShare
import ci.smile.sodeci_mobile.interfaces.RequestCallback
import ci.smile.sodeci_mobile.requests.UrlRequest
import ci.smile.sodeci_mobile.singleton.VolleySingleton
import ci.smile.sodeci_mobile.utils.isNetworkAvailable
import ci.smile.sodeci_mobile.utils.requireView
import ci.smile.sodeci_mobile.views.FontAwesomeTextView

import com.android.volley.RequestQueue
import com.bluejamesbond.text.DocumentView
import com.google.gson.Gson
import com.orhanobut.logger.Logger

class AbonnementFragment : Fragment() {


    private var currentContext: Context? = null;
    private var urlRequest: UrlRequest? = null;
    private var queue: RequestQueue? = null;
    /**
     * Null or empty means no link is known yet; getUrlToShare fetches one only in that case, and
     * its error path sets it to empty.
     */
    private var url: String?=null;
    private var entete: String="";
    private var titre: String="";
    private var contenu: String="";
    private var id: String="";

    companion object {


        val TITLE = "Abonnement / branchement"
        /**
         * Bundle key for the header text; TITRE, CONTENU, ID and URL_To_SHARE are the other
         * argument keys, all read back in onCreate.
         */
        val TAG_TITLE = "type"
        val TAG: String? = AbonnementFragment::class.java.canonicalName
        val TITRE = "TITRE"
        val SOUS_TITRE = "SOUS_TITRE"
        val CONTENU = "CONTENU"
        val ID = "id"
        val URL_To_SHARE = "url"


        /**
         * Defaults apply only to omitted parameters; an explicit null is stored as null and then
         * makes the non-null assertions in onCreate throw.
         */
        fun newInstance(

                title: String? = TITLE,
                titre: String? = "Inconnu",
                contenu: String? = "Inconnu",
                id: String? = "",
                url: String? = ""

        ): AbonnementFragment {
            val fragment = AbonnementFragment()

            val args = Bundle()

            args.putString(TAG_TITLE, title)
            args.putString(TITRE, titre)
            args.putString(CONTENU, contenu)
            args.putString(URL_To_SHARE, url)
            args.putString(ID, id)

            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.queue = VolleySingleton.getInstance(activity!!).requestQueue
        this.urlRequest = UrlRequest(queue!!, context!!);


        this.currentContext = context;


        // Each of these four arguments must be present and non-null or !! throws; url alone may be
        // missing.
        titre = arguments?.getString(TITRE)!!;
        contenu = arguments?.getString(CONTENU)!!;
        id = arguments?.getString(ID)!!;
        entete = arguments?.getString(TAG_TITLE)!!;
        this.url=arguments?.getString(URL_To_SHARE);
        // The fetch starts before any view exists, so its callback may find no share icon and skip
        // enabling it.
        getUrlToShare();
        // Retaining the instance keeps fields such as url across configuration changes, so
        // onCreate and the request do not run again on rotation.
        retainInstance = true


    }

    fun getUrlToShare() {

        // A fetch needs network plus a missing link: url "" triggers it, while any non-empty url
        // from the arguments skips it.
        if (activity != null && activity!!.isNetworkAvailable() && (this.url==null || this.url==""))
        {

            // The query carries a single criterion, Service equal to this fragment's id.
            val dataShare: DataShare = DataShare(mutableListOf(Share("Service", id)))

            this.urlRequest?.get(dataShare, object : RequestCallback<Url> {
                override fun onSuccess(message: String, item: Url?, items: List<Url>?, count: Int) {

                    Logger.json(Gson().toJson(items));

                    if (items != null) {
                        if (items.isNotEmpty()) {

                            // Only the first returned item is used; any others are ignored.
                            url=items[0].url.toString();

                            // view is null if the reply arrives before onCreateView or after the
                            // view is destroyed, and then nothing is enabled.
                            val ivServiceShare = view?.findViewById<FontAwesomeTextView>(R.id.ivServiceShare);

                            if (ivServiceShare != null)
                            {
                                ivServiceShare.isEnabled=true;
                            }

                        }
                    }


                }

                override fun onError(message: String) {
                    // Set to empty, so the share text then carries no link after the subtitle.
                    url="";

                }
            })
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_abonnement, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val tvTitre = requireView().findViewById<TextView>(R.id.tvTitre)
        tvTitre.text = entete;

        val tvSousTitre = requireView().findViewById<TextView>(R.id.tv_sous_titre)
        tvSousTitre.text = titre

        val tvContent = requireView().findViewById<DocumentView>(R.id.tv_content)
        // DocumentView receives the body string exactly as it came from the arguments.
        tvContent.setText(contenu)

        val ivServiceShare = requireView().findViewById<FontAwesomeTextView>(R.id.ivServiceShare);

        if (ivServiceShare != null)
        {
            ivServiceShare.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The subject is the header followed by " :". The body is the subtitle run
                    // through Html.fromHtml, which turns markup and entities into plain text,
                    // followed directly by whatever url holds at tap time.
                    userTappedShare(entete + " :", Html.fromHtml("<p>" + titre + "<p>").toString()+url)

                }
            })
        }


    }

    private fun userTappedShare(name: String, description: String) {

        val share = Intent(android.content.Intent.ACTION_SEND)
        share.type = "text/plain"

        // Add data to the intent, the receiving app will decide
        // what to do with it.
        share.putExtra(android.content.Intent.EXTRA_SUBJECT, name)
        share.putExtra(android.content.Intent.EXTRA_TEXT, description)

        // Uses the context saved in onCreate; if it is null, the tap does nothing. The chooser
        // lets the user pick the receiving app each time.
        currentContext?.startActivity(Intent.createChooser(share, "Choisir l'application avec laquelle partager :"))
    }
}
