/*
 * Classifies URIs and URL strings against the app's "povodata" scheme by building scheme + "://" +
 * host and comparing it with fixed values. The charge checks chain as isChargeTarget, then
 * isChargeLink, then isChargeUriWithSource. That last check needs the charge host and a non-empty
 * source query parameter. The String variants return false on empty input and otherwise parse with
 * Uri.parse before delegating.
 */
package com.lanretix.dezilla.common;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

public abstract class SchemeUtil {

    public static String getSourceParameter(Uri uri) {
        return uri.getQueryParameter("source");
    }

    public static boolean hasSourceParameter(Uri uri) {
        // False for a null uri and for an empty value such as "?source=".
        return uri != null && !TextUtils.isEmpty(getSourceParameter(uri));
    }

    public static boolean isChargeUriScheme(Uri uri) {
        if (uri == null) {
            return false;
        }
        return TextUtils.equals(uri.getScheme() + "://" + uri.getHost(), "povodata://charge");
    }

    public static boolean isChargeUriWithSource(Uri uri) {
        return isChargeUriScheme(uri) && hasSourceParameter(uri);
    }

    public static boolean isChargeUrlWithSource(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        return isChargeUriWithSource(Uri.parse(url));
    }

    public static boolean isChargeTarget(Uri uri) {
        return isChargeLink(uri);
    }

    public static boolean isChargeTargetUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        return isChargeTarget(Uri.parse(url));
    }

    public static boolean isChargeLink(Uri uri) {
        return isChargeUriWithSource(uri);
    }

    public static boolean isAppSchemeUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            String ret = uri.getScheme() + "://" + uri.getHost();
            // Only the hosts main, ticket and charge under povodata are accepted; any other scheme
            // or host returns false.
            switch (ret) {
                case "povodata://main":
                case "povodata://ticket":
                case "povodata://charge":
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }

    public static boolean isAppSchemeUrlWithContext(Context context, String url, boolean shouldPreferMain) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String ret = uri.getScheme() + "://" + uri.getHost();
        if (TextUtils.isEmpty(ret)) {
            return false;
        }
        // Accepts the same three scheme-and-host pairs as isAppSchemeUrl.
        switch (ret) {
            case "povodata://main":
            case "povodata://ticket":
            case "povodata://charge":
                return true;
            default:
                return false;
        }
    }
}
