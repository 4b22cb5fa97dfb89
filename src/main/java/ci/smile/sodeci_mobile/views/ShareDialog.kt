/*
 * Shows a title-less dialog with four share targets and, on a tap, hands the stored text and title
 * to the Util share helpers, then closes itself. onCreate inflates the layout and registers the
 * dialog as the click listener for all four rows, so onClick picks the target from the tapped
 * view's id. The Facebook, Twitter and Gmail branches first check connectivity and, when offline,
 * show a toast and return, which leaves the dialog open.
 */
package ci.smile.sodeci_mobile.views

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.Toast

import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.utils.Util
import ci.smile.sodeci_mobile.utils.isNetworkAvailable

class ShareDialog (context: Context?, data : String? = "", title : String? = "", private var  activity: Activity?) : Dialog(context),
    View.OnClickListener {

    /**
     * Omitting data gives an empty string, but an explicit null throws here at construction, as
     * does a null title.
     */
    private var donne:String = data!!
    private var titre:String = title!!
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must run before setContentView, because Android rejects window feature requests once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.share_dialog)

        // Each id must exist in share_dialog, or the setOnClickListener call fails.
        findViewById<LinearLayout>(R.id.llFacebook).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llTwitter).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llGmail).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llSms).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Click ids are compared against the ci.smile.sodecimobile resource class
        when(v?.id){

            ci.smile.sodecimobile.R.id.llFacebook -> {
                // The connectivity check runs only when an activity was supplied; without one,
                // sharing goes ahead unchecked.
                if(activity!=null)
                    if(!isNetworkAvailable(activity!!)){
                        Util.showToatFromCenter(activity!!,"Veuillez vérifier votre connexion internet !")
                        return
                    }
                Util.Share("face",donne,titre,context,activity)
                dismiss()
            }

            ci.smile.sodecimobile.R.id.llTwitter -> {
                // When offline, the toast is shown on the activity, or on the dialog's context
                // when no activity was given.
                if (!isNetworkAvailable(context!!)){
                    if (activity != null) Util.showToatFromCenter(activity!!,"Veuillez vérifier votre connexion internet !")
                    else Toast.makeText(context, "Veuillez vérifier votre connexion internet !", Toast.LENGTH_SHORT).show()
                    return
                }
                Util.Share("twi",donne,titre,context,null)
                dismiss()
            }

            ci.smile.sodecimobile.R.id.llGmail -> {
                if (!isNetworkAvailable(context!!)){
                    if (activity != null) Util.showToatFromCenter(activity!!,"Veuillez vérifier votre connexion internet !")
                    else Toast.makeText(context, "Veuillez vérifier votre connexion internet !", Toast.LENGTH_SHORT).show()
                    return
                }
                // A list of two keys is passed, unlike the single-string keys of the other
                // targets.
                Util.Share(listOf("email","gmail"),donne,titre,context)
                dismiss()
            }

            ci.smile.sodecimobile.R.id.llSms -> {
                // The SMS branch has no connectivity check.
                Util.shareSMS("sms",donne,titre,context)
                dismiss()
            }

            else ->{
                // Any other id, including a null view, only closes the dialog.
                dismiss()
            }
        }


    }

}
