/*
 * Shows a dialog for picking an agency near a given position. It loads the agencies saved under
 * "AllAgence" and keeps those within 5 km. As the user types, it lists the ones whose name
 * matches, nearest first. onTextChanged rebuilds the matches and afterTextChanged sorts and binds
 * them. Tapping a row hands its coordinates to the listener and closes the dialog.
 */
package ci.smile.sodeci_mobile.views

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.location.Location
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Window
import ci.smile.sodeci_mobile.Adapters.MapFilterAdapter
import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.entities.Agence
import ci.smile.sodeci_mobile.interfaces.OnAdapterListener
import ci.smile.sodeci_mobile.utils.Prefs
import ci.smile.sodeci_mobile.utils.Util
import com.google.android.gms.maps.model.LatLng
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.map_search_dialog.*

class MapSearchDialog(
    context: Context?,
    private var activity: Activity?,
    mapClickListener: OnAdapterListener<LatLng>, currentPosi: LatLng
) : Dialog(context), TextWatcher {

    // posi is the origin for both the 5 km filter and the distance sort.
    private var posi: LatLng = currentPosi

    var listener = mapClickListener

    // Holds the current name matches. It is replaced, not appended to, on each qualifying text
    // change.
    var listToShow: MutableList<Agence> = mutableListOf()
    private var agenceSaved: List<Agence>? = mutableListOf()
    // The TypeToken makes Gson build Agence objects rather than generic maps.
    val agenceType = object : TypeToken<Collection<Agence>>() {}.type
    // Filled once in onCreate, and the only list the name search looks in.
    var filterAgenceSaved: MutableList<Agence>? = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.map_search_dialog)

        etMapFilter?.addTextChangedListener(this)
        // If nothing is saved under the key, the filter below is skipped, no toast appears and the
        // dialog stays open with an empty search.
        agenceSaved = Prefs.getData("AllAgence", agenceType)

        if (agenceSaved != null && agenceSaved!!.isNotEmpty()) {
            var results = FloatArray(1)
            // Keep only the agencies within 5 km of the current position
            for (agence in agenceSaved!!){
                // The distance in metres is written into results[0], so 5000 is 5 km. Agencies
                // without coordinates are left out.
                if (agence.latitude == null || agence.longitude == null) continue
                Location.distanceBetween(posi.latitude, posi.longitude,
                   agence.latitude!!,agence.longitude!!, results)
                if (results[0] <= 5000){
                    filterAgenceSaved!!.add(agence)
                }
            }
            // The toast and dismiss happen only when agencies were saved but none lies within
            // range.
            if(filterAgenceSaved!= null && filterAgenceSaved!!.isEmpty()){
                Util.showToatFromCenter(activity!!,"Aucune agence trouvée dans un rayon de 5 km")
                dismiss()
             }

        }

    }

    override fun afterTextChanged(s: Editable?) {
        // afterTextChanged runs after onTextChanged for the same edit, so it sorts the matches
        // just built.
        val newList = filterList(listToShow)
        val adapter = MapFilterAdapter(newList,this.posi)
        lvMapResult.adapter = adapter

        // position indexes newList, the same sorted list given to the adapter, so a tapped row
        // maps to the agency shown there.
        lvMapResult.setOnItemClickListener { _, _, position, _ ->
            listener.onItemClick(LatLng(newList[position].latitude!!, newList[position].longitude!!))
            this.dismiss()
        }
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Matching is a case-insensitive substring test. Text of one character leaves the list as
        // it was: cutting "ab" down to "a" still shows the "ab" matches.
        if (s!!.length >= 2) {
            listToShow = mutableListOf()
            filterAgenceSaved!!.forEach {
                if (it.libelle?.toLowerCase()!!.contains(s.toString().toLowerCase())) {
                    listToShow.add(it)
                }
            }
        } else if (s.isEmpty()) {
            listToShow = mutableListOf()
        }
    }



    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    // Orders the agencies by distance from the current position
    private fun filterList(mlist: List<Agence>):List<Agence>{
        // Distances in metres become map keys, so sorting the keys orders the agencies from
        // nearest to farthest.
        val sortedList = mutableListOf<Agence>()
        val unsortedMap = mutableMapOf<Double,LatLng>()
        var results = FloatArray(1)
        for (element in mlist){
            Location.distanceBetween(posi.latitude,posi.longitude
                ,element.latitude!!,element.longitude!!,results)
            unsortedMap[results[0].toDouble()] = LatLng(element.latitude!!,element.longitude!!)
        }

       // Example: agencies at 1200 m and 300 m become keys 300.0 and 1200.0, so the 300 m one
       // comes first.
       val sortedmap =  unsortedMap.toSortedMap()

        var iterator = sortedmap.iterator()

        // For each distance in order, every agency at that entry's coordinates is added, so
        // agencies sharing one point appear together.
        for (element in iterator){
            for (agence in mlist){
                if (LatLng(agence.latitude!!,agence.longitude!!) ==element.value){
                    sortedList.add(agence)

                }

            }

        }

        return sortedList

    }
}
