/*
 * Shows incidents saved on the device in a RecyclerView and lets the user open, delete or send
 * each one. Each bound row gets a delete action that confirms, removes the database row on a
 * background thread and, half a second later, drops the row from the list. It also gets a send
 * action that posts the incident through IncidentRequest and, once the server answers with an id,
 * deletes the local copy and removes the row after the user closes the success message. The
 * adapter and its rows share one list, and a companion object holds the listeners and row views
 * that the nested ViewHolder needs. When the last row goes, the host activity is finished.
 */
package ci.smile.sodeci_mobile.Adapters

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Handler
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.activities.DetailActivity
import ci.smile.sodeci_mobile.entities.IncidentResponse
import ci.smile.sodeci_mobile.entities.models.Incident
import ci.smile.sodeci_mobile.entities.models.SdeDatabase
import ci.smile.sodeci_mobile.entities.requests.DataIncident
import ci.smile.sodeci_mobile.fragments.detail.DetailIncidentFragment
import ci.smile.sodeci_mobile.interfaces.OnAdapterListener
import ci.smile.sodeci_mobile.interfaces.OnSauvegardeAdapterListener
import ci.smile.sodeci_mobile.interfaces.RequestCallback
import ci.smile.sodeci_mobile.requests.IncidentRequest
import ci.smile.sodeci_mobile.singleton.VolleySingleton
import ci.smile.sodeci_mobile.utils.Prefs
import ci.smile.sodeci_mobile.utils.Util
import ci.smile.sodeci_mobile.views.FontAwesomeTextView

import com.google.gson.Gson
import com.orhanobut.logger.Logger

/**
 * Takes the incidents to display, a row-tap listener, a deletion listener and an optional
 * activity. That activity is used for the delete dialog, for the toast and for finishing the
 * screen, and it must not be null when a send succeeds.
 */
class SauvegardeAdpter(val incidentList: MutableList<Incident>, val listener: OnAdapterListener<Incident>, val onSauvegardeAdapterListener: OnSauvegardeAdapterListener<Int>, val activity: Activity? = null) : RecyclerView.Adapter<SauvegardeAdpter.ViewHolder>() {

    /**
     * The static members are shared by every adapter instance and every row. The ViewHolder is a
     * nested class, not an inner one, so it reaches the listeners and row views through here.
     */
    companion object {

        /**
         * Set again on every bind. Rows call it when their info area is tapped in the layout
         * without the right icon.
         */
        var mlistener: OnAdapterListener<Incident>? = null
        var mSauveListener: OnSauvegardeAdapterListener<Int>? = null
        val listView = mutableListOf<View>()
    }

    /**
     * Refers to the same list object the caller passed in, so every removal here also changes the
     * caller's list.
     */
    val mList = incidentList
    val mactivity = activity

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {

        // Inflates with the parent for layout parameters but does not attach, as RecyclerView
        // attaches the view itself.
        val v = LayoutInflater.from(parent?.context).inflate(R.layout.item_sauvegarde_liste, parent, false)
        return ViewHolder(v)

    }

    override fun getItemCount(): Int {

        return mList.size
    }

