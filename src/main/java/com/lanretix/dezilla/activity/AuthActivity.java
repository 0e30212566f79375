/*
 * Drives a sign-in and data-loading sequence and hands its outcome back to the starting screen
 * through setResult. Depending on intent extras, onCreate runs a WebView logout, fetches the main
 * page directly, or starts a token flow through LOLaKppHelper. That flow's callbacks load a login
 * URL in the WebView, and reaching the done URL leads to the main page request. A parsed main page
 * then passes through an optional update worker, a version XML check, web data download and
 * extraction, and error text loading before finishWithResponse returns it. Failures replace the
 * layout_error container with an error fragment and set errorShown, which createResultIntent
 * reports to the caller.
 */
package com.lanretix.dezilla.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lanretix.android.lola.auIdLoginLOLa;
import com.lanretix.dezilla.DezillaApplication;
import com.lanretix.dezilla.common.CookieUtils;
import com.lanretix.dezilla.common.CpsMaintenanceUtil;
import com.lanretix.dezilla.common.DateUtil;
import com.lanretix.dezilla.common.FileUtil;
import com.lanretix.dezilla.common.LOLaErrorUtil;
import com.lanretix.dezilla.common.LOLaKppHelper;
import com.lanretix.dezilla.common.LogUtil;
import com.lanretix.dezilla.common.NetworkUtils;
import com.lanretix.dezilla.common.PreferenceUtil;
import com.lanretix.dezilla.http.base.JsoupHelper;
import com.lanretix.dezilla.http.file.ErrorTextFile;
import com.lanretix.dezilla.http.file.WebPage;
import com.lanretix.dezilla.http.html.MainResponse;
import com.lanretix.dezilla.http.html.VerifyResponse;
import com.lanretix.dezilla.http.kompas.VersionResponse;
import com.lanretix.dezilla.worker.UpdateXmlWorker;
import com.lanretix.povodata.R;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.nodes.Document;

/**
 * 認証を行うActivity
 */
public class AuthActivity extends BaseActivity {

    /**
     * Filled by ButterKnife.bind in onCreate, so these views are null until setContentView and
     * bind have run; the progress, error and WebView helpers below depend on that order.
     */
    @BindView(R.id.progress)
    View mProgressView;
    @BindView(R.id.waitMessage)
    TextView mWaitMessageView;
    @BindView(R.id.layout_error)
    View mErrorLayout;
    /**
     * Shared by the login client installed in loadLoginUrl and the logout client installed in
     * startLogout; it is made visible only for login and hidden again in onLoginSucceeded.
     */
    @BindView(R.id.webview)
    WebView mWebView;

    /**
     * Created when the activity is constructed, so it posts to the main looper; extractAssetsWeb
     * uses it to show its error from a WebPage listener.
     */
    private Handler uiHandler = new Handler();

    /**
     * Makes finishLogout run its body once, since the end-page callbacks and the 15-second timeout
     * can each call it.
     */
    private boolean logoutDone = false;
    /**
     * Holds the logout timeout posted in startLogout. onDestroy clears it and sets it to null,
     * which is why onLoginSucceeded checks for null before clearing it.
     */
    private Handler timeoutHandler = new Handler();

    /**
     * Set to true by every error-display method and never reset here, so createResultIntent
     * reports true even when a retry later succeeds.
     */
    private boolean errorShown = false;

    /**
     * True from the moment requestAuthentication hands control to the library until oidcCallback
     * answers or a synchronous failure is seen; onDestroy uses it to call cancelInForeground.
     */
    private boolean authInProgress = false;

    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

        @Override
        public void onActivityStarted(Activity activity) {}

        @Override
        public void onActivityResumed(Activity activity) {}

        @Override
        public void onActivityPaused(Activity activity) {}

        @Override
        public void onActivityStopped(Activity activity) {}

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

