package com.lanretix.dezilla.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.lanretix.android.lola.AppLogin;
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
 * Error screens of the authentication MainActivity starts to fetch the main page (AuthActivity, get-only as
 * MainActivity.startAuthActivity(true, ...) sends it): no network with its retry, and a session the portal no
 * longer knows (the auth error page) with its cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthErrorsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        StandInServer.start();
        AppLogin.newProcessStatics();
    }

    @Test
    public void offlineShowsCommunicationErrorWhoseRetryRequestsAgain() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, getOnly()).setup().get();

        ErrorFragment error = awaitError(auth, ErrorFragment.class);
        assertEquals(app.getString(R.string.error_title_communication), text(error, R.id.text_title));
        assertEquals(app.getString(R.string.error_button_retry), text(error, R.id.button));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        error.getView().findViewById(R.id.button).performClick();
        // Asked again: with no session cookie there is nothing to fetch, and MainActivity is told to log in (101).
        AppLogin.awaitFinish(auth);
        assertEquals(101, shadowOf(auth).getResultCode());
    }

    @Test
    public void sessionUnknownToThePortalShowsAuthErrorWhoseCancelFinishes() throws Exception {
        // What an ended session leaves in the cookie store.
        CookieManager.getInstance().setCookie("https://portal.example/", "VTKT=ended; Domain=portal.example; Path=/");
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, getOnly()).setup().get();

        AuthErrorFragment error = awaitError(auth, AuthErrorFragment.class);
        error.getView().findViewById(R.id.button2).performClick();
        AppLogin.awaitFinish(auth);
        assertEquals(102, shadowOf(auth).getResultCode());
    }

    private Intent getOnly() {
        return new Intent(app, AuthActivity.class).putExtra("extra_get_only", true).putExtra("extra_refresh", false)
                .putExtra("extra_get_update_xml", false);
    }

    private static <T extends Fragment> T awaitError(AuthActivity auth, Class<T> type) throws Exception {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            Fragment shown = auth.getFragmentManager().findFragmentById(R.id.layout_error);
            if (type.isInstance(shown) && shown.getView() != null) {
                return type.cast(shown);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("not shown: " + type.getSimpleName());
    }

    private static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }
}
