/*
 * Logs in through LoggedInMain, opens capacity and history screens with mainPage or through the
 * charge page's JavaScript interface, and checks what they render by flattening view text with
 * text. CpsHandler outages set by a test are cleared after each test, and the network is switched
 * through the ConnectivityManager shadow. leftWhileTheAnswerIsOnTheWayThenBack holds the server
 * state's lock so a screen can be left before its answer arrives. It then checks that the answer
 * still fills the screen on return. tab taps a diary tab and reads each row's type label.
 */
package com.lanretix.dezilla.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretix.dezilla.view.DataDiaryItem;
import com.lanretix.dezilla.view.JsLinkWebView;
import com.lanretix.dezilla.view.MonthCapacityView;
import com.lanretix.dezilla.view.RemainCapacityBreakdownView;
import com.lanretix.povodata.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import stubs.server.CpsHandler;
import stubs.server.StandInServer;

/** The capacity screens reached from the logged-in main screen, with the stand-ins answering. */
@RunWith(RobolectricTestRunner.class)
public class CapacityScreensTest {

    /**
     * Outages are held by CpsHandler across tests, so both are cleared after every test, including
     * one that failed before reaching its own cleanup.
     */
    @After
    public void endOutage() {
        CpsHandler.setOutage("getMonthCapacity", null);
        CpsHandler.setOutage("getGiftHistory", null);
    }

    @Test
    public void remainCapacityShowsTheKurikoshiFiguresAndItsBreakdownOpensMonthCapacity() throws Exception {
        LoggedInMain m = LoggedInMain.login("090-1234-5678");
        m.mainPage("SB-2");
        RemainCapacityFragment f = m.await(RemainCapacityFragment.class);
        ViewGroup content = f.getView().findViewById(R.id.layout_remain_capacity_content);
        // Waits until the content group has a first child, then casts it; any other view type
        // there fails the cast.
        RemainCapacityBreakdownView breakdown = (RemainCapacityBreakdownView) LoggedInMain.await(
                () -> content.getChildCount() > 0 ? content.getChildAt(0) : null);
        String text = text(breakdown);
        // Shared 20 GB monthly + 3 GB added (stubs/account.json), as the kurikoshi page gives them.
        assertTrue(text, text.startsWith("データ残量|23.00|GB|今月分の残量|20.00|GB|追加チャージの残量|3.00|GB|"));
        // Only the breakdown is shown here; no contract view follows it, unlike the line with its
        // own data in the test below.
        assertEquals(1, content.getChildCount());

        LoggedInMain.tap(f.getView().findViewById(R.id.button_reference_contract));
        // The contract button starts an outside activity, and its data URI is read from the
        // shadow's queue of started intents.
        Intent browser = shadowOf(m.app).getNextStartedActivity();
        assertEquals("https://my.carrier.example/rd/smkeiyaku", browser.getDataString());

        // The breakdown's last child is the one whose click opens the month capacity screen.
        breakdown.getChildAt(breakdown.getChildCount() - 1).performClick();
        m.await(MonthCapacityFragment.class);
    }

    @Test
    public void remainCapacityLeftWhileItsAnswerIsOnTheWayIsShownOnReturn() throws Exception {
        assertEquals(1, leftWhileTheAnswerIsOnTheWayThenBack("SB-2", RemainCapacityFragment.class,
                R.id.layout_remain_capacity_content).getChildCount());
    }

    @Test
    public void mainPageCapacityOfALineWithItsOwnDataAlsoShowsTheContractInfo() throws Exception {
        LoggedInMain m = LoggedInMain.login("080-2345-6789");
        m.mainPage("TP-CAPACITY");
        RemainCapacityFragment f = m.await(RemainCapacityFragment.class);
        ViewGroup content = f.getView().findViewById(R.id.layout_remain_capacity_content);
        LoggedInMain.await(() -> content.getChildCount() > 0 ? true : null);
        String text = text(content.getChildAt(0));
        assertTrue(text, text.startsWith("データ残量|3.50|GB|"));
        // Two children here: the remaining data first, then the contract info, which names the
        // line.
        assertEquals(2, content.getChildCount());
        assertTrue(text(content.getChildAt(1)), text(content.getChildAt(1)).contains("080-2345-6789"));
    }

