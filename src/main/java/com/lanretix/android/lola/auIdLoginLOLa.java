/*
 * Public login entry point whose instance methods each forward straight to one shared internal
 * client. The client's answers come back as Result objects. The nested interfaces and parameter
 * types are what callers implement or fill in. The foreground-callback variant of the login call
 * is the general form, and the plain login call reduces to it.
 */
package com.lanretix.android.lola;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.lanretix.android.lola.client.auIdLoginLOLaInternal;
import com.lanretix.android.lola.client.oidc.OidcManager;

public class auIdLoginLOLa {
    /**
     * Static, so every facade instance talks to the same process-wide client, and an initialize
     * done through one instance is seen by all others.
     */
    private static final auIdLoginLOLaInternal clientInstance = auIdLoginLOLaInternal.getInstance();

    public Result cancelInForeground() {return clientInstance.cancelInForeground();}
    public Result logout() {return clientInstance.logout();}
    public Result getAuthToken(AuthTokenParam param, AuthTokenCallback callback) {return clientInstance.getAuthToken(param, callback);}
    public Result initialize(Context context, String clientId) {return clientInstance.initialize(context, clientId);}
    public Result refreshAuthToken(AuthTokenCallback callback) {return clientInstance.refreshAuthToken(callback);}
    public boolean isLoggedIn() {return clientInstance.isLoggedIn();}
    /**
     * Passes null as the foreground callback, which the internal client hands unchanged to the
     * command layer.
     */
    public Result startOidcLogin(Activity activity, OidcParam param, OidcCallback callback) {return startOidcLoginWithForeground(activity, param,callback,null);}
    public Result startOidcLoginWithForeground(Activity activity, OidcParam param, OidcCallback callback, OnForegroundCallback foregroundCallback) {return clientInstance.startOidcLogin(activity, param, callback, foregroundCallback);}
    public Result storeSecureString(String data) {return clientInstance.storeSecureString(data);}

    public abstract static class AuthTokenParam {}

    public interface AuthTokenCallback {
        void onResult(Result result);
        void onTokenReceived(String accessToken, long expiresIn, String idToken, String auoneToken, String auoneUrl);
    }

    /**
     * Extends the OIDC manager's callback type, so a facade callback can be passed down to the
     * internal layer without wrapping.
     */
    public interface OnForegroundCallback extends OidcManager.OnForegroundCallback {}

    /**
     * Immutable outcome of a call; initialize treats code 0 as success, and other codes come from
     * the internal result constants.
     */
    public static class Result {
        private final int code;
        private final String message;
        public Result(int code, String message) {
            this.code = code;
            this.message = message;
        }
        public int getCode() {return code;}
        public String getMessage() {return message;}
    }

    public interface OidcCallback {
        void onResult(Result result);
        void onRedirect(Uri uri);
    }

    /**
     * Caller-filled login options; strings default to null, a request object is used unless
     * useRequestObject is cleared.
     */
    public static class OidcParam {
        public String prompt = null;
        public String cocoaParam = null;
        public String scope = null;
        public String authzUrl = null;
        public String nonce = null;
        public String maxAge = null;
        public boolean useRequestObject = true;
        public boolean silentLogin = false;
        public boolean forceLogin = false;
    }
}
