package com.lanretix.android.lola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import com.lanretix.android.lola.client.auIdLoginLOLaInternal;
import com.lanretix.android.lola.client.oidc.CustomURLSchemeReceiveActivity;
import com.lanretix.android.lola.client.oidc.OidcCustomTabsActivity;
import com.lanretix.android.lola.secure.LOLaCore;
import com.lanretix.dezilla.common.LOLaKppHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.function.Supplier;

import stubs.server.StandInServer;

/**
 * Drives a login as the app and the device would: starts the stand-in server, gives each test a fresh library
 * state (as a new app process has), puts Chrome on the device, and does the parts Robolectric has no engine for:
 * the browser (opens the authorize URL, hands the redirect to the receiving activity) and the mobile bearer.
 */
final class LoginDriver {
    final Application app = RuntimeEnvironment.getApplication();
    final LOLaKppHelper helper = LOLaKppHelper.obtain(app);
    final Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
    ActivityController<OidcCustomTabsActivity> tabs;

    LoginDriver() throws Exception {
        StandInServer.start();
        // The library keeps its state in process-wide singletons; each test starts as a new app process does.
        setField(LOLaCore.getInstance(), "isInitialized", false);
        setField(auIdLoginLOLaInternal.getInstance(), "initialized", false);

        PackageInfo chrome = new PackageInfo();
        chrome.packageName = "com.android.chrome";
        chrome.versionName = "131.0.6778.200";
        chrome.applicationInfo = new ApplicationInfo();
        chrome.applicationInfo.packageName = chrome.packageName;
        chrome.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(chrome);
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = chrome.packageName;
        service.serviceInfo.name = "org.chromium.chrome.browser.customtabs.CustomTabsConnectionService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("android.support.customtabs.action.CustomTabsService").setPackage(chrome.packageName), service);
    }

    /** Starts the login as AuthActivity does and waits until the browser is asked to open the authorize URL. */
    Uri startLogin(auIdLoginLOLa.OidcCallback callback) {
        assertEquals(0, helper.initialize(app).getCode());
        assertEquals(0, helper.requestAuthentication(caller, callback).getCode());
        Intent tabsIntent = await(() -> {
            bringUpMobileNetwork();
            return shadowOf(app).getNextStartedActivity();
        });
        assertEquals(OidcCustomTabsActivity.class.getName(), tabsIntent.getComponent().getClassName());
        tabs = Robolectric.buildActivity(OidcCustomTabsActivity.class, tabsIntent).setup();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("com.android.chrome", browser.getPackage());
        return browser.getData();
    }

    /** The browser's request: the sign-in page's answer is a redirect; returns its Location. */
    static String browse(Uri url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url.toString()).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    /** The browser hands the redirect to the app's receiving activity, which passes it on to the login. */
    void deliverRedirect(String location) {
        Robolectric.buildActivity(CustomURLSchemeReceiveActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(location))).setup();
        deliverToTabs();
    }

    /** Delivers the intent the library sent to its running Custom Tabs activity (CLEAR_TOP | SINGLE_TOP). */
    void deliverToTabs() {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(OidcCustomTabsActivity.class.getName(), next.getComponent().getClassName());
        tabs.newIntent(next);
    }

    /** A whole login: authorize, redirect, callback; returns the redirect the callback got. */
    Uri login() throws Exception {
        OidcRecorder callback = new OidcRecorder();
        deliverRedirect(browse(startLogin(callback)));
        await(() -> callback.done() ? true : null);
        assertNotNull("login failed: " + callback.failure, callback.redirect);
        return callback.redirect;
    }

    /** The mobile bearer comes up when the library asks for it. */
    private void bringUpMobileNetwork() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback cb : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            shadowOf(cm).getNetworkCallbacks().remove(cb);
            cb.onAvailable(ShadowNetwork.newInstance(100));
        }
    }

    /** Runs the main looper until the supplier gives a value (callbacks are posted there from worker threads). */
    static <T> T await(Supplier<T> value) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            if (v != null) {
                return v;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    private static void setField(Object target, String name, Object value) throws ReflectiveOperationException {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    static final class OidcRecorder implements auIdLoginLOLa.OidcCallback {
        volatile Uri redirect;
        volatile auIdLoginLOLa.Result failure;

        @Override
        public void onResult(auIdLoginLOLa.Result result) {
            failure = result;
        }

        @Override
        public void onRedirect(Uri uri) {
            redirect = uri;
        }

        boolean done() {
            return redirect != null || failure != null;
        }
    }

    static final class TokenRecorder implements auIdLoginLOLa.AuthTokenCallback {
        volatile String accessToken;
        volatile long expiresIn;
        volatile String idToken;
        volatile String auoneToken;
        volatile String auoneUrl;
        volatile auIdLoginLOLa.Result failure;

        @Override
        public void onResult(auIdLoginLOLa.Result result) {
            failure = result;
        }

        @Override
        public void onTokenReceived(String accessToken, long expiresIn, String idToken, String auoneToken, String auoneUrl) {
            this.accessToken = accessToken;
            this.expiresIn = expiresIn;
            this.idToken = idToken;
            this.auoneToken = auoneToken;
            this.auoneUrl = auoneUrl;
        }

        TokenRecorder await() {
            LoginDriver.await(() -> accessToken != null || failure != null ? this : null);
            return this;
        }
    }
}
