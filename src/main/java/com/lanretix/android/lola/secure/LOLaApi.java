/*
 * Declares the operations a client runs against the core: building a request object, getting,
 * refreshing or importing tokens, and storing a secure string. Every throws clause names
 * LOLaException, which is unchecked, so callers are not forced to catch it.
 */
package com.lanretix.android.lola.secure;

import androidx.annotation.NonNull;

import com.lanretix.android.lola.secure.exception.LOLaException;

/**
 * Calls into the native core for one client; built by LOLaCore.buildApi.
 */
public interface LOLaApi {
    void clearCache();

    void clearCachedMdn();

    @NonNull
    String createRequestObject(@NonNull RequestObjectParam param, int mode) throws LOLaException;

    @NonNull
    TokenResponse getAuthToken(@NonNull TokenRequestParam param) throws LOLaException;

    @NonNull
    String getClientID();

    void getMdnByIP(Object network) throws LOLaException;

    @NonNull
    String getSecureString() throws LOLaException;

    boolean hasRefreshToken() throws LOLaException;

    /**
     * ImportParam declares no fields, so this call receives no data through its argument.
     */
    @NonNull
    TokenResponse importTokenFromAST(@NonNull ImportParam param) throws LOLaException;

    @NonNull
    TokenResponse refreshAuthToken() throws LOLaException;

    void storeSecureString(@NonNull String token) throws LOLaException;

    void verifyApplication() throws LOLaException;
}
