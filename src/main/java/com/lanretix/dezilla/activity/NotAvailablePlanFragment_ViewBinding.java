/*
 * Connects four required TextViews of NotAvailablePlanFragment to its fields and sends each one's
 * clicks to a matching handler on the fragment. For each id, the constructor looks the view up in
 * the source hierarchy, casts it to TextView, keeps the raw view in a private field and installs a
 * debouncing click forwarder. unbind reverses all of that. After the first call target is null, so
 * any later call throws IllegalStateException.
 */
package com.lanretix.dezilla.activity;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanretix.povodata.R;

public class NotAvailablePlanFragment_ViewBinding implements Unbinder {
    /**
     * Holds the fragment until unbind; a null value marks the bindings as already cleared.
     */
    private NotAvailablePlanFragment target;

    /**
     * These four view references exist only so unbind can detach the click listeners it installed.
     */
    private View viewChangeAuId;
    private View viewShowDetail;
    private View viewReferenceDetailUq;
    private View viewPovo2ServiceOverview;

    @UiThread
    public NotAvailablePlanFragment_ViewBinding(final NotAvailablePlanFragment target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws if the id is absent from source; the description string goes
        // into that error message.
        view = Utils.findRequiredView(source, R.id.change_au_id, "field 'mChangeAuId' and method 'onChangeAuId'");
        // castView throws if the found view is not a TextView, naming the field in the error.
        target.mChangeAuId = (TextView) Utils.castView(view, R.id.change_au_id, "field 'mChangeAuId'", TextView.class);
        viewChangeAuId = view;
        // DebouncingOnClickListener filters rapid repeated clicks before it calls doClick, so one
        // tap triggers onChangeAuId once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onChangeAuId();
            }
        });
        view = Utils.findRequiredView(source, R.id.show_detail, "field 'mShowDetail' and method 'onConfirm'");
        target.mShowDetail = (TextView) Utils.castView(view, R.id.show_detail, "field 'mShowDetail'", TextView.class);
        viewShowDetail = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onConfirm();
            }
        });
        view = Utils.findRequiredView(source, R.id.reference_detail_uq, "field 'mTextReferenceUq' and method 'onReferenceDetailUq'");
        target.mTextReferenceUq = (TextView) Utils.castView(view, R.id.reference_detail_uq, "field 'mTextReferenceUq'", TextView.class);
        viewReferenceDetailUq = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onReferenceDetailUq();
            }
        });
        view = Utils.findRequiredView(source, R.id.povo2_service_overview, "field 'mTextPovo2ServiceOverview' and method 'onPovo2ServiceOverview'");
        target.mTextPovo2ServiceOverview = (TextView) Utils.castView(view, R.id.povo2_service_overview, "field 'mTextPovo2ServiceOverview'", TextView.class);
        viewPovo2ServiceOverview = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onPovo2ServiceOverview();
            }
        });
    }

    @Override
    public void unbind() {
        NotAvailablePlanFragment target = this.target;
        // The null check makes a second unbind fail loudly rather than clear fields twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mChangeAuId = null;
        target.mShowDetail = null;
        target.mTextReferenceUq = null;
        target.mTextPovo2ServiceOverview = null;

        // Clearing each listener drops the anonymous click classes, which hold a reference to the
        // fragment.
        viewChangeAuId.setOnClickListener(null);
        viewChangeAuId = null;
        viewShowDetail.setOnClickListener(null);
        viewShowDetail = null;
        viewReferenceDetailUq.setOnClickListener(null);
        viewReferenceDetailUq = null;
        viewPovo2ServiceOverview.setOnClickListener(null);
        viewPovo2ServiceOverview = null;
    }
}
