/*
 * Binds MainFragment's annotated view fields to the views found in an inflated layout, and undoes
 * that binding. The constructor looks up each required view by id, assigns it to the fragment's
 * field, and attaches a debounced click listener that calls onClickOpenSidebar. unbind nulls every
 * field and detaches that listener, and can run only once per binding.
 */
package com.lanretix.dezilla.activity;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanretix.dezilla.view.JsLinkWebView;
import com.lanretix.povodata.R;

public class MainFragment_ViewBinding implements Unbinder {
  private MainFragment target;

  /**
   * Kept separately so unbind can remove the click listener after the fragment's field has been
   * cleared.
   */
  private View openSideBarView;

  @UiThread
  public MainFragment_ViewBinding(final MainFragment target, View source) {
    this.target = target;

    View view;
    // Utils.findRequiredView throws if the id is missing from the layout, so a layout without any
    // of these views fails at bind time.
    target.mLayoutMain = Utils.findRequiredView(source, R.id.layout_main, "field 'mLayoutMain'");
    target.mJsLinkWebView = Utils.findRequiredViewAsType(source, R.id.web_view, "field 'mJsLinkWebView'", JsLinkWebView.class);
    view = Utils.findRequiredView(source, R.id.open_side_bar, "field 'mOpenSideBar' and method 'onClickOpenSidebar'");
    target.mOpenSideBar = view;
    openSideBarView = view;
    // The ButterKnife debouncing listener drops rapid repeat clicks, so onClickOpenSidebar is not
    // run twice for one burst of taps.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickOpenSidebar(v);
      }
    });
    target.mSideBarBadgeOne = Utils.findRequiredView(source, R.id.badge_one, "field 'mSideBarBadgeOne'");
    target.mSideBarBadgeDouble = Utils.findRequiredView(source, R.id.badge_double, "field 'mSideBarBadgeDouble'");
    target.mImageBadgeOne = Utils.findRequiredViewAsType(source, R.id.image_badge_one, "field 'mImageBadgeOne'", ImageView.class);
    target.mImageBadgeDoubleLeft = Utils.findRequiredViewAsType(source, R.id.image_badge_double_left, "field 'mImageBadgeDoubleLeft'", ImageView.class);
    target.mImageBadgeDoubleRight = Utils.findRequiredViewAsType(source, R.id.image_badge_double_right, "field 'mImageBadgeDoubleRight'", ImageView.class);
    target.mImageOpenSideBar = Utils.findRequiredView(source, R.id.image_open_side_bar, "field 'mImageOpenSideBar'");
    target.mDcopSideBar = Utils.findRequiredView(source, R.id.dcop_side_bar, "field 'mDcopSideBar'");
  }

  @Override
  public void unbind() {
    MainFragment target = this.target;
    // The target is cleared first, so a second unbind throws instead of clearing fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLayoutMain = null;
    target.mJsLinkWebView = null;
    target.mOpenSideBar = null;
    target.mSideBarBadgeOne = null;
    target.mSideBarBadgeDouble = null;
    target.mImageBadgeOne = null;
    target.mImageBadgeDoubleLeft = null;
    target.mImageBadgeDoubleRight = null;
    target.mImageOpenSideBar = null;
    target.mDcopSideBar = null;

    // Detaching the listener stops a later click from reaching a fragment whose views are gone.
    openSideBarView.setOnClickListener(null);
    openSideBarView = null;
  }
}
