/*
 * Binds a list of advice sub-sections to expandable RecyclerView rows, each with a title, an HTML
 * body in a WebView and a share button. The open row is tracked in companion-object state
 * (currentOpenId and currentView) that every adapter instance and every ViewHolder share, which is
 * why init resets it. onBindViewHolder first calls bindItems, which fills the row, starts a
 * share-URL lookup when the item has none, and applies the expanded or collapsed look; it then
 * applies the expanded look again to the open row. Tapping a header expands that row and collapses
 * the previously open view, while tapping an open header collapses it. The share button passes the
 * item's title and share URL to a system chooser.
 */
package ci.smile.sodeci_mobile.Adapters

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.support.v7.widget.RecyclerView
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.entities.Share
import ci.smile.sodeci_mobile.entities.SousRubriqueBonReflexesDtoItem
import ci.smile.sodeci_mobile.entities.Url
import ci.smile.sodeci_mobile.entities.requests.DataShare
import ci.smile.sodeci_mobile.interfaces.RequestCallback
import ci.smile.sodeci_mobile.requests.UrlRequest
import ci.smile.sodeci_mobile.singleton.VolleySingleton
import ci.smile.sodeci_mobile.utils.Prefs
import ci.smile.sodeci_mobile.utils.isNetworkAvailable
import ci.smile.sodeci_mobile.views.FontAwesomeTextView

import com.google.gson.Gson
import com.orhanobut.logger.Logger

/**
 * The activity starts the share chooser, and currentOpenID is the idSousRubrique of the row shown
 * open at first. Null becomes 0, which matches no row unless an item's idSousRubrique is 0.
 */
@Suppress("NAME_SHADOWING")
class ReflexeDetailAdapter(val reflexLists: List<SousRubriqueBonReflexesDtoItem>, var activity: Activity,var currentOpenID :Int?=null) : RecyclerView.Adapter<ReflexeDetailAdapter.ViewHolder>() {

    init {
        // A new list opens with the constructor's row, not the row left open in an earlier one.
        currentOpenId = currentOpenID ?: 0
    }

