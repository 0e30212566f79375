package com.lanretix.android.lola.secure;

/**
 * Authorization code exchange values; read by the native core.
 */
public class TokenRequestParam {
    public final String code;
    public final String redirectUri;
    public final String codeVerifier;

    /**
     * Arguments are stored unchecked, nulls included, in final fields.
     */
    public TokenRequestParam(String code, String redirectUri, String codeVerifier) {
        this.code = code;
        this.redirectUri = redirectUri;
        this.codeVerifier = codeVerifier;
    }
}
