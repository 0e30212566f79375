/*
 * Drives the login library through LOLaKppHelper under Robolectric, one scenario per test, each on
 * a fresh LoginDriver. A test starts a login with LoginDriver.startLogin, which initializes the
 * helper, waits for the tabs activity and then for the Chrome ACTION_VIEW intent, and returns that
 * intent's authorize URL. AppRun.browse fetches that URL from the local server without following
 * redirects and returns the Location. LoginDriver.deliverRedirect hands it to
 * CustomURLSchemeReceiveActivity and forwards the resulting intent to the running tabs activity.
 * Results arrive on recorder callbacks, which are polled with AppRun.await in 20 ms looper steps
 * for up to 20 seconds.
 */
package com.lanretix.android.lola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.browser.auth.AuthTabIntent;
import androidx.browser.customtabs.CustomTabsCallback;

import com.lanretix.android.lola.secure.TokenResponse;
import com.lanretix.dezilla.activity.AppRun;
import com.lanretix.dezilla.common.LOLaErrorUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;

/**
 * The login library as the app uses it through LOLaKppHelper, against the sign-in stand-in and the native core
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LOLaKppHelperTest {
    /**
     * Rebuilt before every test, so no test sees another's login.
     */
    private LoginDriver driver;

    @Before
    public void setUp() throws Exception {
        // The constructor runs AppRun.newProcess and clears Command's busy flag; without that, a
        // library left initialized or busy by an earlier test would change the result codes below.
        driver = new LoginDriver();
    }

    @Test
    public void initializeSucceedsWithTheManifestSettings() {
        // Code 0 is success; nothing is stored yet, so there is no refresh token.
        assertEquals(0, driver.helper.initialize(driver.app).getCode());
        assertFalse(driver.helper.hasRefreshToken());
    }

    @Test
    public void oidcLoginOpensTheAuthorizeUrlAndHandsTheRedirectToTheCaller() throws Exception {
        LoginDriver.OidcRecorder callback = new LoginDriver.OidcRecorder();
        Uri authorize = driver.startLogin(callback);
        assertEquals("oa.connect.service.example", authorize.getHost());
        assertEquals("com.example.app://auidlogin", authorize.getQueryParameter("redirect_uri"));
        // The driver sets cocoaParam to "svc_charge"; the URL carries it with "atloginseqoff_true
        // " in front.
        assertEquals("atloginseqoff_true svc_charge", authorize.getQueryParameter("cocoa_param"));

        String location = AppRun.browse(authorize);
        Uri redirect = Uri.parse(location);
        // The server echoes the request's state, which the library checks when the redirect comes
        // back.
        assertEquals(authorize.getQueryParameter("state"), redirect.getQueryParameter("state"));
        driver.deliverRedirect(location);

        // await keeps polling while the supplier returns null, so the ternary turns false into
        // null rather than returning it.
        AppRun.await(() -> callback.done() ? true : null);
        assertNull(callback.failure);
        // The callback gets the redirect carrying the code; the token exchange happens only later,
        // in getAuthToken.
        assertEquals(redirect.getQueryParameter("code"), callback.redirect.getQueryParameter("code"));
    }

    @Test
    public void getAuthTokenExchangesTheKeptCodeOnce() throws Exception {
        driver.login();
        LoginDriver.TokenRecorder tokens = new LoginDriver.TokenRecorder();
        // Code 0 only means the request was taken; the tokens arrive on the callback, which await
        // polls until an access token or a failure is set.
        assertEquals(0, driver.helper.getAuthToken(tokens).getCode());
        tokens.await();
        assertNull(tokens.failure);
        assertEquals(3600, tokens.expiresIn);
        // The payload is the second dot-separated part of the ID token, base64url-decoded; for
        // "h.p.s" that is "p".
        String idClaims = new String(Base64.getUrlDecoder().decode(tokens.idToken.split("\\.")[1]), StandardCharsets.UTF_8);
        assertTrue(idClaims, idClaims.contains("\"aud\":\"YOUR_APP_KEY\""));
        assertEquals(tokens.auoneToken, Uri.parse(tokens.auoneUrl).getQueryParameter("auone_token"));
        assertTrue(driver.helper.storeTokens(tokens.accessToken, tokens.idToken, tokens.auoneToken, tokens.auoneUrl));

        // The code was used up: a second exchange has nothing to send.
        assertEquals(4, driver.helper.getAuthToken(new LoginDriver.TokenRecorder()).getCode());
    }

    @Test
    public void refreshGivesNewTokensFromTheStoredRefreshToken() throws Exception {
        driver.login();
        LoginDriver.TokenRecorder first = new LoginDriver.TokenRecorder();
        driver.helper.getAuthToken(first);
        first.await();

        LoginDriver.TokenRecorder refreshed = new LoginDriver.TokenRecorder();
        // The refresh uses the token stored by the first exchange, so the new access token must
        // differ from the first.
        assertEquals(0, driver.helper.getRefreshAuthToken(refreshed).getCode());
        refreshed.await();
        assertNull(refreshed.failure);
        assertNotNull(refreshed.accessToken);
        assertNotEquals(first.accessToken, refreshed.accessToken);
    }

    @Test
    public void isLoggedInOnceTokensAreIssued() throws Exception {
        driver.login();
        // Right after the redirect nothing is stored; the refresh token appears only once the
        // exchange completes asynchronously, hence the await.
        assertFalse(driver.helper.hasRefreshToken());
        assertEquals(0, driver.helper.getAuthToken(new LoginDriver.TokenRecorder()).getCode());
        AppRun.await(() -> driver.helper.hasRefreshToken() ? true : null);
    }

    @Test
    public void cancelEndsTheRunningLoginWithCode57() throws Exception {
        LoginDriver.OidcRecorder callback = new LoginDriver.OidcRecorder();
        driver.startLogin(callback);
        // While a login runs, cancel returns 0; the library sends an intent to its tabs activity,
        // and deliverToTabs passes it on so the login ends with 57.
        assertEquals(0, driver.helper.cancelInForeground().getCode());
        driver.deliverToTabs();
        AppRun.await(() -> callback.done() ? true : null);
        assertEquals(57, callback.failure.getCode());
        // With no login left running, a second cancel gets 4.
        assertEquals(4, driver.helper.cancelInForeground().getCode());
    }

    @Test
    public void deleteDataLogsOut() throws Exception {
        driver.login();
        LoginDriver.TokenRecorder tokens = new LoginDriver.TokenRecorder();
        assertEquals(0, driver.helper.getAuthToken(tokens).getCode());
        // The library takes a new call only once the token's answer is handed back.
        assertNotNull(tokens.await().accessToken);
        assertTrue(driver.helper.hasRefreshToken());

        // After deleteData, a refresh fails with 56, the same code as a refresh with nothing
        // stored.
        assertEquals(0, driver.helper.deleteData(driver.app).getCode());
        assertFalse(driver.helper.hasRefreshToken());
        LoginDriver.TokenRecorder refreshed = new LoginDriver.TokenRecorder();
        driver.helper.getRefreshAuthToken(refreshed);
        assertEquals(56, refreshed.await().failure.getCode());
    }

    @Test
    public void storeTokensKeepsDataUpTo12000Bytes() {
        assertEquals(0, driver.helper.initialize(driver.app).getCode());
        assertTrue(driver.helper.storeTokens("access", "id", "auone", "https://login.portal.example/"));
        // The string is 12001 NUL characters turned into 'a', one more than the 12000 kept, so
        // storeTokens returns false.
        assertFalse(driver.helper.storeTokens(new String(new char[12001]).replace('\0', 'a'), null, null, null));
    }

    @Test
    public void stateMismatchFailsTheLoginAndKeepsNoCode() throws Exception {
        LoginDriver.OidcRecorder callback = new LoginDriver.OidcRecorder();
        Uri redirect = Uri.parse(AppRun.browse(driver.startLogin(callback)));
        // Only the code is kept; the state is replaced, so it no longer matches the one the
        // library sent.
        driver.deliverRedirect(redirect.buildUpon().clearQuery()
                .appendQueryParameter("code", redirect.getQueryParameter("code"))
                .appendQueryParameter("state", "another-login").build().toString());
        AppRun.await(() -> callback.done() ? true : null);

        // The failed state check keeps no code, so the later exchange has nothing to send and
        // returns 4.
        assertEquals(51, callback.failure.getCode());
        assertTrue(new LOLaErrorUtil(driver.app, callback.failure).hasAnyEffect());
        assertEquals(4, driver.helper.getAuthToken(new LoginDriver.TokenRecorder()).getCode());
    }

    @Test
    public void errorInTheRedirectReachesTheCaller() throws Exception {
        LoginDriver.OidcRecorder callback = new LoginDriver.OidcRecorder();
        Uri authorize = driver.startLogin(callback);
        // The request reaches the sign-in page without its PKCE challenge: it answers with an error redirect.
        String query = authorize.getEncodedQuery().replaceAll("&code_challenge=[^&]*", "");
        String location = AppRun.browse(authorize.buildUpon().encodedQuery(query).build());
        assertEquals("invalid_request", Uri.parse(location).getQueryParameter("error"));
        driver.deliverRedirect(location);
        AppRun.await(() -> callback.done() ? true : null);

        assertEquals(51, callback.failure.getCode());
        // The error from the redirect appears in the failure message wrapped in underscores.
        assertTrue(callback.failure.getMessage(), callback.failure.getMessage().contains("_invalid_request_"));
    }

    @Test
    public void refreshWithNoStoredTokenAsksForLoginWithCode56() {
        assertEquals(0, driver.helper.initialize(driver.app).getCode());
        LoginDriver.TokenRecorder refreshed = new LoginDriver.TokenRecorder();
        assertEquals(0, driver.helper.getRefreshAuthToken(refreshed).getCode());
        assertEquals(56, refreshed.await().failure.getCode());
    }

    @Test
    public void unusableStoreLeavesTheLibraryNotInitialized() throws Exception {
        // A plain file where the core's store directory belongs.
        File store = new File(driver.app.getFilesDir(), "com_lanretix_android_lola_n");
        assertTrue(store.getParentFile().isDirectory() || store.getParentFile().mkdirs());
        assertTrue(store.createNewFile());

        auIdLoginLOLa.Result result = driver.helper.initialize(driver.app);
        assertEquals(9, result.getCode());
        assertTrue(new LOLaErrorUtil(driver.app, result).hasAnyEffect());
        assertThrows(IllegalStateException.class, driver.helper::hasRefreshToken);
    }

    @Test
    public void initializeWithoutMetaDataFailsWithCode2() throws Exception {
        // Clearing the meta-data in Robolectric's package info makes the package manager return
        // none, as the next assert checks.
        shadowOf(driver.app.getPackageManager()).getInternalMutablePackageInfo(driver.app.getPackageName())
                .applicationInfo.metaData = null;
        assertNull(driver.app.getPackageManager().getApplicationInfo(driver.app.getPackageName(),
                PackageManager.GET_META_DATA).metaData);
        assertEquals(2, driver.helper.initialize(driver.app).getCode());
    }

    @Test
    public void equalTokenResponsesAreOneInASet() throws Exception {
        // getDeclaredConstructor with setAccessible reaches the constructor even if it is not
        // public.
        Constructor<TokenResponse> c = TokenResponse.class.getDeclaredConstructor(
                String.class, String.class, long.class, String.class, String.class);
        c.setAccessible(true);
        // The two instances have equal fields; a set size of 1 shows that equals and hashCode both
        // follow the field values.
        assertEquals(1, new HashSet<>(Arrays.asList(c.newInstance("access", "id", 3600L, "auone", "https://login.portal.example/"),
                c.newInstance("access", "id", 3600L, "auone", "https://login.portal.example/"))).size());
    }

    @Test
    public void foregroundCallbackHearsTheTabShownAndTheLoginEnds() throws Exception {
        // The proxy service records the callback passed to newSession in tabSession and answers
        // true or 0 to every other call.
        driver.bindableChrome(false);
        LoginDriver.OidcRecorder callback = new LoginDriver.OidcRecorder();
        LoginDriver.ForegroundRecorder foreground = new LoginDriver.ForegroundRecorder();
        Uri authorize = driver.startLogin(callback, foreground);
        assertNotNull("no Custom Tabs session", driver.tabSession);
        // Plays Chrome reporting the tab shown; foreground stays null until the library reports,
        // so await waits for it.
        driver.tabSession.onNavigationEvent(CustomTabsCallback.TAB_SHOWN, null);
        assertTrue(AppRun.await(() -> foreground.foreground));

        driver.deliverRedirect(AppRun.browse(authorize));
        AppRun.await(() -> callback.done() ? true : null);
        assertNotNull("login failed: " + callback.failure, callback.redirect);
    }

    @Test
    public void authTabFailingVerificationIsRetriedInACustomTab() throws Exception {
        // With authTab true, the Custom Tabs service also resolves with the AuthTab category, so
        // the browser intent carries EXTRA_LAUNCH_AUTH_TAB.
        driver.bindableChrome(true);
        LoginDriver.OidcRecorder callback = new LoginDriver.OidcRecorder();
        driver.startLogin(callback, new LoginDriver.ForegroundRecorder());
        assertTrue(driver.browser.hasExtra(AuthTabIntent.EXTRA_LAUNCH_AUTH_TAB));

        // Hands the tabs activity a verification failure for the browser intent; the library then
        // starts a new intent without the Auth Tab extra, and the login completes through it.
        shadowOf(driver.tabs.get()).receiveResult(driver.browser, AuthTabIntent.RESULT_VERIFICATION_FAILED, null);
        Intent retry = AppRun.await(() -> shadowOf(driver.app).getNextStartedActivity());
        assertFalse(retry.hasExtra(AuthTabIntent.EXTRA_LAUNCH_AUTH_TAB));
        driver.deliverRedirect(AppRun.browse(retry.getData()));
        AppRun.await(() -> callback.done() ? true : null);
        assertNotNull("login failed: " + callback.failure, callback.redirect);
    }
}
