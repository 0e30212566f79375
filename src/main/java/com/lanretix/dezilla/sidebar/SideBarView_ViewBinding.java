/*
 * Connects the ExpandableListView with id side_list inside the given source view to
 * SideBarView.mListView. unbind sets the field back to null and throws IllegalStateException if
 * the binding was already cleared, so it can succeed only once per binder.
 */
package com.lanretix.dezilla.sidebar;

import android.view.View;
import android.widget.ExpandableListView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lanretix.povodata.R;

public class SideBarView_ViewBinding implements Unbinder {
  private SideBarView target;

  @UiThread
  public SideBarView_ViewBinding(SideBarView target, View source) {
    this.target = target;

    target.mListView = Utils.findRequiredViewAsType(source, R.id.side_list, "field 'mListView'", ExpandableListView.class);
  }

  @Override
  public void unbind() {
    SideBarView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mListView = null;
  }
}
