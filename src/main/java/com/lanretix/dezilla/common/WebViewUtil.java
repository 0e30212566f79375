/*
 * Responds to WebView certificate errors by cancelling the load through the handler and returning
 * false.
 */
package com.lanretix.dezilla.common;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

public abstract class WebViewUtil {

    public static boolean handleSslError(WebView view, SslErrorHandler handler, SslError error) {
        handler.cancel();
        return false;
    }
}
