/*
 * Shows a screen whose content comes wholly from the fragment_bon_reflex layout. newInstance only
 * stores the title under the "type" key, which this class does not read back. onCreate retains the
 * instance across configuration changes.
 */
package ci.smile.sodeci_mobile.fragments.detail

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import ci.smile.sodeci_mobile.R

class BonReflexFragment : Fragment() {



    companion object {
        val TITLE = "Bon reflexe"
        val TAG_TITLE = "type"
        val TAG: String? = BonReflexFragment::class.java.canonicalName

        fun newInstance(

                title: String? = "Home"
        ): BonReflexFragment {
            val fragment = BonReflexFragment()

            val args = Bundle()

            args.putString(TAG_TITLE, title)

            fragment.arguments = args
            return fragment
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // Retaining keeps the same instance and its arguments through rotation instead of building
        // a new fragment.
        retainInstance = true

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_bon_reflex, container, false)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)

    }
}
