/*
 * Wraps the fragment_month_capacity layout, whose LinearLayout root contains an arrow image, a
 * back control, a title area with its title text and a content LinearLayout. inflate builds the
 * hierarchy without attaching it, optionally adds it to parent, and hands the root to bind. bind
 * resolves the five children in declaration order and throws at the first id not found, so every
 * public field of a returned binding is set.
 */
package com.lanretix.dezilla.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanretix.povodata.R;

public final class FragmentMonthCapacityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView arrow;

  /**
   * Typed as plain View, so whatever view class the layout uses for button_back satisfies the
   * lookup.
   */
  @NonNull
  public final View buttonBack;

  @NonNull
  public final LinearLayout layoutUnlimitedInfoContent;

  @NonNull
  public final TextView textMonthCapacityTitle;

  @NonNull
  public final RelativeLayout titleArea;

  private FragmentMonthCapacityBinding(@NonNull LinearLayout rootView, @NonNull ImageView arrow,
      @NonNull View buttonBack, @NonNull LinearLayout layoutUnlimitedInfoContent,
      @NonNull TextView textMonthCapacityTitle, @NonNull RelativeLayout titleArea) {
    this.rootView = rootView;
    this.arrow = arrow;
    this.buttonBack = buttonBack;
    this.layoutUnlimitedInfoContent = layoutUnlimitedInfoContent;
    this.textMonthCapacityTitle = textMonthCapacityTitle;
    this.titleArea = titleArea;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMonthCapacityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent only lends layout parameters here; when attachToParent is true it must be non-null,
    // as addView is called on it.
    View root = inflater.inflate(R.layout.fragment_month_capacity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMonthCapacityBinding bind(@NonNull View rootView) {
    // Each missing view breaks out with its id for the error below.
    int id;
    missingId: {
      id = R.id.arrow;
      ImageView arrow = ViewBindings.findChildViewById(rootView, id);
      if (arrow == null) {
        break missingId;
      }

      id = R.id.button_back;
      View buttonBack = ViewBindings.findChildViewById(rootView, id);
      if (buttonBack == null) {
        break missingId;
      }

      id = R.id.layout_unlimited_info_content;
      LinearLayout layoutUnlimitedInfoContent = ViewBindings.findChildViewById(rootView, id);
      if (layoutUnlimitedInfoContent == null) {
        break missingId;
      }

      id = R.id.text_month_capacity_title;
      TextView textMonthCapacityTitle = ViewBindings.findChildViewById(rootView, id);
      if (textMonthCapacityTitle == null) {
        break missingId;
      }

      id = R.id.title_area;
      RelativeLayout titleArea = ViewBindings.findChildViewById(rootView, id);
      if (titleArea == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so a layout whose root is another type fails with
      // ClassCastException.
      return new FragmentMonthCapacityBinding((LinearLayout) rootView, arrow, buttonBack,
          layoutUnlimitedInfoContent, textMonthCapacityTitle, titleArea);
    }
    // The id left by the last assignment names the missing view; getResourceName turns it into its
    // full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
