/*
 * Holds the OIDC authorization state for one login and builds the authorization request URL from
 * an OptionParam. A build method fills in defaults for empty options and generates a random state
 * and, unless one is supplied, a nonce. It also creates a PKCE code verifier and its SHA-256
 * challenge. It then stores the state, verifier and redirect URI in the public fields and returns
 * the URL wrapped with a result code. isStateValid later compares a returned state with the stored
 * one, and the two clear methods reset the session fields and the redirect fields separately. The
 * build methods read options, so they need the two-argument constructor and must run before
 * clearSessionState.
 */
package com.lanretix.android.lola.client.oidc;

import android.app.Activity;
import android.util.Base64;

import com.lanretix.android.lola.client.result.AsyncResult;
import com.lanretix.android.lola.client.result.ResultConstants;
import com.lanretix.android.lola.client.util.LogUtil;
import com.lanretix.android.lola.client.util.Util;
import com.lanretix.android.lola.client.wrapper.SecureWrapper;
import com.lanretix.android.lola.secure.RequestObjectParam;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class OidcParam {
    /**
     * Random state from the last build that got past its checks; isStateValid compares against it.
     */
    public String state;
    /**
     * PKCE verifier whose S256 challenge went into the last URL; kept after the build and reset
     * only by clearRedirectState.
     */
    public String codeVerifier;
    /**
     * Set to the authorization endpoint by the build methods: unencoded in buildAuthzUrl,
     * URL-encoded in buildAuthzUrlWithRequestObject.
     */
    public String redirectUri;
    /**
     * No method in this class assigns it; clearRedirectState resets it.
     */
    public String authorizationCode;

    Activity activity;
    OptionParam options;

    /**
     * Endpoint chosen by the last build call, either options.authzUrl or the fixed-host default.
     * It is assigned before any random value is generated, so it stays set even when a later step
     * fails.
     */
    public String authzEndpoint;

    /**
     * Caller settings where an empty string counts as unset and falls back to a default in the
     * build methods; forceLogin and silentLogin are not read in this class.
     */
    public static class OptionParam {
        public String authzUrl;
        public String defaultUriKey;
        public String hostPrefix;
        public String pathSuffix;
        public String scope;
        public String prompt;
        public String targetUrlPrefix;
        public String cocoaParam;
        public String maxAge;
        public String nonce;
        public boolean forceLogin;
        public boolean silentLogin;
        public boolean useRequestObject;
    }

    OidcParam() {
    }

    OidcParam(Activity activity, OptionParam options) {
        this.activity = activity;
        this.options = options;
    }

    /**
     * Returns base64url(SHA-256(verifier)) without padding, the S256 PKCE transform; the 32-byte
     * digest always gives 43 characters. Returns null if the algorithm or charset is unavailable,
     * and callers treat that as a failed build.
     */
    private static String computeCodeChallenge(String verifier) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(verifier.getBytes("ISO_8859_1"));
            return Base64.encodeToString(digest.digest(),
                    Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            LogUtil.logWarning(e.getMessage());
        }
        return null;
    }

    /**
     * 64 random bytes, base64url-encoded without padding or line breaks, give an 86-character
     * verifier made only of letters, digits, '-' and '_'.
     */
    private String generateCodeVerifier() {
        byte[] r = new byte[64];
        new SecureRandom().nextBytes(r);
        return Base64.encodeToString(r,
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Encodes n random bytes the same way; n = 128 gives 1024 bits / 6 rounded up = 171
     * characters.
     */
    private String generateRandomString(final int n) {
        final byte[] r = new byte[n];
        new SecureRandom().nextBytes(r);
        return Base64.encodeToString(r,
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Drops the activity, options, state and endpoint; options must be set again before another
     * build, because the build methods dereference it at once.
     */
    void clearSessionState() {
        LogUtil.logEntry("");
        activity = null;
        options = null;
        state = null;
        authzEndpoint = null;
        LogUtil.logDebug("");
    }

    /**
     * Resets only the redirect-phase values and leaves state and options intact.
     */
    void clearRedirectState() {
        LogUtil.logEntry("");
        authorizationCode = null;
        codeVerifier = null;
        redirectUri = null;
        LogUtil.logDebug("");
    }

    /**
     * Returns a URL that loads options.targetUrlPrefix with a single targeturl parameter holding
     * the whole authorization URL, percent-encoded as one unit. Returns asyncSystemError00 with a
     * null url if a generated value is empty, encoding fails or the server-env lookup finds
     * nothing. state, codeVerifier and redirectUri are updated only after every generated value
     * has passed its check.
     */
    OidcAuthzAuReqUrl buildAuthzUrl(final String clientId) {
        String prompt;
        // An empty prompt defaults to select_account; likewise scope defaults to openid,
        // cocoaParam to a fixed value, and maxAge to empty, meaning it is left out.
        if (Util.isNotEmpty(options.prompt)) {
            prompt = options.prompt;
        } else {
            prompt = "select_account";
        }
        String authzEndpoint;
        if (Util.isNotEmpty(options.authzUrl)) {
            authzEndpoint = options.authzUrl;
        } else {
            // With no authzUrl, the endpoint is a fixed host preceded by hostPrefix and followed
            // by a fixed path plus pathSuffix.
            authzEndpoint = "https://" + options.hostPrefix
                    + "ul.connect.auone.jp/net/lola/hny_rt_lola/" + options.pathSuffix;
        }
        String scope;
        if (Util.isNotEmpty(options.scope)) {
            scope = options.scope;
        } else {
            scope = "openid";
        }
        String cocoaParam;
        if (Util.isNotEmpty(options.cocoaParam)) {
            cocoaParam = options.cocoaParam;
        } else {
            cocoaParam = "atloginseqoff_true";
        }
        String maxAge = "";
        if (Util.isNotEmpty(options.maxAge)) {
            maxAge = options.maxAge;
        }
        this.authzEndpoint = authzEndpoint;
        final String state = generateRandomString(128);
        if (!Util.isNotEmpty(state)) {
            LogUtil.logDebug("state invalid");
            return new OidcAuthzAuReqUrl(ResultConstants.asyncSystemError00, null);
        }
        String nonce;
        // A caller-supplied nonce is used as it is; otherwise a fresh 171-character random one is
        // generated.
        if (Util.isNotEmpty(options.nonce)) {
            nonce = options.nonce;
        } else {
            nonce = generateRandomString(128);
            if (!Util.isNotEmpty(nonce)) {
                LogUtil.logDebug("nonce invalid");
                return new OidcAuthzAuReqUrl(ResultConstants.asyncSystemError00, null);
            }
        }
        final String codeVerifier = generateCodeVerifier();
        if (!Util.isNotEmpty(codeVerifier)) {
            LogUtil.logDebug("codeVerifier invalid");
            return new OidcAuthzAuReqUrl(ResultConstants.asyncSystemError00, null);
        }
        final String codeChallenge = computeCodeChallenge(codeVerifier);
        if (!Util.isNotEmpty(codeChallenge)) {
            LogUtil.logDebug("codeChallenge invalid");
            return new OidcAuthzAuReqUrl(ResultConstants.asyncSystemError00, null);
        }
        // Stored only once every generated value has passed its check, so a build that fails
        // earlier leaves the previous state and verifier in place.
        this.state = state;
        this.codeVerifier = codeVerifier;
        this.redirectUri = authzEndpoint;

        // targetUrlPrefix must be non-empty, because the check below reads its last character.
        String targetUrl = options.targetUrlPrefix;

        // Adds a separator only when needed: "h/p" becomes "h/p?", "h/p?a=1" becomes "h/p?a=1&",
        // and a prefix already ending in '?' or '&' is left unchanged.
        String lastStr = targetUrl.substring(targetUrl.length() - 1);
        if (lastStr.equals("?") || lastStr.equals("&")) {
            // Do nothing.
        } else if (targetUrl.contains("?")) {
            targetUrl += "&";
        } else {
            targetUrl += "?";
        }
        // Values are joined unencoded here because the whole defaultURL plus params string is
        // percent-encoded once below, when it is placed into targeturl.
        String params = "&response_type=code"
                + "&client_id=" + clientId
                + "&redirect_uri=" + authzEndpoint
                + "&scope=" + scope
                + "&state=" + state
                + "&prompt=" + prompt
                + "&code_challenge=" + codeChallenge
                + "&code_challenge_method=S256"
                + "&nonce=" + nonce
                + "&cocoa_param=" + cocoaParam;
        // max_age is added only when options.maxAge was non-empty.
        if (Util.isNotEmpty(maxAge)) {
            params += "&max_age=" + maxAge;
        }
        // Looks up the base authorization URL by options.defaultUriKey; when there is no entry the
        // build fails, but only after state and verifier have already been stored.
        Object defaultURL = Util.lookupServerEnv(OidcConstants.authUrls, options.defaultUriKey);
        if (defaultURL == null) {
            LogUtil.logDebug("");
            return new OidcAuthzAuReqUrl(ResultConstants.asyncSystemError00, null);
        }
        try {
            // Encoding the combined string escapes its '&', '=' and '?' so they all stay inside
            // the one targeturl value.
            targetUrl += "targeturl=" + URLEncoder.encode(defaultURL + params, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogUtil.logDebug(e.getMessage());
            return new OidcAuthzAuReqUrl(ResultConstants.asyncSystemError00, null);
        }
        LogUtil.logInfo("state=" + this.state + " nonce=" + nonce);
        LogUtil.logDebug("url=" + targetUrl);
        return new OidcAuthzAuReqUrl(ResultConstants.asyncSuccess, targetUrl);
    }

    /**
     * Variant that returns the authorization URL directly, with each option value URL-encoded
     * separately, and may append a request object created by SecureWrapper for effKid. Unlike
     * buildAuthzUrl, the fields are stored after encoding succeeds but before the server-env
     * lookup.
     */
    OidcAuthzAuReqUrl buildAuthzUrlWithRequestObject(final String clientId, final int effKid) {
        LogUtil.logEntry("");
        String prompt;
        if (Util.isNotEmpty(options.prompt)) {
            prompt = options.prompt;
        } else {
            prompt = "select_account";
        }
        String authzEndpoint;
        if (Util.isNotEmpty(options.authzUrl)) {
            authzEndpoint = options.authzUrl;
        } else {
            authzEndpoint = "https://" + options.hostPrefix
                    + "ul.connect.auone.jp/net/lola/hny_rt_lola/" + options.pathSuffix;
        }
        String scope;
        if (Util.isNotEmpty(options.scope)) {
            scope = options.scope;
        } else {
            scope = "openid";
        }
        String cocoaParam;
        if (Util.isNotEmpty(options.cocoaParam)) {
            cocoaParam = options.cocoaParam;
        } else {
            cocoaParam = "atloginseqoff_true";
        }
        String maxAge = "";
        if (Util.isNotEmpty(options.maxAge)) {
            maxAge = options.maxAge;
        }
        this.authzEndpoint = authzEndpoint;
        final String state = generateRandomString(128);
        if (!Util.isNotEmpty(state)) {
            LogUtil.logDebug("state invalid");
            return new OidcAuthzAuReqUrl(ResultConstants.asyncSystemError00, null);
        }
        String nonce;
        if (Util.isNotEmpty(options.nonce)) {
            nonce = options.nonce;
        } else {
            nonce = generateRandomString(128);
            if (!Util.isNotEmpty(nonce)) {
                LogUtil.logDebug("nonce invalid");
                return new OidcAuthzAuReqUrl(ResultConstants.asyncSystemError00, null);
            }
        }
        final String codeVerifier = generateCodeVerifier();
        if (!Util.isNotEmpty(codeVerifier)) {
            LogUtil.logDebug("codeVerifier invalid");
            return new OidcAuthzAuReqUrl(ResultConstants.asyncSystemError00, null);
        }
        final String codeChallenge = computeCodeChallenge(codeVerifier);
        if (!Util.isNotEmpty(codeChallenge)) {
            LogUtil.logDebug("codeChallenge invalid");
            return new OidcAuthzAuReqUrl(ResultConstants.asyncSystemError00, null);
        }
        String jwt = "";
        // With useRequestObject off, jwt stays empty and no request parameter is added.
        if(this.options.useRequestObject){
            // Create request object.
            RequestObjectParam requestObjectParam = new RequestObjectParam(
                    authzEndpoint,
                    state,
                    codeChallenge,
                    "S256");
            SecureWrapper.JwtInfo jwtInfo
                    = SecureWrapper.getInstance().createRequestObject(requestObjectParam, effKid);
            // Only asyncCode55 stops the build, and that result is returned unchanged; any other
            // outcome carries on, and an empty jwt just leaves out the request parameter.
            if (jwtInfo.result.getErrorCode()
                    == ResultConstants.asyncCode55.getErrorCode()) {
                return new OidcAuthzAuReqUrl(jwtInfo.result, null);
            }
            if (Util.isNotEmpty(jwtInfo.jwt)) {
                jwt = jwtInfo.jwt;
            }
        }
        String pClientId;
        String pPrompt;
        String pRedirectUri;
        String pScope;
        String pCocoaParam;
        String pMaxAge;
        String pNonce;
        try {
            // state and codeChallenge are not encoded: base64url output uses only characters that
            // URLEncoder leaves unchanged.
            pClientId = URLEncoder.encode(clientId, "UTF-8");
            pPrompt = URLEncoder.encode(prompt, "UTF-8");
            pRedirectUri = URLEncoder.encode(authzEndpoint, "UTF-8");
            pScope = URLEncoder.encode(scope, "UTF-8");
            pCocoaParam = URLEncoder.encode(cocoaParam, "UTF-8");
            // Encodes options.maxAge, which equals maxAge whenever this branch runs.
            if (Util.isNotEmpty(maxAge)) {
                pMaxAge = URLEncoder.encode(options.maxAge, "UTF-8");
            } else {
                pMaxAge = maxAge;
            }
            pNonce = URLEncoder.encode(nonce, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogUtil.logDebug(e.getMessage());
            return new OidcAuthzAuReqUrl(ResultConstants.asyncSystemError00, null);
        }
        this.state = state;
        this.codeVerifier = codeVerifier;
        // redirectUri holds the encoded endpoint here, whereas buildAuthzUrl stores it unencoded.
        this.redirectUri = pRedirectUri;
        Object urlObj = Util.lookupServerEnv(OidcConstants.authUrls, options.defaultUriKey);
        if (urlObj == null) {
            LogUtil.logDebug("");
            return new OidcAuthzAuReqUrl(ResultConstants.asyncSystemError00, null);
        }
        String defaultURL = String.valueOf(urlObj);
        LogUtil.logInfo("defaultURI=" + defaultURL);
        // Parameters are appended straight after defaultURL, each starting with '&', and no '?' is
        // added.
        String url = defaultURL + "&response_type=code"
                + "&client_id=" + pClientId
                + "&redirect_uri=" + pRedirectUri
                + "&scope=" + pScope
                + "&state=" + state
                + "&prompt=" + pPrompt
                + "&code_challenge=" + codeChallenge
                + "&code_challenge_method=S256"
                + "&nonce=" + pNonce
                + "&cocoa_param=" + pCocoaParam;
        if (Util.isNotEmpty(pMaxAge)) {
            url += "&max_age=" + pMaxAge;
        }
        if (Util.isNotEmpty(jwt)) {
            url += "&request=" + jwt;
        }
        LogUtil.logInfo("state=" + this.state + " nonce=" + pNonce);
        LogUtil.logDebug("url=" + url);
        return new OidcAuthzAuReqUrl(ResultConstants.asyncSuccess, url);
    }

    /**
     * Generates a fresh state and PKCE pair and returns the jwt from createRequestObject as the
     * assertion; none of the generated values are stored in fields. Returns "" if a generated
     * value is empty; otherwise jwtInfo.jwt is returned as given, so it may itself be empty.
     */
    String buildAssertion(final int effKid){
        LogUtil.logEntry("");
        String authzEndpoint;
        if (Util.isNotEmpty(options.authzUrl)) {
            authzEndpoint = options.authzUrl;
        } else {
            authzEndpoint = "https://" + options.hostPrefix
                    + "ul.connect.auone.jp/net/lola/hny_rt_lola/" + options.pathSuffix;
        }
        final String state = generateRandomString(128);
        if (!Util.isNotEmpty(state)) {
            LogUtil.logDebug("state invalid");
            return "";
        }
        final String codeVerifier = generateCodeVerifier();
        if (!Util.isNotEmpty(codeVerifier)) {
            LogUtil.logDebug("codeVerifier invalid");
            return "";
        }
        final String codeChallenge = computeCodeChallenge(codeVerifier);
        if (!Util.isNotEmpty(codeChallenge)) {
            LogUtil.logDebug("codeChallenge invalid");
            return "";
        }
        // Create request object.
        RequestObjectParam requestObjectParam = new RequestObjectParam(
                authzEndpoint,
                state,
                codeChallenge,
                "S256");
        SecureWrapper.JwtInfo jwtInfo
                = SecureWrapper.getInstance().createRequestObject(requestObjectParam, effKid);
        String assertion = jwtInfo.jwt;
        LogUtil.logDebug("assertion=" + assertion);
        return assertion;
    }

    /**
     * False for null or empty input, and for any input while no state is stored; otherwise exact
     * string equality with the stored state.
     */
    boolean isStateValid(final String str) {
        if (!Util.isNotEmpty(str)) {
            return false;
        }
        return str.equals(state);
    }

    /**
     * Result pair returned by the build methods; url is non-null only when result is asyncSuccess.
     */
    public static class OidcAuthzAuReqUrl {
        public AsyncResult result;
        public String url;

        OidcAuthzAuReqUrl(final AsyncResult result, final String url) {
            this.result = result;
            this.url = url;
        }
    }
}
