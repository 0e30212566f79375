/*
 * Receives the browser redirect delivered as an app link. When OidcParam still holds the waiting
 * activity, it forwards the redirect URI to OidcCustomTabsActivity through that activity, and in
 * every case it then finishes and removes its own task.
 */
package com.lanretix.android.lola.client.oidc;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lanretix.android.lola.client.util.LogUtil;

public class AppLinksReceiveActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        LogUtil.logEntry("");
        LogUtil.logInfo("CCA OIDC_AUTHZ_AU_RES CustomTabs");

        OidcParam oidcParam = OidcManager.getInstance().getOidcParam();
        if (null != oidcParam && null != oidcParam.activity) {
            // The flag is set before forwarding, so the waiting activity does not treat its next
            // resume as a return from the browser without a redirect (see its onResume).
            OidcManager.getInstance().setIsResumeSkipped(true);
            forwardToCustomTabs(getIntent().getData());
            finishActivity();
            LogUtil.logDebug("");
            return;
        }
        finishActivity();
        LogUtil.logDebug("");
    }

    private void forwardToCustomTabs(Uri uri) {
        Intent intent = new Intent();
        intent.setData(uri);
        // CLEAR_TOP with SINGLE_TOP brings an existing OidcCustomTabsActivity forward and hands it
        // this intent through onNewIntent, instead of stacking a new instance.
        intent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("com.lanretix.android.lola.oidcCustomTabsFinish",true);
        intent.setClassName(getPackageName(), OidcCustomTabsActivity.class.getName());
        try {
            // Started from the stored activity because this one is about to finish; if the param
            // or its activity has become null since the check, the forward is skipped with a
            // warning.
            OidcManager.getInstance().getOidcParam().activity.startActivity(intent);
        } catch (NullPointerException e) {
            LogUtil.logWarning("activity is null");
        }
    }
}
