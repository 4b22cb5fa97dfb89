/*
 * Measures like a plain ListView, except that the parent never limits its height.
 */
package ci.smile.sodeci_mobile.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ListView

/**
 * A ListView that takes the full height of its rows, for lists inside a ScrollView.
 */
class NonScrollListView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.listViewStyle
) : ListView(context, attrs, defStyleAttr) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // AT_MOST with the largest size a MeasureSpec can carry (the top two bits hold the mode)
        // makes ListView measure every row. Its height is then the sum of its rows, so it never
        // needs to scroll itself.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, View.MeasureSpec.AT_MOST))
    }
}