    @Test
    public void monthCapacityShowsTheMonthItemsOfTheSelectedLine() throws Exception {
        LoggedInMain m = LoggedInMain.login("090-1234-5678");
        m.mainPage("SB-1");
        MonthCapacityFragment f = m.await(MonthCapacityFragment.class);
        ViewGroup content = f.getView().findViewById(R.id.layout_unlimited_info_content);
        MonthCapacityView view = (MonthCapacityView) LoggedInMain.await(
                () -> content.getChildCount() > 0 ? content.getChildAt(0) : null);
        // The figures in the expected text add up: 20.00 + 2.50 + 1.00 + 0.50 = 24.00 for the
        // month's total.
        assertEquals("今月の合計|24.00|GB|月間容量|20.00|GB|たろう  20.00GB|繰り越し|2.50|GB|長期利用特典|1.00|GB|"
                + "たろう  1.00GB|キャンペーン|0.50|GB|たろう  0.50GB|", text(view));
    }

    @Test
    public void monthCapacityLeftWhileItsAnswerIsOnTheWayIsShownOnReturn() throws Exception {
        assertEquals(1, leftWhileTheAnswerIsOnTheWayThenBack("SB-1", MonthCapacityFragment.class,
                R.id.layout_unlimited_info_content).getChildCount());
    }

    @Test
    public void monthCapacityServiceErrorShowsItsErrorScreen() throws Exception {
        LoggedInMain m = LoggedInMain.login("090-1234-5678");
        // The outage is set before the screen opens, so its first fetch already fails.
        CpsHandler.setOutage("getMonthCapacity", "500");
        m.mainPage("SB-1");
        ErrorFragment error = m.await(ErrorFragment.class);
        assertEquals("service unavailable", ((TextView) error.getView().findViewById(R.id.text_message)).getText().toString());
        // The error screen's button leads back to the main screen.
        LoggedInMain.tap(error.getView().findViewById(R.id.button));
        m.await(MainFragment.class);
    }

    @Test
    public void dataDiaryListsChargesThenGiftsInThreeMonthTabsAndRowsExpand() throws Exception {
        LoggedInMain m = LoggedInMain.login("090-1234-5678");
        DataDiaryFragment f = openDiary(m, false);
        // The tabs are read only once the fragment's view has turned visible.
        LoggedInMain.await(() -> f.getView().getVisibility() == View.VISIBLE ? true : null);
        // Rows of stubs/account.json: charges 3, 35, 62 days ago; gifts sent 10, received 40 days ago.
        assertEquals(List.of("データチャージ", "データプレゼント"), tab(f, R.id.button_left));
        assertEquals(List.of("クーポンチャージ", "データプレゼント"), tab(f, R.id.button_center));
        assertEquals(List.of("データチャージ"), tab(f, R.id.button_right));

        ListView list = f.getView().findViewById(R.id.data_diary_list);
        // getView with no view to recycle builds a fresh row; the tap and both visibility checks
        // work on that one row instance.
        DataDiaryItem row = (DataDiaryItem) list.getAdapter().getView(0, null, list);
        assertEquals(View.GONE, row.findViewById(R.id.detail).getVisibility());
        LoggedInMain.tap(row.findViewById(R.id.data_diary_item));
        assertEquals(View.VISIBLE, row.findViewById(R.id.detail).getVisibility());
        // Once expanded, the row's text carries the payment amount of the first charge.
        assertTrue(text(row), text(row).contains("お支払い金額：990円"));
    }

    @Test
    public void dataDiaryGiftHistoryErrorShowsItsErrorScreenWhoseButtonGoesToTheMenu() throws Exception {
        LoggedInMain m = LoggedInMain.login("090-1234-5678");
        CpsHandler.setOutage("getGiftHistory", "500");
        // The diary opens normally; its gift history request is the one that fails.
        openDiary(m, false);
        ErrorFragment error = m.await(ErrorFragment.class);
        assertEquals("service unavailable", ((TextView) error.getView().findViewById(R.id.text_message)).getText().toString());
        LoggedInMain.tap(error.getView().findViewById(R.id.button));
        m.await(MainFragment.class);
    }

