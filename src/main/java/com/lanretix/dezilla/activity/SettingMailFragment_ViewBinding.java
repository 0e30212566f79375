/*
 * Connects SettingMailFragment to its inflated layout. The constructor looks up each required view
 * by id, casts it where the field needs a narrower type, stores it in the fragment's fields and
 * attaches click listeners that call the fragment's handlers. Each clickable view is also kept in
 * a field of this object, so unbind can detach its listener. unbind clears target first and then
 * nulls every field it set and every listener it attached, and a second call throws. The fragment
 * holds this object as the Unbinder returned by ButterKnife.bind and calls unbind in
 * onDestroyView.
 */
package com.lanretix.dezilla.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanretix.dezilla.view.LinkedTextView;
import com.lanretix.povodata.R;

public class SettingMailFragment_ViewBinding implements Unbinder {
  /**
   * Becomes null once unbind runs, which is how a repeated unbind is detected.
   */
  private SettingMailFragment target;

  /**
   * The clickable views are kept only so unbind can remove the listeners it attached.
   */
  private View viewSeparateOpenClose;

  private View viewSettingAnytime;

  private View viewSettingSeparete;

  private View viewSettingNotAll;

  private View viewSettingTimeRealtime;

  private View viewSettingTimeDayOnly;

  private View viewChangeSetting;

  private View viewCancel;

