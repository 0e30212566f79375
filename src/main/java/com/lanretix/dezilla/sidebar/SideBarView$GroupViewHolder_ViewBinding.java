/*
 * Connects the title TextView of a side-menu group row (android.R.id.text1) to
 * SideBarView.GroupViewHolder.mTitleView and clears it again in unbind. A second unbind call
 * throws IllegalStateException, and a missing view makes the constructor throw.
 */
package com.lanretix.dezilla.sidebar;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class SideBarView$GroupViewHolder_ViewBinding implements Unbinder {
  private SideBarView.GroupViewHolder target;

  @UiThread
  public SideBarView$GroupViewHolder_ViewBinding(SideBarView.GroupViewHolder target, View source) {
    this.target = target;

    target.mTitleView = Utils.findRequiredViewAsType(source, android.R.id.text1, "field 'mTitleView'", TextView.class);
  }

  @Override
  public void unbind() {
    SideBarView.GroupViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleView = null;
  }
}
