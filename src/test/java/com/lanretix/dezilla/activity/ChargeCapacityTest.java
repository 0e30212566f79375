/*
 * Opens the data charge screen from the main page or through povodata links, then acts as the page
 * by calling its JavaScript interface, taken from ShadowWebEngine. It reads what the app drew by
 * parsing the updateScreen scripts the app evaluated. Results are checked in the server's shared
 * JSON state (portal lines, cps payments, tokens and history) and in ErrorFragment arguments.
 * signIn copies that state before logging in, and restore puts the copy back and clears CpsHandler
 * outages after each test, so a test's changes do not reach the next one.
 */
package com.lanretix.dezilla.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanretix.dezilla.dialog.ChargeImpossibleDialogFragment;
import com.lanretix.dezilla.dialog.LineSelectDialogFragment;
import com.lanretix.dezilla.dialog.MailRegisterDialogFragment;
import com.lanretix.dezilla.dialog.MailRegisterErrorDialogFragment;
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
import org.robolectric.shadows.ShadowNetworkInfo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.server.CpsHandler;
import stubs.server.PaymentHandler;
import stubs.server.StandInServer;
import stubs.webkit.ShadowWebEngine;

/**
 * The data charge screen from the logged-in main screen, with the stand-ins answering: its page filled with the
 * remaining data and plans, payment, cancel of a reserved charge, and the CPS errors.
 */
@RunWith(RobolectricTestRunner.class)
public class ChargeCapacityTest {
    /**
     * The line used for login and for every lookup in the server state; history strips its dashes
     * to form the per-line key.
     */
    private static final String TEL = "090-1234-5678";
    /** What the page sends for 1 GB once, now, with the line's reserved charge shown. */
    private static final String PAY_D1 =
            "{\"reserved\":true,\"chargeSetting\":{\"chargeId\":\"D1\",\"chargeCount\":1,\"chargeTiming\":\"1\"}}";

    /**
     * A deep copy of the whole server data, taken before each test; restore writes it back.
     */
    private JsonObject account;
    private MainActivity main;

    @Before
    public void signIn() throws Exception {
        // Copied under the state's lock, so the server cannot change the data while it is being
        // copied.
        synchronized (StandInServer.start().state) {
            account = StandInServer.start().state.data.deepCopy();
        }
        main = LoggedInMain.login(TEL).activity;
    }

    @After
    public void restore() throws Exception {
        // Clears each outage these tests may set, including the * entry.
        for (String api : new String[] {"*", "getPlan", "redirectPayment"}) {
            CpsHandler.setOutage(api, null);
        }
        // The data object is emptied and refilled in place rather than replaced, so every holder
        // of this same object sees the restored account. Keys are copied to a list first, because
        // removing while iterating keySet would throw ConcurrentModificationException.
        JsonObject data = StandInServer.start().state.data;
        synchronized (StandInServer.start().state) {
            for (String name : new ArrayList<>(data.keySet())) {
                data.remove(name);
            }
            // The copy's elements go in directly; the next test takes a new copy of its own.
            for (Map.Entry<String, JsonElement> e : account.entrySet()) {
                data.add(e.getKey(), e.getValue());
            }
        }
    }

    @Test
    public void mainPageOpensChargeTopFilledWithRemainingDataAndPlans() throws Exception {
        ChargeCapacityFragment charge = openFromMainPage();

        // The data handed over with the latest DATA_CHARGE_TOP drawing holds the kurikoshi
        // balance, the plan list and the selected line.
        JSONObject data = screen(charge.getWebView(), "DATA_CHARGE_TOP");
        assertEquals("23GB", data.getJSONObject("kurikoshi").getString("totalBalance"));
        // Whitespace is stripped, so the XML's layout does not matter to the contains checks.
        String plan = data.getString("chargePlan").replaceAll("\\s", "");
        assertTrue(plan, plan.contains("<id>D1</id>") && plan.contains("<id>D3</id>") && plan.contains("<id>D20</id>"));
        assertEquals(TEL, data.getString("selectedTel"));
    }

