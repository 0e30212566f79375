/*
 * Binds the view fields and click handlers of DcopJoinResultFragment to one inflated layout, and
 * releases them again. The constructor looks up each view by id and fails when a required view is
 * missing or has the wrong type. It routes clicks on the button and on the side-bar opener to
 * onClick and onOpenSideBarButton. unbind, called from the fragment's onDestroyView, nulls every
 * field and listener and may run only once.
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

public class DcopJoinResultFragment_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind, so a second unbind sees null and throws.
     */
    private DcopJoinResultFragment target;

    /**
     * Kept so that unbind can remove the listeners set on these views.
     */
    private View buttonClickView;
    private View sideBarClickView;

    @UiThread
    public DcopJoinResultFragment_ViewBinding(final DcopJoinResultFragment target, View source) {
        this.target = target;

        // Each lookup throws, naming the quoted field, when the id is absent from source; the
        // typed lookups also throw when the view has another type.
        target.mRootView = Utils.findRequiredView(source, R.id.root_view, "field 'mRootView'");
        target.mTitleView = Utils.findRequiredViewAsType(source, R.id.text_title, "field 'mTitleView'", TextView.class);
        target.mMessageView = Utils.findRequiredViewAsType(source, R.id.message, "field 'mMessageView'", TextView.class);
        View view = Utils.findRequiredView(source, R.id.button, "field 'mButtonView' and method 'onClick'");
        target.mButtonView = Utils.castView(view, R.id.button, "field 'mButtonView'", TextView.class);
        buttonClickView = view;
        // DebouncingOnClickListener ignores further clicks until the pending one has been handled,
        // so a quick double tap calls onClick once.
        buttonClickView.setOnClickListener(new DebouncingOnClickListener() {

            @Override
            public void doClick(View view) {
                target.onClick();
            }
        });
        target.mDejiraImage = Utils.findRequiredViewAsType(source, R.id.image_dejira, "field 'mDejiraImage'", ImageView.class);
        view = Utils.findRequiredView(source, R.id.open_side_bar, "field 'mOpenSideBar' and method 'onOpenSideBarButton'");
        target.mOpenSideBar = view;
        sideBarClickView = view;
        sideBarClickView.setOnClickListener(new DebouncingOnClickListener() {

            @Override
            public void doClick(View view) {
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
        DcopJoinResultFragment target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Cleared before the fields, so any later unbind call reaches the exception above.
        this.target = null;
        target.mRootView = null;
        target.mTitleView = null;
        target.mMessageView = null;
        target.mButtonView = null;
        target.mDejiraImage = null;
        target.mOpenSideBar = null;
        target.mSideBarBadgeOne = null;
        target.mSideBarBadgeDouble = null;
        target.mImageBadgeOne = null;
        target.mImageBadgeDoubleLeft = null;
        target.mImageBadgeDoubleRight = null;
        target.mImageOpenSideBar = null;
        // The anonymous listeners capture target, so they are removed to drop the views'
        // references back to the fragment.
        buttonClickView.setOnClickListener(null);
        buttonClickView = null;
        sideBarClickView.setOnClickListener(null);
        sideBarClickView = null;
    }
}
