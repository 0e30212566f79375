/*
 * Attaches the error screen's fragment to its layout. The title and message texts are found by id,
 * and the main and gift buttons are found, cast to TextView, and wired to onProcessButton and
 * onGiftButton. unbind, allowed only once, nulls those fields and removes both listeners through
 * private copies of the button views.
 */
package com.lanretix.dezilla.activity;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanretix.povodata.R;

/**
 * 各種エラー画面
 */
public class ErrorFragment_ViewBinding implements Unbinder {
  private ErrorFragment target;

  private View buttonView;

  private View giftSelectButtonView;

  @UiThread
  public ErrorFragment_ViewBinding(final ErrorFragment target, View source) {
    this.target = target;

    View view;
    target.mTextTitle = Utils.findRequiredViewAsType(source, R.id.text_title, "field 'mTextTitle'", TextView.class);
    target.mTextMessage = Utils.findRequiredViewAsType(source, R.id.text_message, "field 'mTextMessage'", TextView.class);
    // The description names both the field and the handler, so a missing id reports which binding
    // failed.
    view = Utils.findRequiredView(source, R.id.button, "field 'mButton' and method 'onProcessButton'");
    target.mButton = Utils.castView(view, R.id.button, "field 'mButton'", TextView.class);
    buttonView = view;
    // Debounced to keep a fast double tap from reporting the result and popping the back stack
    // twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onProcessButton();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_gift_select, "field 'mGiftSelectButton' and method 'onGiftButton'");
    target.mGiftSelectButton = Utils.castView(view, R.id.button_gift_select, "field 'mGiftSelectButton'", TextView.class);
    giftSelectButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onGiftButton();
      }
    });
  }

  @Override
  public void unbind() {
    ErrorFragment target = this.target;
    // Calling unbind a second time throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTextTitle = null;
    target.mTextMessage = null;
    target.mButton = null;
    target.mGiftSelectButton = null;

    buttonView.setOnClickListener(null);
    buttonView = null;
    giftSelectButtonView.setOnClickListener(null);
    giftSelectButtonView = null;

  }
}
