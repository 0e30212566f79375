/*
 * Runs one OIDC sign-in in a browser tab on behalf of OidcManager and reports each outcome back to
 * the manager. onCreate reads the authentication URL from the starting intent and passes it to
 * openAuthentication. When foreground callbacks are not registered, openAuthentication opens an
 * Auth Tab or a Custom Tab directly; otherwise it binds the Custom Tabs service and, once
 * connected, opens the tab through a session whose callback reports shown and hidden events. The
 * redirect returns through onNewIntent or through the Auth Tab result launcher, and
 * handleRedirectUri either restarts with a retry URL or ends authentication. Each failure hands a
 * manager callback to a new thread and calls finishActivity, which unbinds and clears the shared
 * fields through resetState.
 */
package com.lanretix.android.lola.client.oidc;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.browser.auth.AuthTabCallback;
import androidx.browser.auth.AuthTabIntent;
import androidx.browser.auth.AuthTabSession;
import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import com.lanretix.android.lola.client.result.ResultConstants;
import com.lanretix.android.lola.client.util.LogUtil;

/**
 * ブラウザ起動画面クラス
 */
public class OidcCustomTabsActivity extends BaseActivity {

    /**
     * Client handed over by the bound Custom Tabs service. launchAuthTab and launchCustomTabs
     * create their sessions from it, so they run only from onCustomTabsServiceConnected, after
     * this field is set.
     */
    private CustomTabsClient customTabsClient;
    private CustomTabsSession customTabsSession;
    /**
     * Non-null only while a binding made by openAuthentication is held; resetState unbinds through
     * it and sets it back to null.
     */
    private CustomTabsServiceConnection serviceConnection;
    /**
     * The silent-login direct path sets this builder, launchCustomTabs replaces it with a new one,
     * and resetState clears it.
     */
    private CustomTabsIntent.Builder customTabsBuilder;
    private AuthTabSession authTabSession;
    private AuthTabIntent.Builder authTabBuilder;
    /**
     * Stays true until the first connected callback after a resetState. A repeated connected
     * callback for the same binding therefore launches nothing.
     */
    private boolean connectionPending = true;
    private final ActivityResultLauncher<Intent> authTabLauncher;

    /**
     * Registers the Auth Tab result launcher during construction, because activity result
     * launchers must be registered before the activity is started. Every Auth Tab outcome arrives
     * in handleAuthResult.
     */
    public OidcCustomTabsActivity() {
        super();
        // コールバック登録
        authTabLauncher = AuthTabIntent.registerActivityResultLauncher(this, this::handleAuthResult);
    }

