/*
 * Binds a list of InfoReseaux to RecyclerView rows, each showing the title in upper case, a French
 * long-form date and the message, which is cut short when long and has show/hide toggles. Binding
 * also fetches a share URL when the item has none and writes it onto the item; the share button
 * reads the item at click time, so it uses that URL once it has arrived. ViewHolder is a nested
 * class with no adapter reference, so each bind copies the listener and activity into the
 * companion. Companion state is shared by every InfoAdapter instance.
 */
package ci.smile.sodeci_mobile.Adapters

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.entities.InfoReseaux
import ci.smile.sodeci_mobile.entities.Share
import ci.smile.sodeci_mobile.entities.Url
import ci.smile.sodeci_mobile.entities.requests.DataShare
import ci.smile.sodeci_mobile.interfaces.OnAdapterListener
import ci.smile.sodeci_mobile.interfaces.RequestCallback
import ci.smile.sodeci_mobile.requests.UrlRequest
import ci.smile.sodeci_mobile.singleton.VolleySingleton
import ci.smile.sodeci_mobile.utils.isNetworkAvailable
import ci.smile.sodeci_mobile.views.FontAwesomeTextView

import com.bluejamesbond.text.DocumentView
import com.google.gson.Gson
import com.orhanobut.logger.Logger

import java.text.SimpleDateFormat
import java.util.Locale

class InfoAdapter(val infoReseauxList: List<InfoReseaux>, val listener: OnAdapterListener<InfoReseaux>, val activity: Activity): RecyclerView.Adapter<InfoAdapter.ViewHolder>(){

    companion object {
        /**
         * Overwritten on every bind, so the adapter that bound most recently decides which
         * listener row clicks reach.
         */
        var mlistener: OnAdapterListener<InfoReseaux>? = null
        var rowIndex = -1
        /**
         * Collects each bound row whose layout has no tvInfoShow, once, so a click can reset the
         * background of all of them.
         */
        val listView: MutableList<View> = ArrayList()
        var mactivity: Activity? = null

    }

