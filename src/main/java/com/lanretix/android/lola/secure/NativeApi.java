/*
 * Implements LOLaApi by forwarding each operation to a private native method. It passes along the
 * clientID and userAgent captured at construction where the native call takes them. Secure-string
 * storage, MDN cache clearing and getSecureString pass neither value, and verifyApplication passes
 * only userAgent. LOLaCore.buildApi is the shown creator, and it calls the constructor only after
 * initialization.
 */
package com.lanretix.android.lola.secure;

import androidx.annotation.NonNull;

import com.lanretix.android.lola.secure.exception.InvalidParameterException;
import com.lanretix.android.lola.secure.exception.LOLaException;

class NativeApi implements LOLaApi {

    private final String clientID;
    private final String userAgent;

    NativeApi(@NonNull String clientID, @NonNull String userAgent) {
        // The @NonNull annotations are not enforced at run time, so nulls are rejected here with
        // InvalidParameterException.
        if (clientID == null || userAgent == null) {
            throw new InvalidParameterException("clientID and userAgent must not be null");
        }
        this.clientID = clientID;
        this.userAgent = userAgent;
    }

    /**
     * Has an empty body, so calling it through this implementation clears nothing.
     */
    @Override
    public void clearCache() {}

    @Override
    public void clearCachedMdn() {
        clearCachedMdnNative();
    }

    @NonNull
    @Override
    public String createRequestObject(@NonNull RequestObjectParam param, int mode) throws LOLaException {
        // mode is forwarded unchanged with the stored client identity and request parameters.
        return createRequestObjectNative(clientID, userAgent, param, mode);
    }

    @NonNull
    @Override
    public TokenResponse getAuthToken(@NonNull TokenRequestParam param) throws LOLaException {
        return getAuthTokenNative(clientID, userAgent, param);
    }

    @NonNull
    @Override
    public String getClientID() {
        return clientID;
    }

    @Override
    public void getMdnByIP(Object network) throws LOLaException {
        getMdnByIPNative(clientID, userAgent, network);
    }

    @NonNull
    @Override
    public String getSecureString() throws LOLaException {
        return getSecureStringNative();
    }

    @Override
    public boolean hasRefreshToken() throws LOLaException {
        // Only clientID is passed, so the check is scoped to this client.
        return hasRefreshTokenNative(clientID);
    }

    @NonNull
    @Override
    public TokenResponse importTokenFromAST(@NonNull ImportParam param) throws LOLaException {
        // Delegates to the native migrate call, which also receives the stored client identity.
        return migrateFromASTNative(clientID, userAgent, param);
    }

    @NonNull
    @Override
    public TokenResponse refreshAuthToken() throws LOLaException {
        return refreshAuthTokenNative(clientID, userAgent);
    }

    @Override
    public void storeSecureString(@NonNull String token) throws LOLaException {
        storeSecureStringNative(token);
    }

    @Override
    public void verifyApplication() throws LOLaException {
        // The native method returns a boolean, but this void method drops it; only a thrown
        // exception signals failure.
        verifyApplicationNative(userAgent);
    }

    @NonNull
    private native String createRequestObjectNative(String clientID, String userAgent, RequestObjectParam param, int mode);

    @NonNull
    private native TokenResponse getAuthTokenNative(String clientID, String userAgent, TokenRequestParam param);

    private native void getMdnByIPNative(String clientID, String userAgent, Object network);

    @NonNull
    private native TokenResponse refreshAuthTokenNative(String clientID, String userAgent);

    private native boolean verifyApplicationNative(String userAgent);

    @NonNull
    private native TokenResponse migrateFromASTNative(String clientID, String userAgent, ImportParam param);

    private native void storeSecureStringNative(String token);

    private native boolean hasRefreshTokenNative(String clientID);

    @NonNull
    private native String getSecureStringNative();

    private native void clearCachedMdnNative();
}
