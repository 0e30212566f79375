/*
 * Connects DataDiaryItem to its layout. It assigns the date, type, counterpart, capacity and
 * detail container fields from views found by id, and sends taps on the item view to onClickItem.
 * unbind clears those fields and the click listener.
 */
package com.lanretix.dezilla.view;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanretix.povodata.R;

public class DataDiaryItem_ViewBinding implements Unbinder {
  private DataDiaryItem target;

  private View itemView;

  @UiThread
  public DataDiaryItem_ViewBinding(final DataDiaryItem target, View source) {
    this.target = target;

    // Each lookup fails if its id is missing from the source or the view has a different type.
    // This means the fields are non-null after construction.
    target.date = Utils.findRequiredViewAsType(source, R.id.date, "field 'date'", TextView.class);
    target.type = Utils.findRequiredViewAsType(source, R.id.type, "field 'type'", TextView.class);
    target.giftSenderReceiver = Utils.findRequiredViewAsType(source, R.id.gift_sender_receiver, "field 'giftSenderReceiver'", TextView.class);
    target.capacity = Utils.findRequiredViewAsType(source, R.id.capacity, "field 'capacity'", TextView.class);
    target.linearLayout = Utils.findRequiredViewAsType(source, R.id.detail_information, "field 'linearLayout'", LinearLayout.class);
    // The item view is kept in a field so unbind can later remove the listener that is set on it
    // here.
    itemView = Utils.findRequiredView(source, R.id.data_diary_item, "method 'onClickItem'");
    // The debouncing listener drops a repeat click that arrives before the previous one has been
    // handled.
    itemView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onClickItem();
      }
    });
  }

  @Override
  public void unbind() {
    DataDiaryItem target = this.target;
    // A second unbind throws, because the target reference is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.date = null;
    target.type = null;
    target.giftSenderReceiver = null;
    target.capacity = null;
    target.linearLayout = null;

    // Removing the listener stops later taps from calling into the unbound item.
    itemView.setOnClickListener(null);
    itemView = null;
  }
}
