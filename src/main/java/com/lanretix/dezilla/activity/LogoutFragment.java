/*
 * Shows the logout screen. It first tries a web page in JsLinkWebView and falls back to a native
 * layout with a logo and login button when loading fails. onActivityCreated loads the page, pads
 * the button area, clears a preference flag and repositions the logo after layout. Calls from the
 * page arrive through onButtonTap and are posted to the handler, where a comma-separated command
 * either opens a browser or triggers the login action. Login either starts host authentication or,
 * when the isLogin argument is false, opens the app's system settings and shows this screen again
 * when that returns.
 */
package com.lanretix.dezilla.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.lanretix.dezilla.common.LogUtil;
import com.lanretix.dezilla.common.PreferenceUtil;
import com.lanretix.dezilla.common.WebViewUtil;
import com.lanretix.dezilla.view.JsLinkWebView;
import com.lanretix.povodata.R;

public class LogoutFragment extends BaseFragment {

	@BindView(R.id.image_logo) View mImageLogo;
	@BindView(R.id.layout_buttons) View mLayoutButtons;

	@BindView(R.id.web_view) JsLinkWebView mJsLinkWebView;
	@BindView(R.id.layout_native) View mLayoutNative;

	private Unbinder unbinder;

	/**
	 * Created with the fragment. Button taps from the web page are posted through it, so their
	 * view work runs on this handler's thread.
	 */
	final Handler handler = new Handler();

	/**
	 * ボタン領域の余白を設定する
	 */
	private void applyButtonsMargin() {
		// Sets left, top and right padding to 0 and bottom padding to 75 through setViewPadding.
		setViewPadding(mLayoutButtons,0,0,0,75);
	}

	/**
	 * The flag decides what onLoginButton does; a missing argument is treated as true there.
	 */
	public static LogoutFragment newInstance(boolean isLogin) {
		final LogoutFragment fragment = new LogoutFragment();
		final Bundle args = new Bundle();
		args.putBoolean("isLogin", isLogin);
		fragment.setArguments(args);
		return fragment;
	}

	// WebViewを表示
	private void loadWebView() {

		// Bound views are null once onDestroyView has unbound them, so this method and each
		// callback check the web view first.
		if(mJsLinkWebView == null) {
			return;
		}

		// Starts with the web page shown; the error callbacks below switch back to the native
		// layout.
		mJsLinkWebView.setVisibility(View.VISIBLE);

		mLayoutNative.setVisibility(View.GONE);

		mJsLinkWebView.initSettings(new  JsLinkWebView.JsInterFace.JsFunction() {

			@Override
			public void onPaymentOfDataCharge(String url) {
				// ログアウト画面では何もしない

			}

			@Override
			public void onContentsView(String url) {
				// ログアウト画面では何もしない

			}

			@Override
			public void onButtonTap(String url) {
				if(TextUtils.isEmpty(url)) {
					return;
				}

				// The null check is repeated inside the runnable because the view may be unbound
				// between posting and running.
				handler.post(() -> {


					if(mJsLinkWebView == null) {
						return;
					}

					// Expects "COMMAND,argument", e.g. "OP-SCREEN,key" splits into ["OP-SCREEN",
					// "key"]. Only the command is trimmed, so the argument keeps any spaces after
					// the comma, and any further commas split it with only the second part used.
					String[] paramsArray = url.split(",");

					switch(paramsArray[0].trim()){

						case "OP-BROWSER":
							if(paramsArray.length >= 2) {
								String browserUrl = paramsArray[1];
								launchHostBrowser(browserUrl);
							}
							break;
						case "OP-SCREEN":
							if(paramsArray.length >= 2) {
								String screenIdString = paramsArray[1];
								// WebViewから呼び出した場合には、以下のみ対応する
								if(TextUtils.equals(screenIdString, JsLinkWebView.WEB_PAGE.LOGIN.key)) {
									onLoginButton();
								}
							}
							break;
						default:
							break;

					}
				});
			}
		});

		mJsLinkWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				LogUtil.logDebug("LogoutFragment", "onPageFinished: url=" + url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				LogUtil.logDebug("LogoutFragment", "shouldOverrideUrlLoading: url=" + url);

				// Returning the default result lets the WebView load the URL itself.
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				LogUtil.logDebug("LogoutFragment", "onReceivedError: errorCode=" + errorCode + ", description=" + description + ", failingUrl=" + failingUrl);

				if(mJsLinkWebView == null) {
					return;
				}

				mJsLinkWebView.setVisibility(View.GONE);
				mLayoutNative.setVisibility(View.VISIBLE);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

				LogUtil.logDebug("LogoutFragment", "onReceivedSslError: handler=" + handler + ", error"+ error);

				if(mJsLinkWebView == null) {
					return;
				}

				// スルーHTTPSエラー判定
				if(!WebViewUtil.handleSslError(view, handler, error)) {
					mJsLinkWebView.setVisibility(View.GONE);
					mLayoutNative.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
				LogUtil.logDebug("LogoutFragment", "onReceivedHttpError: request=" + request + ", errorResponse"+ errorResponse);

				if(mJsLinkWebView == null) {
					return;
				}

				// Errors for sub-resources are ignored; only a failing main document stops loading
				// and switches views.
				if(request.isForMainFrame()) {
					// HTTPエラーの場合、メインページ取得時のみ

					view.stopLoading();

					// エラーの場合、元画面に戻す
					mJsLinkWebView.setVisibility(View.GONE);
					mLayoutNative.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
				LogUtil.logDebug("LogoutFragment", "onReceivedHttpAuthRequest: handler=" + handler + ", host" + host + ", realm="+ realm);
				// The default WebViewClient handling cancels the authentication request.
				super.onReceivedHttpAuthRequest(view, handler, host, realm);
			}
		});

		mJsLinkWebView.loadUrl("https://webpage.example/app/webpagedata/web/appTop/sampleAppTop.html");
	}