    @Test
    public void withOldWebEngineTheMainPageShowsChargeImpossibleDialog() {
        // An installed WebView package with an old versionName; with it the app shows the charge
        // impossible dialog and stays on the main screen.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "53.0.2785.124";
        webView.applicationInfo = new ApplicationInfo();
        webView.applicationInfo.packageName = webView.packageName;
        shadowOf(main.getPackageManager()).installPackage(webView);

        MainFragment top = LoggedInMain.awaitFragment(main, MainFragment.class);
        js(top.mJsLinkWebView).onButtonTap("OP-SCREEN,DATA_CHARGE_TOP");

        AppRun.await(() -> shown(ChargeImpossibleDialogFragment.class));
        assertTrue(main.getFragmentManager().findFragmentById(R.id.main_content) instanceof MainFragment);
    }

    @Test
    public void unpaidPaymentAfterMailAndCancelOfReservedChargeTakesTheFailurePath() throws Exception {
        ChargeCapacityFragment charge = openByScheme();
        // The page asks to pay for plan D1; what follows depends on the mail address entered and
        // on the server's answers.
        js(charge.getWebView()).onPaymentOfDataCharge(PAY_D1);

        // No mail address on file: the dialog asks first and refuses a malformed one.
        MailRegisterDialogFragment mail = AppRun.await(() -> shown(MailRegisterDialogFragment.class));
        // A malformed address opens the error dialog. The reserved charge is still set afterwards,
        // showing nothing was cancelled yet.
        enterMail(mail, "taro@");
        AppRun.await(() -> shown(MailRegisterErrorDialogFragment.class));
        assertTrue(line().get("charge").getAsString().length() > 0);
        // The same dialog then takes a valid address, and the charge goes on.
        enterMail(mail, "taro@example.com");

        ErrorFragment error = LoggedInMain.awaitFragment(main, ErrorFragment.class);
        assertEquals(main.getString(R.string.error_title_charge), error.getArguments().getString("extra_title"));
        // The reserved charge was cancelled first, then the payment opened and left unpaid.
        assertEquals("", line().get("charge").getAsString());
        JsonObject cps = cps();
        assertEquals("taro@example.com", cps.get("mail").getAsString());
        // Takes the first payment record; one payment is opened in this test, so that is the one
        // to check.
        JsonObject payment = cps.getAsJsonObject("payments").entrySet().iterator().next().getValue().getAsJsonObject();
        assertEquals("unpaid", payment.get("status").getAsString());
    }

    @Test
    public void paidPaymentShowsCompleteWithCapacityAndHistoryAdded() throws Exception {
        // The added capacity and the history length are read before the charge, to compare with
        // after it.
        JsonObject shared = StandInServer.start().state.data.getAsJsonObject("portal").getAsJsonObject("shared");
        BigDecimal added = shared.get("added").getAsBigDecimal();
        int charges = history().size();
        ChargeCapacityFragment charge = openByScheme();
        // payNext is called before the payment starts, so the payment this test opens ends paid,
        // unlike the unpaid one in the test above.
        PaymentHandler.payNext();
        js(charge.getWebView()).onPaymentOfDataCharge(PAY_D1);
        enterMail(AppRun.await(() -> shown(MailRegisterDialogFragment.class)), "taro@example.com");

        ChargeCapacityCompleteFragment complete = LoggedInMain.awaitFragment(main, ChargeCapacityCompleteFragment.class);
        WebView page = complete.getView().findViewById(R.id.web_view);
        AppRun.await(() -> lastScreen(page));
        assertEquals("D1", screen(page, "DATA_CHARGE_COMPLETE").getJSONObject("chargeComplete").getString("chargeId"));
        // compareTo ignores scale, so 4 and 4.00 compare equal. D1 adds 1 GB, so an added value of
        // 3 must become 4.
        assertEquals(0, added.add(BigDecimal.ONE).compareTo(shared.get("added").getAsBigDecimal()));
        // One more charge row in the line's history.
        assertEquals(charges + 1, history().size());
    }

