/*
 * Binds MainActivity's drawer, side bar, close-side-bar button, badge views, close image and
 * progress view from the given root view. Only the close-side-bar button is required. The drawer,
 * side bar and badge images are optional lookups, and the rest come straight from findViewById, so
 * those fields stay null when a layout lacks them. unbind sets each field to null, removes the
 * button's listener, and throws if called again.
 */
package com.lanretix.dezilla.activity;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.UiThread;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanretix.dezilla.sidebar.SideBarView;
import com.lanretix.povodata.R;

public final class MainActivity_ViewBinding implements Unbinder {
	private MainActivity target;

	private View closeSideBarView;

	@UiThread
	public MainActivity_ViewBinding(MainActivity target, View source) {
		this.target = target;

		target.mDrawerLayout = Utils.findOptionalViewAsType(source, R.id.layout_drawer, "field 'mDrawerLayout'", DrawerLayout.class);
		target.mSideBar = Utils.findOptionalViewAsType(source, R.id.side_bar, "field 'mSideBar'", SideBarView.class);
		// The required lookup fails fast if the layout has no close_side_bar view. The same view
		// is stored in the activity field and wired to onCloseSideBarButton.
		closeSideBarView = Utils.findRequiredView(source, R.id.close_side_bar, "method 'onCloseSideBarButton'");
		target.mCloseSideBar = closeSideBarView;
		closeSideBarView.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.onCloseSideBarButton();
			}
		});
		// Plain findViewById returns null without error for a missing id. The cast to the field's
		// declared type happens at this assignment, so a view of another type would throw
		// ClassCastException here.
		target.mSideBarBadgeOneClose = source.findViewById(R.id.badge_one_close);
		target.mSideBarBadgeDoubleClose = source.findViewById(R.id.badge_double_close);
		target.mImageBadgeOneClose = Utils.findOptionalViewAsType(source, R.id.image_badge_one_close, "field 'mImageBadgeOneClose'",
			ImageView.class);
		target.mImageBadgeDoubleLeftClose = Utils.findOptionalViewAsType(source, R.id.image_badge_double_left_close,
			"field 'mImageBadgeDoubleLeftClose'", ImageView.class);
		target.mImageBadgeDoubleRightClose = Utils.findOptionalViewAsType(source, R.id.image_badge_double_right_close,
			"field 'mImageBadgeDoubleRightClose'", ImageView.class);
		target.mImageCloseSideBar = source.findViewById(R.id.image_close_side_bar);
		target.mProgressView = source.findViewById(R.id.main_progress);
	}

	@Override
	public void unbind() {
		MainActivity target = this.target;
		if (target == null)
			throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.mDrawerLayout = null;
		target.mSideBar = null;
		target.mCloseSideBar = null;
		target.mSideBarBadgeOneClose = null;
		target.mSideBarBadgeDoubleClose = null;
		target.mImageBadgeOneClose = null;
		target.mImageBadgeDoubleLeftClose = null;
		target.mImageBadgeDoubleRightClose = null;
		target.mImageCloseSideBar = null;
		target.mProgressView = null;

		// The stored button reference lets unbind remove the listener that points back to the
		// activity.
		closeSideBarView.setOnClickListener(null);
		closeSideBarView = null;
	}
}
