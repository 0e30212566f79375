/*
 * Wraps the secure library behind one eagerly created instance: initialize sets up the LOLaCore
 * singleton for the environment named by envName, then builds the LOLaApi that most other methods
 * need. Until initialize succeeds, api stays null, and each method that uses it returns a fallback
 * instead of calling it: asyncSystemError00, false, syncCode3, or a silent return. LOLaException
 * is caught in every method and turned into a result object. Each asynchronous operation adds its
 * own detail code ("02", "03", "05", "51", "52"), so callers can tell which call failed. Token
 * calls copy TokenResponse into TokenInfo, which replaces null strings with empty ones.
 */
package com.lanretix.android.lola.client.wrapper;

import android.content.Context;
import android.net.Network;

import com.lanretix.android.lola.client.oidc.OidcManager;
import com.lanretix.android.lola.client.oidc.OidcParam;
import com.lanretix.android.lola.client.result.AsyncResult;
import com.lanretix.android.lola.client.result.ResultConstants;
import com.lanretix.android.lola.client.result.SyncResult;
import com.lanretix.android.lola.client.util.LogUtil;
import com.lanretix.android.lola.client.util.Util;
import com.lanretix.android.lola.secure.LOLaApi;
import com.lanretix.android.lola.secure.LOLaCore;
import com.lanretix.android.lola.secure.RequestObjectParam;
import com.lanretix.android.lola.secure.TokenRequestParam;
import com.lanretix.android.lola.secure.TokenResponse;
import com.lanretix.android.lola.secure.exception.LOLaException;
import com.lanretix.android.lola.secure.exception.ServerException;

import java.util.HashMap;
import java.util.Map;

/**
 * Secure モジュールを隠蔽するwrapperクラス
 */
public class SecureWrapper {
    /**
     * Taken once from the LOLaCore singleton in the constructor; clearCache and initialize use it
     * directly, without checking api.
     */
    private final LOLaCore core;
    /**
     * Null until initialize reaches core.buildApi; each wrapper method that calls the api tests it
     * for null first.
     */
    private LOLaApi api;

    /**
     * 自クラスのアクセス用に SecureWrapper クラスのインスタンスを取得する
     *
     * @return 自クラスのインスタンス
     */
    public static SecureWrapper getInstance() {
        // Returns the instance built during class initialization; no lazy creation or locking is
        // needed.
        return sInstance;
    }


    /**
     * Maps environment names to LOLaCore.Env; the "release" entry is also the fallback that
     * Util.lookupServerEnv reads for unknown names.
     */
    private static final Map envMap = new HashMap<>();
    static {
        envMap.put("release", LOLaCore.Env.Release);
        envMap.put("test_k1", LOLaCore.Env.K1);
        envMap.put("test_k3", LOLaCore.Env.K3);
    }

    /**
     * サーバー環境に対応するLOLaCore.Env取得
     *
     * @param envName サーバー環境名
     * @return サーバー環境
     */
    private LOLaCore.Env resolveEnv(String envName) {
        // Traces: "test_k3" gives K3; "" or any unmapped name misses, falls back to the "release"
        // entry, and gives Release; a null envName also misses in the HashMap and gives Release.
        Object value = Util.lookupServerEnv(envMap, envName);
        return value == null
                ? LOLaCore.Env.Release
                : (LOLaCore.Env) value;
    }


    /**
     * Static initializers run in textual order, so envMap is filled before this instance is built.
     */
    private final static SecureWrapper sInstance = new SecureWrapper();

    private SecureWrapper() {
        core = LOLaCore.getInstance();
    }

    /**
     * LOLaCore.clearAllCache()を呼び出し、暗号化テーブルを削除する
     *
     * @return SyncResult
     */
    public SyncResult clearCache() {
        LogUtil.logEntry("");
        SyncResult result;

        try {
            // Works on core, not api, so it does not depend on buildApi having run; failures
            // become a SyncResult built from the exception.
            core.clearAllCache();
            result = ResultConstants.syncSuccess;
            LogUtil.logDebug("");
        } catch (LOLaException e) {
            LogUtil.logWarning(e.getMessage());
            result = SyncResult.syncFromException(e);
            LogUtil.logDebug("");
        }

        return result;
    }

