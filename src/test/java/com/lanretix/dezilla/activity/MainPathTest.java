package com.lanretix.dezilla.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.view.View;

import com.google.gson.JsonObject;
import com.lanretix.dezilla.common.CookieUtils;
import com.lanretix.dezilla.common.PreferenceUtil;
import com.lanretix.dezilla.dialog.LineSelectDialogFragment;
import com.lanretix.dezilla.http.file.WebPage;
import com.lanretix.dezilla.http.html.MainResponse;
import com.lanretix.dezilla.view.CustomScrollView;
import com.lanretix.dezilla.view.JsLinkWebView;
import com.lanretix.povodata.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.util.List;

import stubs.server.StandInServer;
import stubs.webkit.ShadowWebEngine;

/**
 * The main path through MainActivity as the app joins it, with the stand-ins answering: the logged-out screen's
 * login, the consents after the first login, the line choice and the main page with its commands, and the later
 * starts that reuse the stored session.
 */
@RunWith(RobolectricTestRunner.class)
public class MainPathTest {

    @Test
    public void loginButtonSignsInAndAuthActivityReturnsTheMainPage() throws Exception {
        AppRun run = new AppRun().launch();
        run.await(LogoutFragment.class).getView().findViewById(R.id.button_login).performClick();
        AuthActivity auth = run.auth();

        // Exactly one browser login proves that a fresh start signs in through the browser rather
        // than with a stored token.
        assertEquals("the browser part of the LOLa login ran", 1, run.browserLogins);
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        // AuthActivity returns the parsed main response in its result intent; this account has two
        // lines.
        MainResponse response = shadowOf(auth).getResultIntent().getParcelableExtra("extra_response");
        assertEquals("taro.lanretix", response.auId);
        assertEquals(2, response.getAllLines().size());
        assertTrue(PreferenceUtil.isLogin2(run.app));
        // The session cookie must have been stored for later requests to the portal.
        assertFalse(CookieUtils.getVtktCookie().isEmpty());
        // The plan codes from the versions answer are kept in preferences.
        assertEquals("PV20,PV21", PreferenceUtil.getDuplicateVersionResponse(run.app).povoPlanCode);
        // The pre-installed pages and the downloaded web zip are in place, and its error texts are loaded.
        String pages = WebPage.getCurrentFolderPath(run.app);
        assertTrue(new File(pages, JsLinkWebView.WEB_PAGE.APP_TOP.path).isFile());
        assertTrue(new File(pages, "web/appTop/sampleAppTop.html").isFile());
        // The title comes from the downloaded error texts, looked up by group, key and type.
        assertEquals("システムエラー",
                PreferenceUtil.findErrorInfo(run.app, "mainHtmlErrs", "systemerror", "ResultError").title);
        // The first login goes on to the privacy policy.
        run.await(PrivacyPolicyFragment.class);
    }

    @Test
    public void consentAfterFirstLoginLeadsToTheLineChoiceAndDecliningLogsOut() throws Exception {
        AppRun run = new AppRun().launch();
        login(run);
        // Declining the privacy policy after the first login logs the user out.
        run.await(PrivacyPolicyFragment.class).getView().findViewById(R.id.button_no).performClick();
        run.await(LogoutFragment.class);

        login(run);
        agreePrivacyPolicy(run);
        TermsFragment terms = run.await(TermsFragment.class);
        View yes = terms.getView().findViewById(R.id.button_yes);
        // The terms screen keeps Yes disabled until the user has scrolled to the end.
        assertFalse("Yes waits for the end of the terms", yes.isEnabled());
        terms.getView().findViewById(R.id.button_no).performClick();
        run.await(LogoutFragment.class);

        // The policy was agreed to: the next login asks for the terms only.
        login(run);
        agreeTerms(run);
        // Accepting the terms runs AuthActivity again with extra_get_only set, fetching data
        // without a new sign-in.
        assertTrue(run.lastAuthIntent.getBooleanExtra("extra_get_only", false));
        assertNotNull(lineDialog(run));
        // Both consent display flags were written once the policy and terms were accepted.
        assertFalse(PreferenceUtil.isExternalSendingDispUnset(run.app));
        assertFalse(PreferenceUtil.isTosDispVersionLater15Unset(run.app));
    }

    @Test
    public void planTheAppDoesNotServeShowsNotAvailablePlan() throws Exception {
        JsonObject versions = StandInServer.start().state.data.getAsJsonObject("portal").getAsJsonObject("versions");
        String served = versions.get("povoPlanCode").getAsString();
        versions.addProperty("povoPlanCode", "PV99");
        try {
            // loggedIn(null) has no saved line, yet this plan ends on the not-available screen
            // instead of the line dialog.
            AppRun.loggedIn(null).await(NotAvailablePlanFragment.class);
        } finally {
            versions.addProperty("povoPlanCode", served);
        }
    }

