package com.lanretix.android.lola.secure;

/**
 * Values signed into the request object; read by the native core.
 */
public class RequestObjectParam {
    public final String redirectUri;
    public final String state;
    public final String codeChallenge;
    public final String codeChallengeMethod;

    /**
     * Stores the arguments as given, nulls included. All fields are final, so the values are fixed
     * once built.
     */
    public RequestObjectParam(String redirectUri, String state, String codeChallenge, String codeChallengeMethod) {
        this.redirectUri = redirectUri;
        this.state = state;
        this.codeChallenge = codeChallenge;
        this.codeChallengeMethod = codeChallengeMethod;
    }
}