    /**
     * MDNのキャッシュを削除する
     */
    public synchronized void clearCachedMdn() {
        LogUtil.logEntry("");
        try {
            // With no api this returns without any result, so callers cannot tell a skipped clear
            // from a successful one.
            if (api == null) {
                LogUtil.logWarning("lolaApi == null");
                return;
            }
            api.clearCachedMdn();
            LogUtil.logDebug("");
        } catch (LOLaException e) {
            LogUtil.logWarning(e.getMessage());
            LogUtil.logException(e);
            LogUtil.logDebug("LOLaException");
        }
    }

    /**
     * LOLaApi.createRequestObject()で認可リクエスト用の JWT を取得する
     *
     * @param param  RequestObject 用データ
     * @param effKid createRequestObject に渡す値
     * @return JwtInfo
     */
    public JwtInfo createRequestObject(RequestObjectParam param, int effKid) {
        LogUtil.logEntry("");
        JwtInfo jwtInfo;
        // Starts empty so that both the no-api path and the exception path hand back an empty jwt
        // rather than null.
        String strAssertion = "";
        try {
            if (api == null) {
                jwtInfo = new JwtInfo(ResultConstants.asyncSystemError00, strAssertion);
            } else {
                // effKid is passed through unchanged as the mode argument of the native
                // request-object call.
                strAssertion = api.createRequestObject(param, effKid);
                LogUtil.logDebug("assertion=" + strAssertion);
                jwtInfo = new JwtInfo(ResultConstants.asyncSuccess, strAssertion);
            }
        } catch (LOLaException e) {
            LogUtil.logWarning(e.getMessage());
            LogUtil.logException(e);
            jwtInfo = new JwtInfo(AsyncResult.asyncFromException(e, "02"), strAssertion);
            LogUtil.logDebug("LOLaException");
        }
        return jwtInfo;
    }

    /**
     * 短期トークンと長期トークンを取得する
     *
     * @return 短期トークンと長期トークン
     */
    public ApiResult requestAuthToken() {
        LogUtil.logEntry("");
        ApiResult result;

        try {
            if (api == null) {
                result = new ApiResult(ResultConstants.asyncSystemError00);
            } else {
                // The code exchange needs authorizationCode, redirectUri and codeVerifier from
                // OidcManager; a missing OidcParam, or any of the three being null or empty,
                // yields asyncSystemError00 without calling the api.
                OidcParam oidcParam = OidcManager.getInstance().getOidcParam();
                if (oidcParam == null) {
                    LogUtil.logWarning("OidcParam is null");
                    result = new ApiResult(ResultConstants.asyncSystemError00);
                } else {
                    String code = oidcParam.authorizationCode;
                    String uri = oidcParam.redirectUri;
                    String codeVerifier = oidcParam.codeVerifier;
                    LogUtil.logInfo("redirectUri=" + uri);
                    if (Util.isNotEmpty(code) && Util.isNotEmpty(uri) && Util.isNotEmpty(codeVerifier)) {
                        LogUtil.logInfo("CCA OIDC_TOKEN_AU_REQ");
                        TokenResponse res = api.getAuthToken(new TokenRequestParam(code, uri, codeVerifier));
                        // TokenInfo takes expiresIn second, while the TokenResponse constructor
                        // takes idToken second, so the arguments are passed by getter rather than
                        // in field order.
                        TokenInfo data = new TokenInfo(res.getAccessToken(),
                                res.getExpiresIn(),
                                res.getIdToken(),
                                res.getAuoneToken(),
                                res.getAuoneUrl());
                        result = new ApiResult(data);
                        LogUtil.logDebug("");
                    } else {
                        LogUtil.logDebug("invalid param");
                        result = new ApiResult(ResultConstants.asyncSystemError00);
                    }
                }
            }
        } catch (LOLaException e) {
            LogUtil.logException(e);
            // This constructor also stores the server error code when the exception is a
            // ServerException.
            result = new ApiResult(e, "03");
            LogUtil.logDebug("LOLaException");
        }
        return result;
    }