    @Test
    public void dataDiaryOpenedJustAsTheNetworkDropsRetriesOnceItIsBack() throws Exception {
        LoggedInMain m = LoggedInMain.login("090-1234-5678");
        // The network drops while the diary's request is made, so the communication error shows
        // instead of the diary.
        openDiary(m, true);
        ErrorFragment error = m.await(ErrorFragment.class);
        assertEquals(m.app.getString(R.string.error_title_communication),
                ((TextView) error.getView().findViewById(R.id.text_title)).getText().toString());
        // The network is restored before the retry tap, so the retried load can succeed.
        network(m, true);
        LoggedInMain.tap(error.getView().findViewById(R.id.button));
        DataDiaryFragment f = m.await(DataDiaryFragment.class);
        LoggedInMain.await(() -> f.getView().getVisibility() == View.VISIBLE ? true : null);
        // Half a second for the retried request to come back, then idle runs the main-thread work
        // it left queued, so the first tab reads the loaded rows.
        Thread.sleep(500);
        LoggedInMain.idle();
        assertEquals(List.of("データチャージ", "データプレゼント"), tab(f, R.id.button_left));
    }

    /** The charge screen's "history" button; with dropNetwork the network goes just after the tap. */
    /**
     * Opens the main page's capacity screen, leaves it for version info before the stand-in answers (it answers once
     * the test lets go of the account state), comes back and returns the screen's content once it holds a view.
     */
    private static ViewGroup leftWhileTheAnswerIsOnTheWayThenBack(String page, Class<? extends BaseFragment> screen, int contentId)
            throws Exception {
        LoggedInMain m = LoggedInMain.login("090-1234-5678");
        // Everything in this block happens while the request cannot yet be answered: the screen
        // opens, is confirmed as current and is replaced by the version info screen.
        synchronized (StandInServer.start().state) {
            m.mainPage(page);
            assertTrue(screen.isInstance(m.activity.getFragmentManager().findFragmentById(R.id.main_content)));
            m.activity.onElementClick(13);
            // The switch is committed at once, still under the lock.
            m.activity.getFragmentManager().executePendingTransactions();
        }
        m.await(VersionInfoFragment.class);
        // Waiting for the progress indicator to be hidden lets the held-back answer arrive before
        // the test goes back.
        LoggedInMain.await(() -> m.activity.findViewById(R.id.main_progress).getVisibility() != View.VISIBLE ? true : null);

        // Going back shows the capacity screen again; its content must come from the answer that
        // arrived while it was away.
        m.activity.getFragmentManager().popBackStackImmediate();
        ViewGroup content = m.await(screen).getView().findViewById(contentId);
        LoggedInMain.await(() -> content.getChildCount() > 0 ? true : null);
        return content;
    }

    private static DataDiaryFragment openDiary(LoggedInMain m, boolean dropNetwork) {
        m.mainPage("OP-SCREEN,DATA_CHARGE_TOP");
        // The outer await retries the whole check, including finding the charge fragment, until
        // the page has been rendered.
        WebView charge = LoggedInMain.await(() -> {
            ChargeCapacityFragment c = m.await(ChargeCapacityFragment.class);
            // The charge page is rendered (its last script hides the progress) before the user taps on it.
            return c.getWebView() != null && c.getWebView().isLoadedHtml() && String.valueOf(
                    shadowOf(c.getWebView()).getLastEvaluatedJavascript()).contains("setProgressVisible(false)")
                    ? c.getWebView() : null;
        });
        ((JsLinkWebView.JsInterFace) shadowOf(charge).getJavascriptInterface("JsInterFace"))
                .onButtonTap("OP-SCREEN,DATA_HISTORY");
        // The drop is posted to the main looper, so it runs after the work already queued there.
        // No diary is awaited and null is returned; the caller awaits the error screen instead.
        if (dropNetwork) {
            new Handler(Looper.getMainLooper()).post(() -> network(m, false));
            return null;
        }
        return m.await(DataDiaryFragment.class);
    }

    private static void network(LoggedInMain m, boolean up) {
        ConnectivityManager cm = (ConnectivityManager) m.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Up sets a connected Wi-Fi network; down clears the active network, which the app sees as
        // offline.
        shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private static List<String> tab(DataDiaryFragment f, int button) {
        // Tapping the tab button switches the list to that tab before its rows are read.
        LoggedInMain.tap(f.getView().findViewById(button));
        ListView list = f.getView().findViewById(R.id.data_diary_list);
        List<String> types = new ArrayList<>();
        // The loop stops one short of getCount, so the adapter's last position is not read. Each
        // row is built fresh and its type label taken.
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            types.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.type)).getText().toString());
        }
        return types;
    }

    /**
     * Flattens a view tree depth first: each TextView gives its text followed by |, a group joins
     * its children's results, and other views give nothing. A group of TextViews A and B yields
     * A|B|.
     */
    static String text(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "|";
        }
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                b.append(text(((ViewGroup) v).getChildAt(i)));
            }
        }
        return b.toString();
    }
}
