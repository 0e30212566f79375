/*
 * Connects FontFitCapacityView to its layout by finding the capacity and unit TextViews by id and
 * storing them in the view's fields. unbind clears both fields.
 */
package com.lanretix.dezilla.view;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lanretix.povodata.R;

public class FontFitCapacityView_ViewBinding implements Unbinder {
  private FontFitCapacityView target;

  @UiThread
  public FontFitCapacityView_ViewBinding(FontFitCapacityView target, View source) {
    this.target = target;

    // Fails if either id is missing from the source or the view is not a TextView, so both fields
    // are non-null afterwards.
    target.mCapacityView = Utils.findRequiredViewAsType(source, R.id.capacity_view, "field 'mCapacityView'", TextView.class);
    target.mGigaByteView = Utils.findRequiredViewAsType(source, R.id.gb_view, "field 'mGigaByteView'", TextView.class);
  }

  @Override
  public void unbind() {
    FontFitCapacityView target = this.target;
    // A second unbind throws, because the target reference is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCapacityView = null;
    target.mGigaByteView = null;
  }
}