    /**
     * 認証画面の初回起動処理
     * S01 認証状態判定
     * S02 起動処理
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.logEntry("");
        LogUtil.logNotice("OidcCustomTabsActivity onCreate");
        // 処理中断チェック
        if(savedInstanceState != null){
            // A non-null bundle means the activity is being recreated. Returning here keeps a
            // recreated instance from opening the authentication page a second time.
            LogUtil.logDebug(  "savedInstanceState != null") ;
            return;
        }
        Intent intent = getIntent();
        OidcManager.AuthenticationState state;

        // S01 認証状態判定
        synchronized (OidcManager.getInstance().mLockAuthenticationState) {
            // 現在認証中状態を取得
            state = OidcManager.getInstance().getAuthenticationState();
        }
        // The state is read under the manager's lock but tested after the lock is released. If the
        // manager is already CANCELING, or the start intent carries the finish extra set to true,
        // launchCustomTabsFailed is reported and the activity closes without opening a tab. When
        // the extra is absent it counts as false.
        if ( OidcManager.AuthenticationState.CANCELING == state || intent.getBooleanExtra("com.lanretix.android.lola.oidcCustomTabsFinish", false)) {
            // コールバック実行(子スレッド)
            new Thread(new Runnable() {
                @Override public void run() {
                    OidcManager.getInstance().launchCustomTabsFailed();
                }
            }).start();
            finishActivity();
            return;
        }

        // S02 起動処理
        String url = intent.getStringExtra("com.lanretix.android.lola.oidcAuthenticationUrl");
        // checkAuthTab is true here, so an Auth Tab is tried first.
        openAuthentication(url, this, true);
        LogUtil.logDebug("");
    }

    /**
     * 新規Intent受信処理
     * S01 リダイレクトURI処理
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtil.logEntry("");
        LogUtil.logNotice("OidcCustomTabsActivity onNewIntent");
        // A redirect sent back into the app arrives as the new intent's data URI. It goes through
        // the same handling as an Auth Tab RESULT_OK result.
        handleRedirectUri(intent.getData());
        LogUtil.logDebug("");
    }

    /**
     * 再開時処理
     * S01 全画面表示処理
     * S02 状態判定
     */
    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.logEntry("");
        LogUtil.logNotice("OidcCustomTabsActivity onResume");
        // S01 全画面表示処理
        View decorView = getWindow().getDecorView();
        if(decorView != null) {
            // Below API 30 the window flag hides the status bar. From API 30 on, the insets
            // controller does it, and the controller is only used when it is present.
            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
                // Android 10以下
                // ステータスバー非表示
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            } else {
                // Android 11以上
                WindowInsetsController controller = decorView.getWindowInsetsController();
                if(controller != null) {
                    // ステータスバー非表示
                    controller.hide(WindowInsets.Type.statusBars());
                }
            }
        }
        // タイトルバー非表示処理
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            // 非表示設定
            actionBar.hide();
        }
        // スキップ判定
        if (OidcManager.getInstance().getIsResumeSkipped()) {
            // While the manager's resume-skip flag is set, only the window setup above runs.
            // handleRedirectUri clears the flag before a retry so that the state logic below
            // applies again.
            return;
        }
        // S02 状態判定
        // 再開状態取得
        OidcManager.ResumeState state = OidcManager.getInstance().getResumeState();
        // The first resume after a launch finds INIT and moves the state to WAIT_CANCEL. A later
        // resume that still finds WAIT_CANCEL starts cancelAuthentication on a new thread, sets
        // the state back to INIT and closes the activity. RESULT_OK and the retry paths also reset
        // the state to INIT.
        if (state.equals(OidcManager.ResumeState.INIT)) {
            LogUtil.logInfo("ResumeState=INIT");
            // 再開状態更新
            OidcManager.getInstance().setResumeState(OidcManager.ResumeState.WAIT_CANCEL);
        }
        else {
            // キャンセル処理
            LogUtil.logInfo("ResumeState=WAIT_CANCEL");
            // キャンセル処理起動
            new Thread(new Runnable() {
                @Override
                public void run() {
                    OidcManager.getInstance().cancelAuthentication();
                }
            }).start();
            // 再開状態更新
            OidcManager.getInstance().setResumeState(OidcManager.ResumeState.INIT);
            finishActivity();
        }
        LogUtil.logDebug("");
    }

    /**
     * Activity終了処理
     * リソースの解放を行う
     */
    @Override
    protected void finishActivity(){
        // Resets the state before the superclass finishes, so a held service binding is released
        // on every failure path that calls this.
        this.resetState();
        super.finishActivity();
    }

    /**
     * Activity破棄時処理
     * リソースの解放を行う
     */
    @Override
    protected void onDestroy() {
        // A binding still held when the activity is destroyed or recreated is released here.
        this.resetState();
        super.onDestroy();
    }

    /**
     * ブラウザ起動処理[認証画面]
     * @param url 認証画面URL
     * @param activity Activityインスタンス
     * @param checkAuthTab AuthTabチェック
     * S01 認証画面起動
     * S02 チェック結果判定
     * S03 ServiceConnection生成
     * S04 ServiceConnectionを介するCustomTabsServiceの起動
     * S05 CustomTabsClient設定ServiceConnection設定判定
     * S06 CustomTabsClient生成
     * S07 カスタムタブ起動処理
     * S08 AuthTabsが利用可能であるか判定
     * S09 AuthTabsで認証画面を起動する
     * S10 CustomTabsIntent生成
     * S11 カスタムタブ起動処理
     */
    private void openAuthentication(String url, final Activity activity, boolean checkAuthTab){
        LogUtil.logEntry("");
        // Drops any earlier binding and session first. A retry that calls this method again then
        // starts with connectionPending true and without the previous connection still bound.
        this.resetState();
        // S01 認証画面起動
        boolean isAuthTabsSupported = false;
        if (checkAuthTab) {
            // S02 チェック結果判定
            try {
                // The support check runs only when checkAuthTab is true. If it throws, the
                // exception is logged and isAuthTabsSupported stays false.
                isAuthTabsSupported = (CustomTabsClient.isAuthTabSupported(activity.getApplicationContext(), "com.android.chrome"));
                LogUtil.logVerbose( "isAuthTabSupported: " + isAuthTabsSupported);
            } catch (Exception e){
                LogUtil.logWarning(e.getMessage());
            }
        }
        // Without a registered foreground callback no service is bound and the tab is launched
        // without a session, so no shown or hidden events reach the manager. Silent login needs
        // ephemeral browsing. An Auth Tab is tried only in the normal case.
        if (!OidcManager.getInstance().isOnForegroundCallbackRegistered()) {
            // S07 カスタムタブ起動処理
            // CustomTabsServiceの起動を行わない
            LogUtil.logInfo("skip CustomTabsServiceConnection");

            // 自動ログイン時処理
            if (OidcManager.getInstance().getOidcParam().options.silentLogin) {
                // ephemeralSupportedのチェック
                try {
                    // Silent login needs ephemeral browsing. When it is unavailable, or the check
                    // throws, no tab is opened and the manager gets ephemeralBrowsingFailed.
                    if (CustomTabsClient.isEphemeralBrowsingSupported(activity.getApplicationContext(), "com.android.chrome")) {
                        LogUtil.logInfo("ephemeralBrowsing is supported");
                        if (customTabsBuilder == null) {
                            customTabsBuilder = new CustomTabsIntent.Builder();
                        }
                        // customTabsBuilder is always null here after resetState, so a fresh
                        // builder gets the ephemeral flag and is then passed to CustomTabsHelper.
                        customTabsBuilder.setEphemeralBrowsingEnabled(true);
                    } else {
                        LogUtil.logWarning("ephemeralBrowsing is not supported");
                        // ephemeralSupportedが未対応-未対応コールバック処理
                        // コールバック実行(子スレッド)
                        new Thread(new Runnable() {
                            @Override public void run() {
                                OidcManager.getInstance().ephemeralBrowsingFailed();
                            }
                        }).start();
                        finishActivity();
                        LogUtil.logDebug("");
                        return;
                    }
                }
                catch(Exception e) {
                    LogUtil.logWarning("catch Exception on checkEphemeralSupported");
                    // ephemeralSupportedが未対応-未対応コールバック処理
                    // コールバック実行(子スレッド)
                    new Thread(new Runnable() {
                        @Override public void run() {
                            OidcManager.getInstance().ephemeralBrowsingFailed();
                        }
                    }).start();
                    finishActivity();
                    LogUtil.logDebug("");
                    return;
                }
                // S11 カスタムタブ起動処理
                if (!CustomTabsHelper.launchCustomTab(url, activity, customTabsBuilder)) {
                    // カスタムタブ起動失敗コールバック処理
                    // コールバック実行(子スレッド)
                    new Thread(new Runnable() {
                        @Override public void run() {
                            OidcManager.getInstance().launchCustomTabsFailed();
                        }
                    }).start();
                    finishActivity();
                }
            } else {
                // 通常時処理
                // AuthTabs可能な場合
                if (isAuthTabsSupported && tryLaunchAuthTab(url, null)) {
                    // A false return from tryLaunchAuthTab falls through to a plain Custom Tab
                    // with no builder. launchCustomTabsFailed is reported only when that fallback
                    // also fails.
                    LogUtil.logInfo("launchAuthTab success.");
                } else if (!CustomTabsHelper.launchCustomTab(url, activity, null)) {
                    // カスタムタブ起動失敗コールバック処理
                    // コールバック実行(子スレッド)
                    new Thread(new Runnable() {
                        @Override public void run() {
                            OidcManager.getInstance().launchCustomTabsFailed();
                        }
                    }).start();
                    finishActivity();
                }
            }
            // The direct path ends here and never reaches the service binding below.
            return;
        }
        // S03 ServiceConnection生成
        // バインドしてCustomTabs起動
        this.serviceConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                LogUtil.logEntry("");
                // Consumes the pending flag so that only the first connection of this binding
                // launches a tab.
                if (connectionPending) {
                    connectionPending = false;
                    // S05 CustomTabsClient設定ServiceConnection設定判定
                    // S06 CustomTabsClient生成
                    customTabsClient = client;
                    // Asks the browser process to warm up; the library expects 0 as the flags
                    // value.
                    customTabsClient.warmup(0L);
                    // An Auth Tab is chosen only for a login that is not silent, with checkAuthTab
                    // true and support confirmed. Silent login always goes to launchCustomTabs,
                    // which applies ephemeral browsing. Any exception that reaches this try
                    // reports launchCustomTabsFailed, including one from creating the Auth Tab
                    // session inside launchAuthTab.
                    try {
                        // S08 AuthTabsが利用可能であるか判定
                        if (!OidcManager.getInstance().getOidcParam().options.silentLogin && checkAuthTab
                                && CustomTabsClient.isAuthTabSupported(activity.getApplicationContext(), "com.android.chrome")) {
                            // S09 AuthTabsで認証画面を起動する
                            launchAuthTab(url, activity);
                        } else {
                            // S10 CustomTabsIntent生成
                            launchCustomTabs(url, activity);
                        }
                    } catch(Exception e) {
                        LogUtil.logWarning(e.getMessage());
                        // コールバック実行(子スレッド)
                        new Thread(new Runnable() {
                            @Override public void run() {
                                OidcManager.getInstance().launchCustomTabsFailed();
                            }
                        }).start();
                        finishActivity();
                    }
                }
                LogUtil.logDebug("");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                LogUtil.logEntry("");
                // Clears the client and reports foreground false to the manager directly on the
                // callback thread, without starting a new thread.
                customTabsClient = null;
                LogUtil.logWarning("onServiceDisconnected");
                OidcManager.getInstance().onForegroundChange(false);// OnForegroundCallback(thread使わない）コールバック
                LogUtil.logDebug("");
            }
        };

        // If bindCustomTabsService returns false or throws, the binding did not start and no
        // connected callback will launch the tab. configOnForegroundCallbackFailed is reported and
        // the activity closes.
        try {
            // S04 ServiceConnectionを介するCustomTabsServiceの起動
            if (!CustomTabsClient.bindCustomTabsService(this, "com.android.chrome", serviceConnection)) {
                LogUtil.logWarning("bindCustomTabsService failed");
                // コールバック実行(子スレッド)
                new Thread(new Runnable() {
                    @Override public void run() {
                        OidcManager.getInstance().configOnForegroundCallbackFailed();
                    }
                }).start();
                finishActivity();
            }
        } catch(Exception e) {
            LogUtil.logWarning(e.getMessage());
            // コールバック実行(子スレッド)
            new Thread(new Runnable() {
                @Override public void run() {
                    OidcManager.getInstance().configOnForegroundCallbackFailed();
                }
            }).start();
            finishActivity();
        }
        LogUtil.logDebug("");
    }

    /**
     * ブラウザ起動処理[OIDC認証画面] AuthTabsによる起動
     * @param url 認証画面URL
     * @param activity Activityインスタンス
     * S01 AuthTabCallback生成
     * S02 AuthTabSessionの取得
     * S03,S04 取得判定
     * S05 AuthTabIntent生成
     * S06,S07 認証画面起動処理
     */
    private void launchAuthTab(final String url, final Activity activity) {

        // Stored in a field so that resetState can clear it along with the session.
        authTabBuilder = new AuthTabIntent.Builder();

        // S01 AuthTabCallback生成
        AuthTabCallback authTabCallback = new AuthTabCallback() {

            @Override
            public void onNavigationEvent(int event, Bundle extras) {
                LogUtil.logEntry("");
                // Only TAB_SHOWN and TAB_HIDDEN are forwarded, as foreground true and false. All
                // other navigation events are ignored.
                switch (event) {
                    case CustomTabsCallback.TAB_SHOWN:
                        // 表示された場合
                        LogUtil.logInfo("TAB_SHOWN");
                        LogUtil.logNotice("AuthTab SHOWN");
                        // フォアグラウンド状態切り替え通知処理
                        OidcManager.getInstance().onForegroundChange(true);
                        break;
                    case CustomTabsCallback.TAB_HIDDEN:
                        // 非表示になった場合
                        LogUtil.logInfo("TAB_HIDDEN");
                        LogUtil.logNotice("AuthTab HIDDEN");
                        // フォアグラウンド状態切り替え通知処理
                        OidcManager.getInstance().onForegroundChange(false);
                        break;
                    default:
                        // 上記以外の場合
                        break;
                }
                LogUtil.logDebug("");
            }

            // The remaining callbacks need no handling; onExtraCallbackWithResult answers with an
            // empty bundle.
            @Override
            public void onWarmupCompleted(@NonNull Bundle options) {

            }

            @Override
            public void onExtraCallback(@NonNull String callbackName, @NonNull Bundle args) {

            }

            @NonNull
            @Override
            public Bundle onExtraCallbackWithResult(@NonNull String callbackName, @NonNull Bundle args) {
                return Bundle.EMPTY;
            }
        };

        // S02 AuthTabSessionの取得
        authTabSession = customTabsClient.newAuthTabSession(authTabCallback, null);

        // The session is requested before this try, so an exception there reaches the caller's
        // catch instead. A null session, or tryLaunchAuthTab returning false, falls back to
        // launchCustomTabs with the same URL. Only an exception thrown inside this try reports
        // launchCustomTabsFailed.
        try {
            // S03,S04 取得判定
            if (authTabSession == null) {
                LogUtil.logWarning("mCustomTabsSession is null");
                launchCustomTabs(url, activity);
            } else {
                // S05 AuthTabIntent生成
                authTabBuilder.setSession(authTabSession);
                // S06,S07 認証画面起動処理
                if (!tryLaunchAuthTab(url, authTabBuilder)) {
                    launchCustomTabs(url, activity);
                }
            }
        } catch (Exception e) {
            LogUtil.logWarning(e.getMessage());
            // コールバック実行(子スレッド)
            new Thread(new Runnable() {
                @Override
                public void run() {
                    OidcManager.getInstance().launchCustomTabsFailed();
                }
            }).start();
            finishActivity();
        }
    }

    /**
     * ブラウザ起動処理[OIDC認証画面] CustomTabsによる起動
     * @param url 認証画面URL
     * @param activity Activityインスタンス
     * S01 CustomTabsCallback生成
     * S02 CustomTabsSessionの取得
     * S03 取得判定
     * S04 CustomTabsIntent生成
     * S05 ephemeralSupportedの設定確認、設定
     * S06 カスタムタブ起動処理
     */
    private void launchCustomTabs(String url, Activity activity) {

        // A new builder replaces any earlier one, so options from a previous attempt are not
        // carried over.
        customTabsBuilder = new CustomTabsIntent.Builder();

        // S01 CustomTabsCallback生成
        CustomTabsCallback customTabsCallback = new CustomTabsCallback() {
            @Override
            public void onNavigationEvent(int event, Bundle extras) {
                LogUtil.logEntry("");
                switch (event) {
                    case CustomTabsCallback.TAB_SHOWN: // 表示された場合
                        LogUtil.logInfo("TAB_SHOWN");
                        LogUtil.logNotice("CustomTabs SHOWN");
                        // フォアグラウンド状態切り替え通知処理
                        OidcManager.getInstance().onForegroundChange(true);
                        break;
                    case CustomTabsCallback.TAB_HIDDEN: // 非表示になった場合
                        LogUtil.logInfo("TAB_HIDDEN");
                        LogUtil.logNotice("CustomTabs HIDDEN");
                        // フォアグラウンド状態切り替え通知処理
                        OidcManager.getInstance().onForegroundChange(false);
                        break;
                    default: // 上記以外の場合
                        break;
                }
                LogUtil.logDebug("");
            }
        };

        // S02 CustomTabsSessionの取得
        customTabsSession = customTabsClient.newSession(customTabsCallback);

        // A null session means the tab could not report its events, so
        // configOnForegroundCallbackFailed is reported rather than a launch failure.
        try {
            // s03 取得判定
            if (customTabsSession == null) {
                // CustomTabsClientからCustomTabsSessionが取得できない場合
                LogUtil.logWarning("mCustomTabsSession is null");
                // コールバック実行(子スレッド)
                new Thread(new Runnable() {
                    @Override public void run() {
                        OidcManager.getInstance().configOnForegroundCallbackFailed();
                    }
                }).start();
                finishActivity();
                LogUtil.logDebug("");
                return;
            } else {
                customTabsBuilder.setSession(customTabsSession);
                // For silent login, an unsupported check result and an exception thrown by the
                // check both report ephemeralBrowsingFailed and close the activity before anything
                // is launched.
                try {
                // S05 ephemeralSupportedの設定確認、設定
                if (OidcManager.getInstance().getOidcParam().options.silentLogin) {
                        if (CustomTabsClient.isEphemeralBrowsingSupported(activity.getApplicationContext(), "com.android.chrome")) {
                            LogUtil.logInfo("ephemeralBrowsing is supported");
                            customTabsBuilder.setEphemeralBrowsingEnabled(true);
                        } else {
                            LogUtil.logWarning("ephemeralBrowsing is not supported");
                            // ephemeralSupportedが未対応-未対応コールバック処理
                            // コールバック実行(子スレッド)
                            new Thread(new Runnable() {
                                @Override public void run() {
                                    OidcManager.getInstance().ephemeralBrowsingFailed();
                                }
                            }).start();
                            finishActivity();
                            LogUtil.logDebug("");
                            return;
                        }
                    }
                }
                catch(Exception e) {
                    LogUtil.logWarning("catch Exception on checkEphemeralSupported");
                    // ephemeralSupportedが未対応-未対応コールバック処理
                    // コールバック実行(子スレッド)
                    new Thread(new Runnable() {
                        @Override public void run() {
                            OidcManager.getInstance().ephemeralBrowsingFailed();
                        }
                    }).start();
                    finishActivity();
                    LogUtil.logDebug("");
                    return;
                }
                // S06 カスタムタブ起動処理
                if (!CustomTabsHelper.launchCustomTab(url, activity, customTabsBuilder) ) {
                    // カスタムタブ起動失敗コールバック処理
                    // コールバック実行(子スレッド)
                    new Thread(new Runnable() {
                        @Override public void run() {
                            OidcManager.getInstance().launchCustomTabsFailed();
                        }
                    }).start();
                    finishActivity();
                    LogUtil.logDebug("");
                    return;
                }
            }
        } catch (Exception e) {
            // An exception here is reported as configOnForegroundCallbackFailed. A false return
            // from CustomTabsHelper.launchCustomTab is reported as launchCustomTabsFailed instead.
            LogUtil.logWarning(e.getMessage());
            // コールバック実行(子スレッド)
            new Thread(new Runnable() {
                @Override
                public void run() {
                    OidcManager.getInstance().configOnForegroundCallbackFailed();
                }
            }).start();
            finishActivity();
        }
    }

    /**
     * リダイレクトURI処理
     * S01 リダイレクト判定
     * S02 リダイレクト処理
     * S03 認証終了処理
     */
    private void handleRedirectUri(final Uri uri) {
        LogUtil.logEntry("");
        // リダイレクト情報判定
        if(OidcManager.getInstance().isRetryRequired(uri)){
            // S01 リダイレクト判定
            // リダイレクト処理
            final OidcParam.OidcAuthzAuReqUrl retryUrlResult =
                    OidcManager.getInstance().getOidcAuthzAuReqRetryUrl(uri);
            // A successful retry lookup clears the skip flag, resets the resume state to INIT and
            // reopens the page with checkAuthTab true. Any other error code is passed to
            // retryFailed as is.
            if(retryUrlResult.result.getErrorCode() == ResultConstants.asyncSuccess.getErrorCode()){
                // リダイレクト情報ありの場合
                // 情報取得結果が成功の場合
                // S02 リダイレクト処理
                OidcManager.getInstance().setIsResumeSkipped(false);
                // 再開状態更新
                OidcManager.getInstance().setResumeState(OidcManager.ResumeState.INIT);
                // 認証画面再起動
                openAuthentication(retryUrlResult.url, this, true);
                // overridePendingTransition is deprecated from API 34, so the transition animation
                // is suppressed this way only up to API 33.
                if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.TIRAMISU) {
                    // Android 13以下
                    // アクティビティ遷移アニメーション無効化処理
                    overridePendingTransition(0, 0);
                }
            }
            else {
                // リダイレクト情報ありの場合
                // 情報取得結果が失敗の場合

                // コールバック実行(子スレッド)
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        OidcManager.getInstance().retryFailed(retryUrlResult.result) ;
                        LogUtil.logWarning("retry Url is inValid.");
                    }
                }).start();
                finishActivity();
            }
        } else {
            // リダイレクト情報なしの場合
            // S03 認証終了処理

            // コールバック実行(子スレッド)
            new Thread(new Runnable() {
                @Override public void run() {
                    // Every URI for which isRetryRequired returns false is passed to
                    // finishAuthentication, a null URI included. The activity closes straight away
                    // without waiting for the thread.
                    OidcManager.getInstance().finishAuthentication(uri) ;
                }
            }).start();
            finishActivity();
        }
        LogUtil.logDebug("");
    }

    /**
     * AuthTabで認証画面を起動する
     *
     * @param url           認証画面URL
     * @param builder       AuthTabIntent.Builder
     * @return 起動成功時 true
     */
    private boolean tryLaunchAuthTab(String url, AuthTabIntent.Builder builder) {
        LogUtil.logEntry(url);
        try {
            // A null builder, as on the direct launch path, gives an Auth Tab without a session
            // and therefore without navigation events.
            if (builder == null) {
                builder = new AuthTabIntent.Builder();
            }
            AuthTabIntent authTabIntent = builder.build();
            // Pins the intent to the same browser package that was checked for support.
            authTabIntent.intent.setPackage("com.android.chrome");
            String authzEndpoint = OidcManager.getInstance().getOidcParam().authzEndpoint;

            // An HTTPS authorization endpoint gives its host and path to launch, so the Auth Tab
            // matches an HTTPS redirect against them. Any other endpoint gives only its scheme. A
            // null endpoint throws and is caught by the outer catch, which returns false.
            if (authzEndpoint.startsWith("https://")) {
                Uri authzEndpointUri = Uri.parse(authzEndpoint);
                String host = authzEndpointUri.getHost();
                String path = authzEndpointUri.getPath();
                LogUtil.logVerbose("host:" + host + " path:" + path);
                // インテントフィルタが https のとき
                try {
                    authTabIntent.launch(authTabLauncher, Uri.parse(url), host, path);
                } catch (Exception e) {
                    LogUtil.logException(e);
                    LogUtil.logDebug("false");
                    // A failed launch puts the resume state back to INIT before returning false,
                    // so the fallback launch starts from the same state as a first launch. The
                    // outer catch returns false without changing the state.
                    OidcManager.getInstance().setResumeState(OidcManager.ResumeState.INIT);
                    return false;
                }
            } else {
                String scheme = Uri.parse(authzEndpoint).getScheme();
                LogUtil.logVerbose("scheme:" + scheme);
                try {
                    authTabIntent.launch(authTabLauncher, Uri.parse(url), scheme);
                } catch (Exception e) {
                    LogUtil.logException(e);
                    LogUtil.logDebug("false");
                    OidcManager.getInstance().setResumeState(OidcManager.ResumeState.INIT);
                    return false;
                }
            }
        } catch (Exception e) {
            LogUtil.logException(e);
            LogUtil.logDebug("false");
            return false;
        }
        LogUtil.logDebug("true");
        return true;
    }

    /**
     * CustomTab再認証
     */
    private void retryCustomTabAuthentication() {
        // Used after Auth Tab verification fails, times out or returns an unknown code. The
        // manager's Custom Tab retry URL is opened with checkAuthTab false, so the Auth Tab is not
        // tried again. A failed lookup is passed to retryFailed and the activity closes.
        LogUtil.logEntry("");
        // 再実行URL取得
        final OidcParam.OidcAuthzAuReqUrl retryUrlResult = OidcManager.getInstance().getOidcAuthzAuReqCustomTabRetryUrl();
        if (retryUrlResult.result.getErrorCode() == ResultConstants.asyncSuccess.getErrorCode()) {
            OidcManager.getInstance().setResumeState(OidcManager.ResumeState.INIT);
            openAuthentication(retryUrlResult.url, this, false);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
                // Android 13以下
                overridePendingTransition(0, 0);
            }
        } else {
            // コールバック実行(子スレッド)
            new Thread(new Runnable() {
                @Override
                public void run() {
                    OidcManager.getInstance().retryFailed(retryUrlResult.result);
                    LogUtil.logWarning("retry Url is inValid.");
                }
            }).start();
            finishActivity();
        }
        LogUtil.logDebug("");
    }

    /**
     * Tab 終了時の処理
     *
     * @param authResult Tab 実行結果
     */
    private void handleAuthResult(final AuthTabIntent.AuthResult authResult) {
        LogUtil.logEntry("");
        // A null result is only logged; nothing is reported and the activity stays open.
        if (authResult == null) {
            LogUtil.logVerbose("AuthTabIntent.AuthResult is null");
            return;
        }
        int resultCode = authResult.resultCode;
        // RESULT_OK resets the resume state to INIT and handles the URI like a redirect; a null
        // URI is only logged. RESULT_CANCELED is only logged. Every other code retries with a
        // Custom Tab.
        if (resultCode == AuthTabIntent.RESULT_OK) {
            // 再開状態更新
            OidcManager.getInstance().setResumeState(OidcManager.ResumeState.INIT);
            Uri uri = authResult.resultUri;
            if (uri != null) {
                handleRedirectUri(uri);
                LogUtil.logVerbose("AuthTab resultCode is RESULT_OK");
            } else {
                LogUtil.logVerbose("resultUri is null");
            }
        } else if (resultCode == AuthTabIntent.RESULT_CANCELED) {
            LogUtil.logVerbose("AuthTab resultCode is RESULT_CANCELED");
        } else if (resultCode == AuthTabIntent.RESULT_VERIFICATION_FAILED) {
            LogUtil.logVerbose("AuthTab resultCode is RESULT_VERIFICATION_FAILED");
            retryCustomTabAuthentication();
        } else if (resultCode == AuthTabIntent.RESULT_VERIFICATION_TIMED_OUT) {
            LogUtil.logVerbose("AuthTab resultCode is RESULT_VERIFICATION_TIMED_OUT");
            retryCustomTabAuthentication();
        } else {
            LogUtil.logVerbose("AuthTab resultCode is RESULT_UNKNOWN_CODE");
            retryCustomTabAuthentication();
        }
        LogUtil.logDebug("");
    }

    /**
     * リソースの解放を行う
     */
    private void resetState() {
        // Unbinds only when a connection is held. A second call skips unbindService because the
        // field is already null, so calling this from openAuthentication, finishActivity and
        // onDestroy in turn is harmless.
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
        }
        customTabsClient = null;
        customTabsSession = null;
        authTabSession = null;
        customTabsBuilder = null;
        authTabBuilder = null;
        connectionPending = true;
    }
}
