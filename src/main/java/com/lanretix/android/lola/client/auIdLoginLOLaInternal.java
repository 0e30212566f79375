/*
 * Process-wide singleton that validates setup once in initialize and then forwards each SDK
 * operation to the command layer. Initialize checks the device ABI and the arguments. It then
 * reads the environment name and app-link prefix from the context, checks them as a pair, and
 * initializes Command. Only a zero result code records InitParams and sets initialized. Each other
 * public method throws IllegalStateException while initialized is false, and rejects bad arguments
 * with a call-specific detail code. All public methods synchronize on the single instance, so
 * calls from different threads run one at a time.
 */
package com.lanretix.android.lola.client;

import android.app.Activity;
import android.content.Context;

import com.lanretix.android.lola.auIdLoginLOLa;
import com.lanretix.android.lola.auIdLoginLOLa.AuthTokenCallback;
import com.lanretix.android.lola.auIdLoginLOLa.OidcCallback;
import com.lanretix.android.lola.auIdLoginLOLa.OnForegroundCallback;
import com.lanretix.android.lola.auIdLoginLOLa.Result;
import com.lanretix.android.lola.client.command.Command;
import com.lanretix.android.lola.client.oidc.OidcHelper;
import com.lanretix.android.lola.client.oidc.OidcParam.OptionParam;
import com.lanretix.android.lola.client.result.ResultConstants;
import com.lanretix.android.lola.client.util.LogUtil;
import com.lanretix.android.lola.client.util.Util;

public class auIdLoginLOLaInternal {
    /**
     * Created eagerly at class load; getInstance only returns it.
     */
    private static final auIdLoginLOLaInternal INSTANCE = new auIdLoginLOLaInternal();
    /**
     * Null until initialize gets past validation. It is assigned before the command's own init
     * result is known.
     */
    private Command command;
    private boolean initialized = false;
    private final InitParams initParams = new InitParams();

    private auIdLoginLOLaInternal() {
    }

    /**
     * Overwrites whatever environment fields the copied options carried with the values stored at
     * initialization.
     */
    private Result startOidcLoginCore(Activity activity, String clientId,OptionParam param, OidcCallback callback, OnForegroundCallback foregroundCallback) {
        LogUtil.logEntry("");

        // With a test setup this is, for example, "test_k1", prefix "test.", and the app's package
        // name as the path suffix.
        param.defaultUriKey = initParams.serverEnv;
        param.hostPrefix = initParams.appLinksPrefix;
        param.pathSuffix = initParams.appLinksId;

        Result procResult = command.startAuthentication(activity, clientId,param, callback, foregroundCallback);

        LogUtil.logDebug("");
        return procResult;
    }

    public static synchronized auIdLoginLOLaInternal getInstance() {
        return INSTANCE;
    }

    /**
     * Accepts exactly these pairs: "release" with "", and "test_k1" or "test_k3" with "test.". A
     * null env name or prefix fails the list checks and returns false before any equals call.
     */
    private boolean isValidEnvPair(String envName, String prefix) {
        LogUtil.logEntry("");
        boolean valid;

        if (!Constants.serverEnvs.contains(envName)) {
            LogUtil.logDebug("");
            return false;
        }

        if (!Constants.appLinksPrefixes.contains(prefix)) {
            LogUtil.logDebug("");
            return false;
        }

        // Example: ("test_k3", "") passes both list checks, but valid becomes "".equals("test.")
        // and so is false.
        if (envName.equals("release")) {
            valid = prefix.equals("");
        } else {
            valid = prefix.equals("test.");
        }

        LogUtil.logDebug(String.valueOf(valid));
        return valid;
    }

    private boolean isValidServerEnv(String envName) {
        LogUtil.logEntry("");
        boolean valid = Constants.serverEnvs.contains(envName);
        LogUtil.logDebug(String.valueOf(valid));
        return valid;
    }

    public synchronized Result cancelInForeground() {
        LogUtil.logEntry("");
        if (!initialized) {
            LogUtil.logDebug("auIdLoginLola is not initialized");
            throw new IllegalStateException("auIdLoginLola is not initialized");
        }
        Result procResult = command.cancelInForeground();
        LogUtil.logDebug("");
        return procResult;
    }

    public synchronized Result logout() {
        LogUtil.logEntry("");
        if (!initialized) {
            LogUtil.logDebug("auIdLoginLola is not initialized");
            throw new IllegalStateException("auIdLoginLola is not initialized");
        }
        Result procResult = command.logoutSync();
        LogUtil.logDebug("");
        return procResult;
    }

    public synchronized Result getAuthToken(auIdLoginLOLa.AuthTokenParam param, auIdLoginLOLa.AuthTokenCallback callback) {
        LogUtil.logEntry("");
        // A null callback returns the invalid-parameter result with detail "03" without contacting
        // the command layer. The param is passed through unchecked.
        if (initialized) {
            if (callback != null) {
                Result result = command.requestAuthToken(param, callback);
                LogUtil.logDebug("");
                return result;
            } else {
                LogUtil.logDebug("callback is null");
                return ResultConstants.syncInvalidParameter.toResult("03");
            }
        } else {
            LogUtil.logDebug("auIdLoginLola is not initialized");
            throw new IllegalStateException("auIdLoginLola is not initialized");
        }
    }

    public synchronized String getVersion() {
        return "05.03.00a";
    }

