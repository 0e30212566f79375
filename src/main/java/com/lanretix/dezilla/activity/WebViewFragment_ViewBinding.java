/*
 * Binds WebViewFragment's views by id from the inflated root and wires the clicks of the three
 * navigation buttons to the fragment's handlers. unbind reverses this by nulling the fragment's
 * fields and removing the listeners, which is why the fragment null-checks its views in later
 * callbacks.
 */
package com.lanretix.dezilla.activity;

import android.view.View;
import android.webkit.WebView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanretix.povodata.R;

public class WebViewFragment_ViewBinding implements Unbinder {
  private WebViewFragment target;

  private View backButton;

  private View forwardButton;

  private View reloadButton;

  @UiThread
  public WebViewFragment_ViewBinding(final WebViewFragment target, View source) {
    this.target = target;

    View view;
    // Each lookup throws when its id is missing from the layout, naming the field in the message.
    target.mWebView = Utils.findRequiredViewAsType(source, R.id.webview, "field 'mWebView'", WebView.class);
    view = Utils.findRequiredView(source, R.id.button_back, "field 'mBackButton' and method 'onBackButton'");
    target.mBackButton = view;
    backButton = view;
    // DebouncingOnClickListener ignores clicks that arrive in the same frame as an earlier one, so
    // rapid taps run the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBackButton();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_forward, "field 'mForwardButton' and method 'onForwardButton'");
    target.mForwardButton = view;
    forwardButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onForwardButton();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_reload, "field 'mReloadButton' and method 'onReloadButton'");
    target.mReloadButton = view;
    reloadButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onReloadButton();
      }
    });
    target.mProgress = Utils.findRequiredView(source, R.id.progress, "field 'mProgress'");
    target.mFootor = Utils.findRequiredView(source, R.id.layout_footer, "field 'mFootor'");
  }

  @Override
  public void unbind() {
    WebViewFragment target = this.target;
    // A second unbind throws because target was already cleared. The button references are kept
    // separately so their listeners can still be removed after the fragment's fields are nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mWebView = null;
    target.mBackButton = null;
    target.mForwardButton = null;
    target.mReloadButton = null;
    target.mProgress = null;
    target.mFootor = null;

    backButton.setOnClickListener(null);
    backButton = null;
    forwardButton.setOnClickListener(null);
    forwardButton = null;
    reloadButton.setOnClickListener(null);
    reloadButton = null;
  }
}
