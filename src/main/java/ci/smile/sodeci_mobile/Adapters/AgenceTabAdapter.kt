/*
 * Fills a grid with one cell per Agence: each cell shows the agency's address, its name and a
 * running number starting at 1, plus a call button. Pressing the button opens a confirmation
 * dialog. Confirming builds a tel: intent from the agency contact and starts it from the parent's
 * context. The intent either opens the dialer or places the call, depending on the API level and
 * the CALL_PHONE permission. getCount, getItem and getItemId read straight from agenceList by
 * position.
 */
package ci.smile.sodeci_mobile.Adapters

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.TextView
import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.entities.Agence

/**
 * list d'agences a sous forme de grillé
 */
class AgenceTabAdapter(val agenceList: List<Agence>) : BaseAdapter(){
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = LayoutInflater.from(parent?.context).inflate(R.layout.item_agence_gridview, parent, false)

        val adressTV = view.findViewById<TextView>(R.id.tvAgenceAdresse)
        adressTV.text = agenceList[position]?.adresse

        val nameTV = view.findViewById<TextView>(R.id.tvAgenceLibelle)
        nameTV.text = agenceList[position]?.libelle

        val tvNumber = view.findViewById<TextView>(R.id.tvNumber)
        // Rows are numbered from 1, so position 0 shows "1".
        tvNumber.text = (position+1).toString()

        val buttonCall = view.findViewById<Button>(R.id.btCall)
        // The listener captures position, so each button refers to the agency its cell was built
        // for.
        buttonCall.setOnClickListener {
            val builder = AlertDialog.Builder(parent?.context)
            builder.setTitle("SODECI Mobile")
            builder.setMessage("Souhaiter-vous contacter l'agence de "+ agenceList[position].libelle+" (Attention cet appel peut engendrer des frais) ?")
            builder.setNegativeButton(
                "NON"
            ) { dialog, which ->
                dialog.dismiss()
            }
            builder.setPositiveButton(
                "Appeler"
            ) { dialog, which ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(parent?.context!!, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        val intent = Intent(Intent.ACTION_DIAL, Uri.parse(("tel:"+ agenceList[position].contact)))
                        parent?.context?.startActivity(intent)
                    } else{
                        //La permission est accordée
                        val intent = Intent(Intent.ACTION_CALL, Uri.parse(("tel:"+ agenceList[position].contact )))
                        parent!!.context.startActivity(intent)
                    }
                } else{
                    val intent = Intent(Intent.ACTION_CALL, Uri.parse(("tel:"+ agenceList[position].contact )))
                    parent?.context?.startActivity(intent)
                }

            }
            val alertDialog=builder.create()
            alertDialog.show()
        }
          return view
    }

    override fun getItem(position: Int): Any {
        return agenceList[position]!!
    }

    override fun getItemId(position: Int): Long {
        // A null id ends in a NullPointerException instead of a default id.
        return agenceList[position]?.id?.toLong() ?: throw NullPointerException()
    }

    override fun getCount(): Int {
        return agenceList.size
    }
}
