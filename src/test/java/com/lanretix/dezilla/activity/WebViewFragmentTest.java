/*
 * Tests the in-app browser that the side bar and MainActivity open. Each test logs in, opens
 * WebViewFragment and drives its WebView through the fragment's buttons or by calling its
 * WebViewClient directly. The checks cover history navigation, which URLs the client keeps, which
 * it sends to the browser or to AuthActivity, mixed content, the charge result callback and the
 * app's own scheme.
 */
package com.lanretix.dezilla.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanretix.povodata.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The in-app browser as the side bar opens it: page loads, back/forward/reload, and the URLs it routes. */
@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest {

    @Test
    public void inAppBrowserLoadsGoesBackAndForwardAndRoutesItsUrls() throws Exception {
        LoggedInMain m = LoggedInMain.login("090-1234-5678");
        m.sideBarItem(R.string.side_bar_child_law);
        WebViewFragment f = m.await(WebViewFragment.class);
        WebView web = f.getView().findViewById(R.id.webview);
        // Waits for the law page before loading another one, so the two pages form the history
        // that back and forward walk.
        LoggedInMain.await(() -> "https://recommend.portal.example/app/law/law.html".equals(web.getUrl()) ? true : null);
        m.activity.openWebView("https://portal.example/");
        LoggedInMain.idle();
        assertEquals("https://portal.example/", web.getUrl());

        LoggedInMain.tap(f.getView().findViewById(R.id.button_back));
        assertEquals("https://recommend.portal.example/app/law/law.html", web.getUrl());
        LoggedInMain.tap(f.getView().findViewById(R.id.button_forward));
        assertEquals("https://portal.example/", web.getUrl());
        // Reloads are counted from here so only this tap's reload is checked.
        int reloads = shadowOf(web).getReloadInvocations();
        LoggedInMain.tap(f.getView().findViewById(R.id.button_reload));
        assertEquals(reloads + 1, shadowOf(web).getReloadInvocations());

        // A followed link: other hosts go to the browser, the portal's own stay here.
        WebViewClient client = shadowOf(web).getWebViewClient();
        // True means the client took the URL itself, here handing another host to the browser;
        // false means the WebView loads it in place.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.carrier.example/x"));
        assertEquals("https://www.carrier.example/x", shadowOf(m.app).getNextStartedActivity().getDataString());
        assertFalse(client.shouldOverrideUrlLoading(web, "https://portal.example/kurikoshi/kurikoshiInfo"));

        // The sign-in's logout (and login) pages end the app's login.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://signin.example/net/vwc/cca_lg_eu_nets/logoutseq?x=1"));
        // The sign-in logout URL starts AuthActivity with the logout extra instead of loading the
        // page.
        Intent logout = shadowOf(m.activity).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), logout.getComponent().getClassName());
        assertTrue(logout.getBooleanExtra("extra_logout", false));
    }

    @Test
    public void hostsWhoseNameOnlyContainsAnAllowedHostGoToTheBrowser() throws Exception {
        LoggedInMain m = LoggedInMain.login("090-1234-5678");
        m.sideBarItem(R.string.side_bar_child_law);
        WebView web = m.await(WebViewFragment.class).getView().findViewById(R.id.webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The host only ends with an allowed name without being a subdomain of it, and still goes
        // out.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://myportal.example/top"));
        assertEquals("https://myportal.example/top", shadowOf(m.app).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, "https://tickets.example.net/x"));
        assertEquals("https://tickets.example.net/x", shadowOf(m.app).getNextStartedActivity().getDataString());
        // The allowed hosts and their subdomains stay here.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://data.portal.example/x"));
        // Both a subdomain of an allowed host and another allowed host load in place.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://topup.example/x"));
    }

    @Test
    public void securePagesLoadNoPlainHttpContent() throws Exception {
        LoggedInMain m = LoggedInMain.login("090-1234-5678");
        m.sideBarItem(R.string.side_bar_child_law);
        WebView web = m.await(WebViewFragment.class).getView().findViewById(R.id.webview);
        // Mixed content is never allowed, so an https page cannot pull in http resources.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
    }

    @Test
    public void paymentResultPageTellsTheChargeListener() throws Exception {
        LoggedInMain m = LoggedInMain.login("090-1234-5678");
        // An array because the anonymous listener can only set values through an effectively final
        // local; index 0 records success and index 1 failure.
        boolean[] result = new boolean[2];
        m.activity.openWebViewWithListener("https://portal.example/", 0, new WebViewFragment.WebViewChargeListener() {
            @Override
            public void onChargeSucceeded() {
                result[0] = true;
            }

            @Override
            public void onChargeFailed() {
                result[1] = true;
            }
        });
        WebViewFragment f = m.await(WebViewFragment.class);
        WebView web = f.getView().findViewById(R.id.webview);
        // Calls onPageFinished directly with the NG result URL; only the failure callback may
        // fire.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://service.example/appapi/charge/ChargePlanNGResultNormal?id=1");
        assertFalse(result[0]);
        assertTrue(result[1]);
    }

    @Test
    public void appSchemeLinksGoToTheSystemOrRefreshThenOpenTheChargeScreen() throws Exception {
        LoggedInMain m = LoggedInMain.login("090-1234-5678");
        m.sideBarItem(R.string.side_bar_child_law);
        WebView web = m.await(WebViewFragment.class).getView().findViewById(R.id.webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The app's own pages other than a charge with its source go out to the system (which hands them to MainActivity).
        assertTrue(client.shouldOverrideUrlLoading(web, "povodata://ticket"));
        assertEquals("povodata://ticket", shadowOf(m.app).getNextStartedActivity().getDataString());

        // A charge link with its source: the data is fetched anew, then the charge screen opens.
        assertTrue(client.shouldOverrideUrlLoading(web, "povodata://charge?source=web"));
        // The charge link with a source starts AuthActivity from MainActivity to fetch the data
        // again without a new login.
        Intent refresh = shadowOf(m.activity).getNextStartedActivity();
        assertTrue(refresh.getBooleanExtra("extra_get_only", false) && refresh.getBooleanExtra("extra_refresh", false));
        // The test runs AuthActivity itself, waits for it to finish and hands its result back, as
        // the system would, and only then does the charge screen open.
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, refresh).setup().get();
        LoggedInMain.await(() -> auth.isFinishing() ? true : null);
        shadowOf(m.activity).receiveResult(refresh, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
        m.await(ChargeCapacityFragment.class);
    }
}