        @Override
        public void onActivityDestroyed(Activity activity) {}
    };

    /**
     * Receives the result of the main page request made in requestMainPage. A usable page leads to
     * the update worker check and then either prepareWebPages or the version XML request; other
     * outcomes end on an error or maintenance screen.
     */
    private JsoupHelper.Listener mainPageListener = new JsoupHelper.Listener() {
        @Override
        public void onFailure(final String serverDate, final String statusCode) {
            // The response can arrive after finish() has been called, so the screen change is
            // skipped.
            if (isFinishing()) {
                return;
            }
            // Footer type 2 is the value that onErrorAction and handleErrorResult turn into result
            // 102 and finish.
            showErrorWithKey(9, 2, null, "mainHtmlErrs", statusCode);
        }

        @Override
        public void onSuccess(final String url, final Document doc, final String serverDate) {
            if (isFinishing()) {
                return;
            }

            LogUtil.logInfo("AuthActivity", "Log check: Main HTML : obtain response.");
            // When the returned URL contains the login page address, the response is treated as a
            // sign-in failure and the auth error screen is shown instead of parsing the page.
            if (url.contains("https://login.portal.example/net/vwc/cca_lg_eu_nets/login")) {
                LogUtil.logInfo("AuthActivity", "Log check: Main HTML : redirect to login page. show auth error screen.");
                LogUtil.logInfo("AuthActivity", "getMainPage error! url" + url);
                showAuthError();
                return;
            }

            MainResponse response = new MainResponse(doc, serverDate);
            LogUtil.logDebug("AuthActivity", "requestMainResponse in AuthActivity response.sorry=" + response.sorry);
            //申し訳ない画面対応
            if (response.maintenance || response.sorry) {
                LogUtil.logInfo("AuthActivity", "Log check: Main HTML : show maintenance. maintenance=" +
                        response.maintenance + ", sorry=" + response.sorry);
                // The maintenance screen is shown and the time is saved. requestMainPage,
                // requestAuthentication and startAuthFlow all consult
                // CpsMaintenanceUtil.wasMaintenanceDoneToday before doing network work.
                showMaintenance();

                CpsMaintenanceUtil.saveMaintenanceTime(getApplicationContext());

                return;
            }

            // Only a page that both lacks line data and does not carry noLineWarning is an error.
            // With noLineWarning false and an empty list, error type 10 is shown. With
            // noLineWarning true and an empty list, the flow continues and stores an empty set of
            // lines.
            if (!response.noLineWarning && response.getAllLines().isEmpty()) {
                LogUtil.logInfo("AuthActivity", "Log check: Main HTML : response does not have line info. show system error. ");
                showErrorWithKey(10, 2,
                        null, "mainHtmlErrs", "systemerror");
                return;
            }

            LogUtil.logInfo("AuthActivity", "Log check: Main HTML : finish obtaining information.");

            // The lines are stored before the update, version and web data steps run, so they are
            // saved even if one of those steps later ends on an error.
            PreferenceUtil.setAllLinesHash(getApplicationContext(), response.getAllLines());

            //UpdateXml実行
            boolean enableGetUpdateXml = false;
            // The flag stays false only when there is no intent. A present intent without the
            // extra defaults to true.
            if (getIntent() != null) {
                enableGetUpdateXml = getIntent().getBooleanExtra("extra_get_update_xml", true);
            }
            // The worker is enqueued only when the flag is set and the stored limit is not in the
            // future. For example, a limit one second before now enqueues it, while a limit an
            // hour ahead skips it.
            long updateXmlLimit = PreferenceUtil.getUpdateXmlLimitTime(getApplicationContext());
            if (enableGetUpdateXml && updateXmlLimit <= System.currentTimeMillis()) {
                UpdateXmlWorker.enqueue(getApplicationContext());
            } else {
                LogUtil.logDebug("AuthActivity", "Log check: UpdateXml : unnecessary. ");
            }

            //バージョンチェック
            if (AuthActivity.isVersionCheckedToday(getApplicationContext()) && !TextUtils.isEmpty(
                    PreferenceUtil.getDuplicateVersionResponseXml(getApplicationContext()))) {
                // Reached only when the stored check date matches today and cached version XML is
                // non-empty. A null or empty cache forces a new request even on the same day.
                LogUtil.logInfo("AuthActivity", "Log check: DuplicateVersionXML : unnecessary. ");
                prepareWebPages(response);
            } else {
                requestDuplicateVersionXml(response);
            }
        }
    };

    /**
     * Callback for getRefreshAuthToken, started from refreshAuthToken. Success loads the login
     * URL, and failure either restarts authentication or shows an error whose retry depends on the
     * code.
     */
    private auIdLoginLOLa.AuthTokenCallback refreshTokenCallback = new auIdLoginLOLa.AuthTokenCallback() {
        @Override
        public void onTokenReceived(String accessToken, long expiresIn, String idToken, String auoneToken, String loginUrl) {
            LogUtil.logDebug("AuthActivity", "refreshAuthToken.onSuccess");
            if (isFinishing()) {
                return;
            }
            Context applicationContext = getApplicationContext();

            // Cookie保存
            boolean result = LOLaKppHelper.obtain(applicationContext).storeTokens(accessToken, idToken, auoneToken, loginUrl);
            // If the tokens cannot be stored, no login URL is loaded and error type 10 with footer
            // 2 is shown.
            if (result) {
                Uri.Builder uriBuilder = Uri.parse(loginUrl).buildUpon();
                uriBuilder.appendQueryParameter("done", "https://token.login.portal.example/res/vtktloaded");
                uriBuilder.appendQueryParameter("ccalg", "true");
                loadLoginUrl(uriBuilder.build().toString());
            } else {
                showErrorFragment(10, 2, null);
            }
        }

        @Override
        public void onResult(auIdLoginLOLa.Result result) {
            LogUtil.logError("AuthActivity", "refreshAuthToken.onFailure:" + result.getCode());
            if (isFinishing()) {
                return;
            }

            LOLaErrorUtil errorUtil = new LOLaErrorUtil(getApplicationContext(), result);
            // Codes 52 and 55 delete the stored helper data first. Code 52 then restarts with
            // requestAuthentication, and 55 shows an error with fromKind 2, whose retry also calls
            // requestAuthentication. Code 56 restarts without deleting. Any other code shows an
            // error with fromKind 3, whose retry calls refreshAuthToken again.
            switch (result.getCode()) {
                case 52:
                    LOLaKppHelper.obtain(getApplicationContext()).deleteData(getApplicationContext());
                    requestAuthentication();
                    break;
                case 55:
                    LOLaKppHelper.obtain(getApplicationContext()).deleteData(getApplicationContext());
                    showLolaError(errorUtil, 2);
                    break;
                case 56:
                    requestAuthentication();
                    break;
                default:
                    showLolaError(errorUtil, 3);
            }
        }
    };

    /**
     * Callback for getAuthToken, which runs after the OIDC redirect. Success mirrors
     * refreshTokenCallback, but every failure shows an error with fromKind 2, and only code 55
     * deletes stored data first.
     */
    private auIdLoginLOLa.AuthTokenCallback authTokenCallback = new auIdLoginLOLa.AuthTokenCallback() {
        @Override
        public void onTokenReceived(String accessToken, long expiresIn, String idToken, String auoneToken, String loginUrl) {
            LogUtil.logDebug("AuthActivity", "getAuthToken.onSuccess");
            if (isFinishing()) {
                return;
            }
            Context applicationContext = getApplicationContext();

            // Cookie保存
            boolean result = LOLaKppHelper.obtain(applicationContext).storeTokens(accessToken, idToken, auoneToken, loginUrl);
            if (result) {
                LogUtil.logInfo("AuthActivity", "aSTaCore KPP : astResult: accessToken obtained.");
                LogUtil.logInfo("AuthActivity", "Log check: Kantan Login : obtain login URL.");

                Uri.Builder uriBuilder = Uri.parse(loginUrl).buildUpon();
                uriBuilder.appendQueryParameter("done", "https://token.login.portal.example/res/vtktloaded");
                uriBuilder.appendQueryParameter("ccalg", "true");
                loadLoginUrl(uriBuilder.build().toString());
            } else {
                showErrorFragment(10, 2, null);
            }
        }

        @Override
        public void onResult(auIdLoginLOLa.Result result) {
            LogUtil.logError("AuthActivity", "getAuthToken.onFailure:" + result.getCode());
            if (isFinishing()) {
                return;
            }
            // セッション情報削除
            if (result.getCode() == 55) {
                LOLaKppHelper.obtain(getApplicationContext()).deleteData(getApplicationContext());
            }
            // 画面表示
            LOLaErrorUtil errorUtil = new LOLaErrorUtil(getApplicationContext(), result);
            showLolaError(errorUtil, 2);
        }
    };


    /**
     * Callback for the authentication request started in requestAuthentication. A redirect moves
     * on to getAuthToken, and a failure is mapped to a result, a silent return or an error screen.
     */
    private auIdLoginLOLa.OidcCallback oidcCallback = new auIdLoginLOLa.OidcCallback() {
        @Override
        public void onRedirect(Uri uri) {
            LogUtil.logDebug("AuthActivity", "requestAuthentication.onSuccess");
            // Cleared before the finishing check so that onDestroy does not cancel a flow that has
            // already reported back.
            authInProgress = false;

            if (isFinishing()) {
                return;
            }

            getAuthToken();
        }

        @Override
        public void onResult(auIdLoginLOLa.Result authResult) {
            LogUtil.logError("AuthActivity", "requestAuthentication.onFailure:" + authResult.getCode());
            LogUtil.logError("AuthActivity", "requestAuthentication.onFailure:" + authResult.getMessage());
            authInProgress = false;

            if (isFinishing()) {
                return;
            }

            LOLaErrorUtil errorUtil = new LOLaErrorUtil(getApplicationContext(), authResult);
            // Code 54 ends with result 103 and no error screen. Code 55 deletes stored data before
            // the error. Code 57 returns without changing the screen. Any other code shows the
            // error with fromKind 2.
            switch (authResult.getCode()) {
                case 54:
                    setResult(103);
                    finish();
                    return;
                case 55:
                    LOLaKppHelper.obtain(getApplicationContext()).deleteData(getApplicationContext());
                    showLolaError(errorUtil, 2);
                    return;
                case 57:
                    // エラー表示なし
                    return;
                default:
                    showLolaError(errorUtil, 2);
            }
        }
    };

    /**
     * メインページを取得する
     */
    private void requestMainPage(boolean getOnly) {
        // With the check disabled, the activity returns RESULT_OK at once and adds no
        // extra_response to the result.
        if (!PreferenceUtil.isCpsCheckEnabled(this)) {
            setResult(Activity.RESULT_OK, createResultIntent());
            finish();
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(this)) {
            //ネットワークに接続できない
            showErrorFragment(1, 1, null);
            return;
        }

        // extra_get_only and the getOnly parameter differ. The extra decides whether a missing
        // VTKT cookie ends with result 101, while getOnly (extra_refresh from onCreate or
        // onErrorAction, false after login or ticket verify) picks the URL. On the auth path an
        // empty VTKT is still sent.
        boolean reqOnly = getIntent().getBooleanExtra("extra_get_only", false);
        String vtkt = CookieUtils.getVtktCookie();
        if (reqOnly && TextUtils.isEmpty(vtkt)) {
            LogUtil.logInfo("AuthActivity", "Log check: Main HTML : VTKT is null.");
            setResult(101, createResultIntent());
            finish();
            return;
        }

        if (CpsMaintenanceUtil.wasMaintenanceDoneToday(getApplicationContext())) {
            LogUtil.logInfo("AuthActivity", "Log check: Main HTML : show maintenance in maintenance time.");
            showMaintenance();
            return;
        }

        // The spinner stays up until mainPageListener reaches an error display or the activity
        // finishes.
        setProgressVisible(true);
        LogUtil.logInfo("AuthActivity", "Log check: Main HTML : request main HTML.");
        String url = getOnly ? "https://data.portal.example/main/RefreshDataAfterReservationLight"
                : "https://data.portal.example/main/LightMainPage";
        JsoupHelper.getInstance().getWithCookie(getApplicationContext(), getOnly, url, vtkt, mainPageListener);
    }

    /**
     * A stored refresh token counts as an existing session. startAuthFlow uses this to choose
     * between full authentication and ticket verify or token refresh.
     */
    private boolean hasKppSession() {
        return LOLaKppHelper.obtain(getApplicationContext()).hasRefreshToken();
    }

    /**
     * 認証初回処理
     */
    private void requestAuthentication() {
        LogUtil.logDebug("AuthActivity", "getRequestAuthentication");

        // During a maintenance period this path shows error type 3 rather than the maintenance
        // fragment that requestMainPage uses.
        if (CpsMaintenanceUtil.wasMaintenanceDoneToday(getApplicationContext())) {
            LogUtil.logInfo("AuthActivity", "Log check: Kantan Login : show maintenance in maintenance time.");
            showErrorFragment(3, 2, null);
            return;
        }

        // refreshCheck has already shown its own error with fromKind 4 when it fails, so this
        // method only stops here.
        if (!refreshCheck()) return;

        // 認証処理中
        authInProgress = true;
        // The flag is set before the call so that onDestroy can cancel an authentication still
        // running. A failure reported synchronously clears it again and shows the error; otherwise
        // oidcCallback carries the outcome.
        auIdLoginLOLa.Result result = LOLaKppHelper.obtain(getApplicationContext()).requestAuthentication(this, oidcCallback);
        LOLaErrorUtil errorUtil = new LOLaErrorUtil(getApplicationContext(), result);
        if (errorUtil.hasAnyEffect()) {
            // 失敗
            authInProgress = false;
            LogUtil.logError("AuthActivity", "requestAuthentication.result:" + result.getCode());
            showLolaError(errorUtil, 2);
        }
    }

    /**
     * KantanLoginチェックから認証を開始する
     */
    private void startAuthFlow() {
        // Checks run in order: maintenance, network, library initialization, stored session, then
        // cookies. The first one that fails decides the screen or the next request.
        if (CpsMaintenanceUtil.wasMaintenanceDoneToday(getApplicationContext())) {
            LogUtil.logInfo("AuthActivity", "Log check: Ticket Confirm : show maintenance in maintenance time.");
            showErrorFragment(3, 2, null);
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            // This flag makes onErrorAction rerun startAuthFlow for footer 1 instead of
            // requestMainPage.
            Bundle bundle = new Bundle();
            bundle.putBoolean("extra_is_version_check", true);
            showErrorFragment(1, 1, bundle);
            return;
        }
        if (!refreshCheck()) return;

        if (!hasKppSession()) {
            requestAuthentication();
            return;
        }
        String ccadast = CookieUtils.getCcadastCookie();
        String vtkt = CookieUtils.getVtktCookie();
        // Only whether each cookie is present is logged, not its value.
        LogUtil.logDebug("AuthActivity", "ccadast:" + (TextUtils.isEmpty(ccadast) ? "empty" : "present"));
        LogUtil.logDebug("AuthActivity", "vtkt:" + (TextUtils.isEmpty(vtkt) ? "empty" : "present"));
        // Ticket verify needs both cookies. If either is empty, for example a VTKT with no
        // CCADAST, the flow goes straight to refreshAuthToken.
        if (!TextUtils.isEmpty(ccadast) && !TextUtils.isEmpty(vtkt)) {
            requestTicketVerify(ccadast);
            return;
        }
        refreshAuthToken();
    }

    /**
     * セッション情報からログインURLを取得する
     */
    private void getAuthToken() {
        // Called from oidcCallback.onRedirect. A synchronous error result shows the error with
        // fromKind 2, and success continues in authTokenCallback.
        auIdLoginLOLa.Result result = LOLaKppHelper.obtain(getApplicationContext()).getAuthToken(authTokenCallback);
        LOLaErrorUtil errorUtil = new LOLaErrorUtil(getApplicationContext(), result);
        if (errorUtil.hasAnyEffect()) {
            LogUtil.logError("AuthActivity", "getAuthToken.result:" + result.getCode());
            showLolaError(errorUtil, 2);
        }
    }

    /**
     * チケットの確認を行う
     */
    private void requestTicketVerify(String ccadast) {
        // Only the CCADAST cookie is sent to the verify endpoint.
        Map<String, String> cookies = new HashMap<>();
        cookies.put("CCADAST", ccadast);
        LogUtil.logInfo("AuthActivity", "Log check: Ticket Confirm: request ticket confirm.");
        JsoupHelper.getInstance().requestVerify(getApplicationContext(), "https://data.portal.example/ticket/verify",
                cookies, new JsoupHelper.Listener() {
                    @Override
                    public void onFailure(final String serverDate, final String statusCode) {
                        // A failed verify request is not shown to the user; it falls back to
                        // refreshing the token.
                        if (isFinishing()) {
                            return;
                        }
                        refreshAuthToken();
                    }

                    @Override
                    public void onSuccess(final String url, final Document document, final String serverDate) {
                        LogUtil.logInfo("AuthActivity", "Log check: Ticket Confirm: obtain response.");
                        if (isFinishing()) {
                            return;
                        }
                        VerifyResponse verifyResponse = new VerifyResponse(document);
                        // An ok response goes straight to the full main page. A non-ok response
                        // without any maintenance, sorry or unavailable flag falls back to
                        // refreshAuthToken. Any of those flags shows the verifyErrs/maintenance
                        // error and saves the maintenance time.
                        if (verifyResponse.ok) {
                            LogUtil.logInfo("AuthActivity", "Log check: Ticket Confirm: confirm is succeeded.");
                            requestMainPage(false);
                            return;
                        }
                        if (!verifyResponse.maintenance && !verifyResponse.sorry && !verifyResponse.unavailable) {
                            refreshAuthToken();
                            return;
                        }
                        LogUtil.logInfo("AuthActivity", "Log check: Ticket Confirm: show maintenance. maintenance="
                                + verifyResponse.maintenance + ", sorry=" + verifyResponse.sorry
                                + ", result=" + verifyResponse.bodyText);
                        Bundle bundle = new Bundle();
                        showErrorWithKey(10, 2, bundle, "verifyErrs", "maintenance");
                        CpsMaintenanceUtil.saveMaintenanceTime(getApplicationContext());
                    }
                });
    }

    /**
     * Builds the base result for every exit that passes one: RESULT_OK after login or main page,
     * and 101 for a missing VTKT. The caller's extra_user_data bundle is returned when present,
     * and extra_is_show_error is always added.
     */
    private Intent createResultIntent() {
        Intent intent = new Intent();
        // ログイン情報
        if (getIntent() != null && getIntent().getBundleExtra("extra_user_data") != null) {
            intent.putExtra("extra_user_data", getIntent().getBundleExtra("extra_user_data"));
        }
        intent.putExtra("extra_is_show_error", errorShown);
        return intent;
    }

    /**
     * Webデータの準備を行う
     */
    private void prepareWebPages(MainResponse response) {
        // ダウンロード中かどうか
        if (WebPage.isWebPageUpdateAvailable(getApplicationContext())) {
            // When a web page update is available, the wait message is shown and a download
            // starts. Extraction continues whatever result value the download reports.
            showWaitMessage(R.string.progress_message_wait_download);
            WebPage.downloadWebPage(getApplicationContext(), new WebPage.Listener() {
                @Override
                public void onResult(int result) {
                    extractAssetsWeb(response);
                }
            });
            return;
        }
        // With no update pending, the method moves straight to asset extraction on the same
        // thread.
        extractAssetsWeb(response);
    }

    /**
     * assetsからWebデータを解凍する
     */
    private void extractAssetsWeb(MainResponse response) {
        // assetsのWebデータの有無を確認
        if (WebPage.isAssetUpdateNeeded(getApplicationContext())) {
            // Asset extraction must report RESULT_OK to continue. Any other result shows a type 5
            // error with a cancel option instead of finishing.
            showWaitMessage(R.string.progress_message_wait_download);
            WebPage.extractAssetsWebPage(getApplicationContext(), new WebPage.Listener() {
                @Override
                public void onResult(int result) {
                    // Stops once the activity is destroyed; a result that arrives while it is only
                    // finishing still goes on.
                    if (isDestroyed()) {
                        return;
                    }
                    if (result == WebPage.RESULT_OK) {
                        extractDownloadedWeb(response, true);
                        return;
                    }
                    LogUtil.logDebug("AuthActivity", "extractAssetsWeb#onResponse false");
                    // Posted through uiHandler so the fragment transaction and view changes run on
                    // the main looper, whatever thread delivers the result.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showErrorWithMessage(5, 2, null,
                                    getString(R.string.error_web_zip_title), getString(R.string.error_web_zip_message), true);
                        }
                    });
                }
            });
            return;
        }
        // Passing false means no assets were extracted, which lets extractDownloadedWeb skip the
        // error XML load when it has nothing else to do.
        extractDownloadedWeb(response, false);
    }

    /**
     * ダウンロードしたWebデータを解凍してファイルを展開する
     *
     * @param response メインページのResponse
     * @param fromAssets assetsから展開したかどうか
     */
    private void extractDownloadedWeb(MainResponse response, boolean fromAssets) {
        // ダウンロードしたwebデータを解凍する
        if (WebPage.isDownloadedUpdateReady(getApplicationContext())) {
            // When a downloaded update is ready, it is extracted and the error XML is reloaded
            // whatever the result. Otherwise the error XML is reloaded only after an asset
            // extraction. With neither, for example no asset or download update, the response is
            // returned without touching the error texts.
            showWaitMessage(R.string.progress_message_wait_download);
            LogUtil.logDebug("AuthActivity", "extractDownLoadedWeb");
            WebPage.extractDownloadedWebPage(getApplicationContext(), new WebPage.Listener() {
                @Override
                public void onResult(int result) {
                    loadErrorXmlThenFinish(response);
                }
            });
            return;
        }
        if (fromAssets) {
            loadErrorXmlThenFinish(response);
            return;
        }
        finishWithResponse(response);
    }

    /**
     * バージョンチェックを行う。
     */
    private void requestDuplicateVersionXml(MainResponse response) {
        // Fetches the version XML and stores the parsed response, its raw text and the check time,
        // then continues to prepareWebPages. These stored values are what let mainPageListener
        // skip this request later the same day.
        LogUtil.logDebug("AuthActivity", "Log check: DuplicateVersionXML: request duplicate version xml.");

        JsoupHelper.getInstance().fetchDocument(getApplicationContext(),
                "https://config.portal.example/povoapp/setting/" + "duplicateTableVersion.xml", new JsoupHelper.Listener() {
                    @Override
                    public void onSuccess(final String url, final Document document, final String serverDate) {
                        LogUtil.logDebug("AuthActivity", "Log check: DuplicateVersionXML: obtain response.");
                        if (isFinishing()) {
                            return;
                        }

                        VersionResponse versionResponse = new VersionResponse(document);
                        PreferenceUtil.setDuplicateVersionResponse(getApplicationContext(), versionResponse);
                        // A null document stores null XML, and TextUtils.isEmpty(null) is true, so
                        // the next main page response requests the XML again even on the same day.
                        if (document == null) {
                            PreferenceUtil.setDuplicateVersionResponseXml(getApplicationContext(), null);
                        } else {
                            PreferenceUtil.setDuplicateVersionResponseXml(getApplicationContext(), document.toString());
                        }
                        //バージョンチェックした時間を保持する
                        PreferenceUtil.setDuplicateVersionUpdateDate(getApplicationContext(), System.currentTimeMillis());
                        prepareWebPages(response);
                    }

                    @Override
                    public void onFailure(final String serverDate, final String statusCode) {
                        // On failure the cached response is used. With no cache, or a cached zip
                        // version of 0, error type 2 is shown. Otherwise the check time is
                        // stamped, which counts as today's check, and the flow continues with the
                        // older data.
                        VersionResponse versionResponse = PreferenceUtil.getDuplicateVersionResponse(getApplicationContext());
                        if (versionResponse == null || versionResponse.downloadZipFile.zipVersion == 0) {
                            showErrorFragment(2, 2, null);
                        } else {
                            //バージョンチェックした時間を保持する
                            PreferenceUtil.setDuplicateVersionUpdateDate(getApplicationContext(), System.currentTimeMillis());
                            prepareWebPages(response);
                        }
                    }
                });
    }

    /**
     * エラーXMLを読み込んでから完了する
     */
    private void loadErrorXmlThenFinish(MainResponse response) {
        // The HttpError and ResultError maps are replaced only when the document loads. The
        // response is returned in either case, so a missing error file does not block the result.
        FileUtil.loadErrorXmlAsync(getApplicationContext(), new FileUtil.Listener() {
            @Override
            public void onDocumentLoaded(Document document) {
                if (document != null) {
                    LogUtil.logDebug("AuthActivity", "getErrorXml");
                    ErrorTextFile errorTextFile = new ErrorTextFile(document);
                    PreferenceUtil.setErrorTextMap(getApplicationContext(), errorTextFile.httpErrors, "HttpError");
                    PreferenceUtil.setErrorTextMap(getApplicationContext(), errorTextFile.resultErrors, "ResultError");
                }
                finishWithResponse(response);
            }
        });
    }

    /**
     * The response travels back as an intent extra, so MainResponse must be one of the Parcelable
     * or Serializable types that putExtra accepts.
     */
    private void finishWithResponse(MainResponse response) {
        Intent resultIntent = createResultIntent();
        resultIntent.putExtra("extra_response", response);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    private void loadLoginUrl(String loginUrl) {
        LogUtil.logDebug("AuthActivity", "Kantan Login : access to login URL.");

        LogUtil.logDebug("AuthActivity", "login: url=" + (TextUtils.isEmpty(loginUrl) ? "default" : "obtained"));
        // Shows the WebView for the login pages and installs a client that detects the done URL.
        // Each call installs a new client with its own loginHandled flag.
        mWebView.setVisibility(View.VISIBLE);
        mWebView.setWebViewClient(new WebViewClient() {
            // Ensures onLoginSucceeded runs once per client, because the done URL can be seen by
            // more than one of the three callbacks below.
            private boolean loginHandled = false;

            @Override
            public void onPageFinished(WebView view, String url) {
                LogUtil.logDebug("AuthActivity", "onPageFinished: url=" + url);
                // Cookies are flushed on every page event so they reach persistent storage before
                // the flow leaves the WebView.
                CookieManager.getInstance().flush();
                // The done URL may be caught here, in onPageStarted or in
                // shouldOverrideUrlLoading, depending on how it is reached; the first callback to
                // see it wins.
                if (TextUtils.equals(url, "https://token.login.portal.example/res/vtktloaded")) {
                    if (!loginHandled) {
                        loginHandled = true;
                        onLoginSucceeded();
                    }
                    return;
                }
                // The spinner is hidden only when a page other than the done URL finishes;
                // onPageStarted shows it again for the next page.
                setProgressVisible(false);
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                LogUtil.logDebug("AuthActivity", "onPageStarted: url=" + url);
                CookieManager.getInstance().flush();
                setProgressVisible(true);
                if (TextUtils.equals(url, "https://token.login.portal.example/res/vtktloaded")) {
                    if (!loginHandled) {
                        loginHandled = true;
                        onLoginSucceeded();
                    }
                    return;
                }
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                LogUtil.logDebug("AuthActivity", "onReceivedError: errorCode=" + errorCode + ", description="
                        + description + ", failingUrl=" + failingUrl);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogUtil.logDebug("AuthActivity", "shouldOverrideUrlLoading: url=" + url);
                CookieManager.getInstance().flush();
                if (TextUtils.equals(url, "https://token.login.portal.example/res/vtktloaded")) {
                    if (!loginHandled) {
                        loginHandled = true;
                        onLoginSucceeded();
                    }
                    return true;
                }

                // Hosts ending in either login domain stay in the WebView, while other hosts open
                // in an outside activity. For example, "help.portal.example" goes outside and
                // "a.login.portal.example" stays. URLs with no host, or that fail to parse, fall
                // through to the default handling.
                try {
                    URI uri = new URI(url);
                    String hostname = uri.getHost();

                    if (hostname != null
                            && !hostname.endsWith("login.portal.example")
                            && !hostname.endsWith("login.carrier.example")) {
                        // 別ホストの場合は外部ブラウザで表示
                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // NEW_TASK lets the viewer open as its own task, separate from this
                        // activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        return true;
                    }
                } catch (URISyntaxException e) {
                    // nop
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        // An empty login URL falls back to the fixed login page with its target URL parameter.
        String url = !TextUtils.isEmpty(loginUrl) ? loginUrl
                : "https://login.portal.example/net/vwc/cca_lg_eu_nets/login?targeturl=http%3a%2f%2fportal.example%2f%3fspapp%3dlogin";
        mWebView.loadUrl(url);
    }

    /**
     * Runs once per login client, after the done URL is seen. It hides the WebView, drops the
     * lifecycle callbacks and the timeout, and records the login. It then either returns at once
     * for extra_only_login or requests the full main page.
     */
    private void onLoginSucceeded() {
        if (isFinishing()) {
            return;
        }
        mWebView.setVisibility(View.GONE);

        if (getApplication() != null) {
            getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }

        LogUtil.logInfo("AuthActivity", "Log check: Kantan Login : login is succeeded.");
        // The null check covers a call that arrives after onDestroy has set the handler to null.
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
        }

        //ログイン済みであること
        PreferenceUtil.setIsLogin2(getApplicationContext(), true);

        if (getIntent().getBooleanExtra("extra_only_login", false)) {
            //ログインのみの場合はそのまま終了
            setResult(Activity.RESULT_OK, createResultIntent());
            finish();
            return;
        }

        requestMainPage(false);
    }

    /**
     * KantanLogin可否判定
     * 可能の場合は、セッション情報取得が可能とみなす
     */
    private boolean refreshCheck() {
        // KANTAN LOGIN判定
        auIdLoginLOLa.Result result = LOLaKppHelper.obtain(getApplicationContext()).initialize(getApplicationContext());
        // Initializes the helper. On failure it shows an error with fromKind 4, whose retry reruns
        // startAuthFlow, and returns false so the caller stops.
        LOLaErrorUtil errorUtil = new LOLaErrorUtil(getApplicationContext(), result);
        if (errorUtil.hasAnyEffect()) {
            showLolaError(errorUtil, 4);
            return false;
        }
        return true;
    }

    /**
     * セッション情報取得
     */
    private void refreshAuthToken() {
        // Any synchronous error uses fromKind 3, whose retry calls this method again; success
        // continues in refreshTokenCallback.
        if (!refreshCheck()) return;
        auIdLoginLOLa.Result result = LOLaKppHelper.obtain(getApplicationContext()).getRefreshAuthToken(refreshTokenCallback);
        LOLaErrorUtil errorUtil = new LOLaErrorUtil(getApplicationContext(), result);
        if (errorUtil.hasAnyEffect()) {
            // 失敗
            LogUtil.logError("AuthActivity", "refreshAuthToken.result:" + result.getCode());
            showLolaError(errorUtil, 3);
        }
    }

    /**
     * 認証エラーの表示
     */
    private void showAuthError() {
        // Each error method follows the same order: set errorShown, replace the fragment in
        // layout_error, hide the spinner, then show the container. commitAllowingStateLoss lets
        // the commit happen from async callbacks even after the state has been saved.
        errorShown = true;

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.layout_error,
                AuthErrorFragment.newInstance());
        transaction.commitAllowingStateLoss();

        setProgressVisible(false);
        mErrorLayout.setVisibility(View.VISIBLE);
    }

    /**
     * メンテナンス
     */
    private void showMaintenance() {
        // Uses the maintenance fragment rather than ErrorFragment. Only mainPageListener and the
        // maintenance check in requestMainPage come here.
        errorShown = true;

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.layout_error,
                new CpsMaintenanceFragment());
        transaction.commitAllowingStateLoss();

        setProgressVisible(false);
        mErrorLayout.setVisibility(View.VISIBLE);
    }

    /**
     * ErrorFragmentの表示を行う。
     */
    private void showErrorFragment(int type, int footerType, Bundle extra) {
        // The extra bundle is passed to the fragment. The network error in startAuthFlow uses it
        // to carry the version-check flag that onErrorAction reads back.
        errorShown = true;

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.layout_error, ErrorFragment.newInstanceWithUserData(type, footerType, extra));
        transaction.commitAllowingStateLoss();

        setProgressVisible(false);
        mErrorLayout.setVisibility(View.VISIBLE);
    }

    /**
     * ErrorFragmentの表示を行う。
     * メッセージはキーとコードで指定する
     */
    private void showErrorWithKey(int type, int footerType, Bundle extra, String key, String code) {
        // The message is chosen by a key and code pair, such as "mainHtmlErrs" with a status code
        // or "systemerror".
        errorShown = true;

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.layout_error, ErrorFragment.newInstanceWithError(type, footerType, extra, key, code));
        transaction.commitAllowingStateLoss();

        setProgressVisible(false);
        mErrorLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The title and message are given directly as strings, and showCancel is passed on to the
     * fragment. extractAssetsWeb uses this with cancel enabled.
     */
    private void showErrorWithMessage(int type, int footerType, Bundle extra, String title, String message, boolean showCancel) {
        errorShown = true;

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.layout_error, ErrorFragment.newInstanceWithMessage(type, footerType, extra, title, message, showCancel));
        transaction.commitAllowingStateLoss();

        setProgressVisible(false);
        mErrorLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Wrapped in runOnUiThread so it can be called from listener callbacks; on the main thread it
     * runs at once. Both the spinner and the message become visible.
     */
    private void showWaitMessage(final int messageId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWaitMessageView.setText(messageId);
                setProgressAndMessageVisible(true, true);
            }
        });
    }

    /**
     * ログアウトを開始する
     */
    private void startLogout() {
        // Loads the logout URL and finishes when the end page is reached in any of three
        // callbacks. A 15-second timeout is the fallback, and finishLogout runs its body once
        // whichever comes first.
        LogUtil.logDebug("AuthActivity", "startLogout");

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                LogUtil.logDebug("AuthActivity", "onPageFinished: url=" + url);

                if (TextUtils.equals(url, "http://portal.example/?spapp=logout")) {
                    // 終了ページに遷移した場合
                    finishLogout();
                    return;
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                LogUtil.logDebug("AuthActivity", "onPageStarted: url=" + url);

                if (TextUtils.equals(url, "http://portal.example/?spapp=logout")) {
                    // 終了ページに遷移しようとした場合
                    finishLogout();
                    return;
                }
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                LogUtil.logDebug("AuthActivity", "onReceivedError: errorCode=" + errorCode + ", description="
                        + description + ", failingUrl=" + failingUrl);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogUtil.logDebug("AuthActivity", "shouldOverrideUrlLoading: url=" + url);

                if (TextUtils.equals(url, "http://portal.example/?spapp=logout")) {
                    // 終了ページに遷移する場合
                    finishLogout();
                    return true;
                }
                // Unlike the login client, every other URL loads in the WebView itself; nothing is
                // sent to an outside activity.
                return false;
            }
        });
        mWebView.loadUrl("https://login.portal.example/net/vwc/cca_lg_eu_nets/logoutseq?targeturl=http%3a%2f%2fportal.example%2f%3fspapp%3dlogout");

        // 15000 ms is 15 seconds; finishLogout clears this callback when the end page is reached
        // first.
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finishLogout();
            }
        }, 15000L);
    }

    /**
     * ログアウトを完了する
     */
    private void finishLogout() {
        // Stops loading, removes session cookies and finishes. No result is set here, so the
        // caller receives the default RESULT_CANCELED.
        if (isFinishing() || logoutDone) {
            return;
        }
        logoutDone = true;

        timeoutHandler.removeCallbacksAndMessages(null);

        mWebView.stopLoading();

        // Cookie消す
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeSessionCookie();

        // 終了
        finish();
    }

    /**
     * The wait message is always hidden here; only showWaitMessage shows it, together with the
     * spinner.
     */
    private void setProgressVisible(boolean visible) {
        setProgressAndMessageVisible(visible, false);
    }

    private void setProgressAndMessageVisible(boolean visibleProgress, boolean visibleMessage) {
        mProgressView.setVisibility(visibleProgress ? View.VISIBLE : View.GONE);
        mWaitMessageView.setVisibility(visibleMessage ? View.VISIBLE : View.GONE);
    }

    /**
     * Ends with result 102, the same value used by back, the API 33+ back callback and footer type
     * 2.
     */
    public void cancelAndFinish() {
        setResult(102);
        finish();
    }

    /**
     * Whatever step failed, the retry restarts from the beginning of startAuthFlow.
     */
    public void retry() {
        setProgressVisible(true);
        mErrorLayout.setVisibility(View.INVISIBLE);
        startAuthFlow();
    }

    /**
     * Footer 2 cancels with result 102. Footer 1 with the version-check flag reruns startAuthFlow,
     * while footer 1 without it repeats the main page request using extra_refresh. For example, a
     * network error from startAuthFlow carries the flag, but one from requestMainPage passes a
     * null bundle. Other footer values do nothing.
     */
    public void onErrorAction(int footerType, Bundle extra) {
        boolean isVersionCheck = extra != null && extra.getBoolean("extra_is_version_check", false);

        if (footerType == 2) {
            setResult(102);
            finish();
        } else if (footerType == 1 && isVersionCheck) {
            setProgressVisible(true);
            mErrorLayout.setVisibility(View.INVISIBLE);
            startAuthFlow();
        } else if (footerType == 1) {
            setProgressVisible(true);
            mErrorLayout.setVisibility(View.INVISIBLE);
            requestMainPage(getIntent().getBooleanExtra("extra_refresh", false));
        }
    }

    /**
     * fromKind 2 retries the full authentication, 3 retries the token refresh and 4 the whole flow
     * from the KantanLogin check; footer 4 kills the whole process.
     */
    public void handleErrorResult(int footerType, int fromKind) {
        if (footerType == 2) {
            setResult(102);
            finish();
            return;
        }
        // The container becomes INVISIBLE rather than GONE before the retry starts.
        if (footerType == 1) {
            setProgressVisible(true);
            mErrorLayout.setVisibility(View.INVISIBLE);

            if (fromKind == 2) {
                requestAuthentication();
            } else if (fromKind == 3) {
                refreshAuthToken();
            } else if (fromKind == 4) {
                startAuthFlow();
            }
            return;
        }
        if (footerType == 4) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    public void setActionBarVisible(boolean visible) {
        View decorView = getWindow().getDecorView();

        // Looks up action_bar_container in the app's resources first, then in the framework's.
        // When neither view is found, it falls back to the ActionBar API.
        int id = getResources().getIdentifier("action_bar_container", "id", getPackageName());
        View actionBarContainer = decorView.findViewById(id);
        if (actionBarContainer == null) {
            id = getResources().getIdentifier("action_bar_container", "id", "android");
            actionBarContainer = decorView.findViewById(id);
        }

        if (actionBarContainer != null) {
            if (visible) {
                actionBarContainer.setVisibility(View.VISIBLE);
            } else {
                actionBarContainer.setVisibility(View.GONE);
            }
            return;
        }

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (visible) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * fromKind is passed to the fragment and comes back through handleErrorResult to choose which
     * step a retry repeats.
     */
    public void showLolaError(LOLaErrorUtil errorUtil, int fromKind) {
        errorShown = true;

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.layout_error,
                LolaErrorFragment.newInstance(errorUtil, fromKind));
        transaction.commitAllowingStateLoss();

        setProgressVisible(false);
        mErrorLayout.setVisibility(View.VISIBLE);
    }



    /**
     * Every exit through finish() here removes the transition animation; overridePendingTransition
     * is called after super.finish().
     */
    @Override
    public void finish() {
        super.finish();

        // 画面遷移のアニメーションを無効に
        overridePendingTransition(0, 0);
    }

    /**
     * Back ends with result 102; the same action is registered for the API 33+ back dispatcher in
     * onCreate.
     */
    @Override
    public void onBackPressed() {
        setResult(102);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Below API 26 the screen is locked to portrait.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // 26未満は縦画面固定
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // ActionBarを表示しない
        if (getIntent().getBooleanExtra("extra_show_progress", false)) {
            // The action bar is hidden before setContentView when the caller asks for a
            // progress-only screen.
            setActionBarVisible(false);
        }

        setContentView(R.layout.activity_auth);
        ButterKnife.bind(this);

        // The logout path returns before the back callback, the WebView settings and every auth
        // flow are set up.
        if (getIntent().getBooleanExtra("extra_logout", false)) {
            // ログアウト
            startLogout();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    () -> {
                        setResult(102);
                        finish();
                    });
        }

        // Settings are applied before any flow starts; the login page itself loads later through
        // an async callback.
        mWebView.getSettings().setJavaScriptEnabled(true);
        // The user agent string comes from DezillaApplication, built from this context and this
        // WebView.
        mWebView.getSettings().setUserAgentString(DezillaApplication.getUserAgent(this, mWebView));

        // The spinner is shown before any request; error displays and finish are what end it.
        setProgressVisible(true);

        // extra_get_only skips every sign-in step and goes straight to requestMainPage. The
        // lifecycle callbacks are registered only on the sign-in path.
        if (getIntent().getBooleanExtra("extra_get_only", false)) {
            LogUtil.logInfo("AuthActivity", "Log check: Main HTML : skip auth.");
            requestMainPage(getIntent().getBooleanExtra("extra_refresh", false));
        } else {
            if (getApplication() != null) {
                getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
            }
            // Type 3 refreshes the session and type 2 authenticates; 0 and 4 (the KantanLogin
            // check) pick the flow from the extras; other values do nothing.
            int apiType = getIntent().getIntExtra("extra_lola_api_type", 0);
            switch (apiType) {
                case 3: // セッション情報取得API
                    refreshAuthToken();
                    return;
                case 2: // 認証API
                    requestAuthentication();
                    return;
                case 4:
                case 0:
                    // extra_get_authentication forces requestAuthentication; without it the flow
                    // begins with the checks in startAuthFlow.
                    if (getIntent().getBooleanExtra("extra_get_authentication", false)) {
                        // 認証
                        requestAuthentication();
                        return;
                    }
                    // KantanLoginチェックからの開始
                    startAuthFlow();
                    break;
                default:
                    return;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pending logout timeouts are dropped and the handler is set to null, which is why
        // onLoginSucceeded checks it for null.
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler = null;
        if (getApplication() != null) {
            getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }

        // An authentication still waiting on oidcCallback is cancelled through the helper when the
        // activity goes away.
        if (authInProgress) {
            // 認証中のActivity終了による認証中止
            LogUtil.logDebug("AuthActivity", "cancelInForeground");
            LOLaKppHelper.obtain(getApplicationContext()).cancelInForeground();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // バージョンチェックを当日に行ったかを判定する
    public static boolean isVersionCheckedToday(Context context) {
        // True only when DateUtil.formatDateCompact renders the stored check time and the current
        // time to the same string. mainPageListener uses this together with the cached XML to
        // decide whether to skip the version request.
        return TextUtils.equals(DateUtil.formatDateCompact(PreferenceUtil.getDuplicateVersionUpdateDate(context)),
                DateUtil.formatDateCompact(System.currentTimeMillis()));
    }
}