    /**
     * The click listeners are set again on every bind and capture this call's position. Removal
     * paths therefore notify a range change so that the surviving rows are bound again with their
     * current positions.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        holder.bindItems(mList[position])
        mlistener = listener
        mSauveListener = onSauvegardeAdapterListener

        holder.itemView.findViewById<TextView>(R.id.tvIncidentSupr)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                AlertDialog.Builder(activity)
                        .setTitle("SODECI Mobile")
                        .setMessage("Êtes-vous certains de vouloir supprimer cette Alerte photo ?")
                        .setPositiveButton("Oui", object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {

                                // Read on the main thread when the user confirms, before the
                                // background thread starts.
                                val data = mList[position]

                                // The database delete runs on a new thread. The inner Runnable's
                                // run is called directly inside it, so the work stays on that
                                // thread.
                                Thread(Runnable {

                                    object : Runnable
                                    {

                                        override fun run() {

                                            val sdeDatabase = SdeDatabase.getSdeDatabase(holder.itemView?.context)

                                            // A fresh Incident is built from every field of the
                                            // row, id included, and that object is what
                                            // deleteIncident receives.
                                            val incidentDelete = Incident()

                                            incidentDelete.photo = data.photo
                                            incidentDelete.titreIncident = data.titreIncident
                                            incidentDelete.descriptionIncident = data.descriptionIncident
                                            incidentDelete.heureIncident = data.heureIncident
                                            incidentDelete.dateIncident = data.dateIncident
                                            incidentDelete.lieuxIncident = data.lieuxIncident
                                            incidentDelete.contacts = data.contacts
                                            incidentDelete.id = data.id
                                            incidentDelete.operationnel = data.operationnel

                                            sdeDatabase.incidentDao().deleteIncident(incidentDelete)

                                        }

                                    }.run()



                                }).start()

                                // Give the database deletion a moment before updating the list
                                Handler().postDelayed({

                                    // Called before the removal, so the value passed equals the
                                    // size after it. For example, with 3 rows the listener
                                    // receives 2.
                                    this@SauvegardeAdpter.onSauvegardeAdapterListener.onItemSuprClick(mList.size - 1)
                                    // Uses the holder's position at the moment the delayed task
                                    // runs, not the position captured at bind time.
                                    removeItem(holder.adapterPosition)

                                },500)

                            }

                        })
                        .setNegativeButton("Non", object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {

                                // "Non" only closes the dialog and changes nothing.
                                dialog!!.dismiss()
                            }

                        })
                        .create()
                        .show()
            }


        })

        holder.itemView?.findViewById<TextView>(R.id.tvIncidentSend)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                val context = holder.itemView.context

                AlertDialog.Builder(context)
                        .setTitle("SODECI Mobile")
                        .setMessage("Confirmez-vous l'envoie de cette alerte photo ?")
                        .setPositiveButton("Envoyer", object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {

                                var isSend = false
                                // Fetched here because the success callback needs it later,
                                // outside this click handler.
                                val sdeDatabase = SdeDatabase.getSdeDatabase(context)
                                val requestQueue = VolleySingleton.getInstance(context).requestQueue!!
                                val request = IncidentRequest(requestQueue, context)

                                // Only these seven fields are sent. The local id and operationnel
                                // are not part of the request.
                                val incidentItem = DataIncident(
                                        lieuxIncident = mList[holder.adapterPosition].lieuxIncident,
                                        contacts = mList[holder.adapterPosition].contacts,
                                        titreIncident = mList[holder.adapterPosition].titreIncident,
                                        dateIncident = mList[holder.adapterPosition].dateIncident,
                                        photo = mList[holder.adapterPosition].photo,
                                        heureIncident = mList[holder.adapterPosition].heureIncident,
                                        descriptionIncident = mList[holder.adapterPosition].descriptionIncident
                                )


                                // The wait dialog stays on screen until one of the callback
                                // branches dismisses it.
                                val dialog = Util.WaitDialog(context, "Transmission de l'alerte photo")
                                dialog.show()

                                // The outcome arrives through either onSuccess or onError. Both
                                // branches close the wait dialog.
                                request.post(incidentItem, object : RequestCallback<IncidentResponse>
                                {
                                    override fun onSuccess(message: String, item: IncidentResponse?, items: List<IncidentResponse>?, unused: Int) {

                                        Logger.json(Gson().toJson(item))

                                        // A reply counts as delivered only when it carries an id.
                                        // Anything else is told as an error, and the local row is kept.
                                        if (item?.id != null)
                                        {
                                            Log.d("SDE-SUCCESS", "sending data remotly done!!")
                                            dialog?.dismiss()
                                            isSend = true

                                            // The !! requires a non-null activity. Built without
                                            // one, this line throws after the server has accepted
                                            // the alert.
                                            val messageDialog = Util.AlertDialog(mactivity!!, "L'alerte photo a été transmise avec succès. Nous vous remercions pour votre collaboration.", "SODECI Mobile")
                                            messageDialog.show()

                                            // Deletes the stored row for the item at the holder's
                                            // current position, off the main thread.
                                            Thread(Runnable {
                                                object : Runnable{
                                                    override fun run() {

                                                        sdeDatabase.incidentDao().deleteIncident(mList[holder.adapterPosition])
                                                    }

                                                }.run()

                                            }).start()

                                            // The list is not changed until the user closes the
                                            // confirmation message.
                                            messageDialog.setOnDismissListener(object : DialogInterface.OnDismissListener {

                                                override fun onDismiss(dialog: DialogInterface?) {

                                                    // With one row left, the screen is closed instead of
                                                    // leaving an empty list.
                                                    if (mList.size == 1)
                                                        activity?.finish()

                                                    else {
                                                        // Removes using the position captured when the row
                                                        // was bound.
                                                        mList.removeAt(position)
                                                        notifyItemRemoved(position)
                                                        // Starting at the removed position, the following
                                                        // rows are bound again so their click handlers pick
                                                        // up the shifted positions. For example, removing
                                                        // index 1 from 5 rows notifies from 1 with a count
                                                        // of 4.
                                                        notifyItemRangeChanged(position, mList.size)
                                                    }
                                                }
                                            })


                                        }
                                        else
                                        {
                                            // On this branch the local row and the list entry stay
                                            // unchanged, so the user can send again later.
                                            isSend = false
                                            Log.e("SDE-Erreur", "Erreur sending data remotly to serveur")
                                            dialog?.dismiss()
                                            Toast.makeText(context, "Une erreur est survenue lors de l'envoi de l'alerte. Veuillez réessayer plus tard svp !", Toast.LENGTH_LONG).show()
                                        }


                                    }

                                    // Transport failures get the same message as a reply without
                                    // an id, and nothing is deleted.
                                    override fun onError(message: String) {

                                        Log.e("SDE-Erreur", "Erreur sending data remotly to serveur")
                                        dialog?.dismiss()
                                        Toast.makeText(context, "Une erreur est survenue lors de l'envoi de l'alerte. Veuillez réessayer plus tard svp !", Toast.LENGTH_LONG).show()
                                        isSend = false

                                    }


                                })

                            }

                        })
                        .setNegativeButton("Annuler", object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                // "Annuler" only closes the dialog. No request is built.
                                dialog!!.dismiss()
                            }

                        })
                        .create()
                        .show()

            }


        })
    }

    /**
     * Binds one incident's texts and tap behaviour. The row layout decides which tap behaviour it
     * gets.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * descriptionIncident must be non-null. Text longer than 100 raw characters is shown as
         * at most the first 100 characters of its HTML-rendered form plus "...". A 150-character
         * plain description shows 100 characters and the ellipsis.
         */
        fun bindItems(incidentItem: Incident) {

            itemView.findViewById<TextView>(R.id.tvFlashTitle).setText(incidentItem.titreIncident)
            // Shows the date and time joined by " - ", for example "12/03 - 10:45".
            itemView.findViewById<TextView>(R.id.tvFlashDate).setText(incidentItem.dateIncident + " - " + incidentItem.heureIncident)

            // The right-hand icon is present in only one row layout. Its presence decides whether
            // a tap opens the detail screen or highlights the row and notifies the listener.
            if (itemView.findViewById<FontAwesomeTextView>(R.id.flashRightIcon) != null) {
                if (incidentItem.descriptionIncident!!.length > 100) {
                    itemView.findViewById<TextView>(R.id.tvFlashPreview).setText(Html.fromHtml(incidentItem.descriptionIncident).take(100).toString() + "...")
                } else
                    itemView.findViewById<TextView>(R.id.tvFlashPreview).setText(incidentItem.descriptionIncident)

                itemView.findViewById<LinearLayout>(R.id.llFlashInfo).setOnClickListener(object : View.OnClickListener {

                    override fun onClick(v: View?) {
                        // Stores the incident under "currentSauve" before the detail screen
                        // starts, so the detail fragment can read it there.
                        Prefs.saveData("currentSauve", incidentItem)

                        DetailActivity.startActivity(itemView.context, "Détail Alerte Photo", DetailIncidentFragment.TAG)
                    }

                })
            } else {
                // Truncates the same way as the other branch.
                if (incidentItem.descriptionIncident!!.length > 100) {
                    itemView.findViewById<TextView>(R.id.tvFlashPreview).setText(Html.fromHtml(incidentItem.descriptionIncident).take(100).toString() + "...")
                } else
                    itemView.findViewById<TextView>(R.id.tvFlashPreview).setText(incidentItem.descriptionIncident)

                // Added once per row view; the list is emptied when the listing's view goes.
                if (!listView.contains(itemView)) listView.add(itemView)

                itemView.findViewById<LinearLayout>(R.id.llFlashInfo).setOnClickListener(object : View.OnClickListener {

                    override fun onClick(v: View) {

                        // Highlight only the selected row
                        for (item in listView)
                            // Resets every recorded row to white, including rows from other lists
                            // that are still in the static list.
                            item.setBackgroundColor(Color.parseColor("#ffffff"))

                        v.setBackgroundColor(Color.parseColor("#eeeeee"))
                        // Uses the companion's listener, which was set by the adapter's most
                        // recent bind.
                        mlistener?.onItemClick(incidentItem)
                    }

                })
            }
        }

    }

    /**
     * Removes one row, refreshes the positions of the rows after it and confirms with a toast.
     * Example: with 1 row, removing it leaves size 0 and the host activity finishes.
     */
    fun removeItem(position: Int) {

        mList.removeAt(position)
        notifyItemRemoved(position)
        // Without this range update, the rows after the removed one would keep handlers holding
        // their old positions.
        notifyItemRangeChanged(position, mList.size)
        Toast.makeText(this@SauvegardeAdpter.activity, "Alert photo supprimée avec succès", Toast.LENGTH_LONG).show()

        // Checked after the removal, so only an emptied list closes the activity.
        if (mList.size == 0) {

            activity?.finish()
        }


    }


}
