package com.lanretix.dezilla.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView that reports each scroll step to a callback, so a screen can tell when its page has
 * been read to the end.
 */
public class ScrollWebView extends WebView {
    private OnScrollChangedCallback onScrollChangedCallback;

    public ScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // super runs first so the WebView's own scroll handling happens before the callback.
        super.onScrollChanged(l, t, oldl, oldt);
        // Only the new position (l left, t top, in pixels) is passed on; without a callback,
        // nothing is reported.
        if (onScrollChangedCallback != null) {
            onScrollChangedCallback.onScrolled(l, t);
        }
    }

    public void setOnScrollChangedCallback(OnScrollChangedCallback callback) {
        this.onScrollChangedCallback = callback;
    }

    public interface OnScrollChangedCallback {
        void onScrolled(int l, int t);
    }
}
