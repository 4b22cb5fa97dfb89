// Stand-in for TextJustify-Android's DocumentView (com.github.bluejamesbond:textjustify-android), which
// can't be had here: a TextView that shows its text, justified where the platform can (API 26+).
package com.bluejamesbond.text;

import android.content.Context;
import android.os.Build;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

public class DocumentView extends TextView {
    public DocumentView(Context context) {
        super(context);
        justify();
    }

    public DocumentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        justify();
    }

    public DocumentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        justify();
    }

    private void justify() {
        // Below API 26 this leaves text ragged; the library justifies by its own layout on any API
        // level.
        if (Build.VERSION.SDK_INT >= 26) setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
    }
}
