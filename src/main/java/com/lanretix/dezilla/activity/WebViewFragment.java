/*
 * Hosts a WebView that loads a URL passed in its arguments, decides for each navigation whether to
 * stay in the page or hand it to the host, and reports the results of certain pages to an untyped
 * listener. newInstance stores the URL, a title resource and an allow-all-domains flag.
 * onCreateView inflates and binds the views, and then onActivityCreated configures the WebView and
 * loads the stored URL, so configuration depends on binding having happened first. The
 * WebViewClient routes sign-in, app-scheme and outside URLs, and on page finish matches URL
 * fragments to call the charge or ticket-use callbacks. The WebChromeClient swaps in a full-screen
 * landscape frame for custom views and restores the layout on hide, back press or pause.
 */
package com.lanretix.dezilla.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.lanretix.dezilla.DezillaApplication;
import com.lanretix.dezilla.common.LogUtil;
import com.lanretix.dezilla.common.SchemeUtil;
import com.lanretix.povodata.R;

import com.lanretix.dezilla.support.CastCheck;

/**
 * Implements ErrorFragment.Listener through onResult. The listener field is typed Object so a
 * caller can attach either of the two nested interfaces, and every use checks it with instanceof.
 */
public class WebViewFragment extends BaseFragment implements ErrorFragment.Listener {

    /**
     * Notified from onPageFinished when the finished URL contains the charge OK or NG marker. Each
     * marker is checked separately.
     */
    public interface WebViewChargeListener {
        void onChargeFailed();
        void onChargeSucceeded();
    }

    public interface WebViewStartTicketUseListener {
        // start-ticket-use の結果ページの読み込み完了時に呼び出される。
        void onStartTicketUseError(String xResultCode, String transactionId);
        /**
         * Called instead of onStartTicketUseError when the parsed path does not contain "error".
         * Both methods receive the X-ResultCd and transactionId query values, which are null when
         * the query lacks them.
         */
        void onStartTicketUseSuccess(String xResultCode, String transactionId);
    }

    private static final String TAG = "WebViewFragment";

    private static final String ARG_TITLE_RID = "titleRid";

    /**
     * Key for the current URL. loadUrl rewrites it, so onActivityCreated reloads the last loaded
     * URL when the view is recreated.
     */
    private static final String ARG_URL = "com.lanretix.pass.launcher.EXTRA_KEY_URL";
    /**
     * When this is true in the arguments, isAllowedDomain accepts every URL without checking the
     * host.
     */
    private static final String ARG_ALLOWED_DOMAIN = "isAllowDomainKey";

    @BindView(R.id.progress)
    View mProgress;

    @BindView(R.id.webview)
    WebView mWebView;

    @BindView(R.id.button_back)
    View mBackButton;

    @BindView(R.id.button_forward)
    View mForwardButton;

    @BindView(R.id.layout_footer)
    View mFootor;

    @BindView(R.id.button_reload)
    View mReloadButton;

    /**
     * Null or an unrelated type simply receives no callbacks, because each use tests the type
     * first.
     */
    public Object listener;

    private Unbinder unbinder;

    private ViewGroup contentContainer;
    /**
     * Non-null exactly while a custom view is shown. onShowCustomView, onHideCustomView, onPause
     * and handleBackPressed all use it as the showing flag.
     */
    private ViewGroup customViewContainer = null;
    private WebChromeClient chromeClient;
    /**
     * Set together with customViewContainer, and cleared with it in onHideCustomView after being
     * invoked.
     */
    private WebChromeClient.CustomViewCallback customViewCallback = null;

    /**
     * Inflated on the first request and reused for later video loads.
     */
    private View loadingProgressView = null;

    /**
     * Bound to the thread that constructs the fragment, so delayed progress updates run there.
     */
    private Handler handler = new Handler();

