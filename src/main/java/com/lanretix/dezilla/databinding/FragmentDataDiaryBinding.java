/*
 * Holds typed references to the views of the fragment_data_diary layout: a RelativeLayout root,
 * three TextView buttons and a ListView. Callers get an instance either from inflate, which builds
 * the layout and then delegates to bind, or from bind directly on an existing root. bind looks up
 * each child by id and fails with the first id it cannot find, so a returned binding always has
 * all four views set.
 */
package com.lanretix.dezilla.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanretix.povodata.R;

public final class FragmentDataDiaryBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView buttonCenter;

  @NonNull
  public final TextView buttonLeft;

  @NonNull
  public final TextView buttonRight;

  @NonNull
  public final ListView dataDiaryList;

  private FragmentDataDiaryBinding(@NonNull RelativeLayout rootView, @NonNull TextView buttonCenter,
      @NonNull TextView buttonLeft, @NonNull TextView buttonRight,
      @NonNull ListView dataDiaryList) {
    this.rootView = rootView;
    this.buttonCenter = buttonCenter;
    this.buttonLeft = buttonLeft;
    this.buttonRight = buttonRight;
    this.dataDiaryList = dataDiaryList;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDataDiaryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching the view while still letting it use parent
    // for layout parameters; attaching is done separately below. When attachToParent is true,
    // parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.fragment_data_diary, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDataDiaryBinding bind(@NonNull View rootView) {
    // Each missing view breaks out with its id for the error below.
    int id;
    missingId: {
      id = R.id.button_center;
      TextView buttonCenter = ViewBindings.findChildViewById(rootView, id);
      if (buttonCenter == null) {
        break missingId;
      }

      id = R.id.button_left;
      TextView buttonLeft = ViewBindings.findChildViewById(rootView, id);
      if (buttonLeft == null) {
        break missingId;
      }

      id = R.id.button_right;
      TextView buttonRight = ViewBindings.findChildViewById(rootView, id);
      if (buttonRight == null) {
        break missingId;
      }

      id = R.id.data_diary_list;
      ListView dataDiaryList = ViewBindings.findChildViewById(rootView, id);
      if (dataDiaryList == null) {
        break missingId;
      }

      // The cast assumes the layout root is a RelativeLayout; a root of any other type makes it
      // throw ClassCastException.
      return new FragmentDataDiaryBinding((RelativeLayout) rootView, buttonCenter, buttonLeft,
          buttonRight, dataDiaryList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
