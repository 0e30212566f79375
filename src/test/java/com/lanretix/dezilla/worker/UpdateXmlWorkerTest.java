package com.lanretix.dezilla.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;

import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.lanretix.android.lola.AppLogin;

import com.lanretix.dezilla.activity.AuthActivity;
import com.lanretix.dezilla.activity.AuthErrorFragment;
import com.lanretix.dezilla.activity.MainActivity;
import com.lanretix.dezilla.activity.MainFragment;
import com.lanretix.dezilla.common.PreferenceUtil;
import com.lanretix.dezilla.view.JsLinkWebView;
import com.lanretix.povodata.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.StandInServer;
import stubs.webkit.ShadowWebEngine;

/**
 * The update XML worker: once the stored update limit has passed, the authentication that follows an auth error
 * (here from the ticket service) enqueues it, and it fetches the update XML and stores the next limit.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateXmlWorkerTest {

    @Before
    public void startWorkManager() {
        // What the app's startup provider (androidx.startup, from the manifest) does when the process starts; the
        // process is named as the app's main process is on a device (Robolectric gives it no name).
        if (!WorkManager.isInitialized()) {
            // initialize throws when WorkManager is already set up in this process, hence the
            // isInitialized check.
            Context app = RuntimeEnvironment.getApplication();
            WorkManager.initialize(app, new Configuration.Builder().setDefaultProcessName(app.getPackageName()).build());
        }
    }

    /**
     * Puts back the server data the tests change (version time 3600, no ticket failure, update
     * host reachable); it runs even when a test fails midway.
     */
    @After
    public void resetState() throws Exception {
        version().add("time", new JsonPrimitive("3600"));
        failStatus().remove("search-ticket-catalog");
        update().remove("down");
    }

    @Test
    public void loginAgainAfterAnAuthErrorEnqueuesTheWorkerWhichStoresTheNextLimit() throws Exception {
        MainActivity main = AppLogin.loggedInMain();
        Fragment page = AppLogin.awaitFragment(main, MainFragment.class);
        // The ticket service no longer accepts the session: the ticket screen shows the auth error page.
        failStatus().addProperty("search-ticket-catalog", 520);
        // Calls the bridge the page registered as JsInterFace directly, as the page's script would
        // on a tap.
        JsLinkWebView.JsInterFace bridge = (JsLinkWebView.JsInterFace) ((ShadowWebEngine) Shadow.extract(
                page.getView().findViewById(R.id.web_view))).getJavascriptInterface("JsInterFace");
        bridge.onButtonTap("OP-SCREEN,TICKET_TOP");
        AuthErrorFragment authError = AppLogin.awaitFragment(main, AuthErrorFragment.class);
        // The failure is needed only to reach the error page; it is cleared now so later ticket
        // requests no longer get 520.
        failStatus().remove("search-ticket-catalog");
        // Must differ from the 3600 the reset restores, so the check below shows the limit came
        // from this fetch.
        version().add("time", new JsonPrimitive("7200"));
        // The limit the splash stored (an hour) has passed.
        PreferenceUtil.setUpdateXmlLimitTime(main, System.currentTimeMillis() - 1);

        // Log in again: authentication with the update XML before the main page.
        authError.getView().findViewById(R.id.button1).performClick();
        ShadowActivity.IntentForResult auth = AppLogin.awaitAuthStarted(main);
        assertTrue(auth.intent.getBooleanExtra("extra_get_update_xml", false));
        // Robolectric only records the intent the main activity started, so the auth activity is
        // built from it here.
        ActivityController<AuthActivity> authActivity = Robolectric.buildActivity(AuthActivity.class, auth.intent).setup();
        AppLogin.awaitFinish(authActivity.get());
        assertEquals(AuthActivity.RESULT_OK, shadowOf(authActivity.get()).getResultCode());

        long start = System.currentTimeMillis();
        // Polls up to 200 × 50 ms = 10 s for the worker, which runs off the main thread. The limit
        // set above stays below start until a new one is stored.
        for (int i = 0; i < 200 && PreferenceUtil.getUpdateXmlLimitTime(main) < start; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        long stored = PreferenceUtil.getUpdateXmlLimitTime(main);
        // Expects about now plus 7200 s. A limit from 3600 s would fall below start + 7,000,000
        // ms, while a fetch up to 200 s before start still passes.
        assertTrue("limit " + stored, stored > start + 7000 * 1000L && stored <= System.currentTimeMillis() + 7200 * 1000L);
    }

    @Test
    public void fetchThatFailsIsRetried() throws Exception {
        // The update host is out of reach: each connection closes unanswered.
        update().addProperty("down", true);
        // Enqueued directly, without the login flow, so the worker runs on its own.
        Context app = RuntimeEnvironment.getApplication();
        OneTimeWorkRequest request = OneTimeWorkRequest.from(UpdateXmlWorker.class);
        WorkManager.getInstance(app).enqueue(request);

        WorkInfo info = WorkManager.getInstance(app).getWorkInfoById(request.getId()).get();
        // The attempt count goes up when the work starts; a retry puts it back in the queue.
        for (int i = 0; i < 400 && !info.getState().isFinished()
                && !(info.getState() == WorkInfo.State.ENQUEUED && info.getRunAttemptCount() > 0); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            info = WorkManager.getInstance(app).getWorkInfoById(request.getId()).get();
        }
        // ENQUEUED with one attempt, not FAILED, shows the worker asked for a retry rather than
        // failing.
        assertEquals(WorkInfo.State.ENQUEUED, info.getState());
        assertEquals(1, info.getRunAttemptCount());
    }

    private static JsonObject failStatus() throws Exception {
        return StandInServer.start().state.data.getAsJsonObject("tickets").getAsJsonObject("failStatus");
    }

    private static JsonObject version() throws Exception {
        return update().getAsJsonObject("version");
    }

    /**
     * Returns the object inside the server's data, not a copy, so changes made through it alter
     * later answers.
     */
    private static JsonObject update() throws Exception {
        return StandInServer.start().state.data.getAsJsonObject("portal").getAsJsonObject("update");
    }
}