    public synchronized Result initialize(Context context, String clientId) {
        LogUtil.logEntry("lolaVersion=" + getVersion());

        // Runs before the argument checks, so on such a device even a null context gets the
        // unsupported-terminal result.
        if (Util.hasX86Abi()) {
            LogUtil.logDebug("x86 device");
            return ResultConstants.terminalUnsupported.toResult("00");
        }

        if (context == null) {
            LogUtil.logDebug("context is null");
            return ResultConstants.syncInvalidParameter.toResult("00");
        }

        // A clientId that fails Util.isNotEmpty gets the same invalid-parameter detail "00" as a
        // null context.
        if (!Util.isNotEmpty(clientId)) {
            LogUtil.logDebug("clientId is invalid");
            return ResultConstants.syncInvalidParameter.toResult("00");
        }

        // Each setting failure has its own result: an unknown environment gives detail 00, a bad
        // pair gives 01, and a failed loggable check gives 02.
        String serverEnv =  Util.getEnvName(context);
        if (!isValidServerEnv(serverEnv)) {
            LogUtil.logDebug("severEnv settings is invalid");
            return ResultConstants.syncCode2Detail00.toResult("00");
        }

        String appLinksPrefix =  Util.getALinkPrefix(context);
        if (!isValidEnvPair(serverEnv, appLinksPrefix)) {
            LogUtil.logDebug("app links prefix settings is invalid");
            return ResultConstants.syncCode2Detail01.toResult("00");
        }

        if (!LogUtil.isLoggable(serverEnv)) {
            return ResultConstants.syncCode2Detail02.toResult("00");
        }

        String userAgent = Util.buildUserAgent(context.getPackageName());
        LogUtil.logNotice("UserAgent=" + userAgent);

        command = Command.getInstance();
        // The command layer and initParams both get the application context, so no Activity
        // passed in is kept.
        Result cmdRet = command.initialize(context.getApplicationContext(), clientId, userAgent, serverEnv);
        // A failing command init leaves initialized and the stored parameters as they were, so an
        // earlier successful setup stays in force.
        if (cmdRet.getCode() == 0) {
            initParams.clientId = clientId;
            initParams.serverEnv = serverEnv;
            initParams.appLinksPrefix = appLinksPrefix;
            // The package name is stored here and later passed to authentication as the path
            // suffix.
            initParams.appLinksId = context.getPackageName();
            initParams.context = context.getApplicationContext();
            this.initialized = true;
            LogUtil.logNotice("clientId=" + clientId + " serverEnv=" + serverEnv + " appLinksPrefix=" + appLinksPrefix + " appLinksId=" + initParams.appLinksId);
        }

        LogUtil.logDebug("");
        return cmdRet;
    }

    public synchronized Result refreshAuthToken(AuthTokenCallback callback) {
        LogUtil.logEntry("");
        if (initialized) {
            if (callback != null) {
                Result result = command.refreshAuthToken(callback);
                LogUtil.logDebug("");
                return result;
            } else {
                LogUtil.logDebug("callback is null");
                // Same pattern as getAuthToken, but with detail "05".
                return ResultConstants.syncInvalidParameter.toResult("05");
            }
        } else {
            LogUtil.logDebug("auIdLoginLola is not initialized");
            throw new IllegalStateException("auIdLoginLola is not initialized");
        }
    }

    public synchronized boolean isLoggedIn() {
        LogUtil.logEntry("");
        if (initialized) {
            // Logged-in status is simply whether the command layer holds a refresh token.
            boolean loggedInStatus = command.hasRefreshToken();
            LogUtil.logDebug(String.valueOf(loggedInStatus));
            return loggedInStatus;
        } else {
            LogUtil.logDebug("auIdLoginLola is not initialized");
            throw new IllegalStateException("auIdLoginLola is not initialized");
        }
    }

    public synchronized Result startOidcLogin(Activity activity, auIdLoginLOLa.OidcParam param, auIdLoginLOLa.OidcCallback callback, auIdLoginLOLa.OnForegroundCallback foregroundCallback) {
        LogUtil.logEntry("");
        if (initialized) {
            // A null activity and a null callback both give detail "02". The param itself is not
            // checked here and goes straight to OidcHelper.copyOidcParam.
            if (activity == null) {
                LogUtil.logDebug( "activity is null");
                return ResultConstants.syncInvalidParameter.toResult("02");
            }

            if (callback == null) {
                LogUtil.logDebug("callback is null");
                return ResultConstants.syncInvalidParameter.toResult("02");
            }

            OptionParam internalParam = new OptionParam();
            OidcHelper.copyOidcParam(param, internalParam);
            // Uses the clientId stored at initialization, not one from the caller.
            Result result = startOidcLoginCore(activity, initParams.clientId, internalParam, callback,foregroundCallback);
            LogUtil.logDebug("");
            return result;
        } else {
            LogUtil.logDebug("auIdLoginLola is not initialized");
            throw new IllegalStateException("auIdLoginLola is not initialized");
        }
    }

    public synchronized Result storeSecureString(String data) {
        LogUtil.logEntry("");

        // Checks run in this order: initialization first, then null, then size.
        if (initialized) {
            if (data == null) {
                LogUtil.logDebug("data is null");
                return ResultConstants.syncInvalidParameter.toResult("08");
            }
        } else {
            LogUtil.logDebug("auIdLoginLola is not initialized");
            throw new IllegalStateException("auIdLoginLola is not initialized");
        }

        // The limit counts bytes in the platform default charset (UTF-8 on Android), not
        // characters. For example, 4,001 three-byte characters make 12,003 bytes and are rejected,
        // while exactly 12,000 bytes pass.
        if (data.getBytes().length > 12000) {
            LogUtil.logDebug("data is too long");
            return ResultConstants.syncInvalidParameter.toResult("08");
        }

        Result result = command.storeSecureString(data);
        LogUtil.logDebug("");
        return result;
    }

    /**
     * Filled only by a successful initialize; context holds the application context.
     */
    private static class InitParams {
        String clientId;
        String serverEnv;
        String appLinksPrefix;
        String appLinksId;
        Context context;
    }

}
