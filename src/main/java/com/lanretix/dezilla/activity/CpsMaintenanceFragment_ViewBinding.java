/*
 * Binds CpsMaintenanceFragment's three views from an inflated layout and sends clicks on the
 * button to onButton. unbind nulls those fields and detaches the listener; a second unbind throws
 * IllegalStateException.
 */
package com.lanretix.dezilla.activity;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanretix.povodata.R;

public class CpsMaintenanceFragment_ViewBinding implements Unbinder {
  private CpsMaintenanceFragment target;

  private View buttonView;

  @UiThread
  public CpsMaintenanceFragment_ViewBinding(final CpsMaintenanceFragment target, View source) {
    this.target = target;

    target.mTextTitle = Utils.findRequiredViewAsType(source, R.id.text_title, "field 'mTextTitle'", TextView.class);
    target.mTextMessage = Utils.findRequiredViewAsType(source, R.id.text_message, "field 'mTextMessage'", TextView.class);
    View view;
    // One lookup serves both the field and the click target, so the view is kept in buttonView for
    // unbind to detach.
    view = Utils.findRequiredView(source, R.id.button, "field 'mButton' and method 'onButton'");
    target.mButton = Utils.castView(view, R.id.button, "field 'mButton'", TextView.class);
    buttonView = view;
    // ButterKnife's debouncing listener filters rapid repeated clicks before calling onButton.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onButton();
      }
    });
  }

  @Override
  public void unbind() {
    CpsMaintenanceFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any later unbind fail fast.
    this.target = null;

    target.mTextTitle = null;
    target.mTextMessage = null;
    target.mButton = null;

    buttonView.setOnClickListener(null);
    buttonView = null;
  }
}