	@Override
	protected boolean isSideBarLoggedIn() {
		return false;
	}

	@Override
	protected boolean isActionBarVisible() {
		return false;
	}

	@Override
	protected boolean isUpdateEnabled() {
		return false;
	}

	@Override
	protected boolean handleBackPressed() {

		// Back closes the host when there is no web view or the native layout is showing.
		// Otherwise it steps back through web history and closes only at the first page. The press
		// is reported as handled in every case.
		if(mJsLinkWebView == null) {
			finishHost();
			return true;
		}

		if(mJsLinkWebView.getVisibility() != View.VISIBLE) {
			finishHost();
			return true;
		}

		// WebView初期ページでなければ戻る
		if(mJsLinkWebView.canGoBack()) {
			mJsLinkWebView.goBack();
		}
		else {
			finishHost();
		}
		return true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// WebViewの読み込み
		loadWebView();

		applyButtonsMargin();
		// Stores false through PreferenceUtil.setCompleteDcopJoin each time this screen is set up.
		PreferenceUtil.setCompleteDcopJoin(getActivity().getApplicationContext(), false);

		// Image Logoの位置を調整する
		getView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// Layout passes with zero width or height are ignored.
				if (right - left > 0 && bottom - top > 0) {
					Rect hitRect = new Rect();
					mImageLogo.getHitRect(hitRect);
					LogUtil.logDebug("LogoutFragment", "rect=" + hitRect);
					// If the centred top, (height − logo height) / 2, is above the logo's current
					// top, the ABOVE rule is replaced by vertical centring. E.g. a 1000-pixel view
					// and a 200-pixel logo give 400, so a logo at top 450 moves to 400. Later
					// passes then find 400 not less than 400 and leave it.
					if ((bottom - top - mImageLogo.getHeight()) / 2f < hitRect.top) {
						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mImageLogo.getLayoutParams();
						lp.removeRule(RelativeLayout.ABOVE);
						lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
						mImageLogo.setLayoutParams(lp);
					}
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtil.logDebug("LogoutFragment", "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data);
		// Request code 1 is the one onLoginButton uses for the settings screen; on return the host
		// shows the logout screen again.
		if (1 == requestCode) {
			showHostFragmentType(MainActivity.FRAGMENT_TYPE.LOGOUT, false);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogUtil.logDebug("LogoutFragment", "onCreateView: savedInstanceState=" + savedInstanceState);
		// Without a container no view is inflated and nothing is bound.
		if (container == null)
			return null;
		View view = inflater.inflate(R.layout.fragment_logout, container, false);
		unbinder = ButterKnife.bind(this, view);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		setSideBarListener(null);
		unbinder.unbind();
	}

	// 未ログインの場合はアプリ詳細設定画面を開き、それ以外はログイン処理を実施
	@OnClick(R.id.button_login)
	void onLoginButton() {
		LogUtil.logDebug("LogoutFragment", "onLoginButton");
		// Missing arguments or isLogin true start host authentication. Only an explicit false
		// opens this package's system settings page and waits for its result.
		if (getArguments() == null || getArguments().getBoolean("isLogin", true)) {
			startHostAuthFull(false, false, false, true);
		} else {
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.lanretix.povodata"));
			startActivityForResult(intent, 1);
		}
	}
}
