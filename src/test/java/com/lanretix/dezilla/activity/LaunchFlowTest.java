package com.lanretix.dezilla.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lanretix.povodata.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.server.StandInServer;

/**
 * The start of the app through MainActivity: the splash fetches the update XML from the stand-in and, with no
 * stored login, the logged-out screen follows; offline, the communication error's retry continues the start; the
 * update XML's maintenance shows the maintenance screen and a forced update the update dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchFlowTest {

    @Before
    public void startServer() throws Exception {
        StandInServer.start();
    }

    @Test
    public void startWithoutLoginShowsLogoutScreenWhoseLoginButtonStartsAuthentication() throws Exception {
        // setup() drives the activity through create, start and resume, which begins the splash.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Fragment logout = awaitFragment(activity, LogoutFragment.class);
        logout.getView().findViewById(R.id.button_login).performClick();

        // The login button leaves the screen through an intent that Robolectric records instead of
        // starting.
        Intent auth = shadowOf(activity).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
        // The extra defaults to false here, so the assertion passes only if the login button set
        // it to true.
        assertTrue(auth.getBooleanExtra("extra_get_authentication", false));
    }

    @Test
    public void offlineStartShowsCommunicationErrorAndRetryGoesOn() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the app's start meets the offline case and shows the
        // communication error.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Fragment error = awaitFragment(activity, ErrorFragment.class);
        assertEquals(activity.getString(R.string.error_title_communication),
                ((TextView) error.getView().findViewById(R.id.text_title)).getText().toString());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        error.getView().findViewById(R.id.button).performClick();

        awaitFragment(activity, LogoutFragment.class);
    }

    @Test
    public void maintenanceInTheUpdateXmlShowsTheMaintenanceScreen() throws Exception {
        AppRun run = new AppRun();
        JsonObject update = run.server.state.data.getAsJsonObject("portal").getAsJsonObject("update");
        update.addProperty("maintenance", true);
        try {
            run.launch().await(CpsMaintenanceFragment.class);
        } finally {
            update.addProperty("maintenance", false);
        }
    }

    @Test
    public void forcedUpdateShowsTheUpdateDialogWhoseOkOpensTheStoreAndEndsTheApp() throws Exception {
        AppRun run = new AppRun();
        JsonObject version = run.server.state.data.getAsJsonObject("portal").getAsJsonObject("update")
                .getAsJsonObject("version");
        JsonObject range = version.getAsJsonArray("forceversionup").get(0).getAsJsonObject();
        String code = version.get("versioncode").getAsString();
        String max = range.get("max").getAsString();
        // The served version code and the first forced-update range's max are changed together,
        // and the old values are restored in finally.
        version.addProperty("versioncode", "180000");
        range.addProperty("max", "999999");
        try {
            run.launch();
            // Robolectric's Activity.showDialog asks onCreateDialog(int) only, not MainActivity's
            // onCreateDialog(int, Bundle): the test shows the dialog MainActivity was given, as the framework does.
            AlertDialog dialog = AppRun.await(() -> (AlertDialog) run.activity.onCreateDialog(0, null));
            dialog.show();
            // A forced update hides the negative button, so the user cannot dismiss the dialog and
            // keep using the app.
            assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Runs the looper so the click's work, which starts the store and finishes the
            // activity, completes before the checks.
            AppRun.idle();

            // The store intent is read from the application's shadow.
            Intent store = shadowOf(run.app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("https://service.example/app/download", store.getDataString());
            assertTrue(run.activity.isFinishing());
        } finally {
            version.addProperty("versioncode", code);
            range.addProperty("max", max);
        }
    }

    private static Fragment awaitFragment(MainActivity activity, Class<? extends Fragment> type) throws Exception {
        // Polls up to 150 times with a 100 ms sleep, about 15 seconds in all, because the fetches
        // run off the main thread.
        for (int i = 0; i < 150; i++) {
            // Runs queued main-thread work so fragment transactions posted by background answers
            // take effect before the check.
            ShadowLooper.idleMainLooper();
            Fragment shown = activity.getFragmentManager().findFragmentById(R.id.main_content);
            if (type.isInstance(shown)) {
                return shown;
            }
            Thread.sleep(100);
        }
        // fail throws, so the return below is never reached; it only completes the method.
        fail("not shown: " + type.getSimpleName());
        return null;
    }
}
