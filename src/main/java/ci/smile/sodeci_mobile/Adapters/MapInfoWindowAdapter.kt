/*
 * Supplies the whole info window for a map marker, a custom layout filled with the marker's title
 * and snippet.
 */
package ci.smile.sodeci_mobile.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import ci.smile.sodeci_mobile.R

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

class MapInfoWindowAdapter(context: Context): GoogleMap.InfoWindowAdapter {

    private var mcontext: Context = context
    override fun getInfoWindow(marker: Marker?): View {
        val view:View = (mcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                as LayoutInflater).inflate(R.layout.item_info_window, null)
        val tvLibelle = view?.findViewById<TextView>(R.id.tvInfoAgenceLibelle)
        tvLibelle!!.text = marker?.title

        val tvAdresse = view?.findViewById<TextView>(R.id.tvInfoAgenceAdresse)
        tvAdresse!!.text = marker?.snippet



        return view
    }

    /**
     * getInfoWindow always returns a view, so the map uses it as the full window and never falls
     * back to this null contents view.
     */
    override fun getInfoContents(marker: Marker?): View? {
        return null
    }
}