    /**
     * This runs each time a row scrolls into view, so state must be set for open and closed rows
     * alike: bindItems applies the closed look, and this method only adds the open look.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // binding the data with the viewholder views

        holder.bindItems(reflexLists[position])

        // Each bind overwrites the shared mactivity, so it holds the activity of whichever adapter
        // bound a row last.
        mactivity = activity

        // bindItems has already run above, so this block marks the open row (the constructor's
        // until the user opens another) as expanded once more.
        initialOpenId=currentOpenID

        // Example: with currentOpenId 7, only the row whose idSousRubrique is 7 enters this block,
        // and no slide animation starts here.
        if(reflexLists[position]?.idSousRubrique==currentOpenId) {
            holder.itemView.findViewById<FontAwesomeTextView>(R.id.reflexe_detail_toggle_down).visibility = View.GONE
            holder.itemView.findViewById<FontAwesomeTextView>(R.id.reflexe_detail_toggle_up).visibility = View.VISIBLE
            holder.itemView.findViewById<LinearLayout>(R.id.reflex_detail_ll)?.visibility = View.VISIBLE
            holder.itemView.findViewById<TextView>(R.id.reflexe_detail_titre).setTypeface(null, Typeface.BOLD)
            currentView = holder.itemView
            currentOpenId=reflexLists[position]?.idSousRubrique!!
        }




        // The listener reads urlShare when tapped, not when bound. It may still be null or empty
        // until the lookup in bindItems has filled it.
        holder.itemView.findViewById<Button>(R.id.btreflexe_detail_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                userTappedShare("Bon Réflexe", reflexLists[position]?.sousRubrique.toString(), reflexLists[position]?.urlShare)
            }

        })

    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {

        // attachToRoot is false because RecyclerView attaches the row itself.
        val v = LayoutInflater.from(parent?.context).inflate(R.layout.bon_reflex_model, parent, false)


        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return reflexLists.size
    }


    //the class is holding the views of one item
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {


        /**
         * This runs on every bind, including recycled views, so each step rewrites the whole row:
         * title, body, URL lookup, open or closed state and header listener.
         */
        fun bindItems(reflexItem: SousRubriqueBonReflexesDtoItem) {



            itemView.findViewById<TextView>(R.id.reflexe_detail_titre).text= reflexItem.sousRubrique

            var conseil : String=""

            // Advice texts are joined with no separator. A null list gives an empty body, and a
            // null entry or null text adds the text "null" through toString.
            reflexItem.conseil?.forEach {
                conseil += it?.conseil.toString();
            }

            // The transparent background lets the row's own background show behind the HTML.
            itemView.findViewById<WebView>(R.id.reflex_detail_content).setBackgroundColor(Color.TRANSPARENT)
            // The body goes to loadData in base64 with the "base64" encoding argument, so
            // characters such as # or % in the HTML are not read as URL syntax.
            val content = Base64.encodeToString(conseil.toByteArray(), Base64.NO_PADDING)

            itemView.findViewById<WebView>(R.id.reflex_detail_content).getSettings().javaScriptEnabled = true
            itemView.findViewById<WebView>(R.id.reflex_detail_content).loadData(content, "text/html", "base64")
            Logger.json(Gson().toJson(conseil))


            //Loading Animations
            var slideUp: Animation? = null
            var slideDown: Animation? = null
            // slideDown plays when a row expands and slideUp when it collapses.
            slideUp = AnimationUtils.loadAnimation(itemView.context, R.anim.slide_up)
            slideDown = AnimationUtils.loadAnimation(itemView.context,
                    R.anim.slide_down)

            // The callbacks capture this local url. Their writes change only it and, on success,
            // reflexItem.urlShare.
            var url: String? = reflexItem.urlShare

            val urlRequest= UrlRequest(VolleySingleton.getInstance(itemView.context.applicationContext!!).requestQueue!!, itemView.context!!)
            // The lookup runs only when the device is online and the item has no share URL yet.
            // After onSuccess stores one, later binds of the same item skip it; onError leaves
            // urlShare unchanged, so a later bind tries again.
            if (itemView.context != null && isNetworkAvailable(itemView.context!!) && (url == null || url == ""))
            {
                // The first advice id identifies the share entity. Without advice it is "null", as
                // for a missing list.
                urlRequest.get(DataShare(mutableListOf(Share(type = "Bon Reflexe",identifiant = reflexItem.conseil?.firstOrNull()?.idConseil.toString()))), object : RequestCallback<Url> {
                    // Only the first returned Url is used, and a null or empty list leaves
                    // urlShare unchanged. The reply may arrive after this ViewHolder shows another
                    // item, but it writes to the captured reflexItem, not to the view.
                    override fun onSuccess(message: String, item: Url?, items: List<Url>?, count: Int) {
                        Logger.json(Gson().toJson(items))
                        if(items != null && items.isNotEmpty()) {
                            url = items[0].url.toString()
                            reflexItem.urlShare = url
                            Logger.d("URLID " + url)
                            var reflexeUrlId= reflexItem.conseil?.firstOrNull()?.idConseil.toString()
                            // Each success overwrites the same key, so it holds the advice id of
                            // the item whose URL arrived last.
                            Prefs?.saveData("reflexeUrlId",reflexeUrlId)
                        }
                    }

                    override fun onError(message: String) {
                        url = ""
                    }

                })
            }

            // The open row shows expanded with the slide-down animation, any other row collapsed,
            // since a recycled view may still show the state of the item it held before.
            if(reflexItem.idSousRubrique==currentOpenId)
            {

                itemView.findViewById<FontAwesomeTextView>(R.id.reflexe_detail_toggle_down).visibility=View.GONE
                itemView.findViewById<FontAwesomeTextView>(R.id.reflexe_detail_toggle_up).visibility=View.VISIBLE
                itemView.findViewById<LinearLayout>(R.id.reflex_detail_ll)?.visibility=View.VISIBLE
                itemView.findViewById<LinearLayout>(R.id.reflex_detail_ll)?.startAnimation(slideDown)
                itemView.findViewById<TextView>(R.id.reflexe_detail_titre).setTypeface(null, Typeface.BOLD)
                currentView = itemView
                currentOpenId=reflexItem.idSousRubrique!!


            }
            else
            {
                itemView.findViewById<TextView>(R.id.reflexe_detail_titre).setTypeface(null, Typeface.NORMAL)
                itemView.findViewById<FontAwesomeTextView>(R.id.reflexe_detail_toggle_down).visibility=View.VISIBLE
                itemView.findViewById<FontAwesomeTextView>(R.id.reflexe_detail_toggle_up).visibility=View.GONE
                itemView.findViewById<LinearLayout>(R.id.reflex_detail_ll)?.visibility=View.GONE
            }


            // The down arrow carries the toggle state: when it is visible the row is collapsed and
            // a tap opens it; otherwise a tap closes it.
            itemView.findViewById<LinearLayout>(R.id.ll_reflexe_detail_element).setOnClickListener {

               if(itemView.findViewById<FontAwesomeTextView>(R.id.reflexe_detail_toggle_down).visibility==View.VISIBLE)
               {
                   // The earlier view is collapsed only when it is a different view showing a
                   // different id. Since it may have been recycled, the inner check that its down
                   // arrow is GONE confirms it still looks open before collapsing it.
                   if (currentView != null && currentView != itemView && (currentOpenId != reflexItem.idSousRubrique))
                   {

                       currentView?.findViewById<FontAwesomeTextView>(R.id.reflexe_detail_toggle_down)?.let {
                           if (currentView?.findViewById<FontAwesomeTextView>(R.id.reflexe_detail_toggle_down)?.visibility== View.GONE) {

                               currentView?.findViewById<TextView>(R.id.reflexe_detail_titre)!!.setTypeface(null, Typeface.NORMAL)
                               currentView?.findViewById<FontAwesomeTextView>(R.id.reflexe_detail_toggle_down)?.visibility = View.VISIBLE
                               currentView?.findViewById<FontAwesomeTextView>(R.id.reflexe_detail_toggle_up)?.visibility = View.GONE
                               currentView?.findViewById<LinearLayout>(R.id.reflex_detail_ll)?.visibility = View.GONE
                               currentView?.findViewById<LinearLayout>(R.id.reflex_detail_ll)?.startAnimation(slideUp)
                           }
                       }
                   }


                   // Example: with row 3 open and row 5 tapped, row 3's view collapses above, then
                   // row 5 expands and currentView and currentOpenId both point to row 5.
                   itemView.findViewById<FontAwesomeTextView>(R.id.reflexe_detail_toggle_down).visibility=View.GONE
                   itemView.findViewById<FontAwesomeTextView>(R.id.reflexe_detail_toggle_up).visibility=View.VISIBLE
                   itemView.findViewById<LinearLayout>(R.id.reflex_detail_ll)?.visibility=View.VISIBLE
                   itemView.findViewById<LinearLayout>(R.id.reflex_detail_ll)?.startAnimation(slideDown)
                   itemView.findViewById<TextView>(R.id.reflexe_detail_titre).setTypeface(null, Typeface.BOLD)
                   currentView = itemView
                   currentOpenId=reflexItem.idSousRubrique!!
               }
               else
               {
                   // The body stays visible while slideUp plays, and the Handler hides it and
                   // clears the animation after 210 ms. currentOpenId becomes 0 at once, so a
                   // rebind in between shows the row collapsed.
                   itemView.findViewById<TextView>(R.id.reflexe_detail_titre).setTypeface(null, Typeface.NORMAL)
                   itemView.findViewById<FontAwesomeTextView>(R.id.reflexe_detail_toggle_down).visibility=View.VISIBLE
                   itemView.findViewById<FontAwesomeTextView>(R.id.reflexe_detail_toggle_up).visibility=View.GONE
                   itemView.findViewById<LinearLayout>(R.id.reflex_detail_ll)?.startAnimation(slideUp)
                   currentOpenId=0
                   Handler().postDelayed({
                       itemView.findViewById<LinearLayout>(R.id.reflex_detail_ll)?.visibility=View.GONE
                       itemView.findViewById<LinearLayout>(R.id.reflex_detail_ll)?.clearAnimation()
                   },210)

               }

            }





        }
    }

    /**
     * initialOpenId holds the id passed to the constructor. currentOpenId tracks the open row: the
     * constructor's id at first, then the row the user opened, 0 when none is. currentView holds a
     * reference to the open row's view.
     */
    companion object {
        var initialOpenId: Int? = null
        var currentView:View? = null
        var currentOpenId:Int=0
        var mactivity:Activity?= null
    }

    /**
     * The subject, title and text go into a plain-text ACTION_SEND intent, which is wrapped in a
     * chooser with a French title and started from the adapter's activity. From the share button,
     * the text is the item's share URL.
     */
    private fun userTappedShare(subject: String?, titre: String?, description: String?) {

        val share = Intent(android.content.Intent.ACTION_SEND)
        share.type = "text/plain"
        share.putExtra(Intent.EXTRA_SUBJECT, subject)
        share.putExtra(Intent.EXTRA_TITLE, titre)
        share.putExtra(Intent.EXTRA_TEXT, description)
        activity.startActivity(Intent.createChooser(share, "Choisir l'application avec laquelle partager :"))


    }

}
