/*
 * Connects LogoutFragment to its inflated view. The constructor fills the logo, button area, web
 * view and native layout fields by id and routes login button clicks through a debouncing listener
 * to onLoginButton. unbind sets those fields to null, which the fragment's null checks on
 * mJsLinkWebView then detect, removes the listener, and throws if called twice.
 */
package com.lanretix.dezilla.activity;

import android.view.View;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanretix.dezilla.view.JsLinkWebView;
import com.lanretix.povodata.R;

public class LogoutFragment_ViewBinding implements Unbinder {
	private LogoutFragment target;

	private View loginButton;

	@UiThread
	public LogoutFragment_ViewBinding(LogoutFragment target, View source) {
		this.target = target;

		target.mImageLogo = Utils.findRequiredView(source, R.id.image_logo, "field 'mImageLogo'");
		target.mLayoutButtons = Utils.findRequiredView(source, R.id.layout_buttons, "field 'mLayoutButtons'");
		// The web view lookup includes a type check, so a layout whose web_view is not a
		// JsLinkWebView fails here.
		target.mJsLinkWebView = Utils.findRequiredViewAsType(source, R.id.web_view, "field 'mJsLinkWebView'", JsLinkWebView.class);
		target.mLayoutNative = Utils.findRequiredView(source, R.id.layout_native, "field 'mLayoutNative'");
		loginButton = Utils.findRequiredView(source, R.id.button_login, "method 'onLoginButton'");
		loginButton.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.onLoginButton();
			}
		});
	}

	@Override
	public void unbind() {
		LogoutFragment target = this.target;
		if (target == null)
			throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.mImageLogo = null;
		target.mLayoutButtons = null;
		target.mJsLinkWebView = null;
		target.mLayoutNative = null;

		// Dropping the listener ends the button's reference back to the fragment.
		loginButton.setOnClickListener(null);
		loginButton = null;
	}
}
