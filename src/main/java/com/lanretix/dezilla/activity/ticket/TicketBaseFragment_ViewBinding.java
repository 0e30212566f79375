/*
 * Binds the fragment's web view field to the web_view view under the given root. On unbind it
 * clears that field and its own target, so a second unbind throws.
 */
package com.lanretix.dezilla.activity.ticket;

import android.view.View;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lanretix.dezilla.view.JsLinkWebView;
import com.lanretix.povodata.R;

public class TicketBaseFragment_ViewBinding implements Unbinder {
    private TicketBaseFragment target;

    @UiThread
    public TicketBaseFragment_ViewBinding(TicketBaseFragment target, View source) {
        this.target = target;

        // Looks the view up with ButterKnife's required lookup for this id and type.
        target.mJsLinkWebView = Utils.findRequiredViewAsType(source, R.id.web_view, "field 'mJsLinkWebView'", JsLinkWebView.class);
    }

    @Override
    public void unbind() {
        TicketBaseFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mJsLinkWebView = null;
    }
}
