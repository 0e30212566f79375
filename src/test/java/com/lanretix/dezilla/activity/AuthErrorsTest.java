/*
 * Drives AuthActivity and the full app run through each error screen of the login flow, checking
 * the screen's title, button labels and where its button leads. Each test starts from
 * AppRun.newProcess(). Tests that need a prior login call loggedInBefore, change flags in the
 * server's shared JSON state, and put them back in a finally block so later tests see the normal
 * answers. awaitError polls the fragment held in R.id.layout_error until one of the wanted type
 * has a view, and text reads a TextView from it. The direct AuthActivity cases use getOnly, and
 * their outcome is read as the Robolectric shadow's result code.
 */
package com.lanretix.dezilla.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lanretix.dezilla.common.PreferenceUtil;
import com.lanretix.dezilla.http.html.UpdateResponse;
import com.lanretix.povodata.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Error screens of the authentication MainActivity starts to fetch the main page (AuthActivity, get-only as
 * MainActivity.startAuthActivity(true, ...) sends it): no network with its retry, and a session the portal no
 * longer knows (the auth error page) with its cancel; LOLa errors at the start and in the login, and the portal's
 * maintenance at a later start, each with its button.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthErrorsTest {
    /**
     * The Robolectric application context, used in every test for system services, string
     * resources and preferences.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test, so each one begins from whatever AppRun.newProcess sets up rather
     * than from what an earlier test left.
     */
    @Before
    public void startServer() throws Exception {
        AppRun.newProcess();
    }

    @Test
    public void offlineShowsCommunicationErrorWhoseRetryRequestsAgain() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the request AuthActivity makes at start-up finds the device
        // offline, and the communication error is shown.
        shadowOf(cm).setActiveNetworkInfo(null);
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, getOnly()).setup().get();

        ErrorFragment error = awaitError(auth, ErrorFragment.class);
        assertEquals(app.getString(R.string.error_title_communication), text(error, R.id.text_title));
        assertEquals(app.getString(R.string.error_button_retry), text(error, R.id.button));

        // Wi-Fi is connected again before the retry is tapped, so the second attempt gets past the
        // network check.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        error.getView().findViewById(R.id.button).performClick();
        // Asked again: with no session cookie there is nothing to fetch, and MainActivity is told to log in (101).
        AppRun.await(() -> auth.isFinishing() ? true : null);
        assertEquals(101, shadowOf(auth).getResultCode());
    }

    @Test
    public void sessionUnknownToThePortalShowsAuthErrorWhoseCancelFinishes() throws Exception {
        // What an ended session leaves in the cookie store.
        CookieManager.getInstance().setCookie("https://portal.example/", "VTKT=ended; Domain=portal.example; Path=/");
        // With only that cookie present, the flow ends on AuthErrorFragment rather than on the
        // plain ErrorFragment of the test above.
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, getOnly()).setup().get();

        AuthErrorFragment error = awaitError(auth, AuthErrorFragment.class);
        // The cancel button of this screen ends the activity with 102, unlike the 101 of the retry
        // path above.
        error.getView().findViewById(R.id.button2).performClick();
        AppRun.await(() -> auth.isFinishing() ? true : null);
        assertEquals(102, shadowOf(auth).getResultCode());
    }

    @Test
    public void lolaErrorAtTheStartShowsItsScreenWhoseFinishClosesTheApp() throws Exception {
        // A fresh AppRun that is not launched yet, so the file can be put in place before the
        // login core first looks at its directory.
        AppRun run = new AppRun();
        // A plain file where the login core's store directory belongs: the core cannot start.
        File store = new File(run.app.getFilesDir(), "com_lanretix_android_lola_n");
        // In a new files directory the parent may not exist yet; either it already is a directory
        // or mkdirs must create it.
        assertTrue(store.getParentFile().isDirectory() || store.getParentFile().mkdirs());
        // createNewFile returns false when the path already exists, so this assert also proves the
        // file is new.
        assertTrue(store.createNewFile());
        // launch starts the app, and await waits for the LOLa error screen that the failed start
        // brings up.
        LolaErrorFragment error = run.launch().await(LolaErrorFragment.class);
        assertEquals(app.getString(R.string.error_title_lola), text(error, R.id.text_title));
        assertEquals(app.getString(R.string.error_button_app_finish), text(error, R.id.button1));
        error.getView().findViewById(R.id.button1).performClick();
        // The finish button closes the main activity itself, not only the error screen.
        assertTrue(run.activity.isFinishing());
    }

    @Test
    public void lolaErrorOfTheLoginShowsItsScreenWhoseFinishClosesTheApp() throws Exception {
        AppRun run = new AppRun().launch();
        // The login's browser is disabled on this device.
        shadowOf(app.getPackageManager()).deletePackage("com.android.chrome");
        // Tapping login on the logout screen starts AuthActivity, which startAuth hands back for
        // the error checks.
        run.await(LogoutFragment.class).getView().findViewById(R.id.button_login).performClick();
        AuthActivity auth = run.startAuth();
        LolaErrorFragment error = awaitError(auth, LolaErrorFragment.class);
        assertEquals(app.getString(R.string.error_button_app_finish), text(error, R.id.button1));
        error.getView().findViewById(R.id.button1).performClick();
        // After the finish tap the auth ends through finishAuth, and both the 102 result and the
        // finishing main activity are checked.
        run.finishAuth(auth);
        assertEquals(102, shadowOf(auth).getResultCode());
        assertTrue(run.activity.isFinishing());
    }

    @Test
    public void lolaErrorOfTheSessionRefreshOffersARetryThatGoesOnOnceTheSignInAnswers() throws Exception {
        // The sign-in settings in the shared server state are changed in place, so the next app
        // run sees them. The flag is set only after loggedInBefore has completed its own login.
        JsonObject signIn = loggedInBefore().server.state.data.getAsJsonObject("signIn");
        signIn.addProperty("down", true);
        try {
            // A later start refreshes the session with the stored token: the sign-in is out of reach.
            AppRun later = new AppRun().launch();
            AuthActivity auth = later.startAuth();
            LolaErrorFragment error = awaitError(auth, LolaErrorFragment.class);
            // Unlike the two LOLa cases above, this error offers a retry on button1 and the app
            // finish on button2.
            assertEquals(app.getString(R.string.error_button_retry), text(error, R.id.button1));
            assertEquals(app.getString(R.string.error_button_app_finish), text(error, R.id.button2));

            // The flag is cleared before the retry tap, so the second attempt succeeds, the auth
            // ends with RESULT_OK and the main screen follows.
            signIn.remove("down");
            error.getView().findViewById(R.id.button1).performClick();
            later.finishAuth(auth);
            assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
            later.await(MainFragment.class);
        } finally {
            // Gson's remove returns null for an absent property, so clearing again is harmless
            // when the try block already did it. It matters when an assertion failed first.
            signIn.remove("down");
        }
    }

    @Test
    public void portalMaintenanceOrHttpErrorAtALaterStartShowsItsScreenWhoseButtonClosesTheApp() throws Exception {
        JsonObject portal = loggedInBefore().server.state.data.getAsJsonObject("portal");
        // Maintenance is turned on in the shared portal state for the next launch. Whatever fails,
        // the finally block turns it off and drops httpStatus.
        portal.addProperty("maintenance", true);
        try {
            AppRun later = new AppRun().launch();
            AuthActivity auth = later.startAuth();
            // The maintenance screen's only button ends the auth with 102 and closes the main
            // activity.
            awaitError(auth, CpsMaintenanceFragment.class).getView().findViewById(R.id.button).performClick();
            later.finishAuth(auth);
            assertEquals(102, shadowOf(auth).getResultCode());
            assertTrue(later.activity.isFinishing());

            // Second case in the same test: maintenance off and the main page answering HTTP 500,
            // with a new AppRun so the later start happens again.
            portal.addProperty("maintenance", false);
            portal.addProperty("httpStatus", 500);
            later = new AppRun().launch();
            auth = later.startAuth();
            ErrorFragment error = awaitError(auth, ErrorFragment.class);
            // The text the error file (loaded at login) gives for the main page's status.
            assertEquals(PreferenceUtil.findErrorInfo(app, "mainHtmlErrs", "500", "HttpError").title,
                    text(error, R.id.text_title));
            error.getView().findViewById(R.id.button).performClick();
            later.finishAuth(auth);
            assertEquals(102, shadowOf(auth).getResultCode());
            assertTrue(later.activity.isFinishing());
        } finally {
            portal.addProperty("maintenance", false);
            portal.remove("httpStatus");
        }
    }

    @Test
    public void nsErrorScreenShowsTheSavedTextOfItsKindAndCode() throws Exception {
        Map<String, List<UpdateResponse.NsErrorInfo>> saved = new HashMap<>();
        saved.put("actionErrs", Collections.singletonList(new UpdateResponse.NsErrorInfo("503", "Busy", "Try later")));
        // setNsError stores error texts keyed by kind, then by code; the screen below asks for
        // kind actionErrs and code 503.
        PreferenceUtil.setNsError(app, saved);
        // A bare Activity hosts the fragment, so the screen is checked without MainActivity or
        // AuthActivity.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ErrorFragment error = ErrorFragment.newInstanceWithError(6, 2, null, "actionErrs", "503");
        // commitNow attaches the fragment synchronously, so its view exists before the texts are
        // read.
        host.getFragmentManager().beginTransaction().replace(android.R.id.content, error).commitNow();
        assertEquals("Busy", text(error, R.id.text_title));
        assertEquals("Try later", text(error, R.id.text_message));
    }

    /** A user who logged in before and closed the app. */
    private static AppRun loggedInBefore() throws Exception {
        // Logs in, waits for the main screen, then finishes the activity; the returned run gives
        // the caller access to server.state.data.
        AppRun first = AppRun.loggedIn("090-1234-5678");
        first.await(MainFragment.class);
        first.activity.finish();
        return first;
    }

    private Intent getOnly() {
        return new Intent(app, AuthActivity.class).putExtra("extra_get_only", true).putExtra("extra_refresh", false)
                .putExtra("extra_get_update_xml", false);
    }

    private static <T extends Fragment> T awaitError(AuthActivity auth, Class<T> type) {
        // The check returns null until the fragment in R.id.layout_error is of the wanted type and
        // has created its view; the message names the type when the wait fails.
        return type.cast(AppRun.await("not shown: " + type.getSimpleName(), () -> {
            Fragment shown = auth.getFragmentManager().findFragmentById(R.id.layout_error);
            return type.isInstance(shown) && shown.getView() != null ? shown : null;
        }));
    }

    private static String text(Fragment f, int id) {
        // The fragment's view must exist and the id must be a TextView, or this throws.
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }
}
