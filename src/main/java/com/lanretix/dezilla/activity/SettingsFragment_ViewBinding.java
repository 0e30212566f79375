/*
 * Binding that ButterKnife.bind creates for SettingsFragment. The constructor looks up each
 * required view by id in source, stores it in the fragment's fields and wires the log-check and
 * mail entries to the fragment's click methods. unbind undoes all of this exactly once, because it
 * clears target and throws when target is already null.
 */
package com.lanretix.dezilla.activity;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanretix.povodata.R;

public class SettingsFragment_ViewBinding implements Unbinder {
  private SettingsFragment target;

  /**
   * Kept separately so unbind can still remove the listener after nulling the fragment's field.
   */
  private View viewSettingLogCheck;

  /**
   * The mail entry has no fragment field, so this is unbind's only way to reach it.
   */
  private View viewSettingMail;

  @UiThread
  public SettingsFragment_ViewBinding(final SettingsFragment target, View source) {
    this.target = target;

    View view;
    // The findRequired methods throw if the id is absent from source, naming the quoted field or
    // method in the message.
    target.mLayoutMain = Utils.findRequiredViewAsType(source, R.id.layout_main, "field 'mLayoutMain'", ViewGroup.class);
    view = Utils.findRequiredView(source, R.id.setting_logcheck, "field 'mSetting_LogCheck' and method 'onClickSettingLogCheck'");
    target.mSetting_LogCheck = view;
    viewSettingLogCheck = view;
    // The debouncing listener ignores further clicks until the current one has been handled and
    // the main thread moves on, so a quick double tap opens only one screen.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickSettingLogCheck();
      }
    });
    target.mSetting_LogCheck_line = Utils.findRequiredView(source, R.id.setting_logcheck_line, "field 'mSetting_LogCheck_line'");
    view = Utils.findRequiredView(source, R.id.setting_mail, "method 'onClickSettingMail'");
    viewSettingMail = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickSettingMail();
      }
    });
  }

  @Override
  public void unbind() {
    SettingsFragment target = this.target;
    // A second unbind fails here, before any field is touched.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLayoutMain = null;
    target.mSetting_LogCheck = null;
    target.mSetting_LogCheck_line = null;

    // Clearing the listeners drops the anonymous classes' captured reference to the fragment.
    viewSettingLogCheck.setOnClickListener(null);
    viewSettingLogCheck = null;
    viewSettingMail.setOnClickListener(null);
    viewSettingMail = null;
  }
}
