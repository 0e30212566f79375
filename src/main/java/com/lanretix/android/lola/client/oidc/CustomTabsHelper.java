/*
 * Static helpers that decide whether login can open the browser package as a custom tab, plus the
 * launcher for it. The version check, the service lookup and the enabled check each return false
 * instead of throwing, and launchCustomTab reports its failure the same way.
 */
package com.lanretix.android.lola.client.oidc;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.browser.customtabs.CustomTabsIntent;

import com.lanretix.android.lola.client.util.LogUtil;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public abstract class CustomTabsHelper {

    /**
     * Only Android 12 (API S) is checked; every other level returns true without looking at the
     * browser.
     */
    static boolean isChromeVersionSupported(Context context) {
        LogUtil.logEntry("");
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.S) {
            LogUtil.logDebug("true");
            return true;
        }

        PackageManager pm = context.getPackageManager();
        if (null == pm) {
            LogUtil.logDebug("false");
            return false;
        }

        try {
            String chromeVer = pm.getPackageInfo("com.android.chrome", 0).versionName;
            LogUtil.logInfo("Chrome var = " + chromeVer);

            // split takes a regex, so the dot is quoted; an unquoted "." would match every
            // character and leave no parts.
            String[] chromeVerArray = chromeVer.split(Pattern.quote("."));

            // All four dot-separated parts must be numeric; fewer parts throw
            // ArrayIndexOutOfBoundsException and non-digits throw NumberFormatException, and both
            // end in false below.
            int chromeVerMajor = Integer.parseInt(chromeVerArray[0]);
            int chromeVerMinor = Integer.parseInt(chromeVerArray[1]);
            int chromeVerPatch = Integer.parseInt(chromeVerArray[2]);
            int chromeVerSubpatch = Integer.parseInt(chromeVerArray[3]);

            // On Android 12, Chrome 91 and 92.0 builds before 92.0.4515.115 are rejected
            if (91 == chromeVerMajor) {
                LogUtil.logDebug("false");
                return false;
            }

            if (92 == chromeVerMajor && 0 == chromeVerMinor) {
                if (4515 > chromeVerPatch) {
                    LogUtil.logDebug("false");
                    return false;
                }
                if (4515 == chromeVerPatch &&
                        115 > chromeVerSubpatch) {
                    LogUtil.logDebug("false");
                    return false;
                }
            }
            LogUtil.logDebug("true");
            return true;
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            LogUtil.logWarning(nameNotFoundException.getMessage());
        } catch (ArrayIndexOutOfBoundsException arrayIndexOutOfBoundsException) {
            LogUtil.logWarning(arrayIndexOutOfBoundsException.getMessage());
        } catch (PatternSyntaxException patternSyntaxException) {
            LogUtil.logWarning(patternSyntaxException.getMessage());
        } catch (NullPointerException nullPointerException) {
            LogUtil.logWarning(nullPointerException.getMessage());
        } catch (NumberFormatException numberFormatException) {
            LogUtil.logWarning(numberFormatException.getMessage());
        }

        LogUtil.logDebug("false");
        return false;
    }

    static boolean isCustomTabsServiceAvailable(Context context) {
        LogUtil.logEntry("");

        PackageManager pm = context.getPackageManager();
        Intent serviceIntent = new Intent();
        serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");
        serviceIntent.setPackage("com.android.chrome");

        // API 33 uses the ResolveInfoFlags overload and every other level uses the int overload.
        // With zero flags, any non-null resolution of the custom-tabs service action in that
        // package counts as available.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
            final int ALL_RESOLVE_FLAGS = 0;
            if (null != pm.resolveService(serviceIntent, PackageManager.ResolveInfoFlags.of(ALL_RESOLVE_FLAGS))) {
                LogUtil.logDebug("true");
                return true;
            }
        } else {
            final int ALL_RESOLVE_FLAGS = 0;
            if (null != pm.resolveService(serviceIntent, ALL_RESOLVE_FLAGS)) {
                LogUtil.logDebug("true");
                return true;
            }
        }

        LogUtil.logDebug("false");
        return false;
    }

    static boolean isChromeEnabled(Context context) {
        LogUtil.logEntry("");

        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo appInfo;
            // The same API 33 split as above; a package that is not installed is logged and
            // treated as disabled.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
                appInfo = pm.getApplicationInfo("com.android.chrome", PackageManager.ApplicationInfoFlags.of(0));
            } else {
                appInfo = pm.getApplicationInfo("com.android.chrome", 0);
            }
            LogUtil.logDebug("" + appInfo.enabled);
            return appInfo.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.logException(e);
            LogUtil.logWarning(e.getMessage());
        }
        LogUtil.logDebug("false");
        return false;
    }

    static boolean launchCustomTab(String urlString, final Activity activity, CustomTabsIntent.Builder builder) {
        LogUtil.logEntry(urlString);
        try {
            // A null builder is replaced by a default one, so callers can pass null when they need
            // no styling.
            if (null == builder) {
                builder = new CustomTabsIntent.Builder();
            }

            CustomTabsIntent customTabsIntent = builder.build();

            // Pinning the package means only that browser can open the tab; if it cannot,
            // ActivityNotFoundException is caught and false is returned, as it is for a
            // NullPointerException from a null argument.
            customTabsIntent.intent.setPackage("com.android.chrome");
            customTabsIntent.launchUrl(activity, Uri.parse(urlString));
        } catch (ActivityNotFoundException | NullPointerException e) {
            LogUtil.logException(e);
            LogUtil.logDebug("false");
            return false;
        }
        LogUtil.logDebug("true");
        return true;
    }
}