    @Test
    public void mainScreenShowsTheChosenLineAndItsPageCommandsReachMainActivity() throws Exception {
        AppRun run = AppRun.loggedIn(null);
        LineSelectDialogFragment dialog = lineDialog(run);
        // Next keeps the line the dialog preselected, which is the first line, 090-1234-5678.
        dialog.getDialog().findViewById(R.id.button_next).performClick();

        MainFragment main = run.await(MainFragment.class);
        ShadowWebEngine web = Shadow.extract(main.mJsLinkWebView);
        assertEquals(WebPage.getWebPageUrl(run.app, JsLinkWebView.WEB_PAGE.APP_TOP), main.mJsLinkWebView.getUrl());
        // Polls the scripts the web engine evaluated until the APP_TOP update call appears,
        // because the page is filled in after it loads.
        String update = AppRun.await(() -> web.getEvaluatedScripts().stream()
                .filter(s -> s.contains("updateScreen(\"APP_TOP\"")).findFirst().orElse(null));
        assertTrue(update, update.contains("\"selectedTel\":\"090-1234-5678\""));
        assertTrue(update, update.contains("\"totBal\":\"23GB\""));
        assertEquals("090-1234-5678", run.activity.getSelectedLine());

        JsLinkWebView.JsInterFace page = (JsLinkWebView.JsInterFace) web.getJavascriptInterface("JsInterFace");
        // SB-3 brings up the line dialog, which is dismissed so the next command reaches the main
        // screen.
        page.onButtonTap("SB-3");
        lineDialog(run).dismiss();
        // TP-CAPACITY opens the remaining capacity screen.
        page.onButtonTap("TP-CAPACITY");
        run.await(RemainCapacityFragment.class);
    }

    @Test
    public void laterStartWithTheStoredSessionRefreshesTheTokenInsteadOfABrowserLogin() throws Exception {
        AppRun first = AppRun.loggedIn("090-1234-5678");
        first.await(MainFragment.class);
        // Finishing the first activity stands for the app's process ending.
        first.activity.finish();

        // A new process: the session cookies are gone, the refresh token is kept.
        AppRun later = new AppRun().launch();
        AuthActivity auth = later.auth();
        // No new browser login: the stored refresh token is used instead.
        assertEquals(0, later.browserLogins);
        // The default is true, so this passes only if the app explicitly asked for no
        // authentication.
        assertFalse(auth.getIntent().getBooleanExtra("extra_get_authentication", true));
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        later.await(MainFragment.class);
    }

    @Test
    public void expiredSessionIsVerifiedAndRenewedWithTheRefreshToken() throws Exception {
        JsonObject update = StandInServer.start().state.data.getAsJsonObject("portal").getAsJsonObject("update")
                .getAsJsonObject("version");
        String refresh = update.get("mainRefreshTime").getAsString();
        // A refresh time of 1 lets the main page go stale almost at once, which expireAndRenew
        // relies on.
        update.addProperty("mainRefreshTime", "1");
        try {
            AppRun run = AppRun.loggedIn("090-1234-5678");
            run.await(MainFragment.class);
            expireAndRenew(run);
        } finally {
            update.addProperty("mainRefreshTime", refresh);
        }
    }

    private static void expireAndRenew(AppRun run) throws Exception {
        String oldVtkt = CookieUtils.getVtktCookie();

        // The portal ends the session and the main page's refresh time passes; back on the screen, the app
        // fetches the page again, lands on the portal's login, and its retry verifies and renews the session.
        run.server.state.portalSessions.clear();
        // Sleeps just over one second so the refresh time of 1 set by the caller has passed.
        Thread.sleep(1100);
        // Pausing and resuming counts as coming back to the screen, which makes the app fetch the
        // page again.
        run.controller.pause().resume();
        AuthActivity expired = run.startAuth();
        assertTrue(expired.getIntent().getBooleanExtra("extra_get_only", false));
        // Polls until the auth error screen is attached to AuthActivity's error layout.
        Fragment error = AppRun.await(() -> expired.getFragmentManager().findFragmentById(R.id.layout_error));
        assertTrue(error instanceof AuthErrorFragment);
        // button1 is the retry, which verifies the session and renews it with the refresh token.
        error.getView().findViewById(R.id.button1).performClick();
        run.finishAuth(expired);

        assertEquals(Activity.RESULT_OK, shadowOf(expired).getResultCode());
        // The count is still 1 from the first login, so the renewal made no second browser login.
        assertEquals("no second browser login", 1, run.browserLogins);
        // A renewed session carries a new session cookie value.
        assertFalse(oldVtkt.equals(CookieUtils.getVtktCookie()));
        run.await(MainFragment.class);
    }

    private static void login(AppRun run) {
        run.await(LogoutFragment.class).getView().findViewById(R.id.button_login).performClick();
        // Each login button tap starts AuthActivity, and auth() runs it to its result.
        run.auth();
    }

    private static void agreePrivacyPolicy(AppRun run) {
        PrivacyPolicyFragment policy = run.await(PrivacyPolicyFragment.class);
        View yes = policy.getView().findViewById(R.id.button_yes);
        assertFalse("Yes waits for the end of the policy", yes.isEnabled());
        // A scroll of one pixel already enables Yes here, as the next assertion checks.
        policy.getView().findViewById(R.id.webview).scrollTo(0, 1);
        assertTrue(yes.isEnabled());
        yes.performClick();
    }

    private static void agreeTerms(AppRun run) {
        TermsFragment terms = run.await(TermsFragment.class);
        CustomScrollView scroll = terms.getView().findViewById(R.id.scroll);
        // Scrolling by the full height of the content reaches the end of the terms, which enables
        // Yes.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        View yes = terms.getView().findViewById(R.id.button_yes);
        assertTrue(yes.isEnabled());
        yes.performClick();
        // Accepting the terms starts AuthActivity again, so it is run here before the line dialog
        // can appear.
        run.auth();
    }

    private static LineSelectDialogFragment lineDialog(AppRun run) {
        return AppRun.await(() -> {
            List<Fragment> shown = run.activity.getFragmentManager().getFragments();
            for (Fragment f : shown) {
                // Only a showing dialog counts, so a dialog fragment that is still attached but
                // has been dismissed is skipped.
                if (f instanceof LineSelectDialogFragment && ((DialogFragment) f).getDialog().isShowing()) {
                    return (LineSelectDialogFragment) f;
                }
            }
            // Returning null makes AppRun.await poll again until the dialog appears.
            return null;
        });
    }
}
