package com.lanretix.dezilla.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanretix.dezilla.common.PreferenceUtil;
import com.lanretix.povodata.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.CpsHandler;
import stubs.server.StandInServer;

/** Settings, mail notices, account settings, log check, version, terms and privacy from the logged-in app. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @After
    public void endOutage() {
        // CpsHandler is set through static calls, so an outage left by a failing test would also
        // fail later tests; passing null lifts it, as the error test does when it switches
        // outages.
        CpsHandler.setOutage("getEMailNotice", null);
        CpsHandler.setOutage("setEMailNotice", null);
    }

    @Test
    public void settingsLeadToTheLogCheckAndTheMailNoticeSettings() throws Exception {
        LoggedInMain m = LoggedInMain.login("090-1234-5678");
        m.mainPage("SB-5");
        LoggedInMain.tap(m.await(SettingsFragment.class).getView().findViewById(R.id.setting_logcheck));
        m.await(LogCheckFragment.class);
        m.back();
        LoggedInMain.tap(m.await(SettingsFragment.class).getView().findViewById(R.id.setting_mail));
        m.await(SettingMailFragment.class);
    }

    @Test
    public void mailNoticeChangeIsSavedWithTheTokenShownAsOnOffAndReadBack() throws Exception {
        // Keeps a deep copy of the server's notice settings: the save below changes the live
        // object, and the finally block puts the copy back so later tests start from the same
        // settings.
        JsonObject cps = StandInServer.start().state.data.getAsJsonObject("cps");
        JsonElement saved = cps.get("mailNotice").deepCopy();
        try {
            LoggedInMain m = LoggedInMain.login("090-1234-5678");
            View mail = openMail(m);
            // stubs/account.json ("0" is on): per item, all on but "period 1 day", daytime only.
            assertEquals(View.VISIBLE, mail.findViewById(R.id.image_check_setting_separete).getVisibility());
            assertTrue(CapacityScreensTest.text(mail), ((ToggleButton) mail.findViewById(R.id.toggle_capacity_percent_5)).isChecked());
            assertEquals(View.VISIBLE, mail.findViewById(R.id.image_check_setting_time_day_only).getVisibility());
            // Tapping the 5% toggle turns it off (it starts checked), and realtime replaces the
            // daytime-only choice, so the save sends two changes.
            LoggedInMain.tap(mail.findViewById(R.id.toggle_capacity_percent_5));
            LoggedInMain.tap(mail.findViewById(R.id.setting_time_realtime));
            LoggedInMain.tap(mail.findViewById(R.id.button_change_setting));

            // The completion screen repeats every item as the on/off strings; unchanged items
            // still show their old values, and the realtime choice is shown as the "anytime" text.
            View done = m.await(SettingMailCompleteFragment.class).getView();
            assertEquals(off(m), text(done, R.id.text_capacity_percent_5));
            assertEquals(on(m), text(done, R.id.text_capacity_percent_1));
            assertEquals(on(m), text(done, R.id.text_period_dat_2));
            assertEquals(off(m), text(done, R.id.text_period_dat_1));
            assertEquals(m.app.getString(R.string.setting_mail_time_anytime), text(done, R.id.text_mail_time));
            LoggedInMain.tap(done.findViewById(R.id.button_home));
            m.await(MainFragment.class);

            // Reopening fetches the settings again, so these checks prove the server stored the
            // change rather than the screen keeping it.
            mail = openMail(m);
            assertFalse(((ToggleButton) mail.findViewById(R.id.toggle_capacity_percent_5)).isChecked());
            assertEquals(View.VISIBLE, mail.findViewById(R.id.image_check_setting_time_realtime).getVisibility());
        } finally {
            cps.add("mailNotice", saved);
        }
    }

    @Test
    public void mailNoticeErrorsShowTheirScreens() throws Exception {
        LoggedInMain m = LoggedInMain.login("090-1234-5678");
        // A 500 outage on the fetch means the settings screen never shows; the error screen
        // appears instead, with the server's message text.
        CpsHandler.setOutage("getEMailNotice", "500");
        m.mainPage("SB-5");
        LoggedInMain.tap(m.await(SettingsFragment.class).getView().findViewById(R.id.setting_mail));
        ErrorFragment error = m.await(ErrorFragment.class);
        assertEquals("service unavailable", text(error.getView(), R.id.text_message));
        LoggedInMain.tap(error.getView().findViewById(R.id.button));
        m.await(MainFragment.class);

        CpsHandler.setOutage("getEMailNotice", null);
        // Here the fetch works again and only the save fails with 401, so the error comes from the
        // change button; awaiting ErrorFragment is the check.
        CpsHandler.setOutage("setEMailNotice", "401");
        LoggedInMain.tap(openMail(m).findViewById(R.id.button_change_setting));
        error = m.await(ErrorFragment.class);
    }

    @Test
    public void accountSettingsOpenTheLoginAndHelpPagesAndOfferTheLogout() throws Exception {
        LoggedInMain m = LoggedInMain.login("090-1234-5678");
        m.sideBarItem(R.string.side_bar_child_auid_settings);
        View v = m.await(SettingAuIdFragment.class).getView();
        LoggedInMain.tap(v.findViewById(R.id.setting_au_id_change));
        // The change link opens the login page outside the app, so it shows up as the next
        // activity the application started, and only its prefix is compared.
        String login = shadowOf(m.app).getNextStartedActivity().getDataString();
        assertTrue(login, login.startsWith("https://connect.portal.example/net/vwc/cca_lg_eu_nets/login?svc=charge"));
        LoggedInMain.tap(v.findViewById(R.id.setting_au_id_terminate));
        assertEquals("https://id.portal.example/id/pc/help/setting/9.html",
                shadowOf(m.app).getNextStartedActivity().getDataString());
        assertEquals(View.VISIBLE, v.findViewById(R.id.setting_au_id_logout).getVisibility());

        // The logout button asks first (LogoutTest follows Yes to the logged-out screen): No keeps the login.
        LoggedInMain.tap(v.findViewById(R.id.setting_au_id_logout));
        // The logout tap shows the confirmation as an AlertDialog, so the latest dialog is the one
        // to answer.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        LoggedInMain.tap(ask.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(ask.isShowing());
        // After No, nothing may be started and the login flag must still be set.
        assertNull(shadowOf(m.activity).getNextStartedActivity());
        assertTrue(PreferenceUtil.isLogin2(m.app));
        m.await(SettingAuIdFragment.class);
    }

    @Test
    public void logCheckShowsTheLoginsLogLinesCopiesAndClearsThemThenCloses() throws Exception {
        LoggedInMain m = LoggedInMain.login("090-1234-5678");
        m.mainPage("SB-5");
        LoggedInMain.tap(m.await(SettingsFragment.class).getView().findViewById(R.id.setting_logcheck));
        View v = m.await(LogCheckFragment.class).getView();
        // The log is read in the background, so the message stays empty at first; the lambda
        // yields the text only once it is non-empty.
        String shown = LoggedInMain.await(() -> text(v, R.id.message).isEmpty() ? null : text(v, R.id.message));
        // (?s) lets . cross line breaks, so the pattern finds a line with a yyyy/MM/dd HH:mm:ss
        // stamp, the activity name and the login message anywhere in the log.
        assertTrue(shown, shown.matches("(?s).*\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d AuthActivity "
                + "Log check: Kantan Login : login is succeeded\\.\n.*"));
        assertTrue(shown, shown.contains("Log check: Main HTML : finish obtaining information."));

        LoggedInMain.tap(v.findViewById(R.id.button_copy));
        ClipboardManager clip = (ClipboardManager) m.app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy must put exactly the shown text on the clipboard as its first item.
        assertEquals(shown, clip.getPrimaryClip().getItemAt(0).getText().toString());

        LoggedInMain.tap(v.findViewById(R.id.button_clear));
        assertEquals("", text(v, R.id.message));
        // Clearing empties the screen and truncates the log file itself to zero bytes.
        assertEquals(0, LogCheckFragment.getLogFile(m.app).length());

        LoggedInMain.tap(v.findViewById(R.id.button_close));
        m.await(MainFragment.class);
    }

    @Test
    public void logCheckLeftBeforeTheLogIsReadShowsItOnReturn() throws Exception {
        LoggedInMain m = LoggedInMain.login("090-1234-5678");
        // The log is read once the test runs the reader: the user leaves first (version info).
        PausedExecutorService reader = new PausedExecutorService();
        // AsyncTasks now wait in this executor until runAll, so the test decides when the log read
        // runs.
        ShadowPausedAsyncTask.overrideExecutor(reader);
        m.mainPage("SB-5");
        LoggedInMain.tap(m.await(SettingsFragment.class).getView().findViewById(R.id.setting_logcheck));
        m.await(LogCheckFragment.class);
        // Element 13 leaves the log screen for version info while the read is still queued.
        m.activity.onElementClick(13);
        m.await(VersionInfoFragment.class);
        // The read finishes while another screen is shown; the shared progress indicator must
        // still end up hidden.
        reader.runAll();
        LoggedInMain.idle();
        assertEquals(View.GONE, m.activity.findViewById(R.id.main_progress).getVisibility());

        // Going back brings the log screen again; runAll then runs any read queued on return, and
        // the text must still appear.
        m.activity.getFragmentManager().popBackStackImmediate();
        View v = m.await(LogCheckFragment.class).getView();
        reader.runAll();
        String shown = LoggedInMain.await(() -> text(v, R.id.message).isEmpty() ? null : text(v, R.id.message));
        assertTrue(shown, shown.contains("Log check: Main HTML : finish obtaining information."));
    }

    @Test
    public void versionTermsAndPrivacyOpenFromTheSideBarAndClose() throws Exception {
        LoggedInMain m = LoggedInMain.login("090-1234-5678");
        m.sideBarItem(R.string.side_bar_child_version_info);
        assertEquals("バージョン 17.10.00", text(m.await(VersionInfoFragment.class).getView(), R.id.text_version));
        closeButton(m);
        m.await(MainFragment.class);

        m.sideBarItem(R.string.side_bar_child_eula);
        // Terms opened from the side bar hide their button row.
        assertEquals(View.GONE, m.await(TermsFragment.class).getView().findViewById(R.id.layout_buttons).getVisibility());
        closeButton(m);
        m.await(MainFragment.class);

        m.sideBarItem(R.string.side_bar_child_privacy_policy);
        m.await(PrivacyPolicyFragment.class);
        closeButton(m);
        m.await(MainFragment.class);
    }

    /**
     * The completion screen's words for an item that is on; off() gives the one for off.
     */
    private static String on(LoggedInMain m) {
        return m.app.getString(R.string.setting_mail_complete_on);
    }

    private static String off(LoggedInMain m) {
        return m.app.getString(R.string.setting_mail_complete_off);
    }

    /**
     * The close button sits in the action bar's custom view, not in the fragment; idling lets the
     * back navigation finish before the caller awaits MainFragment.
     */
    private static void closeButton(LoggedInMain m) {
        LoggedInMain.tap(m.activity.getActionBar().getCustomView().findViewById(R.id.button_close));
        LoggedInMain.idle();
    }

    /**
     * Opens the notice settings and waits until one of the three time choices shows its check,
     * which happens only once the fetched settings are applied; the lambda stays null until then.
     */
    private static View openMail(LoggedInMain m) {
        m.mainPage("SB-5");
        LoggedInMain.tap(m.await(SettingsFragment.class).getView().findViewById(R.id.setting_mail));
        View mail = m.await(SettingMailFragment.class).getView();
        LoggedInMain.await(() -> mail.findViewById(R.id.image_check_setting_anytime).getVisibility() == View.VISIBLE
                || mail.findViewById(R.id.image_check_setting_separete).getVisibility() == View.VISIBLE
                || mail.findViewById(R.id.image_check_setting_not_all).getVisibility() == View.VISIBLE ? true : null);
        return mail;
    }

    /**
     * Fails with ClassCastException if the id is not a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
