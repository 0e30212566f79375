/*
 * Binds DcopErrorFragment's eleven views from an inflated layout and wires two click targets: the
 * main button to onClickButton and the side bar opener to onOpenSideBarButton. Each lookup throws
 * if its id is missing or the view has the wrong type, so the layout must contain all of them.
 * unbind nulls every field, detaches both listeners and throws IllegalStateException on a second
 * call.
 */
package com.lanretix.dezilla.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanretix.povodata.R;

public class DcopErrorFragment_ViewBinding implements Unbinder {
  private DcopErrorFragment target;

  private View buttonView;

  private View openSideBarView;

  @UiThread
  public DcopErrorFragment_ViewBinding(final DcopErrorFragment target, View source) {
    this.target = target;

    // Fields typed as plain View need no cast; only the TextView and ImageView fields go through
    // findRequiredViewAsType.
    target.mDejiraImage = Utils.findRequiredView(source, R.id.image_error_dejira, "field 'mDejiraImage'");
    target.mTextTitle = Utils.findRequiredViewAsType(source, R.id.text_title, "field 'mTextTitle'", TextView.class);
    target.mTextMessage = Utils.findRequiredViewAsType(source, R.id.text_message, "field 'mTextMessage'", TextView.class);
    View view;
    // The description names both the field and the method, so both appear in the exception if the
    // id is absent.
    view = Utils.findRequiredView(source, R.id.button, "field 'mButton' and method 'onClickButton'");
    target.mButton = Utils.castView(view, R.id.button, "field 'mButton'", TextView.class);
    buttonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickButton();
      }
    });
    // mOpenSideBar is both a field and a click target, so its view is kept for unbind, as the
    // button's is.
    view = Utils.findRequiredView(source, R.id.open_side_bar, "field 'mOpenSideBar' and method 'onOpenSideBarButton'");
    target.mOpenSideBar = view;
    openSideBarView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOpenSideBarButton();
      }
    });
    target.mSideBarBadgeOne = Utils.findRequiredView(source, R.id.badge_one, "field 'mSideBarBadgeOne'");
    target.mSideBarBadgeDouble = Utils.findRequiredView(source, R.id.badge_double, "field 'mSideBarBadgeDouble'");
    target.mImageBadgeOne = Utils.findRequiredViewAsType(source, R.id.image_badge_one, "field 'mImageBadgeOne'", ImageView.class);
    target.mImageBadgeDoubleLeft = Utils.findRequiredViewAsType(source, R.id.image_badge_double_left, "field 'mImageBadgeDoubleLeft'", ImageView.class);
    target.mImageBadgeDoubleRight = Utils.findRequiredViewAsType(source, R.id.image_badge_double_right, "field 'mImageBadgeDoubleRight'", ImageView.class);
    target.mImageOpenSideBar = Utils.findRequiredView(source, R.id.image_open_side_bar, "field 'mImageOpenSideBar'");
  }

  @Override
  public void unbind() {
    DcopErrorFragment target = this.target;
    // Clearing target first makes a repeated unbind fail fast instead of clearing the same fields
    // again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDejiraImage = null;
    target.mTextTitle = null;
    target.mTextMessage = null;
    target.mButton = null;
    target.mOpenSideBar = null;
    target.mSideBarBadgeOne = null;
    target.mSideBarBadgeDouble = null;
    target.mImageBadgeOne = null;
    target.mImageBadgeDoubleLeft = null;
    target.mImageBadgeDoubleRight = null;
    target.mImageOpenSideBar = null;

    // Detaching the listeners stops the views from holding the anonymous listeners, which refer
    // back to the fragment.
    buttonView.setOnClickListener(null);
    buttonView = null;
    openSideBarView.setOnClickListener(null);
    openSideBarView = null;
  }
}
