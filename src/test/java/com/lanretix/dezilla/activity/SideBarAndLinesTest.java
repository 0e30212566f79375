package com.lanretix.dezilla.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretix.dezilla.common.PreferenceUtil;
import com.lanretix.dezilla.dialog.LineSelectDialogFragment;
import com.lanretix.dezilla.sidebar.SideBarView;
import com.lanretix.povodata.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Line selection, the side bar and the permission check before login, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SideBarAndLinesTest {

    @Test
    public void withNoSavedLineTheDialogListsTheLinesAndTheChoiceIsSavedAndShown() throws Exception {
        // With no saved line, login shows the line dialog before the main screen.
        LoggedInMain m = LoggedInMain.login(null);
        LineSelectDialogFragment dialog = lineDialog(m);
        // The first choice cannot be dismissed; the same dialog opened later from the side bar
        // can.
        assertFalse(dialog.isCancelable());
        ListView list = dialog.getDialog().findViewById(R.id.list_lines);
        assertEquals(2, list.getAdapter().getCount());
        // The adapter builds the row afresh for position 1, the second of the two lines.
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("080-2345-6789", ((TextView) second.findViewById(R.id.select_line_num)).getText().toString());
        LoggedInMain.tap(second.findViewById(R.id.view_group_button));
        LoggedInMain.tap(dialog.getDialog().findViewById(R.id.button_next));

        m.await(MainFragment.class);
        assertEquals("080-2345-6789", m.activity.getSelectedLine());

        // Side bar 3 opens it again, cancelable, with the saved line chosen.
        m.mainPage("SB-3");
        dialog = lineDialog(m);
        assertTrue(dialog.isCancelable());
        list = dialog.getDialog().findViewById(R.id.list_lines);
        // The saved line's row is drawn with white text, marking it as chosen.
        assertEquals(Color.WHITE, ((TextView) list.getAdapter().getView(1, null, list)
                .findViewById(R.id.select_line_num)).getCurrentTextColor());
    }

    @Test
    public void aLineAnswerWithoutALineGoesToTheLogoutScreen() throws Exception {
        LoggedInMain m = LoggedInMain.login("090-1234-5678");
        // A line answer with neither value ends at the logged-out screen.
        m.activity.onLineSelected(null, null);
        m.await(LogoutFragment.class);
    }

    @Test
    public void theSideBarOpensShowsTheLoginStateAndItsItemsReachTheirTargets() throws Exception {
        LoggedInMain m = LoggedInMain.login("090-1234-5678");
        SideBarView bar = m.openSideBar();
        ExpandableListView list = bar.findViewById(R.id.side_list);
        // Group 0's header hides its login button once logged in.
        assertEquals(View.GONE, list.getExpandableListAdapter().getGroupView(0, true, null, list)
                .findViewById(R.id.button_login).getVisibility());
        LoggedInMain.tap(m.activity.findViewById(R.id.close_side_bar));

        m.sideBarItem(R.string.side_bar_child_qa);
        // The Q&A item opens outside the app, while the law item below stays in the in-app
        // browser, with its URL passed as a fragment argument.
        assertEquals("http://short-link.example/Xsl", shadowOf(m.app).getNextStartedActivity().getDataString());
        m.sideBarItem(R.string.side_bar_child_law);
        assertEquals("https://recommend.portal.example/app/law/law.html",
                m.await(WebViewFragment.class).getArguments().getString("com.lanretix.pass.launcher.EXTRA_KEY_URL"));
    }

    @Test
    public void loginFromTheSideBarChecksThePermissionFirstAndItsAnswerStartsTheLogin() throws Exception {
        // Built by hand without logging in, so the activity starts at the logged-out screen.
        LoggedInMain m = new LoggedInMain();
        stubs.server.StandInServer.start();
        m.activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        m.await(LogoutFragment.class);
        // Element 100 is the login; it first starts CheckPermissionActivity for a result.
        m.activity.onElementClick(100);
        Intent check = shadowOf(m.activity).getNextStartedActivityForResult().intent;
        assertEquals(CheckPermissionActivity.class.getName(), check.getComponent().getClassName());

        CheckPermissionActivity asking = Robolectric.buildActivity(CheckPermissionActivity.class, check).setup().get();
        assertEquals(Manifest.permission.CHANGE_NETWORK_STATE, shadowOf(asking).getLastRequestedPermission().requestedPermissions[0]);
        // A denial finishes with result code 100, and handing that back leaves the logged-out
        // screen in place.
        asking.onRequestPermissionsResult(1, new String[] {Manifest.permission.CHANGE_NETWORK_STATE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(100, shadowOf(asking).getResultCode());
        shadowOf(m.activity).receiveResult(check, 100, shadowOf(asking).getResultIntent());
        m.await(LogoutFragment.class);

        m.activity.onElementClick(100);
        check = shadowOf(m.activity).getNextStartedActivityForResult().intent;
        // With the permission granted beforehand, the activity finishes at once with RESULT_OK
        // without asking; that result starts AuthActivity for authentication.
        shadowOf(m.app).grantPermissions(Manifest.permission.CHANGE_NETWORK_STATE);
        asking = Robolectric.buildActivity(CheckPermissionActivity.class, check).setup().get();
        assertTrue(asking.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(asking).getResultCode());
        shadowOf(m.activity).receiveResult(check, Activity.RESULT_OK, shadowOf(asking).getResultIntent());
        Intent auth = shadowOf(m.activity).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
        assertTrue(auth.getBooleanExtra("extra_get_authentication", false));
    }

    @Test
    public void aPermissionRequestEndedWithNoAnswerCountsAsDenied() throws Exception {
        // Built directly with the permission to check, as MainActivity's intent carries it.
        Intent check = new Intent(RuntimeEnvironment.getApplication(), CheckPermissionActivity.class)
                .putExtra("check_permission", Manifest.permission.CHANGE_NETWORK_STATE);
        CheckPermissionActivity asking = Robolectric.buildActivity(CheckPermissionActivity.class, check).setup().get();
        // The system gives empty arrays when the request was interrupted.
        asking.onRequestPermissionsResult(1, new String[0], new int[0]);
        // Empty arrays end the same way as a denial: finishing with code 100.
        assertTrue(asking.isFinishing());
        assertEquals(100, shadowOf(asking).getResultCode());
    }

    /**
     * Waits for a LineSelectDialogFragment whose dialog exists; the fragment can be added before
     * its dialog is created, and the lambda returns null until both are there.
     */
    static LineSelectDialogFragment lineDialog(LoggedInMain m) {
        return LoggedInMain.await(() -> {
            for (Fragment f : m.activity.getFragmentManager().getFragments()) {
                if (f instanceof LineSelectDialogFragment && ((DialogFragment) f).getDialog() != null) {
                    return (LineSelectDialogFragment) f;
                }
            }
            return null;
        });
    }
}
