/*
 * Binds the fragment_remain_capacity layout, whose FrameLayout root holds an included
 * reference-capacity section and a content LinearLayout. bind first finds the included view and
 * hands it to IncludeReferenceCapacityBinding.bind, storing the nested binding rather than the raw
 * view, then finds the content layout. inflate builds the layout and goes through the same bind.
 */
package com.lanretix.dezilla.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanretix.povodata.R;

public final class FragmentRemainCapacityBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Nested binding that gives access to the included section's buttons and line-info layout.
   */
  @NonNull
  public final IncludeReferenceCapacityBinding includeReferenceCapacity;

  @NonNull
  public final LinearLayout layoutRemainCapacityContent;

  private FragmentRemainCapacityBinding(@NonNull FrameLayout rootView,
      @NonNull IncludeReferenceCapacityBinding includeReferenceCapacity,
      @NonNull LinearLayout layoutRemainCapacityContent) {
    this.rootView = rootView;
    this.includeReferenceCapacity = includeReferenceCapacity;
    this.layoutRemainCapacityContent = layoutRemainCapacityContent;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRemainCapacityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_remain_capacity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRemainCapacityBinding bind(@NonNull View rootView) {
    // Each missing view breaks out with its id for the error below.
    int id;
    missingId: {
      id = R.id.include_reference_capacity;
      View includeReferenceCapacity = ViewBindings.findChildViewById(rootView, id);
      if (includeReferenceCapacity == null) {
        break missingId;
      }
      // The nested bind runs before the content layout is looked up and throws its own
      // NullPointerException if an included child is missing, so such an error names an id from
      // the included section rather than one checked here. The included view must also be a
      // ContractInfoView, since the nested bind casts it.
      IncludeReferenceCapacityBinding binding_includeReferenceCapacity = IncludeReferenceCapacityBinding.bind(includeReferenceCapacity);

      id = R.id.layout_remain_capacity_content;
      LinearLayout layoutRemainCapacityContent = ViewBindings.findChildViewById(rootView, id);
      if (layoutRemainCapacityContent == null) {
        break missingId;
      }

      return new FragmentRemainCapacityBinding((FrameLayout) rootView,
          binding_includeReferenceCapacity, layoutRemainCapacityContent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