    /**
     * LOLaApi.getMdnByIP()でMDNを取得
     *
     * @param network Network
     * @return ApiResult
     */
    public ApiResult getMdnByIp(Network network) {
        LogUtil.logEntry("");

        ApiResult result;
        try {
            if (api == null) {
                result = new ApiResult(ResultConstants.asyncSystemError00);
            } else {
                // Nothing is returned here; success is signalled by a plain ApiResult with no
                // tokenInfo.
                api.getMdnByIP(network);
                result = new ApiResult();
                LogUtil.logDebug("");
            }
        } catch (LOLaException e) {
            LogUtil.logWarning(e.getMessage());
            LogUtil.logException(e);
            result = new ApiResult(e, "51");
            LogUtil.logDebug("LOLaException");
        }

        return result;
    }

    /**
     * LOLaApi.hasRefreshToken()で暗号化テーブルにトークンを保存しているかを確認する
     *
     * @return true（保存されている）/ false
     */
    public boolean hasRefreshToken() {
        LogUtil.logEntry("");
        boolean result;

        try {
            if (api == null) {
                // False is returned both when no api exists and when the check throws, so false
                // does not prove that no token is stored.
                return false;
            }
            result = api.hasRefreshToken();
            LogUtil.logDebug(String.valueOf(result));
        } catch (LOLaException e) {
            LogUtil.logWarning(e.getMessage());
            LogUtil.logException(e);
            result = false;
            LogUtil.logDebug("LOLaException");
        }

        return result;
    }

    /**
     * LOLaCore.initialize()でSecureライブラリーの初期化処理
     *
     * @param context   Context
     * @param clientId  clientId
     * @param userAgent userAgent
     * @param envName   ビルドタイプ
     * @return SyncResult
     */
    public SyncResult initialize(Context context, String clientId, String userAgent, String envName) {
        LogUtil.logEntry("");
        SyncResult result;

        try {
            // LOLaCore.initialize returns at once if already initialized, so a repeat call keeps
            // the first environment even when envName differs.
            core.initialize(context, resolveEnv(envName));
            LogUtil.logInfo("Secure Module version " + core.getVersion());
            LogUtil.logNotice("Secure version=" + core.getVersion());
            // Must follow core.initialize, since buildApi throws NotInitializedException before
            // then; a repeat initialize replaces api with one using the new clientId and
            // userAgent.
            api = core.buildApi(clientId, userAgent);
            LogUtil.logDebug("");
            result = ResultConstants.syncSuccess;
        } catch (LOLaException e) {
            LogUtil.logWarning(e.getMessage());
            result = SyncResult.syncFromException(e);
            LogUtil.logDebug("LOLaException");
        }

        return result;
    }

    /**
     * LOLaApi.refreshAuthToken()でSecureライブラリーより短期トークン取得
     *
     * @return 短期トークン
     */
    public ApiResult refreshAuthToken() {
        LogUtil.logEntry("");
        ApiResult result;

        try {
            if (api == null) {
                result = new ApiResult(ResultConstants.asyncSystemError00);
            } else {
                LogUtil.logInfo("CCA OIDC_TOKEN_REFRESH_AU_REQ refreshAuthToken");
                TokenResponse res = api.refreshAuthToken();
                TokenInfo data = new TokenInfo(res.getAccessToken(),
                        res.getExpiresIn(),
                        res.getIdToken(),
                        res.getAuoneToken(),
                        res.getAuoneUrl());
                result = new ApiResult(data);
                LogUtil.logDebug("");
            }
        } catch (LOLaException e) {
            LogUtil.logWarning(e.getMessage());
            LogUtil.logException(e);
            result = new ApiResult(e, "05");
            LogUtil.logDebug("LOLaException");
        }

        return result;
    }

