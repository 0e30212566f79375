package com.lanretix.dezilla.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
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
import com.lanretix.dezilla.common.PreferenceUtil;
import com.lanretix.dezilla.http.ticket.TicketUserResponse;
import com.lanretix.povodata.R;

import butterknife.internal.DebouncingOnClickListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.Supplier;

import stubs.server.StandInServer;

/**
 * Runs the app as a user's device does: the stand-ins answer, MainActivity starts as the launcher starts it, and
 * each AuthActivity MainActivity starts is run and its result handed back. Plays the parts Robolectric has no
 * engine for: the browser of the OIDC login (opens the authorize URL, hands the redirect to the receiving
 * activity) and the mobile bearer. Each run starts as a new app process does (fresh login library state).
 */
public final class AppRun {
    public final Application app = RuntimeEnvironment.getApplication();
    public final StandInServer server;
    ActivityController<MainActivity> controller;
    public MainActivity activity;
    /** The last AuthActivity start MainActivity asked for, and how many logins went through the browser. */
    Intent lastAuthIntent;
    int browserLogins;

    public AppRun() throws Exception {
        // Every run starts from the state of a new process.
        server = newProcess();
    }

    /**
     * The stand-ins answer, the device has Chrome, and the process-wide state is as a new app process has it
     * (tests share one class loader): the login library's singletons, the ticket user cache's in-flight flag, and
     * ButterKnife's click debounce, which a click re-enables only on a later looper turn.
     */
    public static StandInServer newProcess() throws Exception {
        StandInServer server = StandInServer.start();
        setField(LOLaCore.getInstance(), "isInitialized", false);
        setField(auIdLoginLOLaInternal.getInstance(), "initialized", false);
        // A static field, hence the null target. Left true, it would hold back the next ticket
        // user request.
        setField(null, TicketUserResponse.class.getDeclaredField("requesting"), false);
        // A click leaves enabled false until a later looper turn. Reset, the next test's first
        // click is not swallowed.
        setField(null, DebouncingOnClickListener.class.getDeclaredField("enabled"), true);
        installChrome(RuntimeEnvironment.getApplication());
        return server;
    }

    /**
     * MainActivity after a login as a user does it: consents given before, the line saved when a tel is given
     * (else the line dialog comes up), the logged-out screen's login button, AuthActivity through the stand-ins.
     */
    public static AppRun loggedIn(String savedTel) throws Exception {
        AppRun run = new AppRun();
        // Consents count as given before, so no consent screens come between launch and the login
        // button.
        PreferenceUtil.resetExternalSendingDispVersion(run.app);
        PreferenceUtil.resetTosDispVersionLater15(run.app);
        PreferenceUtil.setPrivacyPolicy(run.app, true);
        // With a null tel no line is saved, and the line dialog comes up after the login.
        PreferenceUtil.setSelectedLineHash(run.app, savedTel);
        run.launch().await(LogoutFragment.class).getView().findViewById(R.id.button_login).performClick();
        // RESULT_OK here means the whole login went through, the browser's part included.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(run.auth()).getResultCode());
        return run;
    }

