/*
 * Builds the customer relations menu, where each RelationClient becomes a row whose label, icon
 * and tap action depend on its natureLien and libelle, and a fixed photo alerts entry is appended
 * to the list at construction. Labels are overridden for the mail, appel and photos kinds, and
 * icons are picked by keywords in the libelle. A tap places or dials a phone call, opens a web
 * link, or opens DetailActivity on the write-to-us or incident screen. The web, mail and photos
 * actions first check network availability and otherwise show an alert dialog.
 */
package ci.smile.sodeci_mobile.Adapters

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.activities.DetailActivity
import ci.smile.sodeci_mobile.entities.RelationClient
import ci.smile.sodeci_mobile.fragments.detail.ClientEcrireFragment
import ci.smile.sodeci_mobile.fragments.detail.IncidentFragment
import ci.smile.sodeci_mobile.utils.Util
import ci.smile.sodeci_mobile.utils.isNetworkAvailable
import ci.smile.sodeci_mobile.views.FontAwesomeTextView

class RelationClientListAdapter(private val context: Context, RelationClientList: List<RelationClient>) : BaseAdapter() {


    /**
     * Holds the caller's list after the cast in init, so count, items and ids all include the
     * appended photos entry.
     */
    private var RelationClientList = mutableListOf<RelationClient>()
    private val inflator : LayoutInflater

    init {

            // Uses the given list itself, so the extra "photos" entry is added to it
            this.RelationClientList = RelationClientList as MutableList<RelationClient>
            this.RelationClientList.add(RelationClient("photos", "Photos", "Alertes Photos"));
            inflator = LayoutInflater.from(context)

    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        val view = inflator.inflate(R.layout.relation_clien_list, null)

        val tvLibelle = view!!.findViewById<TextView>(R.id.tvLibelle)
        // The label defaults to libelle and is replaced for the three known kinds; for example, an
        // appel entry whose lienRelationClient holds the centre's number reads "Appeler le centre
        // relation client " followed by that number.
        tvLibelle.text = RelationClientList[position].libelle

        if (RelationClientList[position].natureLien.equals("mail")){

            tvLibelle.text = "Nous écrire"
        }

        if (RelationClientList[position].natureLien.equals("appel")){
            tvLibelle.text = "Appeler le centre relation client "+RelationClientList[position].lienRelationClient
        }

        if (RelationClientList[position].natureLien.equals("photos")){
            tvLibelle.text = "Alertes Photos"
        }
        // The listener captures this row's position, and a tap dispatches on natureLien in the
        // order appel, web, mail, photos; any other kind does nothing.
        view.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {

                if (RelationClientList[position].natureLien.equals("appel")) {
                    // From Android 6.0, calling needs a runtime grant of CALL_PHONE; below that
                    // the permission is granted at install, so ACTION_CALL is used directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(context!!, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            // Without the call permission, only open the dialer
                            val activityIntent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + RelationClientList[position].lienRelationClient))
                            // NEW_TASK is needed when context is not an Activity, since starting
                            // an activity from such a context otherwise fails.
                            activityIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION
                            context.startActivity(activityIntent)
                        } else {
                            // With the permission granted, the call is placed at once instead of
                            // only filling in the dialer.
                            val activityIntent = Intent(Intent.ACTION_CALL, Uri.parse("tel:" + RelationClientList[position].lienRelationClient))
                            activityIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION
                            context.startActivity(activityIntent)
                        }
                    } else {
                        //go straight to call
                        val activityIntent = Intent(Intent.ACTION_CALL, Uri.parse("tel:" + RelationClientList[position].lienRelationClient))
                        activityIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION
                        context.startActivity(activityIntent)
                    }

                }else{
                    if (RelationClientList[position].natureLien.equals("web")) {
                        // The network check uses the parent's context, while the activity is
                        // started from the adapter's context.
                        if (isNetworkAvailable(parent!!.context)) {
                            val myIntent = Intent(Intent.ACTION_VIEW, Uri.parse(RelationClientList[position].lienRelationClient))
                            context.startActivity(myIntent)
                        } else {
                            Util.AlertDialog(
                                parent?.context!!,
                                "Veuillez vérifier la connexion Internet !",
                                "Connexion Internet"
                            ).show()
                        }
                    }else{
                        if (RelationClientList[position].natureLien.equals("mail")){
                            if (isNetworkAvailable(parent!!.context)) {

                                // For mail, lienRelationClient is passed to the write-to-us screen
                                // rather than opened as a link.
                                DetailActivity.startActivity(context, "Nous Ecrire", ClientEcrireFragment.TAG, RelationClientList[position].lienRelationClient)
                            }else{
                                Util.AlertDialog(parent?.context!!, "Veuillez vérifier la connexion Internet !", "Connexion Internet").show()
                            }
                        }
                        else{
                            if (RelationClientList[position].natureLien.equals("photos")){
                                if (isNetworkAvailable(parent!!.context)) {
                                    // The photos kind opens the incident screen, passing its own
                                    // lienRelationClient.
                                    DetailActivity.startActivity(context, "Nous Ecrire", IncidentFragment.TAG,  RelationClientList[position].lienRelationClient)
                                }else{
                                    Util.AlertDialog(parent?.context!!, "Veuillez vérifier la connexion Internet !", "Connexion Internet").show()
                                }
                            }
                        }
                    }
                }


            }
        }
        )

        // Icons follow the upper-cased libelle, not the displayed label, and only the first
        // matching keyword wins, in the order APPELER, REJOINDRE, PHOTO, TV. For example, "Appeler
        // le centre" becomes "APPELER LE CENTRE" and shows the call icon, and a libelle matching
        // none of the keywords shows the send icon. A null libelle throws.
        if (RelationClientList[position].libelle!!.toUpperCase().contains("APPELER")){

            val icClientCall = view.findViewById<FontAwesomeTextView>(R.id.icClientCall)
            icClientCall.visibility = View.VISIBLE
        }
        else{
            if (RelationClientList[position].libelle!!.toUpperCase().contains("REJOINDRE")){

                val icClientFace = view.findViewById<FontAwesomeTextView>(R.id.icClientFace)
                icClientFace.visibility = View.VISIBLE
            }else{
                if (RelationClientList[position].libelle!!.toUpperCase().contains("PHOTO")){

                    val icClientPhoto = view.findViewById<FontAwesomeTextView>(R.id.icClientPhoto)
                    icClientPhoto.visibility = View.VISIBLE
                }else{
                    if (RelationClientList[position].libelle!!.toUpperCase().contains("TV")){

                        val icAlert = view.findViewById<FontAwesomeTextView>(R.id.icClientAlert)
                        icAlert.visibility = View.VISIBLE
                    }else{

                        val icSend = view.findViewById<FontAwesomeTextView>(R.id.icClientSend)
                        icSend.visibility = View.VISIBLE
                    }
                }
            }
        }

        return view
    }



    override fun getItem(position: Int): Any {
        return RelationClientList[position]
    }

    override fun getItemId(position: Int): Long {
        // The id comes from idRelationClient and throws when that is null.
        return RelationClientList[position].idRelationClient!!.toLong()
    }

    override fun getCount(): Int {
        // Includes the appended photos entry, so this is one more than the number of entries given
        // to the constructor.
        return RelationClientList.count()
    }
}