    /**
     * A titleRid of 0 is left out of the arguments, and getHostTitleId then falls back to the same
     * 0 default.
     */
    public static WebViewFragment newInstance(String url, int titleRid, boolean isAllowDomain) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putBoolean(ARG_ALLOWED_DOMAIN, isAllowDomain);
        if (titleRid != 0) {
            args.putInt(ARG_TITLE_RID, titleRid);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Dereferences mWebView and captures the bound views inside both clients, so it must run after
     * ButterKnife binding.
     */
    private void configureWebView() {
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Fixed at 100 percent so the system font scale does not resize page text.
        settings.setTextZoom(100);
        // Neither passwords nor form data are stored by the WebView.
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setUseWideViewPort(true); //WebViewの表示領域にコンテンツサイズを合わせる
        settings.setLoadWithOverviewMode(true); //コンテンツの幅をWebViewに合わせる
        settings.setGeolocationEnabled(true); // ジオロケーションを有効にする
        mWebView.setVerticalScrollbarOverlay(true);
        // ローカルストレージ有効化
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);

        // HTTPSの画面のコンテンツにHTTPのURLが含まれている場合は読み込まない
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setUserAgentString(DezillaApplication.getUserAgent(getActivity(), mWebView));

        // WebViewClient
        mWebView.setWebViewClient(new WebViewClient() {
            // Returning true keeps the WebView from loading the URL, and false lets it navigate
            // normally. Checks run in this order: sign-in logout URLs, sign-in login URLs,
            // app-scheme URLs, then hosts outside the allow list.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogUtil.logDebug(TAG, "shouldOverrideUrlLoading: url=" + url);
                // Logout and login pages of the sign-in service are handled the same way: loading
                // stops and the host logs out instead of showing the page.
                if (url.startsWith("https://signin.example/net/vw/cca_lg_eu_net/logoutseq") ||
                        url.startsWith("https://signin.example/net/vwc/cca_lg_eu_nets/logoutseq")) {
                    view.stopLoading();
                    logoutHost();
                    return true;
                } else if (url.startsWith("https://signin.example/net/vwc/cca_lg_eu_nets/login") ||
                        url.startsWith("https://signin.example/net/vw/cca_lg_eu_net/login")) {
                    view.stopLoading();
                    logoutHost();
                    return true;
                } else if (SchemeUtil.isAppSchemeUrl(url)
                        && !url.startsWith("https://suggest.example")
                        ) {
                    // Charge-target URLs are stored as the host's internal URL before host auth
                    // starts. Other app-scheme URLs go to the host browser.
                    if (SchemeUtil.isChargeTargetUrl(url)) {
                        setHostInternalUrl(url);
                        startHostAuth(true, true, false);
                    } else {
                        launchHostBrowser(url);
                    }
                    return true;
                } else if (!isAllowedDomain(url)) {
                    if (!openInChrome(url)) {
                        // youtubeはchromeで開き、それ以外はホスト側に委ねる
                        launchHostBrowser(url);
                    }
                    return true;
                }
                return false;
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                updateNavigationButtons();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                updateNavigationButtons();
                // Progress is shown at once when a page starts.
                setProgressEnabled(true, 0);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                updateNavigationButtons();
                // The hide waits 250 ms. If a redirect starts a new page within that time,
                // setProgressEnabled(true, 0) cancels the pending hide, and since progress is
                // still visible nothing new is posted, so the bar never flickers.
                setProgressEnabled(false, 250);

                // Result pages are recognised by a substring anywhere in the URL, query included.
                // Each check is independent, so one URL can trigger several callbacks.
                if (url.indexOf("ChargePlanOKResultNormal") != -1) {
                    WebViewChargeListener l = WebViewFragment.this.listener instanceof WebViewChargeListener
                            ? (WebViewChargeListener) WebViewFragment.this.listener : null;
                    if (l != null) {
                        l.onChargeSucceeded();
                    }
                }
                if (url.indexOf("ChargePlanNGResultNormal") != -1) {
                    WebViewChargeListener l = WebViewFragment.this.listener instanceof WebViewChargeListener
                            ? (WebViewChargeListener) WebViewFragment.this.listener : null;
                    if (l != null) {
                        l.onChargeFailed();
                    }
                }

                // The four coupon markers each pass a non-null listener to CastCheck.check. None
                // of these four branches does anything else.
                if (url.indexOf("executeCouponChargeOKResult") != -1) {
                    Object l = WebViewFragment.this.listener;
                    if (l != null) {
                        CastCheck.check(l);
                    }
                }
                if (url.indexOf("executeCouponChargeNGResult") != -1) {
                    Object l = WebViewFragment.this.listener;
                    if (l != null) {
                        CastCheck.check(l);
                    }
                }
                if (url.indexOf("executeCouponGiftOKResult") != -1) {
                    Object l = WebViewFragment.this.listener;
                    if (l != null) {
                        CastCheck.check(l);
                    }
                }
                if (url.indexOf("executeCouponGiftNGResult") != -1) {
                    Object l = WebViewFragment.this.listener;
                    if (l != null) {
                        CastCheck.check(l);
                    }
                }

                // Matched by URL prefix, then split on the path. For example, a path ending in
                // /start-ticket-use/error?X-ResultCd=E1&transactionId=42 calls
                // onStartTicketUseError("E1", "42").
                if (url.startsWith("https://tickets.example/ticket/api/start-ticket-use")) {
                    if (WebViewFragment.this.listener instanceof WebViewStartTicketUseListener) {
                        Uri uri1 = Uri.parse(url);
                        String xResultCode = uri1.getQueryParameter("X-ResultCd");
                        String transactionId = uri1.getQueryParameter("transactionId");
                        // getPath can return null, hence the check before contains.
                        if (uri1.getPath() != null && uri1.getPath().contains("error")) {
                            ((WebViewStartTicketUseListener) WebViewFragment.this.listener).onStartTicketUseError(xResultCode, transactionId);
                        } else {
                            ((WebViewStartTicketUseListener) WebViewFragment.this.listener).onStartTicketUseSuccess(xResultCode, transactionId);
                        }

                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                LogUtil.logDebug(TAG, "onReceivedError#errorCode:" + errorCode + ", failingUrl:" + failingUrl);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                LogUtil.logWarn(TAG, "onReceivedHttpAuthRequest: host=" + host + ", realm=" + realm);

            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                LogUtil.logDebug(TAG, "onReceivedError#error.getUrl():" + error.getUrl() + ", error.toString():" + error.toString());
                super.onReceivedSslError(view, handler, error);
            }
        });

        // WebChromeClient
        chromeClient = new WebChromeClient() {
            @Override
            public View getVideoLoadingProgressView() {
                LogUtil.logDebug(TAG, "getVideoLoadingProgressView");
                if(loadingProgressView == null) {
                    loadingProgressView = LayoutInflater.from(getActivity()).inflate(R.layout.include_progress_in_fragment, null);
                }
                return loadingProgressView;
            }

            // A second show request while a custom view is already up is declined by calling its
            // callback's onCustomViewHidden at once, leaving the current view in place.
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                if (customViewContainer != null) {
                    callback.onCustomViewHidden();
                } else {
                    // The footer, page and progress are hidden rather than removed, so the WebView
                    // keeps its state behind the black frame added as the last child of
                    // contentContainer.
                    mFootor.setVisibility(View.INVISIBLE);
                    mWebView.setVisibility(View.INVISIBLE);
                    mProgress.setVisibility(View.INVISIBLE);
                    FrameLayout frame = new FrameLayout(getActivity());
                    frame.setBackgroundColor(Color.BLACK); // 背景色を黒にして埋め込みの余白も埋める
                    contentContainer.addView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    frame.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    customViewContainer = frame;
                    customViewCallback = callback;

                    // Forces landscape, full screen and a hidden host action bar while the custom
                    // view is up. onHideCustomView undoes each of these.
                    Window window = getActivity().getWindow();
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    showHostActionBar(false);
                }
            }

            @Override
            public void onHideCustomView() {
                // Returns early when no custom view is shown, so extra calls do nothing.
                if (customViewContainer == null) {
                    return;
                }
                // Children are removed before the frame itself is detached from contentContainer.
                customViewContainer.removeAllViews();
                contentContainer.removeView(customViewContainer);
                mFootor.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.VISIBLE);
                // The callback is told the view is hidden before both fields are cleared, which
                // leaves customViewContainer null as the not-showing state.
                customViewCallback.onCustomViewHidden();
                customViewCallback = null;
                customViewContainer = null;

                Window window = getActivity().getWindow();
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                showHostActionBar(true);
            }
        };

