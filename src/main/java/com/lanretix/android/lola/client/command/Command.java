/*
 * Runs the library's public operations through one shared instance. The asynchronous calls
 * (authentication, token request and token refresh) go through startAsync, which runs them on a
 * new thread. Their results come back through handleAuthTokenResult or handleOidcResult, which
 * post the callback to the main thread. The isApiRunning flag is read and written only under this
 * object's monitor; it allows one asynchronous call at a time and makes initialize,
 * storeSecureString and logoutSync refuse with the syncCode5 result while one is pending. Login
 * progress is kept in OidcManager's authentication state, which cancelInForeground changes and
 * handleOidcResult reads to choose the callback.
 */
package com.lanretix.android.lola.client.command;

import static com.lanretix.android.lola.client.result.ResultConstants.asyncSuccess;
import static com.lanretix.android.lola.client.result.ResultConstants.loginCancelled57;
import static com.lanretix.android.lola.client.result.ResultConstants.syncCode4;
import static com.lanretix.android.lola.client.result.ResultConstants.syncCode5;
import static com.lanretix.android.lola.client.result.ResultConstants.syncSuccess;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.lanretix.android.lola.auIdLoginLOLa.AuthTokenCallback;
import com.lanretix.android.lola.auIdLoginLOLa.AuthTokenParam;
import com.lanretix.android.lola.auIdLoginLOLa.OidcCallback;
import com.lanretix.android.lola.auIdLoginLOLa.OnForegroundCallback;
import com.lanretix.android.lola.auIdLoginLOLa.Result;
import com.lanretix.android.lola.client.oidc.OidcHelper;
import com.lanretix.android.lola.client.oidc.OidcManager;
import com.lanretix.android.lola.client.oidc.OidcManager.AuthenticationState;
import com.lanretix.android.lola.client.oidc.OidcManager.OidcFailureResult;
import com.lanretix.android.lola.client.oidc.OidcParam.OptionParam;
import com.lanretix.android.lola.client.result.SyncResult;
import com.lanretix.android.lola.client.util.LogUtil;
import com.lanretix.android.lola.client.wrapper.SecureWrapper;
import com.lanretix.android.lola.client.wrapper.SecureWrapper.ApiResult;
import com.lanretix.android.lola.client.wrapper.SecureWrapper.TokenInfo;

import java.util.Timer;

public class Command {
    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares the same isApiRunning flag.
     */
    private final static Command instance = new Command();

    private final SecureWrapper secureWrapper;

    private Timer timer;
    /**
     * Guards the timer field inside cancelTimer, which also holds this object's monitor.
     */
    public Object lock;
    /**
     * Set by startAsync and cleared only in handleAuthTokenResult and handleOidcResult, so it
     * stays true from the start of a worker until its result is handed back.
     */
    private boolean isApiRunning;

    public Command() {
        secureWrapper = SecureWrapper.getInstance();

        lock = new Object();
    }

    public static Command getInstance() {
        return instance;
    }

    /**
     * With no timer the field is simply left null, so repeated calls do nothing more.
     */
    private synchronized void cancelTimer() {
        LogUtil.logEntry("");
        synchronized (lock) {
            try {
                if (timer != null) {
                    LogUtil.logVerbose("timer.cancel()");
                    timer.cancel();
                }
                timer = null;
            } catch (NullPointerException e) {
                LogUtil.logWarning(e.getMessage());
            }
        }
        LogUtil.logDebug("");
    }

    /**
     * The check and the set happen under one monitor, so two racing callers cannot both start a
     * worker; the second gets syncCode5 tagged with its apiCode. A success result here only means
     * the thread started, and the real outcome arrives later through the callback.
     */
    private synchronized Result startAsync(String apiCode, Runnable runnable) {
        LogUtil.logEntry("");
        if (isApiRunning) {
            LogUtil.logDebug("RESULT_ALREADY_STARTED");
            return syncCode5.toResult(apiCode);
        }

        isApiRunning = true;
        LogUtil.logVerbose("mIsApiRunning = true");
        Thread thread = new Thread(runnable);
        thread.start();
        LogUtil.logDebug("");
        return syncSuccess.toResult(apiCode);
    }

