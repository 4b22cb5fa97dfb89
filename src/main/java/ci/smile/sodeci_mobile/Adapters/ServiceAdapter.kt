/*
 * Supplies ServiceDto entries to an AdapterView as rows that each show the service's label.
 * getItemId returns the service's own id rather than the position.
 */
package ci.smile.sodeci_mobile.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.entities.ServiceDto

class ServiceAdapter(val context: Context, private var ServiceList: List<ServiceDto>): BaseAdapter(){

    /**
     * The inflater is built once from the constructor context and reused for every row.
     */
    private val inflator: LayoutInflater = LayoutInflater.from(context)



    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        // A new row is inflated on each call rather than reusing convertView.
        val view = inflator.inflate(R.layout.item_service_list, null)
        val tvLibelle = view.findViewById<TextView>(R.id.tvServiceLibelle)

        if (tvLibelle != null){
            tvLibelle.text = ServiceList[position].libelleService
        }
        return view
    }

    override fun getItem(position: Int): Any {
        return ServiceList[position]
    }

    override fun getItemId(position: Int): Long {
        // idService must be non-null or this throws.
        return ServiceList[position].idService!!.toLong()
    }

    override fun getCount(): Int {
        return ServiceList.size
    }

}
