package com.lanretix.android.lola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import butterknife.internal.DebouncingOnClickListener;

import com.lanretix.dezilla.activity.AuthActivity;
import com.lanretix.dezilla.activity.LogoutFragment;
import com.lanretix.dezilla.activity.ErrorFragment;
import com.lanretix.dezilla.activity.MainActivity;
import com.lanretix.dezilla.activity.MainFragment;
import com.lanretix.dezilla.http.ticket.TicketUserResponse;
import com.lanretix.dezilla.common.PreferenceUtil;
import com.lanretix.povodata.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;

import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;

import stubs.webkit.ShadowWebEngine;

/**
 * Brings the app to its logged-in main screen as a user does: MainActivity starts logged out, the login button
 * starts AuthActivity, whose LOLa login (browser part by LoginDriver), login URL, main page, version XML and web
 * pages run against the stand-ins; its result goes back to MainActivity. The consent of an earlier login and the
 * chosen line are set beforehand through the app's own preference calls.
 */
public final class AppLogin {
    public static final String LINE = "090-1234-5678";

    private AppLogin() {
    }

    /** Starts the login library as a new app process has it (nothing stored), with Chrome on the device. */
    public static void newProcess() throws Exception {
        new LoginDriver();
    }

    /**
     * Process-wide flags as a new app process has them (tests share one class loader): the ticket user cache's
     * in-flight flag, and ButterKnife's click debounce, which a click re-enables only on a later looper turn.
     */
    public static void newProcessStatics() throws Exception {
        Field requesting = TicketUserResponse.class.getDeclaredField("requesting");
        requesting.setAccessible(true);
        requesting.set(null, false);
        Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.set(null, true);
    }

    /** MainActivity after a login, showing the main screen of {@link #LINE}. */
    public static MainActivity loggedInMain() throws Exception {
        LoginDriver driver = new LoginDriver();
        newProcessStatics();
        Context app = driver.app;
        PreferenceUtil.resetExternalSendingDispVersion(app);
        PreferenceUtil.resetTosDispVersionLater15(app);
        PreferenceUtil.setSelectedLineHash(app, LINE);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment logout = awaitFragment(main, LogoutFragment.class);
        logout.getView().findViewById(R.id.button_login).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AuthActivity.class.getName(), started.intent.getComponent().getClassName());
        shadowOf(driver.app).getNextStartedActivity();

        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, started.intent).setup();
        Intent tabsIntent = LoginDriver.await(() -> {
            bringUpMobileNetwork(app);
            return shadowOf(driver.app).getNextStartedActivity();
        });
        driver.tabs = Robolectric.buildActivity(com.lanretix.android.lola.client.oidc.OidcCustomTabsActivity.class,
                tabsIntent).setup();
        Uri authorize = shadowOf(driver.app).getNextStartedActivity().getData();
        driver.deliverRedirect(LoginDriver.browse(authorize));
        awaitFinish(auth.get());

        shadowOf(main).receiveResult(started.intent, shadowOf(auth.get()).getResultCode(),
                shadowOf(auth.get()).getResultIntent());
        // The main screen is up once its page is drawn (after the ticket user info).
        Fragment page = awaitFragment(main, MainFragment.class);
        ShadowWebEngine engine = Shadow.extract(page.getView().findViewById(R.id.web_view));
        LoginDriver.await(() -> engine.getEvaluatedScripts().stream()
                .anyMatch(script -> script.contains("updateScreen(\"APP_TOP\"")) ? true : null);
        // What the login's activities started is done with.
        while (shadowOf(main).getNextStartedActivityForResult() != null) {
            shadowOf(driver.app).getNextStartedActivity();
        }
        return main;
    }

    /** Waits for MainActivity to start AuthActivity; returns what it started. */
    public static ShadowActivity.IntentForResult awaitAuthStarted(MainActivity main) throws Exception {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
            if (started != null && AuthActivity.class.getName().equals(started.intent.getComponent().getClassName())) {
                return started;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("AuthActivity not started");
    }

    /** Runs the main looper until the activity finishes. */
    public static void awaitFinish(android.app.Activity activity) {
        LoginDriver.await(() -> activity.isFinishing() ? true : null);
    }

    /** Runs the main looper until MainActivity shows a fragment of the type in its content area. */
    public static <T extends Fragment> T awaitFragment(MainActivity activity, Class<T> type) throws Exception {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            Fragment shown = activity.getFragmentManager().findFragmentById(R.id.main_content);
            if (type.isInstance(shown)) {
                return type.cast(shown);
            }
            Thread.sleep(50);
        }
        Fragment shown = activity.getFragmentManager().findFragmentById(R.id.main_content);
        String texts = "";
        if (shown instanceof ErrorFragment && shown.getView() != null) {
            texts = ((TextView) shown.getView().findViewById(R.id.text_title)).getText() + " / "
                    + ((TextView) shown.getView().findViewById(R.id.text_message)).getText() + " " + shown.getArguments();
        }
        fail("not shown: " + type.getSimpleName() + ", shown: " + shown + " " + texts);
        return null;
    }

    private static void bringUpMobileNetwork(Context app) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback cb : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            shadowOf(cm).getNetworkCallbacks().remove(cb);
            cb.onAvailable(ShadowNetwork.newInstance(100));
        }
    }
}