    /** Starts MainActivity as the launcher does. */
    public AppRun launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return this;
    }

    /** The screen MainActivity shows, once it is of the given type. */
    public <T extends Fragment> T await(Class<T> type) {
        // The message, with the fragments listed, is built when the wait starts, not at the
        // timeout.
        return type.cast(await("not shown: " + type.getSimpleName() + ", shown: "
                + activity.getFragmentManager().getFragments(), () -> {
            Fragment shown = activity.getFragmentManager().findFragmentById(R.id.main_content);
            return type.isInstance(shown) ? shown : null;
        }));
    }

    /**
     * Runs the AuthActivity MainActivity started (playing the browser if it signs in) until it finishes, and
     * hands its result back to MainActivity.
     */
    public AuthActivity auth() {
        AuthActivity auth = startAuth();
        finishAuth(auth);
        return auth;
    }

    /** Starts the AuthActivity MainActivity asked for. */
    public AuthActivity startAuth() {
        lastAuthIntent = await(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            // Other starts are popped and dropped while waiting.
            return next != null && AuthActivity.class.getName().equals(next.getComponent().getClassName()) ? next : null;
        });
        return Robolectric.buildActivity(AuthActivity.class, lastAuthIntent).setup().get();
    }

    /** Lets AuthActivity go on (playing the browser if it signs in) until it finishes; MainActivity gets its result. */
    public void finishAuth(AuthActivity auth) {
        // One-element array, because the lambda can only write to state it does not rebind. It
        // holds the tabs activity across polls.
        ActivityController<OidcCustomTabsActivity>[] tabs = new ActivityController[1];
        // The message is built in toString, so it reports the state at the timeout.
        await(new Object() {
            @Override
            public String toString() {
                return "AuthActivity did not finish: web " + auth.mWebView.getUrl() + ", error " + errorText(auth)
                        + ", wait " + auth.mWaitMessageView.getVisibility() + " " + auth.mWaitMessageView.getText();
            }
        }, () -> {
            bringUpMobileNetwork(app);
            Intent next = shadowOf(app).getNextStartedActivity();
            // Implicit intents have no component and are skipped.
            if (next != null && next.getComponent() != null
                    && OidcCustomTabsActivity.class.getName().equals(next.getComponent().getClassName())) {
                // The first tabs start opens the browser: the view intent, the sign-in redirect,
                // the receiving activity. Later starts are the library's intents to the running
                // tabs activity.
                if (tabs[0] == null) {
                    tabs[0] = Robolectric.buildActivity(OidcCustomTabsActivity.class, next).setup();
                    Intent view = shadowOf(app).getNextStartedActivity();
                    assertEquals("com.android.chrome", view.getPackage());
                    Robolectric.buildActivity(CustomURLSchemeReceiveActivity.class,
                            new Intent(Intent.ACTION_VIEW, Uri.parse(browse(view.getData())))).setup();
                    browserLogins++;
                } else {
                    tabs[0].newIntent(next);
                }
            }
            return auth.isFinishing() ? true : null;
        });
        // The original intent is passed so Robolectric matches the result to its request code.
        shadowOf(activity).receiveResult(lastAuthIntent, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
        // Runs the looper so MainActivity handles the result before the caller checks.
        idle();
    }

    private static String errorText(AuthActivity auth) {
        Fragment error = auth.getFragmentManager().findFragmentById(R.id.layout_error);
        // Before the error fragment or its view exists, this gives "null" or the fragment's own
        // string.
        if (error == null || error.getView() == null) {
            return String.valueOf(error);
        }
        android.widget.TextView title = error.getView().findViewById(R.id.text_title);
        android.widget.TextView message = error.getView().findViewById(R.id.text_message);
        return error + " " + (title == null ? "" : title.getText()) + " " + (message == null ? "" : message.getText());
    }

    /** The browser's request: the sign-in page's answer is a redirect; returns its Location. */
    public static String browse(Uri url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url.toString()).openConnection();
            // Only the Location is needed. It points at the app's own scheme, which the connection
            // would not follow.
            c.setInstanceFollowRedirects(false);
            assertEquals(302, c.getResponseCode());
            return c.getHeaderField("Location");
        } catch (java.io.IOException e) {
            // The test fails without every caller having to declare IOException.
            throw new AssertionError(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, its clock going on with the real one, until the supplier gives a value (answers are
     * posted there from worker threads, some with a delay).
     */
    public static <T> T await(Supplier<T> value) {
        return await("timed out", value);
    }

    static <T> T await(Object failure, Supplier<T> value) {
        // A wall-clock budget of 20 s. Each turn moves the looper clock 20 ms and sleeps 20 ms for
        // worker threads, so about 500 turns at most.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // idleFor moves the paused looper's clock, so delayed posts also run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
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
        // fail throws; the return is never reached.
        fail(String.valueOf(failure));
        return null;
    }

    private static void installChrome(Application app) {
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
        // The service is registered for the action with the package set, so a query for that
        // package's Custom Tabs service resolves.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("android.support.customtabs.action.CustomTabsService").setPackage(chrome.packageName), service);
    }

    /** The mobile bearer comes up when the login library asks for it. */
    public static void bringUpMobileNetwork(Context app) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The copy allows removal inside the loop. Removal gives each waiting callback onAvailable
        // only once.
        for (ConnectivityManager.NetworkCallback cb : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            shadowOf(cm).getNetworkCallbacks().remove(cb);
            cb.onAvailable(ShadowNetwork.newInstance(100));
        }
    }

    private static void setField(Object target, String name, Object value) throws ReflectiveOperationException {
        // The field must be declared on the target's runtime class itself, and the target must not
        // be null.
        setField(target, target.getClass().getDeclaredField(name), value);
    }

    private static void setField(Object target, Field f, Object value) throws ReflectiveOperationException {
        f.setAccessible(true);
        f.set(target, value);
    }
}
