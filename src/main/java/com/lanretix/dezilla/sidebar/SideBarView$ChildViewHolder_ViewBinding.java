/*
 * Connects the three views of one side-menu child row to a SideBarView.ChildViewHolder and later
 * clears them. The constructor finds the image_icon, text_title and text_additional views in the
 * row and assigns them to the holder's fields. unbind sets those fields back to null and may run
 * only once; a second call throws IllegalStateException.
 */
package com.lanretix.dezilla.sidebar;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lanretix.povodata.R;

public class SideBarView$ChildViewHolder_ViewBinding implements Unbinder {
  private SideBarView.ChildViewHolder target;

  @UiThread
  public SideBarView$ChildViewHolder_ViewBinding(SideBarView.ChildViewHolder target, View source) {
    this.target = target;

    target.mIconView = Utils.findRequiredViewAsType(source, R.id.image_icon, "field 'mIconView'", ImageView.class);
    target.mTitleView = Utils.findRequiredViewAsType(source, R.id.text_title, "field 'mTitleView'", TextView.class);
    target.mAdditionalView = Utils.findRequiredViewAsType(source, R.id.text_additional, "field 'mAdditionalView'", TextView.class);
  }

  @Override
  public void unbind() {
    SideBarView.ChildViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mIconView = null;
    target.mTitleView = null;
    target.mAdditionalView = null;
  }
}
