/*
 * Static helpers for OIDC parameters. copyOidcParam fills the manager's option object from caller
 * options: null or empty strings become "", and a null input gets fixed defaults.
 * checkOidcParamValid reports syncSuccess only if the manager's current OidcParam has an
 * authorization code, a code verifier and a redirect URI.
 */
package com.lanretix.android.lola.client.oidc;

import com.lanretix.android.lola.auIdLoginLOLa;
import com.lanretix.android.lola.client.result.ResultConstants;
import com.lanretix.android.lola.client.result.SyncResult;
import com.lanretix.android.lola.client.util.LogUtil;
import com.lanretix.android.lola.client.util.Util;

/**
 * OIDC処理ヘルパークラス
 */
public abstract class OidcHelper {

    /**
     * OidcParamコピー処理
     *
     * @param in  入力データ
     * @param out 出力データ
     */
    public static void copyOidcParam(auIdLoginLOLa.OidcParam in, OidcParam.OptionParam out) {
        LogUtil.logEntry("");
        // With no input, every string option becomes "", useRequestObject defaults to true, and
        // silentLogin and forceLogin default to false.
        if (null == in) {
            out.prompt = "";
            out.cocoaParam = "";
            out.scope = "";
            out.authzUrl = "";
            out.nonce = "";
            out.maxAge = "";

            out.useRequestObject = true;
            out.silentLogin = false;
            out.forceLogin = false;
            LogUtil.logDebug("in = null");
            return;
        }

        // Each output field takes its value from the input field of the same name.
        out.prompt = Util.isNotEmpty(in.prompt) ? in.prompt : "";
        // A nonempty input cocoaParam gets the fixed prefix and one space. For example, "n1"
        // becomes "atloginseqoff_true n1".
        out.cocoaParam = Util.isNotEmpty(in.cocoaParam) ?
                "atloginseqoff_true " + in.cocoaParam : "";
        out.scope = Util.isNotEmpty(in.scope) ? in.scope : "";
        out.authzUrl = Util.isNotEmpty(in.authzUrl) ? in.authzUrl : "";
        out.nonce = Util.isNotEmpty(in.nonce) ? in.nonce : "";
        out.maxAge = Util.isNotEmpty(in.maxAge) ? in.maxAge : "";

        // The flags are copied unchanged, so silentLogin set here decides whether the activity
        // requires ephemeral browsing.
        out.useRequestObject = in.useRequestObject;
        out.silentLogin = in.silentLogin;
        out.forceLogin = in.forceLogin;

        LogUtil.logDebug("");
    }

    /**
     * OIDCパラメータ 有効チェック
     *
     * @param in 入力パラメータ
     * @return 判定結果
     */
    public static SyncResult checkOidcParamValid(auIdLoginLOLa.AuthTokenParam in) {
        LogUtil.logEntry("");
        OidcParam oidcParam = OidcManager.getInstance().getOidcParam();
        // All three values must pass Util.isNotEmpty. If the param is missing or any one value
        // fails, the result is syncCode4.
        if ((oidcParam != null)
                && Util.isNotEmpty(oidcParam.authorizationCode)
                && Util.isNotEmpty(oidcParam.codeVerifier)
                && Util.isNotEmpty(oidcParam.redirectUri)) {
            LogUtil.logDebug("param is null NoError");
            return ResultConstants.syncSuccess;
        } else {
            LogUtil.logDebug("param is null Error");
            return ResultConstants.syncCode4;
        }
    }


}