    @Test
    public void cancelDropsTheReservationAndShowsCanceledThenNothingLeftIsAnError() throws Exception {
        ChargeCapacityFragment charge = openFromMainPage();
        js(charge.getWebView()).onButtonTap("DC-CANCEL");

        // Polls until the last drawn screen is DATA_CHARGE_CANCELED; the lambda returns null while
        // it is not.
        AppRun.await(() -> "DATA_CHARGE_CANCELED".equals(lastScreen(charge.getWebView())) ? true : null);
        assertEquals("", line().get("charge").getAsString());

        // A second cancel finds nothing reserved and gets an error screen of type 5 with the
        // server's message.
        js(charge.getWebView()).onButtonTap("DC-CANCEL");
        ErrorFragment error = LoggedInMain.awaitFragment(main, ErrorFragment.class);
        assertEquals(5, error.getArguments().getInt("extra_type"));
        assertEquals(main.getString(R.string.error_title_default), error.getArguments().getString("extra_title"));
        assertEquals("no reserved charge", error.getArguments().getString("extra_message"));
    }

    @Test
    public void reservedChargeCancelledThenTheSessionGoneStillGivesTheBackKeyToThePage() throws Exception {
        ChargeCapacityFragment charge = openFromMainPage();
        // From here on, the plan request answers 403.
        CpsHandler.setOutage("getPlan", "403");
        // Clears the started activities, so the next one read is the auth activity this test
        // expects.
        shadowOf(main).clearNextStartedActivities();
        js(charge.getWebView()).onPaymentOfDataCharge(PAY_D1);
        enterMail(AppRun.await(() -> shown(MailRegisterDialogFragment.class)), "taro@example.com");

        // The reserved charge is cancelled, then the fresh plan finds the session gone: the login starts again.
        Intent auth = AppRun.await(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
        assertEquals("", line().get("charge").getAsString());
        // The charge screen stays, and the back key goes to its page again.
        main.onBackPressed();
        // The last evaluated script is the key handler that the back press ran in the page.
        List<String> run = scripts(charge.getWebView());
        assertTrue(run.get(run.size() - 1), run.get(run.size() - 1).contains("onPushedKey"));
    }

    @Test
    public void chargeLinkWithSourceAsksForTheLineBeforeLoading() throws Exception {
        LoggedInMain.awaitFragment(main, MainFragment.class);
        // A charge link with a source parameter: the line must be chosen before the page is drawn,
        // so no screen has been drawn yet.
        main.launchInternal("povodata://charge?source=mail");
        ChargeCapacityFragment charge = LoggedInMain.awaitFragment(main, ChargeCapacityFragment.class);
        LineSelectDialogFragment lines = AppRun.await(() -> shown(LineSelectDialogFragment.class));
        assertNull(lastScreen(charge.getWebView()));

        // After Next the page is drawn, with TEL as the selected line.
        lines.getDialog().findViewById(R.id.button_next).performClick();
        AppRun.await(() -> lastScreen(charge.getWebView()));
        assertEquals(TEL, screen(charge.getWebView(), "DATA_CHARGE_TOP").getString("selectedTel"));
    }

    @Test
    public void refusedPaymentRequestShowsTheCpsErrorAndOpensNoPayment() throws Exception {
        ChargeCapacityFragment charge = openFromMainPage();
        // Only the payment request fails. The error carries the default title and the server's
        // message, and no payment record is made.
        CpsHandler.setOutage("redirectPayment", "500");
        js(charge.getWebView()).onPaymentOfDataCharge(PAY_D1);
        enterMail(AppRun.await(() -> shown(MailRegisterDialogFragment.class)), "taro@example.com");

        Bundle args = LoggedInMain.awaitFragment(main, ErrorFragment.class).getArguments();
        assertEquals(5, args.getInt("extra_type"));
        assertEquals(main.getString(R.string.error_title_default), args.getString("extra_title"));
        assertEquals("service unavailable", args.getString("extra_message"));
        assertNull(cps().get("payments"));
    }

    @Test
    public void offlineReloadShowsCommunicationErrorAndItsRetryFetchesThePlan() throws Exception {
        ChargeCapacityFragment charge = openFromMainPage();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline before the reload, so OP-UPDATE ends on the communication error, type 1.
        shadowOf(cm).setActiveNetworkInfo(null);
        js(charge.getWebView()).onButtonTap("OP-UPDATE");

        ErrorFragment error = LoggedInMain.awaitFragment(main, ErrorFragment.class);
        assertEquals(1, error.getArguments().getInt("extra_type"));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The form token before the retry; a different token afterwards shows the plan was fetched
        // again.
        String token = cps().get("token").getAsString();
        error.getView().findViewById(R.id.button).performClick();

        LoggedInMain.awaitFragment(main, ChargeCapacityFragment.class);
        // Returns null while the token is unchanged, so the wait ends only once a new token is
        // stored.
        AppRun.await(() -> token.equals(cps().get("token").getAsString()) ? null : true);
    }

    @Test
    public void cpsErrorsOfThePlanShowWhatShowCpsErrorSays() throws Exception {
        ChargeCapacityFragment charge = openFromMainPage();

        // The answers map to error types as follows: 401 gives 10 with the kind and code passed
        // on; 402 gives 2; 404, 500 and 503 give 5 with the default title and message; an HTTP 503
        // gives 9 with its code; and 403 starts the login.
        Bundle args = planError(charge, "401");
        assertEquals(10, args.getInt("extra_type"));
        assertEquals("chargeGetPlanErrs", args.getString("extra_error_kind"));
        assertEquals("401", args.getString("extra_response_code"));

        assertEquals(2, planError(charge, "402").getInt("extra_type"));

        for (String code : new String[] {"404", "500", "503"}) {
            args = planError(charge, code);
            assertEquals(5, args.getInt("extra_type"));
            assertEquals(main.getString(R.string.error_title_default), args.getString("extra_title"));
            assertEquals("service unavailable", args.getString("extra_message"));
        }

        // The service down (HTTP status): the communication error of the code.
        args = planError(charge, "http:503");
        assertEquals(9, args.getInt("extra_type"));
        assertEquals("503", args.getString("extra_response_code"));

        // 403: the session is gone, the login starts again.
        CpsHandler.setOutage("getPlan", "403");
        shadowOf(main).clearNextStartedActivities();
        js(charge.getWebView()).onButtonTap("OP-UPDATE");
        Intent auth = AppRun.await(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
        assertTrue(auth.getBooleanExtra("extra_get_update_xml", false));
    }

    /** Reloads the charge page while getPlan answers as given; returns the error screen's arguments and goes back. */
    private Bundle planError(ChargeCapacityFragment charge, String answer) {
        CpsHandler.setOutage("getPlan", answer);
        js(charge.getWebView()).onButtonTap("OP-UPDATE");
        ErrorFragment error = LoggedInMain.awaitFragment(main, ErrorFragment.class);
        // Back on the charge screen, it fetches the plan again (a new form token) into the page it keeps.
        CpsHandler.setOutage("getPlan", null);
        // The outage is cleared before going back; otherwise the refetch on return would fail
        // again. The token is recorded, or empty if none exists yet, so the wait below can tell a
        // new one from it.
        String token = cps().has("token") ? cps().get("token").getAsString() : "";
        main.getFragmentManager().popBackStackImmediate();
        // A new token means the refetch has finished, so the next call starts from a settled
        // screen.
        AppRun.await(() -> cps().has("token") && !cps().get("token").getAsString().equals(token) ? true : null);
        // The arguments are read from the error fragment even though it has already left the
        // screen.
        return error.getArguments();
    }

    private ChargeCapacityFragment openByScheme() {
        LoggedInMain.awaitFragment(main, MainFragment.class);
        // Opens the charge screen through the povodata charge link rather than the main page's
        // button.
        main.launchInternal("povodata://charge");
        ChargeCapacityFragment charge = LoggedInMain.awaitFragment(main, ChargeCapacityFragment.class);
        AppRun.await(() -> lastScreen(charge.getWebView()));
        return charge;
    }

    private void enterMail(MailRegisterDialogFragment dialog, String address) {
        ((EditText) dialog.getDialog().findViewById(R.id.mail_text)).setText(address);
        // The register text view acts as the submit button; executePendingTransactions then
        // commits any fragment changes it made before the test goes on.
        dialog.getDialog().findViewById(R.id.dialog_mail_register_text).performClick();
        main.getFragmentManager().executePendingTransactions();
    }

    private <T extends Fragment> T shown(Class<T> type) {
        // Returns the first added fragment of the type, or null so that AppRun.await keeps
        // polling.
        for (Fragment f : main.getFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded()) {
                return type.cast(f);
            }
        }
        return null;
    }

    private static JsonObject cps() {
        // StandInServer.start may throw a checked exception; wrapping it lets cps be called inside
        // lambdas.
        try {
            return StandInServer.start().state.data.getAsJsonObject("cps");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The stand-in's charge history of the line shown. */
    private static JsonArray history() {
        // Per-line data is keyed by the number without dashes.
        return cps().getAsJsonObject("perLine").getAsJsonObject(TEL.replace("-", "")).getAsJsonArray("charges");
    }

    /** The stand-in's record of the line shown. */
    private static JsonObject line() throws Exception {
        // Scans the portal's lines for TEL; if none matches, the test fails.
        for (JsonElement e : StandInServer.start().state.data.getAsJsonObject("portal").getAsJsonArray("lines")) {
            if (e.getAsJsonObject().get("tel").getAsString().equals(TEL)) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError("no line " + TEL);
    }

    private ChargeCapacityFragment openFromMainPage() {
        MainFragment top = LoggedInMain.awaitFragment(main, MainFragment.class);
        js(top.mJsLinkWebView).onButtonTap("OP-SCREEN,DATA_CHARGE_TOP");
        ChargeCapacityFragment charge = LoggedInMain.awaitFragment(main, ChargeCapacityFragment.class);
        AppRun.await(() -> lastScreen(charge.getWebView()));
        return charge;
    }

    private static JsLinkWebView.JsInterFace js(WebView view) {
        // The page's JavaScript interface as registered on the web view; calling it acts as the
        // page would.
        return (JsLinkWebView.JsInterFace) ((ShadowWebEngine) Shadow.extract(view)).getJavascriptInterface("JsInterFace");
    }

    private static List<String> scripts(WebView view) {
        return ((ShadowWebEngine) Shadow.extract(view)).getEvaluatedScripts();
    }

    /** The id of the last screen the app drew in the page, or null. */
    private static String lastScreen(WebView view) {
        // Searches backward, so the most recent drawing wins.
        List<String> scripts = scripts(view);
        for (int i = scripts.size() - 1; i >= 0; i--) {
            int at = scripts.get(i).indexOf(" updateScreen(");
            if (at >= 0) {
                // at points to the space before updateScreen(; those 14 characters are skipped,
                // plus one for the opening quote. For ' updateScreen("DATA_CHARGE_TOP", ...)', the
                // id therefore runs from at + 15 up to the next quote.
                return scripts.get(i).substring(at + 15, scripts.get(i).indexOf('"', at + 15));
            }
        }
        return null;
    }

    /** The data the app handed to the page with the last drawing of the screen given. */
    private static JSONObject screen(WebView view, String screenId) throws Exception {
        List<String> scripts = scripts(view);
        for (int i = scripts.size() - 1; i >= 0; i--) {
            int at = scripts.get(i).indexOf(" updateScreen(");
            if (at >= 0) {
                // From at + 14, the id's opening quote, to the last ) is the argument list.
                // Wrapped in brackets it parses as a JSON array whose first element is the id and
                // whose second is the data object.
                JSONArray args = new JSONArray("[" + scripts.get(i).substring(at + 14, scripts.get(i).lastIndexOf(')')) + "]");
                // A drawing of another screen is skipped, and the search goes on to older scripts.
                if (args.getString(0).equals(screenId)) {
                    return args.getJSONObject(1);
                }
            }
        }
        throw new AssertionError("screen not drawn: " + screenId);
    }
}
