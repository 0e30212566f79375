/*
 * Binding that ButterKnife.bind creates for TermsFragment. The constructor finds each required
 * view in source, casts it to the declared type and stores it in the fragment, and gives the yes
 * and no buttons debounced click listeners that call onYesButton and onNoButton. unbind nulls
 * every bound field and removes both listeners, and it may run only once per binding.
 */
package com.lanretix.dezilla.activity;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanretix.dezilla.view.CustomScrollView;
import com.lanretix.povodata.R;

public class TermsFragment_ViewBinding implements Unbinder {
  private TermsFragment target;

  private View viewYesButton;

  private View viewNoButton;

  @UiThread
  public TermsFragment_ViewBinding(final TermsFragment target, View source) {
    this.target = target;

    View view;
    // The findRequired methods throw if the id is missing from source or the view has the wrong
    // type, quoting the field name.
    target.mEulaTitleImage = Utils.findRequiredViewAsType(source, R.id.image_eula_title, "field 'mEulaTitleImage'", TextView.class);
    view = Utils.findRequiredView(source, R.id.button_yes, "field 'mYesButton' and method 'onYesButton'");
    // castView checks that the found button is a TextView before assigning it.
    target.mYesButton = Utils.castView(view, R.id.button_yes, "field 'mYesButton'", TextView.class);
    // Kept so unbind can clear the listener after the fragment field has been nulled.
    viewYesButton = view;
    // A rapid second tap is dropped until the first click has been handled, so consent is not
    // processed twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onYesButton();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_no, "field 'mNoButton' and method 'onNoButton'");
    target.mNoButton = Utils.castView(view, R.id.button_no, "field 'mNoButton'", TextView.class);
    viewNoButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNoButton();
      }
    });
    // These views have no click handlers, so they are only stored in the fragment.
    target.mContentView = Utils.findRequiredViewAsType(source, R.id.text_content, "field 'mContentView'", TextView.class);
    target.mLayoutButtons = Utils.findRequiredView(source, R.id.layout_buttons, "field 'mLayoutButtons'");
    target.mMessageView = Utils.findRequiredViewAsType(source, R.id.terms_message, "field 'mMessageView'", TextView.class);
    target.mScroll = Utils.findRequiredViewAsType(source, R.id.scroll, "field 'mScroll'", CustomScrollView.class);
  }

  @Override
  public void unbind() {
    TermsFragment target = this.target;
    // A second unbind throws here, before any field is changed.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEulaTitleImage = null;
    target.mYesButton = null;
    target.mNoButton = null;
    target.mContentView = null;
    target.mLayoutButtons = null;
    target.mMessageView = null;
    // Nulling mScroll is what the fragment's layout callback checks to skip work after the view is
    // gone.
    target.mScroll = null;

    // Removing the listeners releases their captured reference to the fragment.
    viewYesButton.setOnClickListener(null);
    viewYesButton = null;
    viewNoButton.setOnClickListener(null);
    viewNoButton = null;
  }
}
