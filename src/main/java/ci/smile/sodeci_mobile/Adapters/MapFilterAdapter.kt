/*
 * Lists agencies for a map filter, one row per Agence, with its name, contact and straight-line
 * distance in kilometres from the position given at construction. getView inflates each row fresh
 * and recomputes the distance with Location.distanceBetween on every call, so rows measure from
 * that fixed position and ignore later location changes.
 */
package ci.smile.sodeci_mobile.Adapters

import android.location.Location
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.entities.Agence
import ci.smile.sodeci_mobile.utils.Util

import com.google.android.gms.maps.model.LatLng

import kotlin.math.roundToInt

class MapFilterAdapter(agenceList: List<Agence>, currentPosition: LatLng): BaseAdapter(){

    private var agenceList: List<Agence> = ArrayList()
    private  var posi: LatLng
    private var filterList: List<LatLng> = ArrayList()
    init {
        this.agenceList = agenceList
        this.posi = currentPosition
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View = LayoutInflater.from(parent?.context).inflate(R.layout.item_agence_filter, parent, false)

        view?.findViewById<TextView>(R.id.tvFilterAgenceName)?.text = agenceList[position].libelle
        view?.findViewById<TextView>(R.id.tvFilterAgenceContact)?.text = agenceList[position].contact

        val results = FloatArray(1)

        // Location.distanceBetween writes the distance in metres into results[0]; a null agency
        // latitude or longitude throws here.
        Location.distanceBetween(posi.latitude, posi.longitude, agenceList.get(position).latitude!!,agenceList.get(position).longitude!!, results)
        // Rounding and then integer division truncates: 2499.6 m rounds to 2500, and 2500/1000
        // gives 2, so any distance under 1000 m shows as 0.
        view?.findViewById<TextView>(R.id.tvFilterAgenceDistance)?.text = Util.distanceBetween((results[0].roundToInt()/1000).toString()) + " Km"

        return view
    }

    override fun getItem(position: Int): Any {
        return agenceList[position]
    }

    override fun getItemId(position: Int): Long {
        return agenceList[position].id!!.toLong()
    }

    override fun getCount(): Int {
        return agenceList.count()
    }
}
