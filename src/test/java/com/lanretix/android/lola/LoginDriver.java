package com.lanretix.android.lola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Binder;
import android.support.customtabs.ICustomTabsCallback;
import android.support.customtabs.ICustomTabsService;

import com.lanretix.android.lola.client.command.Command;
import com.lanretix.android.lola.client.oidc.CustomURLSchemeReceiveActivity;
import com.lanretix.android.lola.client.oidc.OidcCustomTabsActivity;
import com.lanretix.dezilla.activity.AppRun;
import com.lanretix.dezilla.common.LOLaKppHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

/**
 * Drives a login through LOLaKppHelper as the app and the device would, on a device as AppRun.newProcess leaves it:
 * the browser's part (opens the authorize URL, hands the redirect to the receiving activity) and the mobile bearer.
 */
final class LoginDriver {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared helper for the application; the constructor's resets are what make it usable again in
     * each test.
     */
    final LOLaKppHelper helper = LOLaKppHelper.obtain(app);
    /**
     * A plain running Activity serves as the caller that the login starts from.
     */
    final Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
    ActivityController<OidcCustomTabsActivity> tabs;
    Intent browser;
    /** The callback of the last session the Custom Tabs service stand-in (bindableChrome) gave. */
    volatile ICustomTabsCallback tabSession;

    LoginDriver() throws Exception {
        AppRun.newProcess();
        // A login an earlier test left running no longer holds the library busy.
        Field busy = Command.class.getDeclaredField("isApiRunning");
        busy.setAccessible(true);
        busy.set(Command.getInstance(), false);
    }

    /** Starts the login as AuthActivity does and waits until the browser is asked to open the authorize URL. */
    Uri startLogin(auIdLoginLOLa.OidcCallback callback) {
        return startLogin(callback, null);
    }

    /** The same with a foreground callback, through the library's own entry (the parameters are the helper's). */
    Uri startLogin(auIdLoginLOLa.OidcCallback callback, auIdLoginLOLa.OnForegroundCallback foreground) {
        // Asserted here so a failed initialize shows up at its source rather than as a timeout.
        assertEquals(0, helper.initialize(app).getCode());
        auIdLoginLOLa.OidcParam param = new auIdLoginLOLa.OidcParam();
        param.scope = "openid";
        param.authzUrl = "com.example.app://auidlogin";
        param.cocoaParam = "svc_charge";
        // Without a foreground callback the login goes through the helper. With one it goes
        // through auIdLoginLOLa directly, with the param built just above.
        assertEquals(0, (foreground == null ? helper.requestAuthentication(caller, callback)
                : new auIdLoginLOLa().startOidcLoginWithForeground(caller, param, callback, foreground)).getCode());
        Intent tabsIntent = AppRun.await(() -> {
            // The library asks for the mobile bearer before it starts the tabs activity, and the
            // request can come on any turn, so the bearer is brought up on every poll.
            AppRun.bringUpMobileNetwork(app);
            return shadowOf(app).getNextStartedActivity();
        });
        assertEquals(OidcCustomTabsActivity.class.getName(), tabsIntent.getComponent().getClassName());
        tabs = Robolectric.buildActivity(OidcCustomTabsActivity.class, tabsIntent).setup();
        // Setting up the tabs activity is what starts the browser's view intent.
        browser = AppRun.await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The view intent is addressed to the browser package that AppRun.installChrome registers.
        assertEquals("com.android.chrome", browser.getPackage());
        return browser.getData();
    }

    /** Chrome's Custom Tabs service answers a bind (every call succeeds); with authTab it offers Auth Tab too. */
    void bindableChrome(boolean authTab) {
        ICustomTabsService service = (ICustomTabsService) Proxy.newProxyInstance(ICustomTabsService.class.getClassLoader(),
                new Class<?>[] {ICustomTabsService.class}, (proxy, method, args) -> {
                    // Covers newSession and newSessionWithExtras. In both, the callback comes
                    // first.
                    if (method.getName().startsWith("newSession")) {
                        tabSession = (ICustomTabsCallback) args[0];
                    }
                    // A proxy returning null for a primitive return type throws
                    // NullPointerException, so boolean and int calls get values. All other calls
                    // get null.
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : method.getReturnType() == int.class ? 0 : null;
                });
        Binder binder = new Binder();
        // attachInterface makes queryLocalInterface return the proxy, so the library's asInterface
        // uses it directly, with no parceling.
        binder.attachInterface(service, ICustomTabsService.DESCRIPTOR);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.chrome",
                "org.chromium.chrome.browser.customtabs.CustomTabsConnectionService"), binder);
        if (authTab) {
            ResolveInfo info = new ResolveInfo();
            info.serviceInfo = new ServiceInfo();
            info.serviceInfo.packageName = "com.android.chrome";
            info.filter = new IntentFilter("android.support.customtabs.action.CustomTabsService");
            // This category is what makes the Custom Tabs service count as offering Auth Tab.
            info.filter.addCategory("androidx.browser.auth.category.AuthTab");
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                    new Intent("android.support.customtabs.action.CustomTabsService"), info);
        }
    }

    /** The browser hands the redirect to the app's receiving activity, which passes it on to the login. */
    void deliverRedirect(String location) {
        // The receiving activity passes the redirect on by starting the tabs activity.
        // deliverToTabs picks up that start.
        Robolectric.buildActivity(CustomURLSchemeReceiveActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(location))).setup();
        deliverToTabs();
    }

    /** Delivers the intent the library sent to its running Custom Tabs activity (CLEAR_TOP | SINGLE_TOP). */
    void deliverToTabs() {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(OidcCustomTabsActivity.class.getName(), next.getComponent().getClassName());
        // The running instance receives the intent through newIntent; no second tabs activity is
        // built.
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

    /**
     * Either callback ends the wait, and neither clears the other's field.
     */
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

    /** Records the last foreground change the library reported. */
    static final class ForegroundRecorder implements auIdLoginLOLa.OnForegroundCallback {
        /**
         * null until the library reports a change for the first time.
         */
        volatile Boolean foreground;

        public void onForegroundChanged(boolean isForeground) {
            foreground = isForeground;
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
            // Returns this, not a Boolean, so a failure ends the wait as well as tokens do.
            // expiresIn stays 0 until tokens arrive.
            AppRun.await(() -> accessToken != null || failure != null ? this : null);
            return this;
        }
    }
}
