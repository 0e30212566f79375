/*
 * Shows the authorization page in a WebView and watches its navigations for URLs that start with
 * the redirect prefix passed in the intent. A matching URL either starts a retry, where
 * OidcManager supplies a new request URL that loads in a fresh WebView, or goes to OidcManager to
 * finish authentication. Exits by redirect, retry failure, WebView creation failure, back at the
 * first page, a new intent or a cancelled or incomplete start call OidcManager on a newly started
 * thread, then destroy the WebView and call finishActivity. Pause and resume report foreground
 * changes to OidcManager.
 */
package com.lanretix.android.lola.client.oidc;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.lanretix.android.lola.client.result.AsyncResult;
import com.lanretix.android.lola.client.result.ResultConstants;
import com.lanretix.android.lola.client.util.LogUtil;
import com.lanretix.android.lola.client.util.Util;

public class OidcWebViewActivity extends BaseActivity {
    /**
     * The WebView now shown; it is null before showWebView and after destroyWebView, and every
     * back handler checks for that.
     */
    private WebView webView;

    /**
     * Can be called repeatedly. It stops loading and detaches the client, so no further
     * navigations reach handleUrlOverride, then destroys the view and clears the field.
     */
    private void destroyWebView() {
        LogUtil.logEntry("");
        if(webView != null) {
            webView.stopLoading();
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }
        LogUtil.logDebug("");
    }

