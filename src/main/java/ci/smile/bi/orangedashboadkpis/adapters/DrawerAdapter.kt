/*
 * Supplies the navigation drawer list with one row per string in the navigation_items array,
 * showing that string in each row's text view. Rows are inflated on the first request for a
 * position and then returned from a per-position cache, so the supplied convertView is never used.
 */
package ci.smile.bi.orangedashboadkpis.adapters

import android.content.Context
import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView

import ci.smile.sodecimobile.R

class DrawerAdapter(context: Context) : BaseAdapter() {
    // Item views are built once per position and reused afterwards
    private val views = HashMap<Int, View>()
    private var mInflater: LayoutInflater
    private var mTitles: Array<String>?=null
    private var mRes: Resources?= null
    private var mContext:Context? = null

    private class ViewHolder {
        var text: TextView? = null
        var container: LinearLayout? = null
    }

    init {
        mInflater = LayoutInflater.from(context)
        mContext = context
        mRes = mContext?.resources
        mTitles = mRes?.getStringArray(R.array.navigation_items)
    }

    /**
     * A cached position returns its stored view at once; otherwise a row is inflated without
     * attaching it to parent, labelled with the title at that index, tagged with its holder and
     * cached.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        if (views.containsKey(position))
            return views[position]!!

        val holder: ViewHolder = ViewHolder()
        val v = mInflater.inflate(R.layout.item_drawer_list, parent, false)

        holder.text = v.findViewById<TextView>(R.id.tvDrawer)
        holder.text?.text = mTitles?.get(position)

        v.tag = holder

        views[position] = v

        return v
    }

    override fun getItem(position: Int): Any {
        return position
    }

    override fun getCount(): Int {
        return mTitles!!.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

}
