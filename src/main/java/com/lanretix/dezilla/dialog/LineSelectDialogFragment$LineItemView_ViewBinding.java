/*
 * Connects the three view fields of a LineItemView to the views with matching ids inside source,
 * and fails when a view is absent or of the wrong type. unbind nulls those fields and drops its
 * own target reference. Because the reference is gone after the first call, a second unbind throws
 * IllegalStateException.
 */
package com.lanretix.dezilla.dialog;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lanretix.povodata.R;

public class LineSelectDialogFragment$LineItemView_ViewBinding implements Unbinder {
  private LineSelectDialogFragment.LineItemView target;

  @UiThread
  public LineSelectDialogFragment$LineItemView_ViewBinding(LineSelectDialogFragment.LineItemView target,
      View source) {
    this.target = target;

    target.mButtonView = Utils.findRequiredView(source, R.id.view_group_button, "field 'mButtonView'");
    target.mLineNumberTextView = Utils.findRequiredViewAsType(source, R.id.select_line_num, "field 'mLineNumberTextView'", TextView.class);
    target.mCapacityTextView = Utils.findRequiredViewAsType(source, R.id.select_line_capacity, "field 'mCapacityTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    LineSelectDialogFragment.LineItemView target = this.target;
    // The target is null only after a previous unbind, so this guard makes unbinding a one-time
    // operation.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mButtonView = null;
    target.mLineNumberTextView = null;
    target.mCapacityTextView = null;
  }
}
