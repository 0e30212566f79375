package com.lanretix.dezilla.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.lanretix.dezilla.dialog.LineSelectDialogFragment;
import com.lanretix.dezilla.view.ScrollWebView;
import com.lanretix.povodata.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import stubs.server.StandInServer;
import stubs.webkit.ShadowWebEngine;

/** The DCOP screens from the logged-in main screen (the main page's SB-10), with the DCOP host's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DcopTest {

    @Test
    public void theMainPageOpensTheTermsAndTheChosenLineJoinsWithTheResultShownAndStored() throws Exception {
        // The saved tel makes this line the chosen one at login, so the main page opens without
        // the line dialog.
        LoggedInMain m = LoggedInMain.login("090-1234-5678");
        JsonObject line = dcop().getAsJsonObject("lines").getAsJsonObject("090-1234-5678");
        try {
            View terms = termsOfTheFirstLine(m);
            ScrollWebView web = terms.findViewById(R.id.webview);
            // Passing the URL as the assertion message shows which page loaded if it is not the
            // terms page.
            assertTrue(web.getUrl(), web.getUrl().endsWith("/kiyaku.html"));
            // The web engine shadow keeps the last body it served, so this checks the terms text
            // itself, not just the URL.
            assertTrue(((ShadowWebEngine) Shadow.extract(web)).getLastBody().contains("一度のみ受け付けます"));
            LoggedInMain.tap(terms.findViewById(R.id.button_yes));

            View result = m.await(DcopJoinResultFragment.class).getView();
            // The result screen's root becomes visible only once the join's answer has been
            // applied; reading the title earlier could see the layout's initial text.
            LoggedInMain.await(() -> result.findViewById(R.id.root_view).getVisibility() == View.VISIBLE ? true : null);
            assertEquals(m.app.getString(R.string.dcop_join_result_title_complete), text(result, R.id.text_title));
            // The name is the default shared-preferences file (package name plus "_preferences"),
            // where the app records the completed join.
            assertTrue(m.app.getSharedPreferences(m.app.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                    .getBoolean("completeDcopJoin", false));
            assertEquals("申込済", line.get("status").getAsString());
        } finally {
            // Restores the selectable status so later tests can join this line again.
            line.addProperty("status", "選択可能");
        }
    }

    @Test
    public void anErrorCodeOnTheLinesPageShowsTheErrorScreenWithThatCodeAndItsButtonClosesTheApp() throws Exception {
        LoggedInMain m = LoggedInMain.login("090-1234-5678");
        dcop().addProperty("errorCode", "msg.dss.0005");
        try {
            m.mainPage("SB-10");
            View error = m.await(DcopErrorFragment.class).getView();
            // The message is the generic DCOP error text, a newline, and the code formatted into
            // its own string.
            assertEquals(m.app.getString(R.string.error_message_dcop_error) + "\n"
                    + m.app.getString(R.string.error_message_dcop_error_code, "msg.dss.0005"), text(error, R.id.text_message));
            LoggedInMain.tap(error.findViewById(R.id.button));
            // The error button ends the activity rather than going back to the main page.
            assertTrue(m.activity.isFinishing());
        } finally {
            // Resets the field to JSON null rather than removing it, so the dcop record keeps the
            // same keys.
            dcop().add("errorCode", JsonNull.INSTANCE);
        }
    }

    @Test
    public void theTermsLeftWhileTheLinesPageLoadsAskForTheLineOnReturn() throws Exception {
        LoggedInMain m = LoggedInMain.login("090-1234-5678");
        DcopTermsFragment terms;
        // The stand-in answers once the test lets go of the account state: the user leaves first (version info).
        synchronized (StandInServer.start().state) {
            m.mainPage("SB-10");
            // The reference is taken before leaving, because the fragment is no longer in
            // main_content afterwards.
            terms = (DcopTermsFragment) m.activity.getFragmentManager().findFragmentById(R.id.main_content);
            // Element 13 leads to the version info screen that the test awaits below.
            m.activity.onElementClick(13);
            // Commits the navigation now, while the lines request is still held, instead of
            // leaving it queued until after the lock is released.
            m.activity.getFragmentManager().executePendingTransactions();
        }
        DcopTermsFragment left = terms;
        // The left fragment must finish its load in the background; the copy into a final local
        // lets the lambda use it.
        LoggedInMain.await(() -> left.loadingDcopLines ? null : true);
        m.await(VersionInfoFragment.class);

        // Returning to the terms screen should ask for the line again, with both lines of the
        // account offered.
        m.activity.getFragmentManager().popBackStackImmediate();
        LineSelectDialogFragment dialog = SideBarAndLinesTest.lineDialog(m);
        assertEquals(2, ((ListView) dialog.getDialog().findViewById(R.id.list_lines)).getAdapter().getCount());
    }

    @Test
    public void aJoinAnsweredAfterTheResultScreenWasLeftIsStillStored() throws Exception {
        LoggedInMain m = LoggedInMain.login("090-1234-5678");
        // The same live line record as in the first test; its status is restored in finally.
        JsonObject line = dcop().getAsJsonObject("lines").getAsJsonObject("090-1234-5678");
        try {
            View terms = termsOfTheFirstLine(m);

            // The stand-in answers the join once the test lets go of the account state: the user leaves first.
            synchronized (StandInServer.start().state) {
                LoggedInMain.tap(terms.findViewById(R.id.button_yes));
                // The result screen is shown before the answer arrives, which is the state this
                // test leaves from.
                assertTrue(m.activity.getFragmentManager().findFragmentById(R.id.main_content) instanceof DcopJoinResultFragment);
                m.activity.onElementClick(13);
                m.activity.getFragmentManager().executePendingTransactions();
            }
            // Polls until the preference is written, which happens only after the lock is released
            // and the join answer arrives on a screen the user has already left.
            LoggedInMain.await(() -> m.app.getSharedPreferences(m.app.getPackageName() + "_preferences",
                    Context.MODE_PRIVATE).getBoolean("completeDcopJoin", false) ? true : null);
            assertEquals("申込済", line.get("status").getAsString());
            m.await(VersionInfoFragment.class);
        } finally {
            line.addProperty("status", "選択可能");
        }
    }

    @Test
    public void errorTypeFiveShowsTheErrorMessageWithTheCode() throws Exception {
        LoggedInMain m = LoggedInMain.login("090-1234-5678");
        String code = m.app.getString(R.string.error_message_dcop_error_code, "msg.dss.0005");
        m.activity.showFragment(DcopErrorFragment.newInstance(5, code), true);
        View error = m.await(DcopErrorFragment.class).getView();
        // For type 5 the code line is appended after a newline, as in the lines-page error test.
        assertEquals(m.app.getString(R.string.error_message_dcop_error) + "\n" + code, text(error, R.id.text_message));
    }

    /** The terms screen from the main page, with the first of the two lines chosen and its terms page loaded. */
    private static View termsOfTheFirstLine(LoggedInMain m) throws Exception {
        m.mainPage("SB-10");
        View terms = m.await(DcopTermsFragment.class).getView();
        LineSelectDialogFragment dialog = SideBarAndLinesTest.lineDialog(m);
        ListView list = dialog.getDialog().findViewById(R.id.list_lines);
        assertEquals(2, list.getAdapter().getCount());
        // The adapter builds the first row's view on demand, and tapping its button group selects
        // the first line.
        LoggedInMain.tap(list.getAdapter().getView(0, null, list).findViewById(R.id.view_group_button));
        LoggedInMain.tap(dialog.getDialog().findViewById(R.id.button_next));

        // The selectable line shows the terms page of the stand-in; Yes is enabled once it has loaded.
        LoggedInMain.await(() -> terms.findViewById(R.id.button_yes).isEnabled()
                && terms.findViewById(R.id.root_view).getVisibility() == View.VISIBLE ? true : null);
        return terms;
    }

    private static JsonObject dcop() throws Exception {
        return StandInServer.start().state.data.getAsJsonObject("dcop");
    }

    private static String text(View root, int id) {
        // The view under the id is assumed to be a TextView; the cast fails otherwise.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
