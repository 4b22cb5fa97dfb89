/*
 * Lists bills with one row per HydraMemberItem, showing the reference, a date and the amount in F
 * CFA. The date is cut out of dateEch and rewritten as day/month/year, and its label depends on
 * whether the item type is "TableImpayes". Tapping a row copies some of the item's fields into a
 * new HydraMemberItem and stores it through Prefs under "detailFacture". It then opens
 * DetailActivity with the bill-detail fragment tag.
 */
package ci.smile.sodeci_mobile.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView
import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.activities.DetailActivity
import ci.smile.sodeci_mobile.entities.requests.paiement.HydraMemberItem
import ci.smile.sodeci_mobile.fragments.detail.FactureDetailFragment
import ci.smile.sodeci_mobile.utils.Prefs
import ci.smile.sodeci_mobile.utils.Util

class FactureListeAdapter(val facturList: List<HydraMemberItem>) : BaseAdapter() {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = LayoutInflater.from(parent?.context).inflate(R.layout.item_facture, parent, false)

        val tvFactureNumber = view?.findViewById<TextView>(R.id.tvFactureNumber)
        tvFactureNumber?.text = "REF : "+ facturList[position].refFacture

        // dateEch is read as year-month-day split on "-", and the day keeps only its first two
        // characters. For example, "2020-03-15T00:00:00" gives jour "15", mois_index "03" and
        // annee_corr "2020". A null dateEch throws NullPointerException, and fewer than three
        // parts throws an index error.
        val jour_correspondant = facturList[position].dateEch?.split("-")?: throw NullPointerException()
        val jour = jour_correspondant[2].substring(0, 2)
        val mois_correspondant = facturList[position].dateEch?.split("-")?: throw NullPointerException()
        val mois_index = mois_correspondant[1]
        val annee =  facturList[position].dateEch?.split("-")?: throw NullPointerException()
        val annee_corr = annee[0]
      // Items of type "TableImpayes" show the date as a due date. Every other type, null included,
      // shows it as a payment date.
      if(facturList[position].type!="TableImpayes"){
          val tvFactureDate = view?.findViewById<TextView>(R.id.tvFactureDate)
          tvFactureDate?.text = "Date de paiement : $jour/$mois_index/$annee_corr"
        }else if(facturList[position].type=="TableImpayes"){
          val tvFactureDate = view?.findViewById<TextView>(R.id.tvFactureDate)
          tvFactureDate?.text = "Date d'échéance : $jour/$mois_index/$annee_corr"
      }




        val tvFactureMontant = view?.findViewById<TextView>(R.id.tvFactureMontant)
        // A null montantFacture throws before the text is set.
        tvFactureMontant?.text = "${Util.distanceBetween(facturList[position].montantFacture?: throw NullPointerException())} F CFA"

        val llFactureItem = view?.findViewById<LinearLayout>(R.id.llFactureItem)
        llFactureItem?.setOnClickListener {
            // Only these fields are copied into the detail item. dateEch always carries the
            // reformatted day/month/year, whatever the type.
            val detailFacture = HydraMemberItem(montantFacture = facturList[position].montantFacture,
                type=facturList[position].type,
                refFacture = facturList[position].refFacture,
                nomCli = facturList[position].nomCli,
                prenomsCli = facturList[position].prenomsCli,
                dateEch ="$jour/$mois_index/$annee_corr",
                 refClient= facturList[position].refClient)
            // The item is saved before DetailActivity starts, so it is already stored when that
            // screen opens.
            Prefs.saveData("detailFacture", detailFacture)
            DetailActivity.startActivity(parent?.context!!, "Détail Facture", FactureDetailFragment.TAG)
        }
        return view
    }

    override fun getItem(position: Int): Any {
        return facturList[position]
    }

    override fun getCount(): Int {
        return facturList.size
    }

    override fun getItemId(position: Int): Long {

        // Every row reports the same id, 1.
        return 1
    }
}
