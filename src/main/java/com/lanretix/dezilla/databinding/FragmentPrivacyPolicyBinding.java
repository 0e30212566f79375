/*
 * Binds the fragment_privacy_policy layout: a FrameLayout root with yes and no TextView buttons in
 * a button row, a title and a message TextView, a line image and a ScrollWebView. inflate creates
 * the views detached, attaches them to parent only when asked, and then calls bind. bind checks
 * the seven children one after another in a fixed order; the first missing id stops the search and
 * is reported in a NullPointerException, so a binding is only built when all seven are present.
 */
package com.lanretix.dezilla.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanretix.dezilla.view.ScrollWebView;
import com.lanretix.povodata.R;

public final class FragmentPrivacyPolicyBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView buttonNo;

  @NonNull
  public final TextView buttonYes;

  @NonNull
  public final ImageView imageMessageLine;

  @NonNull
  public final TextView imageTitle;

  @NonNull
  public final LinearLayout layoutButtons;

  @NonNull
  public final TextView message;

  /**
   * findChildViewById returns the found view cast to the requested type, so a webview element of
   * another class fails with ClassCastException inside bind.
   */
  @NonNull
  public final ScrollWebView webview;

  private FragmentPrivacyPolicyBinding(@NonNull FrameLayout rootView, @NonNull TextView buttonNo,
      @NonNull TextView buttonYes, @NonNull ImageView imageMessageLine,
      @NonNull TextView imageTitle, @NonNull LinearLayout layoutButtons, @NonNull TextView message,
      @NonNull ScrollWebView webview) {
    this.rootView = rootView;
    this.buttonNo = buttonNo;
    this.buttonYes = buttonYes;
    this.imageMessageLine = imageMessageLine;
    this.imageTitle = imageTitle;
    this.layoutButtons = layoutButtons;
    this.message = message;
    this.webview = webview;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPrivacyPolicyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from adding the root, which attachToParent controls
    // instead; attaching needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_privacy_policy, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPrivacyPolicyBinding bind(@NonNull View rootView) {
    // Each missing view breaks out with its id for the error below.
    int id;
    // Lookup order decides which id is reported when several are missing: with both button_no and
    // webview absent, only button_no appears in the error.
    missingId: {
      id = R.id.button_no;
      TextView buttonNo = ViewBindings.findChildViewById(rootView, id);
      if (buttonNo == null) {
        break missingId;
      }

      id = R.id.button_yes;
      TextView buttonYes = ViewBindings.findChildViewById(rootView, id);
      if (buttonYes == null) {
        break missingId;
      }

      id = R.id.image_message_line;
      ImageView imageMessageLine = ViewBindings.findChildViewById(rootView, id);
      if (imageMessageLine == null) {
        break missingId;
      }

      id = R.id.image_title;
      TextView imageTitle = ViewBindings.findChildViewById(rootView, id);
      if (imageTitle == null) {
        break missingId;
      }

      id = R.id.layout_buttons;
      LinearLayout layoutButtons = ViewBindings.findChildViewById(rootView, id);
      if (layoutButtons == null) {
        break missingId;
      }

      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.webview;
      ScrollWebView webview = ViewBindings.findChildViewById(rootView, id);
      if (webview == null) {
        break missingId;
      }

      // The FrameLayout cast requires the layout's root to be a FrameLayout.
      return new FragmentPrivacyPolicyBinding((FrameLayout) rootView, buttonNo, buttonYes,
          imageMessageLine, imageTitle, layoutButtons, message, webview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
