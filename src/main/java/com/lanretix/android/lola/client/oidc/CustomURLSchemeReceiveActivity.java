/*
 * Does the same forwarding as the app-link receiver, for redirects that arrive through a custom
 * URL scheme. If OidcParam holds the waiting activity, it flags the next resume as skipped and
 * passes the URI to OidcCustomTabsActivity; in every case it then closes itself.
 */
package com.lanretix.android.lola.client.oidc;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lanretix.android.lola.client.util.LogUtil;

public class CustomURLSchemeReceiveActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        LogUtil.logEntry("");
        LogUtil.logInfo("CCA OIDC_AUTHZ_AU_RES CustomTabs");

        OidcParam oidcParam = OidcManager.getInstance().getOidcParam();
        if (null != oidcParam && null != oidcParam.activity) {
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
        // The flags reuse the running OidcCustomTabsActivity rather than stacking a new one, and
        // the start goes through the stored activity because this one is finishing.
        intent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("com.lanretix.android.lola.oidcCustomTabsFinish",true);
        intent.setClassName(getPackageName(), OidcCustomTabsActivity.class.getName());
        try {
            OidcManager.getInstance().getOidcParam().activity.startActivity(intent);
        } catch (NullPointerException e) {
            LogUtil.logWarning("activity is null");
        }
    }
}