    init {
        // Rows of an earlier list are not this adapter's; they are no longer kept.
        listView.clear()
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent?.context).inflate(R.layout.info_model, parent, false)
        return ViewHolder(view)
    }

    override fun getItemId(position: Int): Long {
        // Throws if an item has no idInfoReseaux.
        return infoReseauxList[position].idInfoReseaux!!.toLong()
    }

    override fun getItemCount(): Int {
        return infoReseauxList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        holder.bindItems(infoReseauxList[position])
        mlistener = listener
        mactivity = activity

        // The list item is read on click rather than at bind, so a share URL fetched after binding
        // is included. The text is the title with HTML removed, followed directly by the URL with
        // no separator.
        holder.itemView.findViewById<FontAwesomeTextView>(R.id.ivShare).setOnClickListener {
            userTappedShare("Info Réseau : ", Html.fromHtml("<p>" + infoReseauxList[position].titre + "</p>").toString() + infoReseauxList[position].urlShare)
        }
    }

    private fun userTappedShare(subject: String, description: String) {
        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.type = "text/plain"
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        sharingIntent.putExtra(Intent.EXTRA_TEXT, description)
        // The chooser lets the user pick the app to send the plain-text subject and body with.
        activity.startActivity(Intent.createChooser(sharingIntent, "Choisir l'application avec laquelle partager :"))
    }


    class ViewHolder (itemView: View): RecyclerView.ViewHolder(itemView){

        fun bindItems(infoReseauxItem: InfoReseaux){

            var urlToShare: String = ""

            // Parsing throws if dateCreationCommunique does not match this pattern. For example,
            // "05/03/2019 14:30" is shown as "mardi, 05 mars 2019 14:30".
            val inputFormat = SimpleDateFormat("dd/MM/yyy HH:mm", Locale.FRENCH)
            val outputFormat = SimpleDateFormat("EEEE, dd MMMM yyyy HH:mm", Locale.FRENCH)
            val date = inputFormat.parse(infoReseauxItem.dateCreationCommunique)
            val outputText = outputFormat.format(date)

            itemView.findViewById<TextView>(R.id.info_title).text = infoReseauxItem.titre?.toUpperCase()

            infoReseauxItem.urlShare?.let {
                urlToShare = it
            }

            itemView.findViewById<TextView>(R.id.info_date).text = outputText

            // Long messages are shown truncated; short ones in full, without the expand toggle. A
            // recycled row may still show the collapse toggle of an expanded message.
            itemView.findViewById<TextView>(R.id.tvInfoHide)?.visibility = View.GONE
            // The length test uses the plain message, but the cut keeps 70 characters of the
            // wrapped version. A 150-character message shows its first 70 characters plus "...". A
            // message of 71 to 100 characters is shown in full, with no toggle.
            if(Html.fromHtml(infoReseauxItem.message).length > 100) {
                itemView.findViewById<TextView>(R.id.tvInfoShow)?.visibility = View.VISIBLE
                itemView.findViewById<DocumentView>(R.id.info_content).text =
                    Html.fromHtml("<div style=\"text-align:justify\">" + infoReseauxItem.message + "</div>")
                        .subSequence(0, 70)
                        .toString() + "..."
            } else {
                itemView.findViewById<DocumentView>(R.id.info_content).text =
                    Html.fromHtml("<div style=\"text-align:justify\">" + infoReseauxItem.message + "</div>")
                itemView.findViewById<TextView>(R.id.tvInfoShow)?.visibility = View.GONE
            }

            val requestQueue = VolleySingleton.getInstance(itemView.context.applicationContext!!).requestQueue!!
            val request = UrlRequest(requestQueue, itemView.context!!)

            // A URL is requested only when the device is online and the item has no URL yet.
            // Offline rows stay without one until they are bound again.
            if (itemView.context != null && isNetworkAvailable(itemView.context)) {
                if(urlToShare == ""){
                    request.get(DataShare(mutableListOf(Share(type = "Info Reseau", identifiant = infoReseauxItem.idInfoReseaux.toString()))), object:
                        RequestCallback<Url> {
                        // Only the first returned URL is kept. Storing it on the item means later
                        // binds skip the request and the share button picks it up.
                        override fun onSuccess(message: String, item: Url?, items: List<Url>?, count: Int) {
                            Logger.json(Gson().toJson(items))
                            if(items != null && items.isNotEmpty()) {
                                urlToShare = items[0].url.toString()
                                infoReseauxItem.urlShare = urlToShare
                            }
                        }

                        override fun onError(message: String) {
                            urlToShare = ""
                        }
                    })
                }
            }

            // Expanding swaps in the full message and shows the collapse toggle in place of this
            // one.
            itemView.findViewById<TextView>(R.id.tvInfoShow)?.setOnClickListener {
                it.visibility = View.GONE
                itemView.findViewById<DocumentView>(R.id.info_content).text = Html.fromHtml("<div style=\"text-align:justify\">" + infoReseauxItem.message + "</div>")
                itemView.findViewById<TextView>(R.id.tvInfoHide).visibility = View.VISIBLE
            }

            itemView.findViewById<TextView>(R.id.tvInfoHide)?.setOnClickListener {
                it.visibility = View.GONE
                itemView.findViewById<TextView>(R.id.tvInfoShow).visibility = View.VISIBLE
                // The collapse toggle only becomes visible after expanding, which only long
                // messages allow. The check keeps short ones from being cut.
                if(Html.fromHtml(infoReseauxItem.message).length > 100) {
                    itemView.findViewById<DocumentView>(R.id.info_content).text =
                        Html.fromHtml("<div style=\"text-align:justify\">" + infoReseauxItem.message + "</div>")
                            .subSequence(0, 70)
                            .toString() + "..."
                }
            }

            // Only layouts without tvInfoShow act as selectable rows. Each is added once to the
            // shared list so any click can clear all of them.
            if(itemView.findViewById<TextView>(R.id.tvInfoShow) == null)
            {
                if (!listView.contains(itemView)) listView.add(itemView)
                itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {

                        for (i in listView) {
                            i.setBackgroundColor(Color.parseColor("#ffffff"))
                        }
                        view.setBackgroundColor(Color.parseColor("#eeeeee"))

                        // The listener gets a new item holding the reformatted date rather than
                        // the original text, and only the title, date and message.
                        val reseaux: InfoReseaux = InfoReseaux(titre = infoReseauxItem.titre,
                            dateCreationCommunique = outputText,
                            message = infoReseauxItem.message)

                        mlistener?.onItemClick(reseaux)

                    }
                })
            }
        }

    }
}
