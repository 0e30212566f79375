/*
 * Connects ContractInfoView to its layout by looking up the required line-info container by id and
 * storing it in the view's field.
 */
package com.lanretix.dezilla.view;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lanretix.povodata.R;

public class ContractInfoView_ViewBinding implements Unbinder {
  private ContractInfoView target;

  @UiThread
  public ContractInfoView_ViewBinding(ContractInfoView target, View source) {
    this.target = target;

    // Fails if the source has no view with this id or the view is not a LinearLayout.
    target.mLayoutLineInfo = Utils.findRequiredViewAsType(source, R.id.layout_line_info, "field 'mLayoutLineInfo'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    ContractInfoView target = this.target;
    // A second unbind throws, because the target reference is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLayoutLineInfo = null;
  }
}
