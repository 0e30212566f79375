/*
 * Binds the eight display views of SettingMailCompleteFragment straight into its fields and
 * connects the home button to onClickHome. The text rows go through findRequiredViewAsType, which
 * checks each view's type. Only the home button gets a listener, so it is the only view this class
 * keeps for itself. unbind nulls the fragment's fields and detaches that listener, and it throws
 * if called again.
 */
package com.lanretix.dezilla.activity;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanretix.povodata.R;

public class SettingMailCompleteFragment_ViewBinding implements Unbinder {
    private SettingMailCompleteFragment target;

    private View viewButtonHome;

    @UiThread
    public SettingMailCompleteFragment_ViewBinding(final SettingMailCompleteFragment target, View source) {
        this.target = target;

        View view;
        // findRequiredViewAsType throws if the id is missing or the view is not a TextView, naming
        // the field in the message.
        target.mMailTimeView = Utils.findRequiredViewAsType(source, R.id.text_mail_time, "field 'mMailTimeView'", TextView.class);
        target.mCapacityPercent5View = Utils.findRequiredViewAsType(source, R.id.text_capacity_percent_5, "field 'mCapacityPercent5View'", TextView.class);
        target.mCapacityPercent1View = Utils.findRequiredViewAsType(source, R.id.text_capacity_percent_1, "field 'mCapacityPercent1View'", TextView.class);
        target.mPeriodDay2View = Utils.findRequiredViewAsType(source, R.id.text_period_dat_2, "field 'mPeriodDay2View'", TextView.class);
        target.mPeriodDay1View = Utils.findRequiredViewAsType(source, R.id.text_period_dat_1, "field 'mPeriodDay1View'", TextView.class);
        // layout_step is bound as a plain View, since the fragment only changes its visibility.
        target.mLayotuStep = Utils.findRequiredView(source, R.id.layout_step, "field 'mLayotuStep'");
        target.mCapacityStepPercent5View = Utils.findRequiredViewAsType(source, R.id.text_capacity_step_percent_5, "field 'mCapacityStepPercent5View'", TextView.class);
        target.mCapacityStepPercent1View = Utils.findRequiredViewAsType(source, R.id.text_capacity_step_percent_1, "field 'mCapacityStepPercent1View'", TextView.class);
        // The home button has no field on the fragment, so its reference is kept here only for
        // unbind.
        view = Utils.findRequiredView(source, R.id.button_home, "method 'onClickHome'");
        viewButtonHome = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickHome();
            }
        });
    }

    @Override
    public void unbind() {
        SettingMailCompleteFragment target = this.target;
        // A null target means bindings were already cleared, so a second call throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mMailTimeView = null;
        target.mCapacityPercent5View = null;
        target.mCapacityPercent1View = null;
        target.mPeriodDay2View = null;
        target.mPeriodDay1View = null;
        target.mLayotuStep = null;
        target.mCapacityStepPercent5View = null;
        target.mCapacityStepPercent1View = null;

        // Removing the listener drops the anonymous class that holds a reference to the fragment.
        viewButtonHome.setOnClickListener(null);
        viewButtonHome = null;
    }
}
