package com.lanretix.dezilla.activity.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lanretix.android.lola.AppLogin;
import com.lanretix.dezilla.activity.ErrorFragment;
import com.lanretix.dezilla.activity.MainActivity;
import com.lanretix.dezilla.activity.MainFragment;
import com.lanretix.dezilla.activity.WebViewFragment;
import com.lanretix.dezilla.common.PreferenceUtil;
import com.lanretix.dezilla.view.JsLinkWebView;
import com.lanretix.povodata.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.function.Supplier;

import stubs.server.AccountState;
import stubs.server.StandInServer;
import stubs.server.TicketHandler;
import stubs.webkit.ShadowWebEngine;

/**
 * Tickets from the main page's ticket button: the ticket top (user info, then the catalog page by page), issuing,
 * starting a ticket (free, or paid through the billing page in the in-app web view), the history and the errors.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketTest {
    private static AccountState state;
    /**
     * The ticket data as it stood when the test began, used to restore it afterwards.
     */
    private JsonObject seed;
    private MainActivity main;

    @Before
    public void logIn() throws Exception {
        state = StandInServer.start().state;
        // A deep copy is needed because the server and the tests change the live object in place;
        // a plain reference would change along with it and restore nothing.
        seed = tickets().deepCopy();
        main = AppLogin.loggedInMain();
    }

    @After
    public void resetTickets() {
        JsonObject tickets = tickets();
        // Holds the same lock that ticket() takes, so within this class a restore and a lookup do
        // not interleave.
        synchronized (state) {
            for (String key : seed.keySet()) {
                // Replaces each top-level entry present at the start with a fresh copy, so
                // statuses and fail codes changed by a test go back to their seeded values and the
                // seed is not shared with the live data.
                tickets.add(key, seed.get(key).deepCopy());
            }
        }
    }

    @Test
    public void ticketTopShowsUserInfoThenCatalogAndScrollingFetchesTheNextPage() throws Exception {
        TicketTopFragment top = openTicketTop();

        // ticketInfo holds the user info: the first account's phone and its first owned ticket.
        JSONObject account = top.ticketInfo.getJSONArray("accounts").getJSONObject(0);
        assertEquals("09012345678", account.getString("au_phone_number"));
        assertEquals("T00000002", account.getJSONArray("tickets").getJSONObject(0).getString("ticket_id"));
        // ticketData holds the catalog, which loads separately; its first page has two entries.
        JSONArray page1 = top.ticketData.getJSONArray("accounts").getJSONObject(0).getJSONArray("ticket_catalogs");
        assertEquals(2, page1.length());
        assertTrue(lastScreen(top).contains("\"TC0001\""));

        // The scroll command asks for page 2, and the app answers with another updateScreen call,
        // so the test waits for a screen carrying pageNo 2 rather than reading the first one.
        tap(top, "TS-SCROLL,2");
        String page2 = await(() -> lastScreen(top).contains("\"pageNo\":2") ? lastScreen(top) : null);
        assertTrue(page2, page2.contains("\"TC0003\"") && page2.contains("\"TC0004\""));
    }

    @Test
    public void gpsTicketIsIssuedAndAFreeOneStartsAtOnce() throws Exception {
        TicketTopFragment top = openTicketTop();
        // The command carries three ids after its name; the last one, LC01, must reach the ticket
        // the server issued.
        tap(top, "TS-GPSISSUED,TC0003,TT0003,LC01");

        TicketResultFragment result = AppLogin.awaitFragment(main, TicketResultFragment.class);
        assertEquals(JsLinkWebView.WEB_PAGE.TICKET_START, result.getArguments().getSerializable("key_screen"));
        // T00000003 is the ticket issued here, as its LC01 location shows; 0602 is the same status
        // the paid test waits for before its result screen.
        JsonObject issued = ticket("T00000003");
        assertEquals("LC01", issued.get("location_control_id").getAsString());
        assertEquals("0602", issued.get("status").getAsString());
    }

    @Test
    public void storeTicketGoesToPaymentAndUnpaidShowsTheTicketError() throws Exception {
        TicketTopFragment top = openTicketTop();
        // Unlike the paid test, nothing is set with payNext, so the flow ends on the ticket error
        // and the issued ticket stays at 0601.
        tap(top, "TS-STORETICKET,TC0001,TT0001");

        ErrorFragment error = AppLogin.awaitFragment(main, ErrorFragment.class);
        assertEquals(main.getString(R.string.error_title_ticket), text(error, R.id.text_title));
        assertEquals("0601", ticket("T00000003").get("status").getAsString());
    }

    @Test
    public void myTicketPaidOnTheBillingPageIsInUseAndTheResultShows() throws Exception {
        TicketTopFragment top = openTicketTop();
        TicketHandler.payNext();
        tap(top, "TS-MYTICKET,T00000002");

        AppLogin.awaitFragment(main, WebViewFragment.class);
        // Waits until the server records the ticket as 0602 before the app's delayed read is
        // allowed to run.
        await(() -> "0602".equals(ticket("T00000002").get("status").getAsString()) ? true : null);
        // The app waits ticketPaymentWait seconds (3 in the version XML) before it reads the ticket's state.
        ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
        // Four seconds of main-looper time is one more than that wait, so the delayed read has run
        // and its result fragment is shown.
        TicketResultFragment result = AppLogin.awaitFragment(main, TicketResultFragment.class);
        assertEquals(JsLinkWebView.WEB_PAGE.TICKET_START, result.getArguments().getSerializable("key_screen"));
    }

    @Test
    public void historyListsTheTicketsUsed() throws Exception {
        TicketTopFragment top = openTicketTop();
        // TS-HISTORY opens TicketHistoryFragment, whose page is drawn with a TICKET_HISTORY screen
        // once the history arrives.
        tap(top, "TS-HISTORY");

        TicketHistoryFragment history = AppLogin.awaitFragment(main, TicketHistoryFragment.class);
        String screen = await(() -> lastScreen(history).contains("TICKET_HISTORY") ? lastScreen(history) : null);
        assertTrue(screen, screen.contains("\"T00000001\""));
    }

    @Test
    public void catalogErrorsShowTheirScreensWhoseButtonsGoBackOrReopen() throws Exception {
        // A status the service may answer again: the error's button opens the ticket top anew.
        failStatus().addProperty("search-ticket-catalog", 530);
        tap(mainPage(), "OP-SCREEN,TICKET_TOP");
        ErrorFragment error = AppLogin.awaitFragment(main, ErrorFragment.class);
        // The error fragment receives the HTTP status as a string argument.
        assertEquals("530", error.getArguments().getString("extra_response_code"));
        // Removed before the click, or the reopened ticket top would fail in the same way.
        failStatus().remove("search-ticket-catalog");
        error.getView().findViewById(R.id.button).performClick();
        TicketTopFragment top = AppLogin.awaitFragment(main, TicketTopFragment.class);
        // A non-null ticketData shows that the catalog load succeeded after the reopen.
        await(() -> top.ticketData != null ? true : null);

        // Any other status: the button goes back to the main screen.
        failStatus().addProperty("search-ticket-catalog", 500);
        // OP-UPDATE reloads the catalog from the open ticket top, and that load now fails with
        // 500.
        tap(top, "OP-UPDATE");
        error = AppLogin.awaitFragment(main, ErrorFragment.class);
        error.getView().findViewById(R.id.button).performClick();
        AppLogin.awaitFragment(main, MainFragment.class);
    }

    @Test
    public void pageErrorCodeShowsTheDefaultErrorWithTheCode() throws Exception {
        TicketTopFragment top = openTicketTop();
        // OP-ERROR carries a code from the page itself, and the app puts it into the default
        // error's message.
        tap(top, "OP-ERROR,TS0042");
        ErrorFragment error = AppLogin.awaitFragment(main, ErrorFragment.class);
        assertEquals(main.getString(R.string.error_title_default), text(error, R.id.text_title));
        assertTrue(text(error, R.id.text_message).contains("TS0042"));
    }

    @Test
    public void historyAnsweredWithNoContentShowsTheEmptyHistory() throws Exception {
        TicketTopFragment top = openTicketTop();
        // Set after the ticket top has loaded; the key names the history request, which now
        // answers 204 with no body.
        failStatus().addProperty("view-ticket-usage-history", 204);
        tap(top, "TS-HISTORY");

        TicketHistoryFragment history = AppLogin.awaitFragment(main, TicketHistoryFragment.class);
        String screen = await(() -> lastScreen(history).contains("TICKET_HISTORY") ? lastScreen(history) : null);
        // No content is drawn as an empty ticketHistory object, not as an error screen.
        assertTrue(screen, screen.contains("\"ticketHistory\":{}"));
    }

    @Test
    public void historyUpdateWithNoLineSelectedHidesTheProgressAgain() throws Exception {
        TicketTopFragment top = openTicketTop();
        tap(top, "TS-HISTORY");
        TicketHistoryFragment history = AppLogin.awaitFragment(main, TicketHistoryFragment.class);
        // Waits for the first history draw so its setProgressVisible calls come before those of
        // the update.
        await(() -> lastScreen(history).contains("TICKET_HISTORY") ? true : null);

        // With no line selected, the update has nothing to ask for; the test checks that it still
        // turns the progress indicator off.
        PreferenceUtil.setSelectedLineHash(main, null);
        tap(history, "OP-UPDATE");
        ShadowLooper.idleMainLooper();
        // lastCall reads the newest setProgressVisible call, so a true left over from the update
        // would fail here.
        assertEquals("setProgressVisible(false)", lastCall(history, "setProgressVisible("));
    }

    @Test
    public void retryResultWithoutAFunctionNameKeepsTheScreen() throws Exception {
        TicketTopFragment top = openTicketTop();
        tap(top, "TS-HISTORY");
        TicketHistoryFragment history = AppLogin.awaitFragment(main, TicketHistoryFragment.class);

        // An empty bundle carries no function name to retry; the same fragment instance must still
        // be on screen afterwards.
        history.onResult(1, 1, new Bundle());
        ShadowLooper.idleMainLooper();
        assertSame(history, AppLogin.awaitFragment(main, TicketHistoryFragment.class));
    }

    @Test
    public void linkNoAppCanOpenLeavesTheTicketTopAsItIs() throws Exception {
        TicketTopFragment top = openTicketTop();
        // checkActivities(true) makes Robolectric's startActivity fail for an intent that no
        // activity resolves, as on a device with no app for the scheme.
        shadowOf(main.getApplication()).checkActivities(true);
        WebView view = top.getView().findViewById(R.id.web_view);
        // True means the client handled the URL itself and the web view does not load it; reaching
        // the assertion shows that no exception escaped.
        assertTrue(view.getWebViewClient().shouldOverrideUrlLoading(view, "nosuchapp://ticket"));
    }

    private static JsonObject failStatus() {
        return tickets().getAsJsonObject("failStatus");
    }

    private TicketTopFragment openTicketTop() throws Exception {
        tap(mainPage(), "OP-SCREEN,TICKET_TOP");
        TicketTopFragment top = AppLogin.awaitFragment(main, TicketTopFragment.class);
        // User info and catalog arrive as separate loads, so both fields are awaited before any
        // test uses them.
        await(() -> top.ticketInfo != null && top.ticketData != null ? true : null);
        return top;
    }

    private Fragment mainPage() throws Exception {
        return AppLogin.awaitFragment(main, MainFragment.class);
    }

    /** What the page's script does on a button: calls the app's JavaScript interface. */
    private static void tap(Fragment page, String command) {
        // Looks up the object the app registered under the name JsInterFace on the shadow engine
        // and calls it as the page's script would, on the test thread.
        JsLinkWebView.JsInterFace bridge = (JsLinkWebView.JsInterFace) engine(page).getJavascriptInterface("JsInterFace");
        bridge.onButtonTap(command);
    }

    /** The last screen the app drew on the fragment's page (its updateScreen call), or "". */
    private static String lastScreen(Fragment page) {
        List<String> scripts = engine(page).getEvaluatedScripts();
        // Scans newest first, since the app draws a page several times and only the latest draw
        // counts.
        for (int i = scripts.size() - 1; i >= 0; i--) {
            if (scripts.get(i).contains("updateScreen(")) {
                return scripts.get(i);
            }
        }
        return "";
    }

    /** The last call of the given page function the app made (e.g. "setProgressVisible("), or "". */
    private static String lastCall(Fragment page, String call) {
        List<String> scripts = engine(page).getEvaluatedScripts();
        for (int i = scripts.size() - 1; i >= 0; i--) {
            int at = scripts.get(i).lastIndexOf(call);
            if (at >= 0) {
                // Cuts from the call's name to the first closing parenthesis after it, giving for
                // example setProgressVisible(false) even when the script holds other statements.
                return scripts.get(i).substring(at, scripts.get(i).indexOf(')', at) + 1);
            }
        }
        return "";
    }

    private static ShadowWebEngine engine(Fragment page) {
        // Shadow.extract gives the Robolectric shadow of the fragment's web view, from which the
        // helpers read the evaluated scripts and the added JavaScript interfaces.
        return Shadow.extract(page.getView().findViewById(R.id.web_view));
    }

    private static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    private static <T> T await(Supplier<T> value) throws Exception {
        // Polls up to 200 times, idling the main looper before each check and sleeping 50 ms after
        // a miss, so it gives up after about ten seconds. A supplier signals done by returning
        // anything non-null, which is why the callers use the ? true : null form.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            T v = value.get();
            if (v != null) {
                return v;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    private static JsonObject ticket(String id) {
        synchronized (state) {
            // A linear scan of the server's owned list under the state lock; a missing id fails
            // the test instead of returning null.
            for (com.google.gson.JsonElement e : tickets().getAsJsonArray("owned")) {
                if (id.equals(e.getAsJsonObject().get("ticket_id").getAsString())) {
                    return e.getAsJsonObject();
                }
            }
        }
        throw new AssertionError("no ticket " + id);
    }

    private static JsonObject tickets() {
        return state.data.getAsJsonObject("tickets");
    }
}
