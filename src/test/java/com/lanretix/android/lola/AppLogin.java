package com.lanretix.android.lola;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;

import com.lanretix.dezilla.activity.AppRun;
import com.lanretix.dezilla.activity.AuthActivity;
import com.lanretix.dezilla.activity.LoggedInMain;
import com.lanretix.dezilla.activity.MainActivity;
import com.lanretix.dezilla.activity.MainFragment;
import com.lanretix.povodata.R;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import stubs.webkit.ShadowWebEngine;

/**
 * The app's logged-in main screen as AppRun.loggedIn reaches it, once its page is drawn, for the tests outside the
 * activity package.
 */
public final class AppLogin {
    /**
     * Given to the login as the saved tel, so the main screen is the one for this line.
     */
    public static final String LINE = "090-1234-5678";

    private AppLogin() {
    }

    /** Process-wide state as a new app process has it. */
    public static void newProcessStatics() throws Exception {
        AppRun.newProcess();
    }

    /** MainActivity after a login, showing the main screen of {@link #LINE}. */
    public static MainActivity loggedInMain() throws Exception {
        MainActivity main = LoggedInMain.login(LINE).activity;
        // The main screen is up once its page is drawn (after the ticket user info).
        Fragment page = awaitFragment(main, MainFragment.class);
        ShadowWebEngine engine = Shadow.extract(page.getView().findViewById(R.id.web_view));
        // The page counts as drawn only once the web engine has evaluated the top screen's
        // updateScreen call. The supplier gives null rather than false, because await stops on any
        // non-null value.
        AppRun.await(() -> engine.getEvaluatedScripts().stream()
                .anyMatch(script -> script.contains("updateScreen(\"APP_TOP\"")) ? true : null);
        // What the login's activities started is done with.
        while (shadowOf(main).getNextStartedActivityForResult() != null) {
            shadowOf(main.getApplication()).getNextStartedActivity();
        }
        return main;
    }

    /** Waits for MainActivity to start AuthActivity; returns what it started. */
    public static ShadowActivity.IntentForResult awaitAuthStarted(MainActivity main) {
        return AppRun.await(() -> {
            ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
            // Starts of other activities are popped and dropped while waiting.
            return started != null && AuthActivity.class.getName().equals(started.intent.getComponent().getClassName())
                    ? started : null;
        });
    }

    /** Runs the main looper until the activity finishes. */
    public static void awaitFinish(android.app.Activity activity) {
        AppRun.await(() -> activity.isFinishing() ? true : null);
    }

    /** Runs the main looper until MainActivity shows a fragment of the type in its content area. */
    public static <T extends Fragment> T awaitFragment(MainActivity activity, Class<T> type) {
        return LoggedInMain.awaitFragment(activity, type);
    }
}
