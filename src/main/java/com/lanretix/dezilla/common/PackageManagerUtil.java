/*
 * Decides browser support from the version names of the installed com.google.android.webview and
 * com.android.chrome packages, read through PackageManager.
 */
package com.lanretix.dezilla.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public abstract class PackageManagerUtil {

    /**
     * webviewとchromeのバージョンが53～54以外の場合にtrueとする
     */
    public static boolean isSupportedBrowser(Context context) {

        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo;

        try {
            packageInfo = pm.getPackageInfo("com.google.android.webview", PackageManager.GET_META_DATA);
            // Matching is by prefix, so any version name starting with 53 or 54 marks the browser
            // as unsupported.
            if(packageInfo.versionName != null
                    && (packageInfo.versionName.startsWith("53")
                        || packageInfo.versionName.startsWith("54"))) {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        try {
            packageInfo = pm.getPackageInfo("com.android.chrome", PackageManager.GET_META_DATA);
            if(packageInfo.versionName != null
                    && (packageInfo.versionName.startsWith("53")
                        || packageInfo.versionName.startsWith("54"))) {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }


        // Reached only when neither package reports a 53 or 54 version, which includes the case
        // where both are absent.
        return true;
    }
}
