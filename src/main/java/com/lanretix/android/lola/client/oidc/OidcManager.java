/*
 * Runs one OpenID Connect authorization flow at a time from a single shared instance.
 * startAuthentication does the prechecks: connectivity unless a preload has run, application
 * verification, and cancellation. It then opens either OidcCustomTabsActivity or
 * OidcWebViewActivity, and those screens report back through finishAuthentication, the cancel
 * methods, the retry helpers or the launch-failure handlers. Results are delivered through
 * finishSuccess or finishFailed, which clear the cached MDN, move the state past the browser
 * stage, call the Callback once and drop it along with the foreground callback. The preparation
 * flag, the authentication state and the foreground callback each have their own public lock
 * object, because their getters and setters do not lock.
 */
package com.lanretix.android.lola.client.oidc;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.lanretix.android.lola.client.bearer.MobileConnection;
import com.lanretix.android.lola.client.bearer.MobileConnectionFactory;
import com.lanretix.android.lola.client.result.AsyncResult;
import com.lanretix.android.lola.client.result.ResultConstants;
import com.lanretix.android.lola.client.util.LogUtil;
import com.lanretix.android.lola.client.util.Util;
import com.lanretix.android.lola.client.wrapper.SecureWrapper;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.concurrent.CountDownLatch;

/**
 * Each startAuthentication call overwrites oidcParam, callback and clientId without waiting for an
 * earlier flow to finish, so only the most recent caller receives a result.
 */
public class OidcManager
{
    /**
     * AuthenticationState
     */
    public enum AuthenticationState
    {
        /**
         * ライブラリが認証動作を行っていない状態
         */
        NOT_EXECUTING,
        /**
         * ライブラリがブラウザ表示前の機能制限状態
         */
        BEFORE_DISPLAYING_BROWSER,
        /**
         * WebViewを表示中の状態
         */
        DISPLAYING_BROWSER_WEBVIEW,
        /**
         * Custom Tabsを表示中の状態
         */
        DISPLAYING_BROWSER_CUSTOMTABS,
        /**
         * ライブラリがブラウザ表示後の機能制限状態
         */
        AFTER_DISPLAYING_BROWSER,
        /**
         * 認証動作のキャンセル処理中の状態
         */
        CANCELING
    }

    /**
     * getIsPrepared and setIsPrepared do not lock, so each use of them in this class is wrapped in
     * synchronized on this object.
     */
    public Object mLockPrepare = new Object();                                                      // mIsPreparedのロックオブジェクト
    /**
     * Set to false when a preload starts and to true when it completes. While true,
     * startAuthentication skips the MDN cache clear and network check, and the doAuthentication
     * methods skip getMdnByIp.
     */
    private Boolean mIsPrepared = false;                                                            // 事前リクエストオブジェクトの準備済みかを管理
    public Object mLockAuthenticationState = new Object();                                          // mAuthenticationStateのロックオブジェクト
    /**
     * Read under mLockAuthenticationState at each step that can be cancelled. finishSuccess and
     * finishFailed change it while holding that lock.
     */
    private AuthenticationState mAuthenticationState = AuthenticationState.NOT_EXECUTING;            // 認証動作の状態

    /**
     * Reset to false by finishSuccess and finishFailed. Otherwise it changes only through
     * setIsResumeSkipped.
     */
    private Boolean mIsResumeSkipped = false;                                                       // onResume がスキップされたかを示すフラグ

    /**
     * Created eagerly when the class loads, so getInstance always returns this same object.
     */
    private static final OidcManager instance = new OidcManager();

    private String clientId;
    /**
     * Replaced on each startAuthentication call and by initOidcParam. Set to null by deleteData,
     * so finishFailed leaves it null while finishSuccess keeps it.
     */
    private OidcParam oidcParam;
    /**
     * Called at most once per flow, because finishSuccess and finishFailed set it to null right
     * after calling it.
     */
    private Callback callback;

    public Object mLockOnForeground = new Object();                                                 // onForegroundCallbackのロックオブジェクト
    private OnForegroundCallback onForegroundCallback;
    /**
     * Counts foreground transitions minus background transitions since the callback was
     * registered. It goes up for foreground and down for background, and can go below zero.
     */
    private int onForegroundCount = 0;                                                              // onForegroundCallbackを登録した後のフォアグラウンド遷移数を管理するカウンター
    /**
     * Non-null only from startCustomTabsActivity until unregister, which sets this field back to
     * null.
     */
    private ActivitySpyForOidc activitySpy;

    /**
     * Both methods run inside finishSuccess or finishFailed while mLockAuthenticationState is
     * held.
     */
    public interface Callback
    {
        void onSuccess(Uri uri);

        void onFailure(OidcFailureResult result);
    }

    /**
     * onForegroundChange calls this only on the first move to the foreground and on the return to
     * zero from a count of one.
     */
    public interface OnForegroundCallback
    {
        void onForegroundChanged(boolean isForeground);
    }

    private OidcManager()
    {
    }

    /**
     * Eager singleton, so no lazy creation or locking is needed here.
     */
    public static OidcManager getInstance()
    {
        return instance;
    }

