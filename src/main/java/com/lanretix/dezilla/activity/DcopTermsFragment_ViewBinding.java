/*
 * Binds the terms screen's fragment to its inflated layout. The constructor looks up each required
 * view by id, stores it in the fragment's fields, and wires three clickable views to the
 * fragment's yes, no and side bar handlers; unbind later undoes all of that. The constructor must
 * run on the UI thread with the layout already inflated, and unbind may run only once. Each
 * clickable view is also kept in a private field, so its listener can still be removed after the
 * fragment's own references are gone.
 */
package com.lanretix.dezilla.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanretix.dezilla.view.ScrollWebView;
import com.lanretix.povodata.R;

/**
 * DCOPのヘルプ＆利用規約等の画面
 */
public class DcopTermsFragment_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind; a null value marks the bindings as already released.
   */
  private DcopTermsFragment target;

  /**
   * Kept apart from the fragment's field so unbind can still detach the listener after that field
   * is nulled.
   */
  private View yesButtonView;

  private View noButtonView;

  private View openSideBarView;

  @UiThread
  public DcopTermsFragment_ViewBinding(final DcopTermsFragment target, View source) {
    this.target = target;

    // Reused for each clickable view, so one lookup result can be both cast into a field and given
    // a listener.
    View view;
    target.mRootView = Utils.findRequiredView(source, R.id.root_view, "field 'mRootView'");
    target.mWebView = Utils.findRequiredViewAsType(source, R.id.webview, "field 'mWebView'", ScrollWebView.class);
    target.mTitleView = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitleView'", TextView.class);
    // Utils raises an exception with this description if the id is absent from the layout, so a
    // missing button fails at bind time rather than on first use.
    view = Utils.findRequiredView(source, R.id.button_yes, "field 'mYesButtonView' and method 'onClickYes'");
    target.mYesButtonView = Utils.castView(view, R.id.button_yes, "field 'mYesButtonView'", TextView.class);
    yesButtonView = view;
    // ButterKnife's debouncing listener drops rapid repeated taps, which keeps a quick double tap
    // from reaching onClickYes twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickYes();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_no, "field 'mNoButtonView' and method 'onClickNo'");
    target.mNoButtonView = Utils.castView(view, R.id.button_no, "field 'mNoButtonView'", TextView.class);
    noButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickNo();
      }
    });
    target.mDiscriptionView = Utils.findRequiredViewAsType(source, R.id.discription, "field 'mDiscriptionView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.open_side_bar, "field 'mOpenSideBar' and method 'onOpenSideBarButton'");
    // Stored without a cast because the fragment field is a plain View.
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
    DcopTermsFragment target = this.target;
    // A second unbind is rejected rather than silently ignored.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every field lets the views be released with the layout while the fragment itself
    // lives on.
    target.mRootView = null;
    target.mWebView = null;
    target.mTitleView = null;
    target.mYesButtonView = null;
    target.mNoButtonView = null;
    target.mDiscriptionView = null;
    target.mOpenSideBar = null;
    target.mSideBarBadgeOne = null;
    target.mSideBarBadgeDouble = null;
    target.mImageBadgeOne = null;
    target.mImageBadgeDoubleLeft = null;
    target.mImageBadgeDoubleRight = null;
    target.mImageOpenSideBar = null;

    // Listeners are removed last, through the private copies, because each anonymous listener
    // holds the fragment.
    yesButtonView.setOnClickListener(null);
    yesButtonView = null;
    noButtonView.setOnClickListener(null);
    noButtonView = null;
    openSideBarView.setOnClickListener(null);
    openSideBarView = null;

  }
}