    private synchronized void handleAuthTokenResult(final AuthTokenCallback authTokenCallback, final Result result, final TokenInfo tokenInfo) {
        LogUtil.logEntry("");

        // Cleared before posting rather than inside the posted runnable, so code in the callback
        // can start the next operation without being refused.
        isApiRunning = false;
        LogUtil.logVerbose("mIsApiRunning = false");
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Success is decided by comparing the numeric code with asyncSuccess's code, and
                // only then are tokenInfo's fields read, so a success result needs a non-null
                // tokenInfo.
                if (result.getCode() == asyncSuccess.getErrorCode()) {
                    authTokenCallback.onTokenReceived(tokenInfo.accessToken, tokenInfo.expiresIn, tokenInfo.idToken, tokenInfo.auoneToken, tokenInfo.auoneUrl);
                } else {
                    authTokenCallback.onResult(result);
                }
                LogUtil.logDebug("");
            }
        });
        LogUtil.logDebug("");
    }

    private synchronized void handleOidcResult(final OidcCallback oidcCallback, final Result result, final Uri responseUri) {
        LogUtil.logEntry("");

        isApiRunning = false;
        LogUtil.logVerbose("mIsApiRunning = false");
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // These resets run on the main thread just before the callback, so OidcManager is
                // idle again by the time the app sees the outcome.
                synchronized (OidcManager.getInstance().mLockPrepare) {
                    OidcManager.getInstance().setIsPrepared(false);
                }

                AuthenticationState preAuthState;

                // Reading and resetting in one lock means a concurrent cancelInForeground either
                // marks CANCELING before this read or sees NOT_EXECUTING afterwards.
                synchronized (OidcManager.getInstance().mLockAuthenticationState) {
                    preAuthState = OidcManager.getInstance().getAuthenticationState();
                    OidcManager.getInstance().setAuthenticationState(AuthenticationState.NOT_EXECUTING);
                }

                // If the state was already NOT_EXECUTING, no callback fires and the result is
                // dropped.
                if (AuthenticationState.NOT_EXECUTING != preAuthState) {
                    // A cancel requested during the flow wins over the real outcome: stored data
                    // is deleted and the cancelled result is reported even if the login succeeded.
                    if (AuthenticationState.CANCELING == preAuthState) {
                        OidcManager.getInstance().deleteData();
                        oidcCallback.onResult(loginCancelled57.toResult("02"));
                    } else {
                        if (result.getCode() == asyncSuccess.getErrorCode()) {
                            oidcCallback.onRedirect(responseUri);
                        } else {
                            oidcCallback.onResult(result);
                        }
                    }
                }
                LogUtil.logDebug("");
            }
        });
        LogUtil.logDebug("");
    }

    public Result startAuthentication(final Activity activity, final String clientId, final OptionParam optionParam, final OidcCallback oidcCallback, final OnForegroundCallback foregroundCallback) {

        LogUtil.logEntry("");

        return startAsync("02", new Runnable() {
            @Override
            public void run() {

                // The state is set before the browser is shown, so a cancelInForeground at this
                // stage marks CANCELING and the final result is reported as cancelled.
                synchronized (OidcManager.getInstance().mLockAuthenticationState) {
                    OidcManager.getInstance().setAuthenticationState(AuthenticationState.BEFORE_DISPLAYING_BROWSER);
                }

                LogUtil.logDebug("");

                cancelTimer();
                OidcManager.getInstance().startAuthentication(activity, clientId, optionParam, new OidcManager.Callback() {
                    @Override
                    public void onSuccess(Uri redirectUri) {
                        LogUtil.logEntry(redirectUri.toString());
                        Result result = asyncSuccess.toResult("02");
                        handleOidcResult(oidcCallback, result, redirectUri);
                        LogUtil.logDebug("");
                    }

                    @Override
                    public void onFailure(OidcFailureResult failureResult) {
                        LogUtil.logEntry("");
                        // The failure's error and error description are carried into the result
                        // along with this API's code.
                        Result result = failureResult.result.toResultWithCcaCodes("02", failureResult.error, failureResult.errorDescription);
                        handleOidcResult(oidcCallback, result, null);
                        LogUtil.logDebug("");
                    }
                }, foregroundCallback);
            }
        });
    }

    /**
     * Does not check isApiRunning, so it can run while startAuthentication's worker is still
     * active.
     */
    public Result cancelInForeground() {
        LogUtil.logEntry("");

        synchronized (OidcManager.getInstance().mLockAuthenticationState) {
            AuthenticationState preAuthState = OidcManager.getInstance().getAuthenticationState();
            LogUtil.logNotice("cancelInForeground AuthenticationState= " + preAuthState);

            // Before or after the browser is shown, only the state changes; the flow ends on its
            // own, and handleOidcResult then turns its result into the cancelled one.
            if (AuthenticationState.BEFORE_DISPLAYING_BROWSER == preAuthState ||
                    AuthenticationState.AFTER_DISPLAYING_BROWSER == preAuthState) {
                OidcManager.getInstance().setAuthenticationState(AuthenticationState.CANCELING);
            } else if (AuthenticationState.DISPLAYING_BROWSER_CUSTOMTABS == preAuthState) {
                OidcManager.getInstance().setAuthenticationState(AuthenticationState.CANCELING);
                OidcManager.getInstance().cancelCustomTabs();
            } else if (AuthenticationState.DISPLAYING_BROWSER_WEBVIEW == preAuthState) {
                OidcManager.getInstance().setAuthenticationState(AuthenticationState.CANCELING);
                OidcManager.getInstance().cancelWebView();
            } else if (AuthenticationState.NOT_EXECUTING == preAuthState) {
                LogUtil.logDebug("");
                return syncCode4.toResult("11");
            }
        }

        LogUtil.logDebug("");

        return syncSuccess.toResult("11");
    }

    public synchronized Result initialize(Context context, String clientId, String userAgent, String serverEnv) {
        LogUtil.logEntry("");

        if (isApiRunning) {
            LogUtil.logDebug("RESULT_ALREADY_STARTED");
            return syncCode5.toResult("00");
        }

        // The application context is passed instead of the given one, so the wrapper does not hold
        // a possibly short-lived Activity.
        SyncResult apiResult = secureWrapper.initialize(context.getApplicationContext(), clientId, userAgent, serverEnv);
        LogUtil.logDebug("");
        return apiResult.toResult("00");
    }

    public synchronized Result storeSecureString(String data) {
        LogUtil.logEntry("");

        if (isApiRunning) {
            LogUtil.logDebug("RESULT_ALREADY_STARTED");
            return syncCode5.toResult("08");
        }

        SyncResult apiResult = secureWrapper.storeSecureString(data);
        LogUtil.logDebug("");
        return apiResult.toResult("08");
    }

    public Result requestAuthToken(final AuthTokenParam authTokenParam, final AuthTokenCallback callback) {
        LogUtil.logEntry("");

        // Validation runs on the caller's thread before startAsync, so an invalid parameter
        // returns at once and never sets isApiRunning.
        SyncResult optionParamCheckResult = OidcHelper.checkOidcParamValid(authTokenParam);
        if (optionParamCheckResult != syncSuccess) {
            LogUtil.logDebug("optionParam is invalid");
            return optionParamCheckResult.toResult("03");
        }

        LogUtil.logDebug("");
        return startAsync("03", new Runnable() {
            @Override
            public void run() {
                LogUtil.logEntry("");

                ApiResult apiResult = secureWrapper.requestAuthToken();
                Result result = apiResult.result.toResultWithCcaCode("03", apiResult.errorCode);
                handleAuthTokenResult(callback, result, apiResult.tokenInfo);
                // Runs on the worker after the callback has only been queued, so the main-thread
                // callback may run before or after the data is deleted.
                OidcManager.getInstance().deleteData();
                LogUtil.logDebug("");
            }
        });
    }

    public Result refreshAuthToken(final AuthTokenCallback callback) {
        LogUtil.logEntry("");
        LogUtil.logDebug("");
        // Unlike requestAuthToken, there is no parameter check and no OIDC data is deleted
        // afterwards.
        return startAsync("05", new Runnable() {
            @Override
            public void run() {
                LogUtil.logEntry("");
                ApiResult apiResult = secureWrapper.refreshAuthToken();
                Result result = apiResult.result.toResultWithCcaCode("05", apiResult.errorCode);
                handleAuthTokenResult(callback, result, apiResult.tokenInfo);
                LogUtil.logDebug("");
            }
        });
    }

    public synchronized Result logoutSync() {
        LogUtil.logEntry("");

        if (isApiRunning) {
            LogUtil.logDebug("RESULT_ALREADY_STARTED");
            return syncCode5.toResult("06");
        }

        // The timer and the prepared flag are reset before the cache is cleared; the returned
        // result reflects only clearCache, and deleteData's outcome is not reported.
        cancelTimer();

        synchronized (OidcManager.getInstance().mLockPrepare) {
            OidcManager.getInstance().setIsPrepared(false);
        }

        SyncResult apiResult = secureWrapper.clearCache();
        OidcManager.getInstance().deleteData();
        LogUtil.logDebug("");
        return apiResult.toResult("06");
    }

    /**
     * Not guarded by isApiRunning, so it can be called while an asynchronous operation is pending.
     */
    public boolean hasRefreshToken() {
        return secureWrapper.hasRefreshToken();
    }
}
