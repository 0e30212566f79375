/*
 * Builds the mobile connection for a connectivity manager; each call returns a new
 * MobileConnectionLollipop wrapping that manager.
 */
package com.lanretix.android.lola.client.bearer;

import android.net.ConnectivityManager;

import com.lanretix.android.lola.client.util.LogUtil;

public abstract class MobileConnectionFactory {
    public static MobileConnection create(ConnectivityManager connectivityManager) {
        LogUtil.logEntry("");
        LogUtil.logDebug("Lollipop");
        return new MobileConnectionLollipop(connectivityManager);
    }
}
