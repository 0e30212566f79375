/*
 * Binds the fragment_jslinkweb layout, whose FrameLayout root holds a JsLinkWebView. inflate
 * builds the layout and calls bind, which requires the web_view child and otherwise throws naming
 * its id.
 */
package com.lanretix.dezilla.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanretix.dezilla.view.JsLinkWebView;
import com.lanretix.povodata.R;

public final class FragmentJslinkwebBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final JsLinkWebView webView;

  @NonNull
  public final FrameLayout webviewframe;

  private FragmentJslinkwebBinding(@NonNull FrameLayout rootView,
      @NonNull JsLinkWebView webView, @NonNull FrameLayout webviewframe) {
    this.rootView = rootView;
    this.webView = webView;
    this.webviewframe = webviewframe;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentJslinkwebBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false lets parent supply layout parameters without adding the view; the view
    // is added below only on request, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_jslinkweb, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentJslinkwebBinding bind(@NonNull View rootView) {
    // Each missing view breaks out with its id for the error below.
    int id;
    missingId: {
      id = R.id.web_view;
      // The web view is searched for among the root's descendants, not the root itself; if it is
      // missing, id still holds R.id.web_view for the message below.
      JsLinkWebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // webviewframe is the root itself, not a separate child, so this field and getRoot return
      // the same FrameLayout.
      FrameLayout webviewframe = (FrameLayout) rootView;

      return new FragmentJslinkwebBinding((FrameLayout) rootView, webView, webviewframe);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
