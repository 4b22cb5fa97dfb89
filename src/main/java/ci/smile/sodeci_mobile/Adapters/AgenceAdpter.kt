/*
 * Shows a list of agencies in a RecyclerView, with each row giving the name, address and contact
 * and a detail panel that expands or collapses when the row is tapped. The companion fields hold
 * the row that is currently expanded, so that expanding one row first collapses the row recorded
 * there, and collapsing a row clears it. Tapping the contact text asks for confirmation and then
 * either opens the dialer or places the call directly, depending on the platform version and
 * whether CALL_PHONE is granted.
 */
package ci.smile.sodeci_mobile.Adapters

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.TextView
import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.entities.Agence
import ci.smile.sodeci_mobile.views.FontAwesomeTextView

class AgenceAdpter (val agenceList: List<Agence>) : RecyclerView.Adapter<AgenceAdpter.ViewHolder>(){
    /**
     * Companion fields are shared by every adapter instance. openView is the row view that is
     * currently expanded, or null. openLibelle is that row's agency name, which lets a recycled
     * view that now shows the same agency be treated as already open.
     */
    companion object {
        var openView: View? = null
        var openLibelle : String = ""
    }
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(agenceList[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent?.getContext()).inflate(R.layout.item_agence, parent, false)
        // Each newly inflated row resets openView, so the first expand after a new holder is
        // created collapses nothing.
        openView = null
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return agenceList.size
    }

    class ViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Runs on every bind, including for recycled holders. It resets the row to collapsed and
         * installs new listeners so that they capture the current agenceItem rather than the one
         * bound before.
         */
        fun bindItems(agenceItem: Agence){
            val itemView_Libelle = itemView.findViewById<TextView>(R.id.tvAgenceLibelle)
            itemView_Libelle.text = agenceItem.libelle
            val itemView_Adresse = itemView.findViewById<TextView>(R.id.tvAgenceAdresse)
            itemView_Adresse.text = agenceItem.adresse
            val itemView_Contact = itemView.findViewById<TextView>(R.id.tvagencecontact)
            itemView_Contact.text = agenceItem.contact
            // A recycled row starts collapsed, whatever the agency it showed before.
            itemView.findViewById<FontAwesomeTextView>(R.id.agence_detail_toggle_down).visibility = View.VISIBLE
            itemView.findViewById<FontAwesomeTextView>(R.id.agence_detail_toggle_up).visibility = View.GONE
            itemView.findViewById<LinearLayout>(R.id.lvAgence)?.visibility = View.GONE

            var slideUp : Animation
            var slideDown : Animation

            // slideDown plays when the panel is shown and slideUp when it is hidden, including
            // when another row is collapsed from this row's listener.
            slideUp = AnimationUtils.loadAnimation (itemView.context, R.anim.slide_up)
            slideDown = AnimationUtils.loadAnimation (itemView.context, R.anim.slide_down)

            itemView.findViewById<LinearLayout>(R.id.llAgenceItem).setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(view: View) {
                    // The down arrow being visible means this row is collapsed, so this branch
                    // expands it. The else branch collapses it.
                    if (itemView.findViewById<FontAwesomeTextView>(R.id.agence_detail_toggle_down).visibility == View.VISIBLE) {
                        // Collapse the previously opened item, if it belongs to another agency
                        if(openView!= null && openView!= itemView && openLibelle != agenceItem.libelle ) {
                            Log.d("ICI", "TOGGLE")
                            // The recorded view may since have been recycled and reset by
                            // bindItems. It is only collapsed if it still shows the expanded
                            // state, which is when the down arrow is gone.
                            if (openView?.findViewById<FontAwesomeTextView>(R.id.agence_detail_toggle_down) != null && openView?.findViewById<FontAwesomeTextView>(R.id.agence_detail_toggle_down)?.visibility == View.GONE) {
                                openView?.findViewById<FontAwesomeTextView>(R.id.agence_detail_toggle_down)?.visibility = View.VISIBLE
                                openView?.findViewById<FontAwesomeTextView>(R.id.agence_detail_toggle_up)?.visibility = View.GONE
                                openView?.findViewById<LinearLayout>(R.id.lvAgence)?.visibility = View.GONE
                                openView?.findViewById<LinearLayout>(R.id.lvAgence)?.startAnimation(slideUp)
                            }

                        }
                        itemView.findViewById<FontAwesomeTextView>(R.id.agence_detail_toggle_down).visibility = View.GONE
                        itemView.findViewById<FontAwesomeTextView>(R.id.agence_detail_toggle_up).visibility = View.VISIBLE
                        itemView.findViewById<LinearLayout>(R.id.lvAgence)?.visibility = View.VISIBLE
                        itemView.findViewById<LinearLayout>(R.id.lvAgence)?.startAnimation(slideDown)
                        openView = itemView
                        // Throws a NullPointerException if the agency has no libelle.
                        openLibelle = agenceItem.libelle!!
                    } else {
                        itemView.findViewById<FontAwesomeTextView>(R.id.agence_detail_toggle_down).visibility = View.VISIBLE
                        itemView.findViewById<FontAwesomeTextView>(R.id.agence_detail_toggle_up).visibility = View.GONE
                        // The panel stays visible while slideUp plays. Hiding it at once would cut
                        // the animation off, so it is hidden 210 ms later and the animation is
                        // cleared so that it does not linger on the view.
                        itemView.findViewById<LinearLayout>(R.id.lvAgence)?.startAnimation(slideUp)
                        Handler().postDelayed({
                            itemView.findViewById<LinearLayout>(R.id.lvAgence)?.visibility = View.GONE
                            itemView.findViewById<LinearLayout>(R.id.lvAgence)?.clearAnimation()
                        }, 210)
                        // openLibelle is left as it was. With openView null, the next expand has
                        // nothing to collapse, whatever openLibelle holds.
                        openView = null
                    }
                }
            })

            itemView.findViewById<TextView>(R.id.tvagencecontact).setOnClickListener (object :
                View.OnClickListener {
                override fun onClick(view: View) {
                    // The dialog is built from the row's context on every tap, and the agency name
                    // appears in the message.
                    AlertDialog.Builder(itemView.context)
                        .setTitle("SODECI Mobile")
                        .setMessage("Souhaitez-vous contacter l'agence de ${agenceItem.libelle} (Attention cet appel peut engendrer des frais) ?")
                        .setNegativeButton("NON", { dialogInterface, i ->
                            dialogInterface.dismiss()
                        })
                        .setPositiveButton("Appeler", { _, _ ->
                            // Activation téléphonie
                            // Permission Phone Activated => Automatiquement ou Manuellement
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                                // From Android M on, CALL_PHONE is a runtime permission. Without
                                // it, ACTION_DIAL only opens the dialer with the number filled in,
                                // which needs no permission. With it, ACTION_CALL places the call
                                // straight away.
                                if (ContextCompat.checkSelfPermission(itemView.context!!, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED){
                                    // Permission Phone Manually
                                    val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + agenceItem.contact))
                                    itemView.context.startActivity(intent)
                                } else {
                                    // Permission Phone Automatically
                                    val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:" + agenceItem.contact))
                                    itemView.context.startActivity(intent)
                                }
                            } else {
                                // Before M, permissions are granted at install time, so
                                // ACTION_CALL is used without a runtime check.
                                val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:" + agenceItem.contact))
                                itemView.context.startActivity(intent)
                            }

                        })
                        .create()
                        .show()
                }
            })

        }
    }
}
