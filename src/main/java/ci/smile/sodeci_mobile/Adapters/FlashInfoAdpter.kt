/*
 * Shows a list of FlashInfo items in a RecyclerView, filling each inflated row with a numbered
 * title, the creation date and time, and a shortened preview of the HTML content. The row layout
 * decides what happens next: if it has the right icon, the preview is cut at 40 characters and a
 * click opens the detail screen with the item id. Otherwise the preview is cut at 100 characters,
 * and a click highlights the row and hands a rebuilt FlashInfo to the listener. The listener and
 * the recorded row views live in the companion object, so every adapter instance shares them;
 * construction clears the rows, and binding stores the listener that later clicks use.
 */
package ci.smile.sodeci_mobile.Adapters

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.activities.DetailActivity
import ci.smile.sodeci_mobile.entities.FlashInfo
import ci.smile.sodeci_mobile.fragments.detail.DetailFlashInfos
import ci.smile.sodeci_mobile.interfaces.OnAdapterListener
import ci.smile.sodeci_mobile.views.FontAwesomeTextView

class FlashInfoAdpter(val flashInfoList: List<FlashInfo>, val listener: OnAdapterListener<FlashInfo>) :
    RecyclerView.Adapter<FlashInfoAdpter.ViewHolder>() {

    init {
        // Rows of an earlier list are not this adapter's; they are no longer kept.
        listView.clear()
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent?.context).inflate(R.layout.item_flashinfo_list, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return flashInfoList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val flashInfoItem: FlashInfo = flashInfoList[position]
        holder.bindItems(flashInfoItem)
        // The listener is kept in the companion so the nested ViewHolder, which has no adapter
        // reference, can reach it; the adapter bound most recently sets the listener that every
        // row uses.
        mlistener = listener
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindItems(flashInfoItem: FlashInfo) {
            // Throws if the item has no content, so every bound item must carry a non-null
            // contenuFlashInfo.
            val contenu = flashInfoItem.contenuFlashInfo!!
            // The holder's position is already set to the bound index here, so the first item
            // (position 0) shows "n°1".
            itemView.findViewById<TextView>(R.id.tvFlashTitle).text = "Flash Info n°${position + 1}"
            itemView.findViewById<TextView>(R.id.tvFlashDate).text =
                "${flashInfoItem.dateCreation} - ${flashInfoItem.heureCreation}"
            // Layout with the right icon opens the detail screen; otherwise the item is reported to the listener
            if (itemView.findViewById<FontAwesomeTextView>(R.id.flashRightIcon) != null) {
                // The length is counted on the rendered text with the tags removed, so 55 visible
                // characters show the first 40 followed by "...".
                if (Html.fromHtml(contenu).length > 40) {
                    itemView.findViewById<TextView>(R.id.tvFlashPreview).text =
                        "${Html.fromHtml(flashInfoItem.contenuFlashInfo).subSequence(0, 40)}..."
                } else {
                    itemView.findViewById<TextView>(R.id.tvFlashPreview)
                        .text = Html.fromHtml(flashInfoItem.contenuFlashInfo)
                }

                itemView.findViewById<LinearLayout>(R.id.llFlashInfo).setOnClickListener {
                    Log.d("ID_InFO",flashInfoItem.idFlashInfo.toString())
                    DetailActivity.startActivity(itemView.context,"Détail Flash Info" , DetailFlashInfos.TAG, flashInfoItem.idFlashInfo.toString())
                }
            } else {
                // Same cut as the icon layout, but at 100 rendered characters.
                if (Html.fromHtml(contenu).length > 100) {
                    itemView.findViewById<TextView>(R.id.tvFlashPreview).text =
                        "${Html.fromHtml(flashInfoItem.contenuFlashInfo).subSequence(0, 100)}..."

                } else {
                    itemView.findViewById<TextView>(R.id.tvFlashPreview)
                        .text = Html.fromHtml(flashInfoItem.contenuFlashInfo)
                }
                // Each row view is recorded once so a click can reset every recorded row to white
                // before highlighting one.
                if (!listView.contains(itemView)) listView.add(itemView)
                itemView.findViewById<LinearLayout>(R.id.llFlashInfo).setOnClickListener {

                    // Every recorded row is reset to white, including recycled rows that now show
                    // other items.
                    for (row in listView) {
                        row.setBackgroundColor(Color.parseColor("#ffffff"))
                    }
                    it.setBackgroundColor(Color.parseColor("#eeeeee"))

                    // The date and time are joined into one string, and the content is wrapped in
                    // a justified div and then converted to plain text.
                    val flashInfo = FlashInfo(
                        "${flashInfoItem.dateCreation} - ${flashInfoItem.heureCreation}",
                        Html.fromHtml("<div style=\"text-align:justify\">${flashInfoItem.contenuFlashInfo}</div>")
                            .toString(), flashInfoItem.idFlashInfo,flashInfoItem.urlShare
                    )
                    mlistener?.onItemClick(flashInfo)
                }

            }
        }
    }

    companion object {
        var mlistener: OnAdapterListener<FlashInfo>? = null
        /**
         * Holds row views across adapter instances until the next adapter is constructed.
         */
        val listView: MutableList<View> = ArrayList()
    }
}
