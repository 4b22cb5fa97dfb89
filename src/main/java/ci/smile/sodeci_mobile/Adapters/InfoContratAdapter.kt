/*
 * Shows a list of DetailService entries as expandable rows, each with a bold-able title, an HTML
 * body rendered in the row's content view and a share button. The open row's view and id live in
 * the companion object, so every adapter instance and every view holder sees the same state.
 * Tapping a collapsed row collapses the previously opened one and expands the tapped one.
 * onBindViewHolder fills a row through bindItems and then re-applies the expanded look to the row
 * whose id matches currentOpenID.
 */
package ci.smile.sodeci_mobile.Adapters

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils

import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.entities.DetailService
import ci.smile.sodeci_mobile.requests.UrlRequest
import ci.smile.sodeci_mobile.singleton.VolleySingleton

import com.android.volley.RequestQueue

import kotlinx.android.synthetic.main.bon_reflex_model.view.*

class InfoContratAdapter(val reflexLists: List<DetailService>, var activity: Activity,var currentOpenID : Int? = null)
    : RecyclerView.Adapter<InfoContratAdapter.ViewHolder>(){

    // After bindItems, a row whose id equals currentOpenID is shown expanded without animation and
    // recorded as the open row in the companion.
    override fun onBindViewHolder(holder: InfoContratAdapter.ViewHolder, position: Int) {
        holder.bindItems(reflexLists[position])
        mactivity = activity
        initialOpenId = currentOpenID
        val item = reflexLists[position]
        if(item?.idDetailService == currentOpenID) {
            holder.itemView.reflexe_detail_toggle_down.visibility = View.GONE
            holder.itemView.reflexe_detail_toggle_up.visibility = View.VISIBLE
            holder.itemView.reflex_detail_ll?.visibility = View.VISIBLE
            holder.itemView.reflexe_detail_titre.setTypeface(null, Typeface.BOLD)
            currentView = holder.itemView
            currentOpenId = reflexLists[position]?.idDetailService!!
        }

        // The question text is passed as both subject and title, and urlShare as the body, which
        // may be null.
        holder.itemView.btreflexe_detail_button.setOnClickListener {
            userTappedShare(reflexLists[position].questionDetailService.toString(),reflexLists[position].questionDetailService.toString(),reflexLists[position].urlShare)
        }
    }


    override fun getItemCount(): Int {
        return reflexLists.size
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): InfoContratAdapter.ViewHolder {
        val v = LayoutInflater.from(parent?.context)
                .inflate(R.layout.bon_reflex_model, parent, false)
        return ViewHolder(v)
    }


    // Nested rather than inner, so the holder reaches shared open-row state only through the
    // companion object.
    class ViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView){
        fun bindItems(reflexItem: DetailService){
            itemView.reflexe_detail_titre.setText(reflexItem?.questionDetailService)
            itemView.reflex_detail_content.setBackgroundColor(Color.TRANSPARENT)
            // The message is wrapped in a bare HTML document with no base URL, so relative links
            // in it have nothing to resolve against.
            itemView.reflex_detail_content.loadDataWithBaseURL(null, "<html><body>"+ reflexItem.message +"</body></html>", "text/html", "UTF-8", null)

            val slideUp = AnimationUtils.loadAnimation(itemView.context, R.anim.slide_up)
            val slideDown = AnimationUtils.loadAnimation(itemView.context, R.anim.slide_down)
            val stringURL = reflexItem.urlShare

            val vsingleton = VolleySingleton.getInstance(itemView.context.applicationContext!!)
            val  requestQueue: RequestQueue = vsingleton.getRequestQueue()!!
            val urlRequest = UrlRequest(requestQueue, itemView.context!!)

            // The expanded branch plays the slide-down animation and records this row as the open
            // one.
            if(reflexItem.idDetailService == initialOpenId) {
                itemView.reflexe_detail_toggle_down.visibility = View.GONE
                itemView.reflexe_detail_toggle_up.visibility = View.VISIBLE
                itemView.reflex_detail_ll?.visibility = View.VISIBLE
                itemView.reflex_detail_ll?.startAnimation(slideDown)
                itemView.reflexe_detail_titre.setTypeface(null, Typeface.BOLD)
                currentView = itemView
                currentOpenId = reflexItem.idDetailService!!
            } else {
                // A recycled row may still show the state of the item it held before.
                itemView.reflexe_detail_toggle_down.visibility = View.VISIBLE
                itemView.reflexe_detail_toggle_up.visibility = View.GONE
                itemView.reflex_detail_ll?.visibility = View.GONE
                itemView.reflexe_detail_titre.setTypeface(null, Typeface.NORMAL)
            }

            // Tapping the header toggles the row, and the down arrow's visibility tells which
            // state it is in. For example, with row 3 open and row 7 tapped, currentView holds row
            // 3's view and currentOpenId is 3, which is not 7. Row 3's down arrow is hidden, so
            // row 3 collapses, row 7 expands, and currentOpenId becomes 7.
            itemView.ll_reflexe_detail_element.setOnClickListener {
                if (itemView.reflexe_detail_toggle_down.visibility == View.VISIBLE) {
                    if (currentView != null && currentView != itemView) {
                        if (currentOpenId != reflexItem?.idDetailService) {
                            // A hidden down arrow means the previous row is still expanded, so a
                            // row the user already closed is not animated again.
                            if (currentView?.reflexe_detail_toggle_down != null && currentView?.reflexe_detail_toggle_down?.visibility == View.GONE) {
                                currentView?.reflexe_detail_titre!!.setTypeface(null, Typeface.NORMAL)
                                currentView?.reflexe_detail_toggle_down?.visibility = View.VISIBLE
                                currentView?.reflexe_detail_toggle_up?.visibility = View.GONE
                                currentView?.reflex_detail_ll?.visibility = View.GONE
                                currentView?.reflex_detail_ll?.startAnimation(slideUp)
                            }
                        }
                    }


                    itemView.reflexe_detail_toggle_down.visibility = View.GONE
                    itemView.reflexe_detail_toggle_up.visibility = View.VISIBLE
                    itemView.reflex_detail_ll?.visibility = View.VISIBLE
                    itemView.reflex_detail_ll?.startAnimation(slideDown)
                    itemView.reflexe_detail_titre.setTypeface(null, Typeface.BOLD)
                    currentView = itemView
                    currentOpenId = reflexItem.idDetailService!!
                } else {
                    // Collapsing leaves currentView and currentOpenId pointing at this row.
                    itemView.reflexe_detail_titre.setTypeface(null, Typeface.NORMAL)
                    itemView.reflexe_detail_toggle_down.visibility = View.VISIBLE
                    itemView.reflexe_detail_toggle_up.visibility = View.GONE
                    itemView.reflex_detail_ll?.startAnimation(slideUp)
                    // hide the detail once the slide-up animation has played
                    Handler().postDelayed({
                        // The detail stays visible until the delayed hide runs, so the slide-up
                        // animation can be seen. clearAnimation then drops the finished animation
                        // from the view.
                        itemView.reflex_detail_ll?.visibility = View.GONE
                        itemView.reflex_detail_ll?.clearAnimation()
                    }, 210)
                }
            }

        }

    }

    // Wraps a plain-text ACTION_SEND intent in a chooser and starts it from the adapter's
    // activity.
    private fun userTappedShare(textSubject: String,textTitle : String, textToshare: String?): Unit {
        val sendIntent = Intent()
        sendIntent.setAction(Intent.ACTION_SEND)
        sendIntent.setType("text/plain")
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, textSubject)
        sendIntent.putExtra(Intent.EXTRA_TITLE,textTitle)
        sendIntent.putExtra(Intent.EXTRA_TEXT, textToshare)


        this.activity.startActivity(Intent.createChooser(sendIntent, "Choisir l'application avec laquelle partager :"))
    }

    // These fields belong to the class, not to an adapter instance, so they carry over when a new
    // adapter is created.
    companion object  {
        var mactivity: Activity? = null
        /**
         * This is 0 until some row is opened or bound as open.
         */
        var currentOpenId: Int = 0
        var currentView: View? = null
        var initialOpenId : Int? = null
    }

}
