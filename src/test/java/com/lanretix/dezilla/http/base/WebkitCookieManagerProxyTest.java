/*
 * Wraps the platform CookieManager in WebkitCookieManagerProxy behind OkHttp's JavaNetCookieJar
 * and checks both directions. A cookie set in the web view is sent with a ticket API request, and
 * a cookie saved from a response becomes visible to the web view.
 */
package com.lanretix.dezilla.http.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import java.net.CookiePolicy;
import java.util.Collections;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.JavaNetCookieJar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ticket API's cookie jar (JavaNetCookieJar over the default handler) shares the WebView's cookies. */
@RunWith(RobolectricTestRunner.class)
public class WebkitCookieManagerProxyTest {

    @Test
    public void ticketRequestsSendAndKeepWebViewCookies() {
        CookieManager webkit = CookieManager.getInstance();
        // Clearing first is what lets the count of exactly one cookie below hold.
        webkit.removeAllCookies(null);
        webkit.setCookie("https://ticket-server.example/", "CCADAST=abc");
        JavaNetCookieJar jar = new JavaNetCookieJar(new WebkitCookieManagerProxy(null, CookiePolicy.ACCEPT_ALL));
        HttpUrl url = HttpUrl.get("https://ticket-server.example/ticket/api/issue-ticket");

        List<Cookie> sent = jar.loadForRequest(url);
        assertEquals(1, sent.size());
        assertEquals("CCADAST", sent.get(0).name());
        assertEquals("abc", sent.get(0).value());

        jar.saveFromResponse(url, Collections.singletonList(Cookie.parse(url, "SESSION=s1; Path=/")));
        // The saved cookie's Path=/ makes it visible under any path of the host, including this
        // one.
        assertTrue(webkit.getCookie("https://ticket-server.example/ticket/api/").contains("SESSION=s1"));
        // At least two: the CCADAST cookie and the saved SESSION cookie, both now in the web
        // view's store.
        assertTrue(jar.loadForRequest(url).size() >= 2);
    }
}
