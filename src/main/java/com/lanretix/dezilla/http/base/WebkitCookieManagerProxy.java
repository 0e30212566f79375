package com.lanretix.dezilla.http.base;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * {@link java.net.CookieManager} backed by the Android WebKit cookie manager.
 */
public class WebkitCookieManagerProxy extends CookieManager {

    private android.webkit.CookieManager webCookieManager;

    /**
     * The supplied store is ignored; cookies live in the WebKit cookie manager.
     */
    public WebkitCookieManagerProxy(CookieStore ignoredStore, CookiePolicy policy) {
        super(null, policy);
        webCookieManager = android.webkit.CookieManager.getInstance();
    }

    /**
     * Returns a single Cookie header holding every WebKit cookie for the URL, or an empty map if
     * there are none.
     */
    @Override
    public Map get(URI uri, Map headers) {
        // check arguments
        if (uri == null || headers == null) throw new IllegalArgumentException("Argument is null");

        // save our url once
        String url = uri.toString();

        // prepare our response
        Map res = new HashMap();

        // get cookie
        String cookie = webCookieManager.getCookie(url);

        if (cookie != null) res.put("Cookie", Arrays.asList(cookie));

        return res;
    }

    @Override
    public CookieStore getCookieStore() {
        // There is no local store to expose, since cookies are kept in WebKit.
        throw new UnsupportedOperationException();
    }

    /**
     * Silently ignores null arguments, unlike get, which throws.
     */
    @Override
    public void put(URI uri, Map headers) {
        // check arguments
        if (uri == null || headers == null) return;

        // save our url once
        String url = uri.toString();

        // go over the headers
        for (String headerKey : (Set<String>) headers.keySet()) {
            // ignore headers which aren't cookie related
            if (headerKey == null || !(headerKey.equalsIgnoreCase("Set-Cookie2") || headerKey.equalsIgnoreCase("Set-Cookie")))
                continue;

            // process each of the headers
            for (String headerValue : (List<String>) headers.get(headerKey)) {
                // Each header value is stored as its own cookie for the URL.
                webCookieManager.setCookie(url, headerValue);
            }

            // Flushes after each cookie header so the values persist to storage.
            android.webkit.CookieManager.getInstance().flush();
        }
    }
}