    /**
     * LOLaApi.storeSecureStringで新規トークンをセットする
     *
     * @param data 保存する文字列
     * @return lola SyncResult
     */
    public SyncResult storeSecureString(String data) {
        LogUtil.logEntry("");
        SyncResult result;

        try {
            if (api == null) {
                // Unlike the other api-dependent methods, a missing api here reports syncCode3
                // rather than a system error.
                result = ResultConstants.syncCode3;
            } else {
                api.storeSecureString(data);
                result = ResultConstants.syncSuccess;
                LogUtil.logDebug("");
            }
        } catch (LOLaException e) {
            LogUtil.logWarning(e.getMessage());
            result = SyncResult.syncFromException(e);
            LogUtil.logDebug("");
        }

        return result;
    }

    /**
     * LOLaApi.verifyApplication()でアプリの正当性検証を実施する
     *
     * @return ApiResult
     */
    public ApiResult verifyApplication() {
        LogUtil.logEntry("");
        ApiResult result;

        try {
            if (api == null) {
                result = new ApiResult(ResultConstants.asyncSystemError00);
            } else {
                // Success means only that no exception was thrown; no verification outcome is read
                // back.
                api.verifyApplication();
                result = new ApiResult();
                LogUtil.logDebug("");
            }
        } catch (LOLaException e) {
            LogUtil.logWarning(e.getMessage());
            LogUtil.logException(e);
            result = new ApiResult(e, "52");
            LogUtil.logDebug("LOLaException");
        }

        return result;
    }

    /**
     * APIから返却される補助情報
     */
    public static class ApiResult {
        /**
         * Always set: asyncSuccess, a given error result, or one derived from the exception and
         * detail code.
         */
        public AsyncResult result;
        /**
         * Non-null only for the token-returning calls requestAuthToken and refreshAuthToken.
         */
        public TokenInfo tokenInfo;
        /**
         * Set only when the caught exception is a ServerException; otherwise it stays null.
         */
        public String errorCode;

        // 正常系
        ApiResult() {
            this(null, ResultConstants.asyncSuccess, null);
        }

        // 正常系：認証関連API
        ApiResult(TokenInfo tokenInfo) {
            this(tokenInfo, ResultConstants.asyncSuccess, null);
        }

        // 異常系
        ApiResult(AsyncResult result) {
            this(null, result, null);
        }

        // 異常系：例外、エラーコード保持が必要な場合
        ApiResult(LOLaException e, String detailCode) {
            this(null, AsyncResult.asyncFromException(e, detailCode), e);
        }

        /**
         * The non-exception constructors pass e as null, which fails the instanceof test and
         * leaves errorCode null.
         */
        private ApiResult(TokenInfo tokenInfo, AsyncResult result, LOLaException e) {
            this.tokenInfo = tokenInfo;
            this.result = result;
            if (e instanceof ServerException) {
                errorCode = ((ServerException) e).getErrorCode();
            }
        }
    }

    /**
     * トークン情報
     */
    public static class TokenInfo {
        public String accessToken;
        public long expiresIn;
        public String idToken;
        public String auoneToken;
        public String auoneUrl;

        TokenInfo(String accessToken, long expiresIn, String idToken, String auoneToken, String auoneUrl) {
            // Null or empty strings become "", so readers of TokenInfo never see null token
            // fields; expiresIn is copied as is.
            this.accessToken = orEmpty(accessToken);
            this.expiresIn = expiresIn;
            this.idToken = orEmpty(idToken);
            this.auoneToken = orEmpty(auoneToken);
            this.auoneUrl = orEmpty(auoneUrl);
        }

        private String orEmpty(String str) {
            return Util.isNotEmpty(str) ? str : "";
        }
    }

    /**
     * JWT情報
     */
    public static class JwtInfo {
        public AsyncResult result;
        public String jwt;

        JwtInfo(AsyncResult result, String jwt) {
            // On the failure paths, jwt is the empty string rather than null.
            this.result = result;
            this.jwt = jwt;
        }
    }
}
