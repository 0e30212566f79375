package com.lanretix.android.lola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.lanretix.android.lola.client.oidc.CustomURLSchemeReceiveActivity;
import com.lanretix.android.lola.client.oidc.OidcCustomTabsActivity;
import com.lanretix.dezilla.activity.AppRun;
import com.lanretix.dezilla.common.LOLaKppHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Drives a login through LOLaKppHelper as the app and the device would, on a device as AppRun.newProcess leaves it:
 * the browser's part (opens the authorize URL, hands the redirect to the receiving activity) and the mobile bearer.
 */
final class LoginDriver {
    final Application app = RuntimeEnvironment.getApplication();
    final LOLaKppHelper helper = LOLaKppHelper.obtain(app);
    final Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
    ActivityController<OidcCustomTabsActivity> tabs;

    LoginDriver() throws Exception {
        AppRun.newProcess();
    }

    /** Starts the login as AuthActivity does and waits until the browser is asked to open the authorize URL. */
    Uri startLogin(auIdLoginLOLa.OidcCallback callback) {
        assertEquals(0, helper.initialize(app).getCode());
        assertEquals(0, helper.requestAuthentication(caller, callback).getCode());
        Intent tabsIntent = AppRun.await(() -> {
            AppRun.bringUpMobileNetwork(app);
            return shadowOf(app).getNextStartedActivity();
        });
        assertEquals(OidcCustomTabsActivity.class.getName(), tabsIntent.getComponent().getClassName());
        tabs = Robolectric.buildActivity(OidcCustomTabsActivity.class, tabsIntent).setup();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("com.android.chrome", browser.getPackage());
        return browser.getData();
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
        deliverRedirect(AppRun.browse(startLogin(callback)));
        AppRun.await(() -> callback.done() ? true : null);
        assertNotNull("login failed: " + callback.failure, callback.redirect);
        return callback.redirect;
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
            AppRun.await(() -> accessToken != null || failure != null ? this : null);
            return this;
        }
    }
}
