/*
 * Feeds a fixed list of AbonnementFragment pages to a ViewPager, returning the list's fragment for
 * each position. Every page title is the same small indicator image instead of text, so a title
 * strip shows one icon per page.
 */
package ci.smile.sodeci_mobile.Adapters

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ImageSpan

import ci.smile.sodeci_mobile.R
import ci.smile.sodeci_mobile.fragments.detail.AbonnementFragment

class ServiceDetailAdapter(
        private var mContext: Context,
        fragmentManager: FragmentManager,
        private val fragments: List<AbonnementFragment>
) : FragmentStatePagerAdapter(fragmentManager) {
    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getCount(): Int {
        return fragments.size
    }


    override fun getPageTitle(position: Int): CharSequence? {
        // Each call builds a new one-character builder that the ImageSpan below covers.
        val sb = SpannableStringBuilder(" ") // placeholder character replaced by the indicator image

        val drawable = mContext.resources?.getDrawable(R.drawable.indicator_small)
        // ImageSpan draws the drawable within its bounds, so they are set to its intrinsic size.
        drawable?.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        val span = ImageSpan(drawable, ImageSpan.ALIGN_BASELINE)
        // The range 0 to 1 covers exactly the placeholder character.
        sb.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        return sb
    }
}