        mWebView.setWebChromeClient(chromeClient);
    }

    public void setListener(Object listener) {
        this.listener = listener;
    }

    /**
     * Example with the flag false: host a.portal.example becomes ".a.portal.example" and passes
     * the check. xportal.example becomes ".xportal.example" and fails, because the leading dot
     * forces a match on a whole label.
     */
    private boolean isAllowedDomain(String url) {
        boolean isAllowDomain = getArguments().getBoolean(ARG_ALLOWED_DOMAIN, false);
        LogUtil.logDebug(TAG, "isAllowDomain: " + isAllowDomain);
        if (isAllowDomain) {
            return true;
        }
        String baseUrl = "https://portal.example/";
        String suggestBaseUrl = "https://suggest.example";
        String fsBaseUrl = "https://tickets.example/ticket/api/";
        // 既定URLのホストおよび固定の許可ホスト、またはそのサブドメインの場合のみ許可する
        String host = Uri.parse(baseUrl).getHost();
        String suggestBaseHost = Uri.parse(suggestBaseUrl).getHost();
        String fsBaseHost = Uri.parse(fsBaseUrl).getHost();
        // A URL with no host gives ".null" through string concatenation, which matches none of the
        // suffixes.
        String reqHost = "." + Uri.parse(url).getHost();
        return reqHost.endsWith("." + host) || reqHost.endsWith("." + suggestBaseHost) || reqHost.endsWith("." + fsBaseHost)
                || reqHost.endsWith(".topup.example")
                || reqHost.endsWith(".signin.example")
                || reqHost.endsWith(".signin-alt.example")
                || reqHost.endsWith(".suggest-stage.example")
                || reqHost.endsWith(".topup-stage.example")
                || reqHost.endsWith(".suggest-test.example");
    }

    /**
     * Only URLs containing the video host substring are sent to the named browser package. The
     * method returns false otherwise, or when starting that package throws (for example when it is
     * not installed), and the caller then falls back to the host browser.
     */
    private boolean openInChrome(String url) {
        if (url.contains("youtube.com")) {
            Intent launchChrome = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            launchChrome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                launchChrome.setPackage("com.android.chrome");
                startActivity(launchChrome);
                return true;
            } catch (Exception e) {
                // 例外時の処理はせず上位に伝える。
                LogUtil.logDebugWithError(TAG, "launchChrome", e);
                return false;
            }
        }
        return false;
    }

    /**
     * Each call first cancels all pending messages on handler, so only the latest request can take
     * effect. When the view already has the target visibility, nothing new is posted.
     */
    private void setProgressEnabled(final boolean isEnable, int delayMS) {
        LogUtil.logVerbose(TAG, "setProgressEnabled: enabled=" + isEnable);
        handler.removeCallbacksAndMessages(null);
        if (mProgress != null) {
            final int targetVisibility = isEnable ? View.VISIBLE : View.INVISIBLE;
            if (mProgress.getVisibility() != targetVisibility) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.logVerbose(TAG, "mHandler#run: enabled=false");
                        if (mProgress != null) {
                            mProgress.setVisibility(targetVisibility);
                        }
                    }
                }, delayMS);
            }
        }
    }

    /**
     * Clears the previous page by loading about:blank and drops find-in-page matches and form data
     * before loading the new URL. The URL is then saved to the arguments for recreation.
     */
    void loadUrl(String url) {
        mWebView.loadUrl("about:blank");
        mWebView.clearMatches();
        mWebView.clearFormData();
        mWebView.loadUrl(url);
        getArguments().putString(ARG_URL, url);
    }

    @OnClick(R.id.button_back)
    void onBackButton() {
        mWebView.goBack();
    }

    @OnClick(R.id.button_reload)
    void onReloadButton() {
        mWebView.reload();
        // Reload shows progress at once, and onPageFinished later hides it.
        setProgressEnabled(true, 0);
    }

    @OnClick(R.id.button_forward)
    void onForwardButton() {
        mWebView.goForward();
    }

    /**
     * The null checks cover calls that arrive after unbind has cleared the bound views.
     */
    private void updateNavigationButtons() {
        if (mWebView != null && mBackButton != null && mForwardButton != null) {
            mBackButton.setEnabled(mWebView.canGoBack());
            mForwardButton.setEnabled(mWebView.canGoForward());
        }
    }

    @Override
    protected int getHostTitleId() {
        return getArguments().getInt(ARG_TITLE_RID, 0);
    }

    /**
     * showsBackButton and showsCloseButton are exact opposites: a charge or ticket-use listener
     * gets a back button, and anything else, including null, gets a close button.
     */
    @Override
    protected boolean showsBackButton() {
        return (listener instanceof WebViewChargeListener) || (listener instanceof WebViewStartTicketUseListener);
    }

    @Override
    protected boolean showsCloseButton() {
        return !(listener instanceof WebViewChargeListener) && !(listener instanceof WebViewStartTicketUseListener);
    }

    @Override
    protected boolean handleBackPressed() {
        // An open custom view is closed first, but the same press still goes on to navigate
        // history or reach the superclass.
        if (customViewContainer != null && chromeClient != null) {
            chromeClient.onHideCustomView();
        }
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        } else {
            return super.handleBackPressed();
        }
    }

    /**
     * Result code 3 returns the host to its main screen, and any other code finishes the activity.
     * requestCode and data are not read.
     */
    @Override
    public void onResult(int requestCode, int resultCode, Bundle data) {
        if (resultCode == 3) {
            returnHostToMain();
        } else {
            getActivity().finish();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LogUtil.logDebug(TAG, "onCreateView: savedInstanceState=" + savedInstanceState);
        // With no container, no view is inflated or bound.
        if (container == null) {
            return null;
        }

        // The root layout is kept as contentContainer because onShowCustomView adds its
        // full-screen frame to it.
        contentContainer = (ViewGroup) inflater.inflate(R.layout.fragment_webview, container, false);
        unbinder = ButterKnife.bind(this, contentContainer);
        return contentContainer;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Configuration comes before the first load so the clients and settings apply to it. Both
        // navigation buttons start disabled until the history callbacks update them.
        configureWebView();

        mBackButton.setEnabled(false);
        mForwardButton.setEnabled(false);

        String url = getArguments().getString(ARG_URL);
        mWebView.loadUrl(url);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A shown custom view is torn down before the WebView pauses, which restores portrait
        // orientation, the window flags and the action bar.
        if (customViewContainer != null && chromeClient != null) {
            chromeClient.onHideCustomView();
        }
        mWebView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mWebView.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound view fields and the click listeners.
        unbinder.unbind();
    }
}
