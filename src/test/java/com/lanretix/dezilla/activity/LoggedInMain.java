package com.lanretix.dezilla.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.lanretix.dezilla.sidebar.SideBarView;
import com.lanretix.dezilla.view.JsLinkWebView;
import com.lanretix.povodata.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Supplier;

/**
 * The logged-in main screen as AppRun.loggedIn reaches it (the device's contacts book empty: Robolectric has no
 * contacts provider, and the app looks names up there), with the taps a user makes on it.
 */
public final class LoggedInMain {
    public final Application app = RuntimeEnvironment.getApplication();
    public MainActivity activity;

    /** Logs in; with a tel, that line was chosen before (the saved line), else the line dialog comes up. */
    public static LoggedInMain login(String savedTel) throws Exception {
        LoggedInMain m = new LoggedInMain();
        // The provider must be registered before the login reaches the main screen. Every contacts
        // query then returns an empty cursor instead of finding no provider.
        Robolectric.buildContentProvider(NoContacts.class).create(android.provider.ContactsContract.AUTHORITY);
        m.activity = AppRun.loggedIn(savedTel).activity;
        return m;
    }

    /** The main page's script taps a button (JsInterFace.onButtonTap), e.g. "SB-2" or "TP-CAPACITY". */
    public void mainPage(String command) {
        // Calls the page's JavaScript interface directly, as the page's script would.
        tapPage(await(MainFragment.class).mJsLinkWebView, command);
    }

    /** A page's script in the given web view taps a button. */
    public static void tapPage(android.webkit.WebView webView, String command) {
        ((JsLinkWebView.JsInterFace) shadowOf(webView).getJavascriptInterface("JsInterFace")).onButtonTap(command);
        // The looper is run so the work started by the command happens before the next step.
        idle();
    }

    /** Opens the side bar with the main screen's button. */
    public SideBarView openSideBar() {
        SideBarView bar = activity.findViewById(R.id.side_bar);
        DrawerLayout drawer = activity.findViewById(R.id.layout_drawer);
        // The button can only open the drawer while it is unlocked.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(bar));
        tap(await(MainFragment.class).getView().findViewById(R.id.open_side_bar));
        // Robolectric draws nothing, so the drawer's slide never runs its frames: it is finished here.
        drawer.openDrawer(bar, false);
        idle();
        assertTrue(drawer.isDrawerOpen(bar));
        return bar;
    }

    /** Opens the side bar and taps the item with the given title. */
    public void sideBarItem(int titleRes) {
        ExpandableListView list = openSideBar().findViewById(R.id.side_list);
        ExpandableListAdapter a = list.getExpandableListAdapter();
        String title = app.getString(titleRes);
        // Walks every child of every group and compares each row's title text with the wanted
        // title.
        for (int g = 0; g < a.getGroupCount(); g++) {
            for (int c = 0; c < a.getChildrenCount(g); c++) {
                View row = a.getChildView(g, c, false, null, list);
                if (title.contentEquals(((TextView) row.findViewById(R.id.text_title)).getText())) {
                    // performItemClick takes the flat list position, not the group and child
                    // indexes, so the packed position is converted.
                    int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    list.performItemClick(row, flat, a.getChildId(g, c));
                    // One second of looper time is run so work the click posts with a delay also
                    // takes place.
                    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
                    return;
                }
            }
        }
        // Reached only when no child row carries the title.
        fail("no side bar item " + title);
    }

    public <T extends Fragment> T await(Class<T> type) {
        return awaitFragment(activity, type);
    }

    public static <T extends Fragment> T awaitFragment(MainActivity activity, Class<T> type) {
        // The supplier returns null for "not yet", so the wait goes on until the wanted type fills
        // main_content.
        return type.cast(AppRun.await("not shown: " + type.getSimpleName(), () -> {
            Fragment shown = activity.getFragmentManager().findFragmentById(R.id.main_content);
            return type.isInstance(shown) ? shown : null;
        }));
    }

    /** A user's tap; the looper runs before the next one (ButterKnife ignores a second tap in the same pass). */
    public static void tap(View view) {
        view.performClick();
        idle();
    }

    /** The action bar's back button (the same handling as the system back on API 33+). */
    public void back() {
        // The back button is tapped only once the main progress view is no longer visible.
        await(() -> activity.findViewById(R.id.main_progress).getVisibility() != View.VISIBLE ? true : null);
        tap(activity.getActionBar().getCustomView().findViewById(R.id.button_back));
    }

    public static void idle() {
        AppRun.idle();
    }

    public static <T> T await(Supplier<T> value) {
        return AppRun.await(value);
    }

    public static final class NoContacts extends android.content.ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String sortOrder) { return new android.database.MatrixCursor(projection); }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
