package com.lanretix.dezilla.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanretix.dezilla.common.CookieUtils;
import com.lanretix.dezilla.common.PreferenceUtil;
import com.lanretix.povodata.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import stubs.server.StandInServer;

/**
 * Brings MainActivity to the logged-in main screen of a returning user as a finished login leaves the app: the
 * consents given, the login flag and the line chosen; then, while MainActivity waits for its login request, the
 * portal session cookies from the portal's login URL (loaded in a WebView as AuthActivity loads it, with a login
 * token as the sign-in host issues it) and AuthActivity's result with the main page, which AuthActivity itself
 * fetches (its get-only start), handed to MainActivity's login request.
 */
final class SignedIn {
    static final String TEL = "090-1234-5678";

    private SignedIn() {
    }

    static StandInServer server() throws Exception {
        return StandInServer.start();
    }

    static MainActivity mainScreen() throws Exception {
        StandInServer server = server();
        Application app = RuntimeEnvironment.getApplication();
        // The privacy policy and terms screens store these when the user agrees.
        PreferenceUtil.resetExternalSendingDispVersion(app);
        PreferenceUtil.resetTosDispVersionLater15(app);

        // A returning user: logged in before, with a line chosen.
        PreferenceUtil.setIsLogin2(app, true);
        PreferenceUtil.setSelectedLineHash(app, TEL);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult request = await(() -> shadowOf(main).getNextStartedActivityForResult());
        assertEquals(AuthActivity.class.getName(), request.intent.getComponent().getClassName());

        String token = UUID.randomUUID().toString();
        synchronized (server.state) {
            server.state.loginTokens.put(token, server.state.user().get("auId").getAsString());
        }
        WebView login = new WebView(app);
        login.setWebViewClient(new WebViewClient());
        login.loadUrl("https://login.portal.example/net/vwc/cca_lg_eu_nets/tokenlogin?auone_token=" + token
                + "&done=https://token.login.portal.example/res/vtktloaded&ccalg=true");
        await(() -> CookieUtils.getVtktCookie());

        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class,
                new Intent(app, AuthActivity.class).putExtra("extra_get_only", true)).setup();
        await(() -> auth.get().isFinishing() ? true : null);
        ShadowActivity result = shadowOf(auth.get());
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result.getResultIntent());
        await(main, MainFragment.class);
        return main;
    }

    /** The fragment shown in the main content once it is of the type given. */
    static <T extends Fragment> T await(MainActivity main, Class<T> type) {
        return await(() -> {
            Fragment shown = main.getFragmentManager().findFragmentById(R.id.main_content);
            return type.isInstance(shown) ? type.cast(shown) : null;
        });
    }

    /**
     * Runs the main looper, its clock going on with the real one, until the supplier gives a value (answers are
     * posted there from worker threads, some with a delay).
     */
    static <T> T await(Supplier<T> value) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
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
        fail("timed out");
        return null;
    }

    /** A copy of the stand-ins' account state, for restore. */
    static JsonObject keepAccount() throws Exception {
        StandInServer server = server();
        synchronized (server.state) {
            return server.state.data.deepCopy();
        }
    }

    /** Puts the account state back as kept. */
    static void restoreAccount(JsonObject kept) throws Exception {
        StandInServer server = server();
        synchronized (server.state) {
            for (String name : new ArrayList<>(server.state.data.keySet())) {
                server.state.data.remove(name);
            }
            for (Map.Entry<String, JsonElement> e : kept.deepCopy().entrySet()) {
                server.state.data.add(e.getKey(), e.getValue());
            }
        }
    }
}
