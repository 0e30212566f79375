/*
 * Limits the view's width to the measured width of a reference string. The reference string and
 * the current text are both measured with a bold default-typeface paint at the view's text size.
 */
package com.lanretix.dezilla.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdaptWidthTextView extends TextView {
    public AdaptWidthTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public void setWidthByStr(CharSequence std) {

        if(TextUtils.isEmpty(std)) return;

        Paint pt = new Paint();
        pt.setTextSize(this.getTextSize());
        pt.setTypeface(Typeface.DEFAULT_BOLD);
        int fixedWidth = (int)pt.measureText(std, 0, std.length());
        int currentWidth = (int)pt.measureText(this.getText().toString());
        // The width is set only when the current text is wider. For example, with a 120 px
        // reference and 150 px of text the width becomes 120; with 100 px of text it is left
        // unchanged.
        if(currentWidth > fixedWidth) {
            this.setWidth(fixedWidth);
        }

    }
}
