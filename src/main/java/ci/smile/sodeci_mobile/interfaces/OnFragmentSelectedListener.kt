/*
 * Host callback to switch fragments, either by tag with an optional payload or by instance.
 */
package ci.smile.sodeci_mobile.interfaces

import android.support.v4.app.Fragment

interface OnFragmentSelectedListener {
    fun onFragmentSelected(tag: String?, obj: Any? = null)
    fun onFragmentSelected(fragment: Fragment)
}
