/*
 * Holds the views of the fragment_setting_au_id layout: a ScrollView root around a main
 * LinearLayout and three LinearLayout rows for change, logout and terminate. inflate builds the
 * layout detached, adds it to parent on request and calls bind. bind finds each of the four
 * layouts by id in order and throws NullPointerException naming the first one it cannot find.
 */
package com.lanretix.dezilla.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanretix.povodata.R;

public final class FragmentSettingAuIdBinding implements ViewBinding {
  /**
   * getRoot returns this typed as ScrollView, so callers need no cast.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout layoutMain;

  @NonNull
  public final LinearLayout settingAuIdChange;

  @NonNull
  public final LinearLayout settingAuIdLogout;

  @NonNull
  public final LinearLayout settingAuIdTerminate;

  private FragmentSettingAuIdBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout layoutMain, @NonNull LinearLayout settingAuIdChange,
      @NonNull LinearLayout settingAuIdLogout, @NonNull LinearLayout settingAuIdTerminate) {
    this.rootView = rootView;
    this.layoutMain = layoutMain;
    this.settingAuIdChange = settingAuIdChange;
    this.settingAuIdLogout = settingAuIdLogout;
    this.settingAuIdTerminate = settingAuIdTerminate;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingAuIdBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false leaves attaching to the check below; a true attachToParent with a null parent makes
    // addView throw.
    View root = inflater.inflate(R.layout.fragment_setting_au_id, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingAuIdBinding bind(@NonNull View rootView) {
    // Each missing view breaks out with its id for the error below.
    int id;
    missingId: {
      id = R.id.layout_main;
      // Only descendants of the root are searched, so layout_main cannot be the ScrollView root
      // itself.
      LinearLayout layoutMain = ViewBindings.findChildViewById(rootView, id);
      if (layoutMain == null) {
        break missingId;
      }

      id = R.id.setting_au_id_change;
      LinearLayout settingAuIdChange = ViewBindings.findChildViewById(rootView, id);
      if (settingAuIdChange == null) {
        break missingId;
      }

      id = R.id.setting_au_id_logout;
      LinearLayout settingAuIdLogout = ViewBindings.findChildViewById(rootView, id);
      if (settingAuIdLogout == null) {
        break missingId;
      }

      id = R.id.setting_au_id_terminate;
      LinearLayout settingAuIdTerminate = ViewBindings.findChildViewById(rootView, id);
      if (settingAuIdTerminate == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ScrollView.
      return new FragmentSettingAuIdBinding((ScrollView) rootView, layoutMain, settingAuIdChange,
          settingAuIdLogout, settingAuIdTerminate);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