  @UiThread
  public SettingMailFragment_ViewBinding(final SettingMailFragment target, View source) {
    this.target = target;

    View view;
    // The required-view lookups fail with the quoted field description when the id is missing from
    // the layout or the view has the wrong type.
    target.mSettingText = Utils.findRequiredViewAsType(source, R.id.setting_text, "field 'mSettingText'", TextView.class);
    target.mSettingText2 = Utils.findRequiredViewAsType(source, R.id.setting_text2, "field 'mSettingText2'", LinkedTextView.class);
    target.mImageCheckSettingAnytime = Utils.findRequiredView(source, R.id.image_check_setting_anytime, "field 'mImageCheckSettingAnytime'");
    target.mImageCheckSettingSeparete = Utils.findRequiredView(source, R.id.image_check_setting_separete, "field 'mImageCheckSettingSeparete'");
    target.mImageCheckSettingNotAll = Utils.findRequiredView(source, R.id.image_check_setting_not_all, "field 'mImageCheckSettingNotAll'");
    target.mImageCheckSettingTimeRealtime = Utils.findRequiredView(source, R.id.image_check_setting_time_realtime, "field 'mImageCheckSettingTimeRealtime'");
    target.mImageCheckSettingTimeDayOnly = Utils.findRequiredView(source, R.id.image_check_setting_time_day_only, "field 'mImageCheckSettingTimeDayOnly'");
    target.mTextCheckSettingTimeRealtime = Utils.findRequiredView(source, R.id.text_disable_setting_time_realtime, "field 'mTextCheckSettingTimeRealtime'");
    target.mTextCheckSettingTimeDayOnly = Utils.findRequiredView(source, R.id.text_disable_setting_time_day_only, "field 'mTextCheckSettingTimeDayOnly'");
    target.mToggleCapacityPercent5 = Utils.findRequiredViewAsType(source, R.id.toggle_capacity_percent_5, "field 'mToggleCapacityPercent5'", ToggleButton.class);
    target.mToggleCapacityPercent1 = Utils.findRequiredViewAsType(source, R.id.toggle_capacity_percent_1, "field 'mToggleCapacityPercent1'", ToggleButton.class);
    target.mTogglePeriodDay2 = Utils.findRequiredViewAsType(source, R.id.toggle_period_day_2, "field 'mTogglePeriodDay2'", ToggleButton.class);
    target.mTogglePeriodDay1 = Utils.findRequiredViewAsType(source, R.id.toggle_period_day_1, "field 'mTogglePeriodDay1'", ToggleButton.class);
    target.mLayoutSeparateOpenClosse = Utils.findRequiredView(source, R.id.layout_separate_open_close, "field 'mLayoutSeparateOpenClosse'");
    // This view serves both as a field and as a click source, so it is looked up once, cast for
    // the field and then given its listener.
    view = Utils.findRequiredView(source, R.id.image_separate_open_close, "field 'mImageSeperateOpenClose' and method 'onClickSeparateOpenClose'");
    target.mImageSeperateOpenClose = Utils.castView(view, R.id.image_separate_open_close, "field 'mImageSeperateOpenClose'", ImageView.class);
    viewSeparateOpenClose = view;
    // The debouncing listener ignores a further click until the main thread has run its reset, so
    // a quick double tap is handled once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSeparateOpenClose();
      }
    });
    target.mLayoutSettingNormal = Utils.findRequiredView(source, R.id.layout_setting_normal, "field 'mLayoutSettingNormal'");
    target.mLayoutSettingStep = Utils.findRequiredView(source, R.id.layout_setting_step, "field 'mLayoutSettingStep'");
    target.mToggleCapacityStepPercent5 = Utils.findRequiredViewAsType(source, R.id.toggle_capacity_step_percent_5, "field 'mToggleCapacityStepPercent5'", ToggleButton.class);
    target.mToggleCapacityStepPercent1 = Utils.findRequiredViewAsType(source, R.id.toggle_capacity_step_percent_1, "field 'mToggleCapacityStepPercent1'", ToggleButton.class);
    // The three mode rows share onClickSetAll and pass the clicked view, so the handler can switch
    // on its id.
    view = Utils.findRequiredView(source, R.id.setting_anytime, "method 'onClickSetAll'");
    viewSettingAnytime = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSetAll(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.setting_separete, "method 'onClickSetAll'");
    viewSettingSeparete = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSetAll(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.setting_not_all, "method 'onClickSetAll'");
    viewSettingNotAll = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSetAll(p0);
      }
    });
    // Both time rows go to onClickSettingTime, which tells them apart by id.
    view = Utils.findRequiredView(source, R.id.setting_time_realtime, "method 'onClickSettingTime'");
    viewSettingTimeRealtime = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSettingTime(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.setting_time_day_only, "method 'onClickSettingTime'");
    viewSettingTimeDayOnly = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSettingTime(p0);
      }
    });
    // The change button has no field and is reached only through this listener.
    view = Utils.findRequiredView(source, R.id.button_change_setting, "method 'onClickChangeSetting'");
    viewChangeSetting = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickChangeSetting();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_cancel, "method 'onClickCancel'");
    viewCancel = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickCancel();
      }
    });
  }

  @Override
  public void unbind() {
    SettingMailFragment target = this.target;
    // Clearing target before anything else makes any later call fail at the check above.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields stops the fragment from reaching views of a destroyed view hierarchy
    // until it binds again.
    target.mSettingText = null;
    target.mSettingText2 = null;
    target.mImageCheckSettingAnytime = null;
    target.mImageCheckSettingSeparete = null;
    target.mImageCheckSettingNotAll = null;
    target.mImageCheckSettingTimeRealtime = null;
    target.mImageCheckSettingTimeDayOnly = null;
    target.mTextCheckSettingTimeRealtime = null;
    target.mTextCheckSettingTimeDayOnly = null;
    target.mToggleCapacityPercent5 = null;
    target.mToggleCapacityPercent1 = null;
    target.mTogglePeriodDay2 = null;
    target.mTogglePeriodDay1 = null;
    target.mLayoutSeparateOpenClosse = null;
    target.mImageSeperateOpenClose = null;
    target.mLayoutSettingNormal = null;
    target.mLayoutSettingStep = null;
    target.mToggleCapacityStepPercent5 = null;
    target.mToggleCapacityStepPercent1 = null;

    // Listeners are removed because the fragment keeps rootView for reuse. Each later bind then
    // attaches fresh listeners instead of leaving these pointing at this object.
    viewSeparateOpenClose.setOnClickListener(null);
    viewSeparateOpenClose = null;
    viewSettingAnytime.setOnClickListener(null);
    viewSettingAnytime = null;
    viewSettingSeparete.setOnClickListener(null);
    viewSettingSeparete = null;
    viewSettingNotAll.setOnClickListener(null);
    viewSettingNotAll = null;
    viewSettingTimeRealtime.setOnClickListener(null);
    viewSettingTimeRealtime = null;
    viewSettingTimeDayOnly.setOnClickListener(null);
    viewSettingTimeDayOnly = null;
    viewChangeSetting.setOnClickListener(null);
    viewChangeSetting = null;
    viewCancel.setOnClickListener(null);
    viewCancel = null;
  }
}
