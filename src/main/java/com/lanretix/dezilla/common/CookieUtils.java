/*
 * Reads single cookie values that WebView's shared CookieManager holds for the portal origin, and
 * clears every stored cookie.
 */
package com.lanretix.dezilla.common;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;

public abstract class CookieUtils {

    /**
     * Splits the cookie string on ';', trims each pair and returns the value of the first pair
     * named CCADAST, or null when it is absent or there are no cookies.
     */
    public static String getCcadastCookie() {
        CookieManager cm = CookieManager.getInstance();
        String allCookie = cm.getCookie("https://portal.example/");

        if (!TextUtils.isEmpty(allCookie)) {

            String cookieTokens[] = allCookie.split(";");
            for (String token : cookieTokens) {
                // A value containing '=' splits into more than two parts and an empty value into
                // one part, so neither kind of pair matches.
                String[] nameValue = token.trim().split("=");
                if ((nameValue.length == 2) && (nameValue[0].equals("CCADAST"))) {
                    return nameValue[1];
                }
            }
        }
        return null;
    }

    /**
     * Uses the same parsing as the CCADAST lookup, matching the VTKT name instead.
     */
    public static String getVtktCookie() {
        CookieManager cm = CookieManager.getInstance();
        String allCookie = cm.getCookie("https://portal.example/");

        if (!TextUtils.isEmpty(allCookie)) {

            String cookieTokens[] = allCookie.split(";");
            for (String token : cookieTokens) {
                String[] nameValue = token.trim().split("=");
                if ((nameValue.length == 2) && (nameValue[0].equals("VTKT"))) {
                    return nameValue[1];
                }
            }
        }
        return null;
    }

    public static void clearCookies(Context context) {
        CookieManager cookieManager = CookieManager.getInstance();
        // removeAllCookies is asynchronous and is given no callback here; flush then writes the
        // cookie store to storage.
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }

}