    /**
     * 認証動作を開始するメソッド
     *
     * @param activity (Activity) 使用しているアクティビティ
     * @param clientId (String) 認証用ID
     * @param oidcOptions (OptionParam) オプションパラメータ
     * @param callback (Callback) 認証処理の結果を返す
     * @param onForegroundCallback (OnForegroundCallback) onForeground処理の結果を返す
     */
    public void startAuthentication(Activity activity, String clientId, OidcParam.OptionParam oidcOptions, Callback callback, OnForegroundCallback onForegroundCallback)
    {
        LogUtil.logEntry("");

        // oidcParam is rebuilt from the options each time, so the activity held for later Custom
        // Tabs launches and cancels is the one passed here.
        this.oidcParam = new OidcParam(activity, oidcOptions);
        this.callback = callback;
        this.clientId = clientId;

        // The counter is reset together with the callback, so the foreground edges are counted
        // from this registration.
        synchronized (mLockOnForeground)
        {
            this.onForegroundCallback = onForegroundCallback;
            this.onForegroundCount = 0;
        }

        Boolean isPrepared;
        synchronized (this.mLockPrepare)
        {
            isPrepared = getIsPrepared();
        }

        // A completed preload has already cleared the MDN cache and checked the network, so both
        // steps run only when no preload has completed.
        if (!isPrepared)
        {
            SecureWrapper.getInstance().clearCachedMdn();
            if (!isNetworkConnect(this.oidcParam.options.defaultUriKey))
            {
                // Failing here still goes through finishFailed, so the Callback gets
                // serverConnectFailed00 and oidcParam is deleted.
                finishFailed(new OidcFailureResult(ResultConstants.serverConnectFailed00));
                LogUtil.logDebug("Network disconnects");
                return;
            }
        }

        AuthenticationState authenticationState;
        synchronized (this.mLockAuthenticationState)
        {
            authenticationState = getAuthenticationState();
        }

        // The first cancellation check happens before application verification.
        if (AuthenticationState.CANCELING == authenticationState)
        {
            finishFailed(new OidcFailureResult(ResultConstants.loginCancelled57));
            LogUtil.logDebug("app cancel");
            return;
        }

        {
            // Verification is a synchronous call, and its ApiResult counts as success only when
            // its error code equals asyncSuccess.
            SecureWrapper.ApiResult result = SecureWrapper.getInstance().verifyApplication();
            if (result.result.getErrorCode() != ResultConstants.asyncSuccess.getErrorCode())
            {
                finishFailed(new OidcFailureResult(result.result));
                LogUtil.logDebug("Application Verify failed");
                return;
            }
        }

        // The state is checked again after verification, so a cancel that arrives during
        // verification stops the flow before any browser opens.
        synchronized (this.mLockAuthenticationState)
        {
            authenticationState = getAuthenticationState();
        }

        if (AuthenticationState.CANCELING == authenticationState)
        {
            finishFailed(new OidcFailureResult(ResultConstants.loginCancelled57));
            LogUtil.logDebug("app cancel");
            return;
        }

        // forceLogin = false
        if ((!this.oidcParam.options.forceLogin)
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M))                        // >= Android 6.0
        {
            // A disabled Chrome is a failure, not a reason to fall back to WebView.
            if (!CustomTabsHelper.isChromeEnabled(activity))                                // Chrome無効時はエラー
            {
                finishFailed(new OidcFailureResult(ResultConstants.chromeDisabled));
                LogUtil.logDebug("Chrome disable");
                return;
            }

            boolean isCustomTabsServiceAvailable = CustomTabsHelper.isCustomTabsServiceAvailable(activity);          // Chromeがクロームタブ非対応の場合
            if (!isCustomTabsServiceAvailable)
            {
                doAuthenticationWebView(clientId, activity);    // WebViewへ遷移
                LogUtil.logDebug("Chrome version is old. use webview.");
                return;
            }

            // Chrome must pass both the service check and the version check before Custom Tabs is
            // used; failing either one sends the flow to WebView.
            if (!CustomTabsHelper.isChromeVersionSupported(activity))                  // ChromeがAppLinks非対応の場合の対応
            {
                doAuthenticationWebView(clientId, activity);    // WebViewへ遷移
                LogUtil.logDebug("applinks invalid. use webview");
                return;
            }

            // CustomTabsActivity呼び出し
            doAuthenticationCustomTabs(clientId, activity);
            LogUtil.logDebug("");
        } else  // forceLogin = true または < M
        {
            // WebViewへ遷移
            doAuthenticationWebView(clientId, activity);
            LogUtil.logDebug("< M use webview");
        }
    }

    /**
     * 認証用URL(retry)を返す(WebView用)
     *
     * @param uri (Uri) redirectより取得した値
     * @return reqUrl (OidcAuthzAuReqUrl) 認証用URL
     */
    OidcParam.OidcAuthzAuReqUrl getOidcAuthzAuReqRetryUrl(Uri uri)
    {
        LogUtil.logEntry("");

        OidcParam.OidcAuthzAuReqUrl reqUrl;
        String ccaEffKid = uri.getQueryParameter("eff_kid");
        try
        {
            if (Util.isNotEmpty(ccaEffKid))
            {
                int effKid = Integer.parseInt(ccaEffKid);
                reqUrl = getAuthenticationUrl(this.clientId, effKid);
            } else
            {
                reqUrl = new OidcParam.OidcAuthzAuReqUrl(ResultConstants.asyncSystemError00, null);
            }
        } catch (NumberFormatException e)
        {
            LogUtil.logWarning("NumberFormatException : ccaEffKid=" + ccaEffKid);
            reqUrl = new OidcParam.OidcAuthzAuReqUrl(ResultConstants.asyncSystemError00, null);
        }

        LogUtil.logDebug("reqUrl=" + reqUrl.url);

        return reqUrl;
    }

    /**
     * 認証用URL(retry)を返す(Custom Tabs用)
     *
     * @return reqUrl (OidcAuthzAuReqUrl) 認証用URL
     */
    OidcParam.OidcAuthzAuReqUrl getOidcAuthzAuReqCustomTabRetryUrl()
    {
        // Custom Tabs retries always rebuild the URL with effKid 0, unlike the WebView retry,
        // which reads eff_kid from the redirect.
        return getAuthenticationUrl(this.clientId, 0);
    }

    /**
     * リトライ時のエラー処理
     *
     * @param result (AsyncResult) エラーコード
     */
    void retryFailed(AsyncResult result)
    {
        LogUtil.logEntry("");

        finishFailed(new OidcFailureResult(result));

        LogUtil.logDebug("retry failed");
    }

    /**
     * onForegroundCallback設定失敗時のエラー処理
     */
    void configOnForegroundCallbackFailed()
    {
        LogUtil.logEntry("");

        finishFailed(new OidcFailureResult(ResultConstants.asyncCode58));

        LogUtil.logDebug("config onForegroundCallback failed");
    }

    /**
     * CustomTabの起動失敗時のエラー処理
     */
    void launchCustomTabsFailed()
    {
        LogUtil.logEntry("");

        finishFailed(new OidcFailureResult(ResultConstants.asyncSystemError05));

        LogUtil.logDebug("launch CustomTabs failed");
    }

    /**
     * WebViewの起動失敗時のエラー処理
     */
    void launchWebViewFailed()
    {
        LogUtil.logEntry("");

        finishFailed(new OidcFailureResult(ResultConstants.asyncSystemError07));

        LogUtil.logDebug("launch WebView failed");
    }

    /**
     * 認証結果のURIを処理する
     *
     * @param uri (Uri) リダイレクトURI
     */
    void finishAuthentication(Uri uri)
    {
        LogUtil.logEntry("");

        AuthenticationState authenticationState;
        synchronized (this.mLockAuthenticationState)
        {
            authenticationState = getAuthenticationState();
        }

        if (AuthenticationState.CANCELING == authenticationState)
        {
            finishFailed(new OidcFailureResult(ResultConstants.loginCancelled57));
            LogUtil.logDebug("app cancel");
            return;
        }

        if (null == uri)
        {
            finishFailed(new OidcFailureResult(ResultConstants.asyncSystemError02));
            LogUtil.logDebug("uri is null");
            return;
        }

        LogUtil.logInfo("uri=" + uri.toString());

        String error = uri.getQueryParameter("error");
        String errorDescription = uri.getQueryParameter("error_description");

        // If either error parameter is present, the result is a failure. A missing one is set to
        // an empty string, so in this branch OidcFailureResult never holds null for error or
        // errorDescription.
        if (Util.isNotEmpty(error)
                || Util.isNotEmpty(errorDescription))
        {
            if (!Util.isNotEmpty(error))
            {
                error = "";
            }
            if (!Util.isNotEmpty(errorDescription))
            {
                errorDescription = "";
            }

            // One specific error_description value is reported as timeChangedDuplicate. Every
            // other value is reported as asyncError02.
            if ("HNY50006".equals(errorDescription))
            {
                finishFailed(new OidcFailureResult(ResultConstants.timeChangedDuplicate, error, errorDescription));
            } else
            {
                finishFailed(new OidcFailureResult(ResultConstants.asyncError02, error, errorDescription));
            }

            LogUtil.logDebug("CCA error");
            return;
        }

        try
        {
            String state = uri.getQueryParameter("state");
            // The code is accepted only after state validates against oidcParam. It is stored in
            // authorizationCode before finishSuccess so the callback can read it.
            if (this.oidcParam.isStateValid(state))
            {
                String code = uri.getQueryParameter("code");
                if (Util.isNotEmpty(code))
                {
                    this.oidcParam.authorizationCode = code;
                } else
                {
                    finishFailed(new OidcFailureResult(ResultConstants.asyncSystemError04));
                    LogUtil.logDebug("code is invalid");
                    return;
                }
            } else
            {
                finishFailed(new OidcFailureResult(ResultConstants.asyncSystemError03));
                LogUtil.logDebug("state is invalid");
                return;
            }
        } catch (NullPointerException e)
        {
            finishFailed(new OidcFailureResult(ResultConstants.asyncSystemError00));
            LogUtil.logDebug("oidcParam is null");
            return;
        }

        finishSuccess(uri);

        LogUtil.logDebug("");
    }

    /**
     * 認証処理のキャンセルが押下された時の処理
     */
    void cancelAuthentication()
    {
        LogUtil.logEntry("");

        if (null != this.activitySpy)
        {
            this.activitySpy.unregister();
        }

        finishFailed(new OidcFailureResult(ResultConstants.loginCancelled54));

        LogUtil.logDebug("user cancel");
    }

    /**
     * 強制キャンセル時の処理
     */
    void cancelAuthenticationForced()
    {
        LogUtil.logEntry("");

        if (null != this.activitySpy)
        {
            this.activitySpy.unregister();
        }

        finishFailed(new OidcFailureResult(ResultConstants.loginCancelled06));

        LogUtil.logDebug("forced cancel");
    }

    /**
     * Ephemeral Browsing失敗時のエラー処理
     */
    void ephemeralBrowsingFailed()
    {
        LogUtil.logEntry("");

        finishFailed(new OidcFailureResult(ResultConstants.asyncCode59));

        LogUtil.logDebug("Ephemeral BrowsingFailed failed");
    }

    /**
     * OIDC.startPrepareForAuthentication のプリロード処理サービス
     *
     * @param context     (Context) コンテキスト
     * @param oidcOptions (OptionParam) オプションパラメータ
     * @return (String) assertion
     */
    public String startPrepareForAuthentication(Context context, OidcParam.OptionParam oidcOptions)
    {

        LogUtil.logEntry("");

        synchronized (this.mLockPrepare)
        {
            setIsPrepared(false);
        }

        // The preload uses a local OidcParam with no activity, which is never stored in
        // this.oidcParam, so only the returned assertion leaves this method.
        final OidcParam prepareParam = new OidcParam(null, oidcOptions);
        String assertion = "";

        SecureWrapper.getInstance().clearCachedMdn();

        // ネットワーク接続チェック
        if (!isNetworkConnect(prepareParam.options.defaultUriKey))
        {
            LogUtil.logDebug("Network disconnects");
            // プリロード処理終了（処理失敗）
            return assertion;
        }

        // Application Validation
        if (SecureWrapper.getInstance().verifyApplication().result.getErrorCode() != ResultConstants.asyncSuccess.getErrorCode())
        {
            LogUtil.logDebug("Application Verify failed");
            return assertion;
        }

        if (prepareParam.options.useRequestObject)                                  // useRequestObject = true
        {

            // The MDN lookup runs over the mobile network through getMdnByIp. It blocks until the
            // connect callback finishes, so this method should not be called where blocking is not
            // allowed.
            if (this.getMdnByIp(context).getErrorCode() == ResultConstants.asyncSuccess.getErrorCode())
            {
                // assertion生成
                assertion = prepareParam.buildAssertion(0);
            } else
            {
                // 取得失敗時もエラーとしない
                LogUtil.logDebug("getMdnByIp failed");
            }
        }

        // Reached only after network and verification have passed. From then on,
        // startAuthentication skips its own network check.
        synchronized (this.mLockPrepare)
        {
            // プリロード処理完了
            setIsPrepared(true);
        }


        LogUtil.logDebug("");

        return assertion;
    }

    public boolean isOnForegroundCallbackRegistered()
    {
        // Reads under the same lock that startAuthentication and the finish methods use to write
        // the callback.
        synchronized (this.mLockOnForeground)
        {
            return this.onForegroundCallback != null;
        }
    }

    /**
     * Fires only on the edges from 0 to foreground and from 1 to background. Example: foreground
     * goes 0 to 1 and fires true, foreground again goes 1 to 2 with no call, background goes 2 to
     * 1 with no call, background goes 1 to 0 and fires false. A background event at 0 moves the
     * count to -1 without firing.
     */
    void onForegroundChange(boolean isForeground)
    {
        LogUtil.logEntry("");

        synchronized (this.mLockOnForeground)
        {
            if (0 == this.onForegroundCount && isForeground
                    || 1 == this.onForegroundCount && !isForeground)
            {

                if (this.onForegroundCallback != null)
                {
                    this.onForegroundCallback.onForegroundChanged(isForeground);
                } else
                {
                    LogUtil.logInfo("callback is null");
                }
            }

            if (isForeground)
            {
                this.onForegroundCount++;
            } else
            {
                this.onForegroundCount--;
            }

            LogUtil.logDebug("status: " + isForeground + " onForegroundCount: " + this.onForegroundCount);
        }
    }

    /**
     * Clears both session and redirect state before dropping the reference. After this,
     * getOidcParam returns null and the cancel methods fall into their NullPointerException path.
     */
    public void deleteData()
    {
        LogUtil.logEntry("");

        // oidcParam削除
        if (null != this.oidcParam)
        {
            this.oidcParam.clearSessionState();
            this.oidcParam.clearRedirectState();
            this.oidcParam = null;
        }

        LogUtil.logDebug("");
    }

    /**
     * 内部で保持しているoidcParamを初期化する
     */
    OidcParam initOidcParam()
    {
        LogUtil.logEntry("");

        // 削除処理
        deleteData();

        // 再生成
        this.oidcParam = new OidcParam();

        LogUtil.logDebug("");

        return getOidcParam();
    }

    /**
     * WebView起動を実施する
     *
     * @param activity (Activity) 使用しているアクティビティ
     * @param clientId (String) 認証用ID
     */
    private void doAuthenticationWebView(String clientId, Activity activity)
    {
        LogUtil.logEntry("");

        // プリロードなし && userRequestObject　true の場合
        if (!Util.isNotEmpty(oidcParam.options.targetUrlPrefix))
        {

            boolean isPrepared;
            synchronized (this.mLockPrepare)
            {
                isPrepared = getIsPrepared();
            }

            // プリロード処理が未実行　かつ　userRequestObject　true　＝　assertion必要な場合
            if (oidcParam.options.useRequestObject && !isPrepared)
            {
                if (getMdnByIp(activity.getApplicationContext()).getErrorCode() == ResultConstants.asyncCode55.getErrorCode())
                {
                    finishFailed(new OidcFailureResult(ResultConstants.asyncCode55));
                    LogUtil.logDebug("Need Delete Data");
                    return;
                }
            }
        }

        // 認証用URL作成
        OidcParam.OidcAuthzAuReqUrl reqUrl = getAuthenticationUrl(clientId, 0);
        if (ResultConstants.asyncSuccess.getErrorCode() != reqUrl.result.getErrorCode())
        {
            finishFailed(new OidcFailureResult(reqUrl.result));
            LogUtil.logDebug("url invalid url=" + reqUrl.url);
            return;
        }

        // リダイレクトURI取得
        String redirectUri;
        try
        {
            // The stored redirectUri is URL-decoded with UTF-8 before it goes to the WebView. A
            // decoding failure ends the flow with asyncSystemError00.
            redirectUri = URLDecoder.decode(this.oidcParam.redirectUri, "UTF-8");
        } catch (UnsupportedEncodingException e)
        {
            finishFailed(new OidcFailureResult(ResultConstants.asyncSystemError00));
            LogUtil.logWarning(e.getMessage());
            return;
        }

        // Only BEFORE_DISPLAYING_BROWSER moves to DISPLAYING_BROWSER_WEBVIEW. Any other state
        // except CANCELING is left as it is, and the WebView still starts.
        synchronized (this.mLockAuthenticationState)
        {
            AuthenticationState authenticationState = getAuthenticationState();
            if (AuthenticationState.BEFORE_DISPLAYING_BROWSER == authenticationState)
            {
                setAuthenticationState(AuthenticationState.DISPLAYING_BROWSER_WEBVIEW);
            } else if (AuthenticationState.CANCELING == authenticationState)
            {
                finishFailed(new OidcFailureResult(ResultConstants.loginCancelled57));
                LogUtil.logDebug("app cancel");
                return;
            }
        }

        // Authentication
        LogUtil.logInfo("CCA OIDC_AUTHZ_AU_REQ WebView");

        Intent intent;
        // The start URL and the decoded redirect URL are passed as extras under these exact keys,
        // so OidcWebViewActivity must read the same keys.
        intent = new Intent(activity, OidcWebViewActivity.class);
        intent.putExtra("com.lanretix.android.lola.oidcWebViewStartUrl", reqUrl.url);
        intent.putExtra("com.lanretix.android.lola.oidcWebViewRedirectUrl", redirectUri);
        activity.startActivity(intent);

        LogUtil.logDebug("");
    }


    /**
     * Custom Tab起動を実施する
     *
     * @param activity (Activity) 使用しているアクティビティ
     * @param clientId (String) 認証用ID
     */
    private void doAuthenticationCustomTabs(String clientId, Activity activity)
    {
        LogUtil.logEntry("");


        // プリロードなし　かつ userRequestObject　true の場合
        if (!Util.isNotEmpty(oidcParam.options.targetUrlPrefix))
        {

            // プリロード処理が未実行　かつ useRequestObject　＝　true ＝　assertion生成必要な場合
            boolean isPrepared;
            synchronized (this.mLockPrepare)
            {
                isPrepared = getIsPrepared();
            }

            // プリロード処理が未実行　かつ　userRequestObject　true　＝　assertion生成必要な場合
            if (oidcParam.options.useRequestObject && !isPrepared)
            {
                if (getMdnByIp(activity.getApplicationContext()).getErrorCode() == ResultConstants.asyncCode55.getErrorCode())
                {
                    finishFailed(new OidcFailureResult(ResultConstants.asyncCode55));
                    LogUtil.logDebug("Need Delete Data");
                    return;
                }
            }
        }


        // 認証用URL作成
        OidcParam.OidcAuthzAuReqUrl reqUrl = getAuthenticationUrl(clientId, 0);
        if (ResultConstants.asyncSuccess.getErrorCode() != reqUrl.result.getErrorCode())
        {
            finishFailed(new OidcFailureResult(reqUrl.result));
            LogUtil.logDebug("url invalid url=" + reqUrl.url);
            return;
        }

        synchronized (this.mLockAuthenticationState)
        {
            AuthenticationState authenticationState = getAuthenticationState();
            if (AuthenticationState.BEFORE_DISPLAYING_BROWSER == authenticationState)
            {
                setAuthenticationState(AuthenticationState.DISPLAYING_BROWSER_CUSTOMTABS);
            } else if (AuthenticationState.CANCELING == authenticationState)
            {
                finishFailed(new OidcFailureResult(ResultConstants.loginCancelled57));
                LogUtil.logDebug("app cancel");
                return;
            }
        }

        // ResumeState is reset to INIT just before launching, so the tracking starts fresh for
        // each Custom Tabs session.
        this.setResumeState(ResumeState.INIT);

        startCustomTabsActivity(reqUrl.url);

        LogUtil.logDebug("");
    }

    /**
     * CustomTabActivity 起動処理
     *
     * @param reqUrl (String) 認証用URL
     */
    private void startCustomTabsActivity(String reqUrl)
    {
        LogUtil.logEntry("");

        // Authentication
        LogUtil.logInfo("CCA OIDC_AUTHZ_AU_REQ CustomTabs");

        // The spy is bound to the activity given to startAuthentication and is registered on that
        // activity's Application.
        this.activitySpy = new ActivitySpyForOidc(this.oidcParam.activity);
        this.activitySpy.register();
        Intent intent = new Intent();
        intent.putExtra("com.lanretix.android.lola.oidcAuthenticationUrl", reqUrl);
        // An explicit class name inside the host app's package makes the launch go to this
        // library's OidcCustomTabsActivity.
        intent.setClassName(this.oidcParam.activity.getPackageName(), OidcCustomTabsActivity.class.getName());
        this.oidcParam.activity.startActivity(intent);

        LogUtil.logDebug("");
    }

    /**
     * 認証処理終了前の必要なパラメータの削除
     */

    private void finishSuccess(Uri uri)
    {
        // This mirrors finishFailed, except that oidcParam is kept and only its session state is
        // cleared. The stored code in authorizationCode therefore stays readable after onSuccess.
        synchronized (this.mLockAuthenticationState)
        {
            // All reset steps run under mLockAuthenticationState, so another thread cannot see a
            // new state before the cache and callback are handled.
            LogUtil.logEntry("");

            if (null != this.activitySpy)
            {
                this.activitySpy.unregister();
            }

            // MDNキャッシュのクリア
            SecureWrapper.getInstance().clearCachedMdn();

            //認証用のURLをコールした場合、必ずステータス更新。
            AuthenticationState authenticationState = getAuthenticationState();
            // Only the three pre-result states move to AFTER_DISPLAYING_BROWSER. NOT_EXECUTING,
            // CANCELING and AFTER_DISPLAYING_BROWSER stay as they are.
            if (AuthenticationState.BEFORE_DISPLAYING_BROWSER == authenticationState
                    || AuthenticationState.DISPLAYING_BROWSER_CUSTOMTABS == authenticationState
                    || AuthenticationState.DISPLAYING_BROWSER_WEBVIEW == authenticationState)
            {
                setAuthenticationState(AuthenticationState.AFTER_DISPLAYING_BROWSER);
            }

            if (null != this.oidcParam)
            {
                this.oidcParam.clearSessionState();
            }

            //mIsResumeSkipped 初期化
            this.mIsResumeSkipped = false;

            // onSuccess runs while mLockAuthenticationState is held, so callback code on another
            // thread that waits for that lock blocks until onSuccess returns.
            if (this.callback != null)
            {
                this.callback.onSuccess(uri);
                this.callback = null;
            } else
            {
                LogUtil.logWarning("callback is null");
            }

            this.clientId = null;
        }

        {
            // The foreground callback is cleared under its own lock only after the state lock is
            // released, so the two locks are not nested here.
            synchronized (this.mLockOnForeground)
            {
                this.onForegroundCallback = null;
            }
        }

        LogUtil.logDebug("uri=" + uri);
    }

    /**
     * Differs from finishSuccess in calling deleteData. After a failure, oidcParam is null until
     * the next startAuthentication or initOidcParam.
     */
    private void finishFailed(OidcFailureResult result)
    {
        synchronized (this.mLockAuthenticationState)
        {
            LogUtil.logEntry("");

            if (null != this.activitySpy)
            {
                this.activitySpy.unregister();
            }

            // MDNキャッシュのクリア
            SecureWrapper.getInstance().clearCachedMdn();

            //認証用のURLをコールした場合、必ずステータス更新。
            AuthenticationState authenticationState = getAuthenticationState();
            // This check matches finishSuccess, so a failure before the browser opens still
            // records AFTER_DISPLAYING_BROWSER.
            if (AuthenticationState.BEFORE_DISPLAYING_BROWSER == authenticationState
                    || AuthenticationState.DISPLAYING_BROWSER_CUSTOMTABS == authenticationState
                    || AuthenticationState.DISPLAYING_BROWSER_WEBVIEW == authenticationState)
            {
                setAuthenticationState(AuthenticationState.AFTER_DISPLAYING_BROWSER);
            }

            deleteData();

            //mIsResumeSkipped 初期化
            this.mIsResumeSkipped = false;

            if (this.callback != null)
            {
                // onFailure runs while mLockAuthenticationState is held. The same blocking rule as
                // onSuccess applies.
                this.callback.onFailure(result);
                this.callback = null;
            } else
            {
                LogUtil.logWarning("callback is null");
            }

            this.clientId = null;
        }

        {
            synchronized (this.mLockOnForeground)
            {
                this.onForegroundCallback = null;
            }
        }

        LogUtil.logDebug("");
    }

    /**
     * 認証用URL取得
     *
     * @param clientId     (String) クライアントID
     * @param ccaEffKid    (int) effKid
     * @return reqUrl (OidcAuthzAuReqUrl) auth url
     */
    private OidcParam.OidcAuthzAuReqUrl getAuthenticationUrl(String clientId, int ccaEffKid)
    {
        LogUtil.logEntry("");

        OidcParam.OidcAuthzAuReqUrl reqUrl;

        if (Util.isNotEmpty(oidcParam.options.targetUrlPrefix))  // プリロード処理行った場合
        {
            // プリロード処理にてassertion(引数：eff_kid) は生成済み
            reqUrl = this.oidcParam.buildAuthzUrl(clientId);
        } else  // プリロード処理行っていない場合 (引数：username) ＝　assertion生成
        {
            reqUrl = this.oidcParam.buildAuthzUrlWithRequestObject(clientId, ccaEffKid);
        }

        LogUtil.logDebug("");
        return reqUrl;
    }

    /**
     * Sends a HEAD request with a 2-second connect timeout and a 1-second read timeout. Any HTTP
     * status, including 404 or 500, counts as connected. A -1 response code or any exception
     * counts as disconnected.
     */
    private boolean isNetworkConnect(String uriKey)
    {
        LogUtil.logEntry("");

        boolean isNetworkConnect = true;
        HttpURLConnection httpURLConnection = null;

        try
        {
            URL url = new URL(getConnectCheckUrl(uriKey));
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(2000); // 2,000 msec = 2 sec
            httpURLConnection.setReadTimeout(1000);    // 1,000 msec = 1 sec
            httpURLConnection.setRequestMethod("HEAD");
            httpURLConnection.setDoOutput(false);
            // Input and output are both turned off, since only the status code is read.
            httpURLConnection.setDoInput(false);

            httpURLConnection.connect();

            int responseCode = httpURLConnection.getResponseCode();
            // 応答コードが取得できれば接続ありとみなす
            if (responseCode != -1)
            {
                LogUtil.logDebug("true responseCode=" + responseCode);
                isNetworkConnect = true;
            } else
            {
                LogUtil.logDebug("");
                isNetworkConnect = false;
            }
        } catch (Exception e)
        {
            LogUtil.logDebug("false " + e.getMessage());
            isNetworkConnect = false;
        } finally
        {
            // The connection is disconnected in finally, whatever the outcome.
            if (null != httpURLConnection)
            {
                LogUtil.logInfo("HttpURLConnection is closed");
                httpURLConnection.disconnect();
            }
        }

        return isNetworkConnect;
    }

    /**
     * Looks up uriKey in OidcConstants.latestVersionUrls and uses the fixed fallback address only
     * when the lookup returns null.
     */
    private String getConnectCheckUrl(String uriKey)
    {
        Object url = Util.lookupServerEnv(OidcConstants.latestVersionUrls, uriKey);
        return url == null ? "https://updates.example/res/resources/Android/latest_version.json" : String.valueOf(url);
    }

    /**
     * Turns the asynchronous mobile-network connect into a blocking call. The CountDownLatch of 1
     * is released by the callback. One-element arrays carry values out of the lambda because
     * captured locals must be effectively final.
     */
    private AsyncResult getMdnByIp(Context context)
    {
        LogUtil.logEntry("");

        final CountDownLatch latch = new CountDownLatch(1);
        final boolean[] isMobileConnection = {false};
        final AsyncResult[] result = {null};

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final MobileConnection mc = MobileConnectionFactory.create(cm);
        mc.connect((connected) ->
        {
            LogUtil.logEntry("isMobileConnection=" + connected);
            isMobileConnection[0] = connected;
            if (connected)
            {
                AuthenticationState authenticationState;

                // Cancellation is checked inside the callback, so a cancel that arrives while
                // connecting skips the MDN request and returns loginCancelled57.
                synchronized (this.mLockAuthenticationState)
                {
                    authenticationState = getAuthenticationState();
                }

                if (AuthenticationState.CANCELING == authenticationState)
                {
                    result[0] = ResultConstants.loginCancelled57;
                } else
                {
                    result[0] = SecureWrapper.getInstance().getMdnByIp(mc.getNetwork()).result;
                }
            } else
            {
                // Failing to get a mobile network is reported as serverConnectFailed00.
                result[0] = ResultConstants.serverConnectFailed00;
            }
            latch.countDown();
            LogUtil.logDebug("");
        });

        try
        {
            // await has no timeout, so the caller waits until connect calls back.
            latch.await();
            // The network is released only when the connection succeeded, whether the wait ends
            // normally or by interruption.
            if (isMobileConnection[0])
            {
                mc.release();
            }
        } catch (InterruptedException ex)
        {
            ex.printStackTrace();
            LogUtil.logWarning("InterruptedException");
            if (isMobileConnection[0])
            {
                mc.release();
            }
        }

        LogUtil.logDebug("");
        return result[0];
    }

    /**
     * Not synchronized; callers hold mLockPrepare.
     */
    public Boolean getIsPrepared()
    {
        return this.mIsPrepared;
    }

    public void setIsPrepared(Boolean isPrepared)
    {
        this.mIsPrepared = isPrepared;
        LogUtil.logVerbose("setIsPrepared : " + this.mIsPrepared);
    }

    public Boolean getIsResumeSkipped()
    {
        return this.mIsResumeSkipped;
    }

    public void setIsResumeSkipped(Boolean isSkip)
    {
        this.mIsResumeSkipped = isSkip;
        LogUtil.logVerbose("setIsResumeSkipped : " + this.mIsResumeSkipped);
    }

    /**
     * Not synchronized; callers hold mLockAuthenticationState.
     */
    public AuthenticationState getAuthenticationState()
    {
        return this.mAuthenticationState;
    }

    public void setAuthenticationState(AuthenticationState state)
    {
        this.mAuthenticationState = state;
        LogUtil.logVerbose("setAuthenticationState : " + this.mAuthenticationState);
    }

    /**
     * With CLEAR_TOP and SINGLE_TOP, Android delivers this intent to the running
     * OidcCustomTabsActivity instead of creating a new one. The finish extra marks the intent as a
     * close request. A null oidcParam or activity ends the flow with asyncSystemError00.
     */
    public void cancelCustomTabs()
    {
        LogUtil.logEntry("");

        try
        {
            Intent intent = new Intent();
            intent.setData(Uri.parse(""));
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("com.lanretix.android.lola.oidcCustomTabsFinish", true);
            intent.setClassName(this.oidcParam.activity.getPackageName(), OidcCustomTabsActivity.class.getName());
            getOidcParam().activity.startActivity(intent);
            LogUtil.logVerbose("startActivity(OidcCustomTabsActivity)");
        } catch (NullPointerException e)
        {
            LogUtil.logWarning("oidcParam.activity is null");
            finishFailed(new OidcFailureResult(ResultConstants.asyncSystemError00));
        }

        LogUtil.logDebug("");
    }

    /**
     * Brings the existing OidcWebViewActivity to the top through the same flags, without any
     * extra. A null oidcParam or activity ends the flow with asyncSystemError00.
     */
    public void cancelWebView()
    {
        LogUtil.logEntry("");

        try
        {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setClassName(this.oidcParam.activity.getPackageName(), OidcWebViewActivity.class.getName());
            getOidcParam().activity.startActivity(intent);
            LogUtil.logVerbose("startActivity(OidcWebViewActivity)");
        } catch (NullPointerException e)
        {
            LogUtil.logWarning("oidcParam.activity is null");
            finishFailed(new OidcFailureResult(ResultConstants.asyncSystemError00));
        }

        LogUtil.logDebug("");
    }

    /**
     * error and errorDescription are set only for the error-parameter branch of
     * finishAuthentication; every other failure leaves them null.
     */
    public static class OidcFailureResult
    {
        public AsyncResult result;
        public String error;
        public String errorDescription;

        OidcFailureResult(AsyncResult result)
        {
            this(result, null, null);
        }

        OidcFailureResult(AsyncResult result, String error, String errorDescription)
        {
            this.result = result;
            this.error = error;
            this.errorDescription = errorDescription;
        }
    }

    /**
     * Returns null after any finishFailed, until startAuthentication or initOidcParam runs again.
     */
    public OidcParam getOidcParam()
    {
        return this.oidcParam;
    }

    /**
     * This class only sets INIT, when Custom Tabs launches; WAIT_CANCEL is reached only through
     * setResumeState.
     */
    enum ResumeState
    {
        INIT,
        WAIT_CANCEL
    }

    ResumeState resumeState = ResumeState.INIT;
    ResumeState getResumeState(){return this.resumeState;}
    void setResumeState(ResumeState state){this.resumeState = state;}

     /**
      * Returns true only for two specific error_description values; a missing value or any other
      * value returns false. uri must not be null, because it is logged first.
      */
     boolean isRetryRequired(Uri uri)
    {
        LogUtil.logEntry("uri=" + uri.toString());

        boolean retryRequired = false;

        {
            String errorDescription = uri.getQueryParameter("error_description");

            if (Util.isNotEmpty(errorDescription))
            {
                if ("HNY50001".equals(errorDescription))
                {
                    retryRequired = true;
                } else if ("HNY50101".equals(errorDescription))
                {
                    retryRequired = true;
                }
            }
        }

        LogUtil.logDebug("retryRequired=" + retryRequired);
        return retryRequired;
    }

    /**
     * Custom Tabs表示中のアクティビティのライフサイクルを監視する
     */
    class ActivitySpyForOidc implements Application.ActivityLifecycleCallbacks
    {

        private final Activity activity;

        ActivitySpyForOidc(Activity activity)
        {
            this.activity = activity;
        }

        /**
         * Registering on the Application lets the spy see lifecycle events of every activity in
         * the app, not just this one.
         */
        void register()
        {
            LogUtil.logEntry("");

            this.activity.getApplication().registerActivityLifecycleCallbacks(this);

            LogUtil.logDebug("");
        }

        /**
         * Also sets the outer activitySpy to null, so the null checks in the finish and cancel
         * methods skip a second unregister.
         */
        void unregister()
        {
            LogUtil.logEntry("");

            this.activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            activitySpy = null;

            LogUtil.logDebug("");
        }

        /**
         * Creation of either redirect receiver activity means the browser returned a result. The
         * spy stops there, so later destruction of OidcCustomTabsActivity is no longer treated as
         * a cancel.
         */
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle)
        {
            LogUtil.logEntry("activity = " + activity.getClass().getSimpleName());

            if (activity instanceof AppLinksReceiveActivity
                    || activity instanceof CustomURLSchemeReceiveActivity)
            {
                this.unregister();
            }

            LogUtil.logDebug("");
        }

        @Override
        public void onActivityStarted(Activity activity)
        {
        }

        @Override
        public void onActivityResumed(Activity activity)
        {
        }

        @Override
        public void onActivityPaused(Activity activity)
        {
        }

        @Override
        public void onActivityStopped(Activity activity)
        {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle)
        {
        }

        /**
         * If OidcCustomTabsActivity is destroyed while the spy is still registered, no receiver
         * activity was created first, so the flow ends with loginCancelled06.
         */
        @Override
        public void onActivityDestroyed(Activity activity)
        {
            LogUtil.logEntry("activity = " + activity.getClass().getSimpleName());

            if (activity instanceof OidcCustomTabsActivity)
            {
                cancelAuthenticationForced();
            }

            LogUtil.logDebug("");
        }
    }

}
