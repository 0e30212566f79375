/*
 * Finds AuthActivity's progress view, wait message, WebView and error layout in a source view,
 * assigns them to its fields, and clears them on unbind.
 */
package com.lanretix.dezilla.activity;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lanretix.povodata.R;

public class AuthActivity_ViewBinding implements Unbinder {
    private AuthActivity target;

    @UiThread
    public AuthActivity_ViewBinding(AuthActivity target, View source) {
        this.target = target;

        // The required lookups throw if an id is missing, and the AsType variants also check the
        // class, so a layout without these views fails here.
        target.mProgressView = Utils.findRequiredView(source, R.id.progress, "field 'mProgressView'");
        target.mWaitMessageView = (TextView) Utils.findRequiredViewAsType(source, R.id.waitMessage, "field 'mWaitMessageView'", TextView.class);
        target.mWebView = (WebView) Utils.findRequiredViewAsType(source, R.id.webview, "field 'mWebView'", WebView.class);
        target.mErrorLayout = Utils.findRequiredView(source, R.id.layout_error, "field 'mErrorLayout'");
    }

    @Override
    public void unbind() {
        AuthActivity target = this.target;
        // A second unbind throws rather than doing nothing.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.mProgressView = null;
        target.mWaitMessageView = null;
        target.mWebView = null;
        target.mErrorLayout = null;
    }
}