    /**
     * finishAuthentication runs on its own thread and gets only the parsed URL, so it does not
     * depend on the WebView that is destroyed right after start().
     */
    private void finishWithRedirect(String redirectUrl) {
        LogUtil.logEntry("");
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                OidcManager.getInstance().finishAuthentication(Uri.parse(redirectUrl));
            }
        });
        th.start();
        destroyWebView();
        finishActivity();
        LogUtil.logDebug("");
    }

    /**
     * Returns true for any URL beginning with redirectUrlPrefix, so the WebView does not load it
     * itself; null, empty or other URLs return false and load normally. For example, the prefix
     * "abc" matches "abc?code=1" but not "xabc".
     */
    private boolean handleUrlOverride(String redirectUrlPrefix, String url){
        LogUtil.logEntry(url);
        if(Util.isNotEmpty(url) && url.startsWith(redirectUrlPrefix)){
            LogUtil.logInfo("CCA OIDC_AUTHZ_AU_RES WebView");
            if(OidcManager.getInstance().isRetryRequired(android.net.Uri.parse(url))){
                OidcParam.OidcAuthzAuReqUrl oidcAuthzAuReqUrl = OidcManager.getInstance().getOidcAuthzAuReqRetryUrl(android.net.Uri.parse(url));
                // A failed retry URL ends the flow through retryFailed; a successful one replaces
                // the current WebView with a new one that loads it.
                if(oidcAuthzAuReqUrl.result.getErrorCode() != ResultConstants.asyncSuccess.getErrorCode()){
                    handleRetryFailure(oidcAuthzAuReqUrl.result);
                    LogUtil.logWarning("retry Url is inValid.");
                } else {
                    launchRetryWebView(oidcAuthzAuReqUrl.url, redirectUrlPrefix);
                }
            } else {
                finishWithRedirect(url);
            }
            LogUtil.logDebug("true");
            return true;
        }
        LogUtil.logDebug("false");
        return false;
    }

    /**
     * Passes the failed result to retryFailed on a background thread, then closes the same way as
     * the other exit paths.
     */
    private void handleRetryFailure(AsyncResult result) {
        LogUtil.logEntry("");
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                OidcManager.getInstance().retryFailed(result);
            }
        });
        th.start();
        destroyWebView();
        finishActivity();
        LogUtil.logDebug("");
    }

    /**
     * Destroys the old WebView first so its client stops intercepting, then builds, configures and
     * shows a new one with the same prefix. Any exception while creating or loading it reports
     * launchWebViewFailed and closes the activity.
     */
    private void launchRetryWebView(String reqUrl, String redirectUrlPrefix) {
        LogUtil.logEntry("reqUrl=" + reqUrl);
        destroyWebView();
        try {
            WebView newWebView = new WebView(this);
            configureWebView(newWebView, redirectUrlPrefix);
            newWebView.loadUrl(reqUrl);
            showWebView(newWebView);
        } catch (Exception e) {
            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    OidcManager.getInstance().launchWebViewFailed();
                }
            });
            th.start();
            destroyWebView();
            finishActivity();
        }
        LogUtil.logDebug("");
    }

    private void configureWebView(WebView webView, String redirectUrlPrefix) {
        webView.getSettings().setJavaScriptEnabled(true);
        // Both override variants go to handleUrlOverride: the String one serves platforms before
        // API 24 and the WebResourceRequest one serves API 24 and later, matching the log tags.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogUtil.logInfo("< N");
                return handleUrlOverride(redirectUrlPrefix, url);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                LogUtil.logInfo(">= N");
                return handleUrlOverride(redirectUrlPrefix, request.getUrl().toString());
            }
        });
    }

    /**
     * setContentView replaces any earlier content, and the field is set only after the new view is
     * attached.
     */
    private void showWebView(WebView newWebView) {
        LogUtil.logEntry("");
        setContentView(newWebView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        this.webView = newWebView;
        LogUtil.logDebug("");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.logEntry("");
        LogUtil.logNotice("OidcWebViewActivity onCreate");

        Intent intent = getIntent();
        String startUrl = intent.getStringExtra("com.lanretix.android.lola.oidcWebViewStartUrl");
        String redirectUrlPrefix = intent.getStringExtra("com.lanretix.android.lola.oidcWebViewRedirectUrl");

        OidcManager.AuthenticationState state;
        // Reads the manager's authentication state while holding its mLockAuthenticationState
        // lock.
        synchronized (OidcManager.getInstance().mLockAuthenticationState) {
            state = OidcManager.getInstance().getAuthenticationState();
        }

        // If the manager is cancelling, or the start URL or redirect prefix is missing, this
        // cancels authentication and returns before any WebView, inset or back handling is set up.
        if (OidcManager.AuthenticationState.CANCELING == state
                || !Util.isNotEmpty(startUrl) || !Util.isNotEmpty(redirectUrlPrefix)) {
            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    OidcManager.getInstance().cancelAuthentication();
                }
            });
            th.start();
            destroyWebView();
            finishActivity();
            LogUtil.logDebug("");
            return;
        }
        try {
            WebView newWebView = new WebView(this);
            configureWebView(newWebView, redirectUrlPrefix);
            newWebView.loadUrl(startUrl);
            showWebView(newWebView);
        } catch (Exception e) {
            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    OidcManager.getInstance().launchWebViewFailed();
                }
            });
            th.start();
            destroyWebView();
            finishActivity();
        }

        // From API 35 the activity draws edge to edge, and the content view is padded by the
        // system-bar insets so the page sits between the bars; returning CONSUMED stops those
        // insets from being passed further down.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            EdgeToEdge.enable(this);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ViewCompat.setOnApplyWindowInsetsListener(
                    findViewById(android.R.id.content),
                    (v, insets) -> {
                        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                        v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                        return WindowInsetsCompat.CONSUMED;
                    });
        }
        // Back steps through WebView history while it can; at the first page it cancels
        // authentication and closes. With no WebView it only logs, and the back press is still
        // consumed.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (webView == null) {
                    LogUtil.logDebug("webView is null");
                    return;
                }
                if (webView.canGoBack()) {
                    LogUtil.logInfo("go back");
                    webView.goBack();
                } else {
                    LogUtil.logInfo("exit");

                    Thread th = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            OidcManager.getInstance().cancelAuthentication();
                        }
                    });
                    th.start();
                    destroyWebView();
                    finishActivity();
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
        LogUtil.logDebug("");
    }


    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event) {
        LogUtil.logEntry("");
        // Back key presses that reach here follow the same rules as the back callback, except that
        // with no WebView the key goes to the superclass; returning true consumes the key.
        if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView == null) {
                LogUtil.logDebug("webView is null");
                return super.onKeyDown(keyCode, event);
            }

            if(webView.canGoBack()) {
                LogUtil.logInfo("go back");
                webView.goBack();
            } else {
                LogUtil.logInfo("exit");

                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        OidcManager.getInstance().cancelAuthentication();
                    }
                });
                th.start();

                destroyWebView();
                finishActivity();
            }
            return true;
        }
        LogUtil.logEntry("");
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtil.logEntry("");
        LogUtil.logNotice("OidcWebViewActivity onNewIntent");

        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                OidcManager.getInstance().cancelAuthentication();
            }
        });
        th.start();

        destroyWebView();
        finishActivity();
        LogUtil.logDebug("");
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.logNotice("OidcWebViewActivity onPause");
        OidcManager.getInstance().onForegroundChange(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.logNotice("OidcWebViewActivity onResune");
        OidcManager.getInstance().onForegroundChange(true);
    }
}
