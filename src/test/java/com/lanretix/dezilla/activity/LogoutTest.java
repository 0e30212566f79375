/*
 * Runs logout end to end on a logged-in MainActivity: it opens the au ID settings, confirms the
 * logout dialog, and checks that the stored login, the selected line and the portal cookie are
 * cleared. It then runs the AuthActivity that logout starts and feeds its result back until the
 * logged-out screen shows.
 */
package com.lanretix.dezilla.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.CookieManager;

import com.lanretix.android.lola.AppLogin;
import com.lanretix.dezilla.common.PreferenceUtil;
import com.lanretix.povodata.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Logout from the side bar's au ID settings: it asks, runs the portal's logout sequence and ends logged out. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Test
    public void logoutAsksRunsTheSequenceAndShowsTheLoggedOutScreen() throws Exception {
        MainActivity main = AppLogin.loggedInMain();
        AppLogin.awaitFragment(main, MainFragment.class);

        // Element 6 opens the au ID settings screen, as the await below confirms.
        main.onElementClick(6);
        SettingAuIdFragment settings = AppLogin.awaitFragment(main, SettingAuIdFragment.class);
        settings.getView().findViewById(R.id.setting_au_id_logout).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.message_logout), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the looper so the logout sequence started by the confirm button completes before
        // its effects are checked.
        shadowOf(main.getMainLooper()).idle();

        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Logout starts an activity for result with request code 101; the same intent is replayed
        // below.
        assertEquals(101, started.requestCode);
        assertFalse(PreferenceUtil.isLogin2(main));
        assertNull(PreferenceUtil.getSelectedLineHash(main));
        assertNull(CookieManager.getInstance().getCookie("https://data.portal.example/"));

        // Builds AuthActivity from the recorded intent, because Robolectric does not start it.
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, started.intent).setup();
        AppLogin.awaitFinish(auth.get());
        // Delivers AuthActivity's result code to MainActivity as the framework would, which moves
        // it to the logged-out screen.
        shadowOf(main).receiveResult(started.intent, shadowOf(auth.get()).getResultCode(), null);
        AppLogin.awaitFragment(main, LogoutFragment.class);
    }
}
