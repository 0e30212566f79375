package com.lanretix.dezilla.view;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * TextView in which one range of its text is a tappable link reported to a Listener.
 */
public class LinkedTextView extends TextView {

    public interface Listener {
        void onLinkClick();
    }

    public LinkedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows text with the characters from start up to (not including) end as a link.
     */
    public void setLinkedText(String text, int start, int end, final Listener listener) {
        SpannableString spannable = new SpannableString(text);
        // start and end must satisfy 0 <= start <= end <= text length, or setSpan throws
        // IndexOutOfBoundsException. For example, "See terms" with 4 and 9 links "terms".
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // With a null listener, the link shows but a tap does nothing.
                if (listener != null) listener.onLinkClick();
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        setText(spannable);
        // Without LinkMovementMethod, the ClickableSpan never receives taps.
        setMovementMethod(LinkMovementMethod.getInstance());
    }
}
