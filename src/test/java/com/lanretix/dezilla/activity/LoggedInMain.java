package com.lanretix.dezilla.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.lanretix.android.lola.client.auIdLoginLOLaInternal;
import com.lanretix.android.lola.client.oidc.CustomURLSchemeReceiveActivity;
import com.lanretix.android.lola.client.oidc.OidcCustomTabsActivity;
import com.lanretix.android.lola.secure.LOLaCore;
import com.lanretix.dezilla.common.PreferenceUtil;
import com.lanretix.dezilla.sidebar.SideBarView;
import com.lanretix.dezilla.view.JsLinkWebView;
import com.lanretix.povodata.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.function.Supplier;

import stubs.server.StandInServer;

/**
 * Brings MainActivity to the logged-in main screen as a user does: the app starts (update XML), the logout
 * screen's login button starts AuthActivity, which signs in through the stand-ins (the test plays the browser
 * and the mobile bearer as LoginDriver does), fetches the main page and returns its result to MainActivity.
 * The user has agreed to the privacy policy and terms before (the prefs those screens write).
 */
public final class LoggedInMain {
    public final Application app = RuntimeEnvironment.getApplication();
    public MainActivity activity;

    /** Logs in; with a tel, that line was chosen before (the saved line), else the line dialog comes up. */
    public static LoggedInMain login(String savedTel) throws Exception {
        LoggedInMain m = new LoggedInMain();
        m.run(savedTel);
        return m;
    }

    private void run(String savedTel) throws Exception {
        StandInServer.start();
        setField(LOLaCore.getInstance(), "isInitialized", false);
        setField(auIdLoginLOLaInternal.getInstance(), "initialized", false);
        installChrome();
        // ButterKnife re-enables taps by a posted runnable, which Robolectric drops when a test ends.
        Field enabled = butterknife.internal.DebouncingOnClickListener.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.set(null, true);
        // The device's contacts book, empty (Robolectric has no contacts provider; the app looks names up there).
        Robolectric.buildContentProvider(NoContacts.class).create(android.provider.ContactsContract.AUTHORITY);
        PreferenceUtil.resetExternalSendingDispVersion(app);
        PreferenceUtil.resetTosDispVersionLater15(app);
        PreferenceUtil.setPrivacyPolicy(app, true);
        PreferenceUtil.setSelectedLineHash(app, savedTel);

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitFragment(activity, LogoutFragment.class).getView().findViewById(R.id.button_login).performClick();
        Intent authIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), authIntent.getComponent().getClassName());
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, authIntent).setup().get();

        // The browser part of the OIDC login.
        Intent tabsIntent = await(() -> {
            bringUpMobileNetwork();
            Intent next = shadowOf(app).getNextStartedActivity();
            return next != null && OidcCustomTabsActivity.class.getName().equals(next.getComponent().getClassName())
                    ? next : null;
        });
        ActivityController<OidcCustomTabsActivity> tabs =
                Robolectric.buildActivity(OidcCustomTabsActivity.class, tabsIntent).setup();
        Uri authorize = shadowOf(app).getNextStartedActivity().getData();
        HttpURLConnection c = (HttpURLConnection) new URL(authorize.toString()).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        Robolectric.buildActivity(CustomURLSchemeReceiveActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(c.getHeaderField("Location")))).setup();
        tabs.newIntent(shadowOf(app).getNextStartedActivity());

        // AuthActivity goes on by itself (tokens, portal login in its WebView, main page) and finishes.
        await(() -> auth.isFinishing() ? true : null);
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(auth).getResultCode());
        shadowOf(activity).receiveResult(authIntent, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
        idle();
        assertTrue(PreferenceUtil.isLogin2(app));
    }

    /** The main page's script taps a button (JsInterFace.onButtonTap), e.g. "SB-2" or "TP-CAPACITY". */
    public void mainPage(String command) {
        tapPage(await(MainFragment.class).mJsLinkWebView, command);
    }

    /** A page's script in the given web view taps a button. */
    public static void tapPage(android.webkit.WebView webView, String command) {
        ((JsLinkWebView.JsInterFace) shadowOf(webView).getJavascriptInterface("JsInterFace")).onButtonTap(command);
        idle();
    }

    /** Opens the side bar with the main screen's button. */
    public SideBarView openSideBar() {
        SideBarView bar = activity.findViewById(R.id.side_bar);
        DrawerLayout drawer = activity.findViewById(R.id.layout_drawer);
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
        for (int g = 0; g < a.getGroupCount(); g++) {
            for (int c = 0; c < a.getChildrenCount(g); c++) {
                View row = a.getChildView(g, c, false, null, list);
                if (title.contentEquals(((TextView) row.findViewById(R.id.text_title)).getText())) {
                    int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    list.performItemClick(row, flat, a.getChildId(g, c));
                    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
                    return;
                }
            }
        }
        fail("no side bar item " + title);
    }

    public <T extends Fragment> T await(Class<T> type) {
        return awaitFragment(activity, type);
    }

    public static <T extends Fragment> T awaitFragment(MainActivity activity, Class<T> type) {
        try {
            return type.cast(await(() -> {
                Fragment shown = activity.getFragmentManager().findFragmentById(R.id.main_content);
                return type.isInstance(shown) ? shown : null;
            }));
        } catch (AssertionError e) {
            throw new AssertionError("not shown: " + type.getSimpleName() + ", shown: "
                    + activity.getFragmentManager().findFragmentById(R.id.main_content), e);
        }
    }

    /** A user's tap; the looper runs before the next one (ButterKnife ignores a second tap in the same pass). */
    public static void tap(View view) {
        view.performClick();
        idle();
    }

    /** The action bar's back button (the same handling as the system back on API 33+). */
    public void back() {
        await(() -> activity.findViewById(R.id.main_progress).getVisibility() != View.VISIBLE ? true : null);
        tap(activity.getActionBar().getCustomView().findViewById(R.id.button_back));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the supplier gives a value (answers are posted there from worker threads). */
    public static <T> T await(Supplier<T> value) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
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

    private void installChrome() {
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = "com.android.chrome";
        chrome.versionName = "131.0.6778.200";
        chrome.applicationInfo = new ApplicationInfo();
        chrome.applicationInfo.packageName = chrome.packageName;
        chrome.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(chrome);
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = chrome.packageName;
        service.serviceInfo.name = "org.chromium.chrome.browser.customtabs.CustomTabsConnectionService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("android.support.customtabs.action.CustomTabsService").setPackage(chrome.packageName), service);
    }

    private void bringUpMobileNetwork() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback cb : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            shadowOf(cm).getNetworkCallbacks().remove(cb);
            cb.onAvailable(ShadowNetwork.newInstance(100));
        }
    }

    private static void setField(Object target, String name, Object value) throws ReflectiveOperationException {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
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
