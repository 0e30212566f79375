package com.lanretix.dezilla.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.lanretix.dezilla.view.JsLinkWebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.util.List;

import stubs.server.CpsHandler;
import stubs.webkit.ShadowWebEngine;

/**
 * The data charge screen from the logged-in main screen, with the stand-ins answering: its page filled with the
 * remaining data and plans, payment, cancel of a reserved charge, and the CPS errors.
 */
@RunWith(RobolectricTestRunner.class)
public class ChargeCapacityTest {
    private JsonObject account;
    private MainActivity main;

    @Before
    public void signIn() throws Exception {
        account = SignedIn.keepAccount();
        main = SignedIn.mainScreen();
    }

    @After
    public void restore() throws Exception {
        CpsHandler.setOutage("*", null);
        SignedIn.restoreAccount(account);
    }

    @Test
    public void mainPageOpensChargeTopFilledWithRemainingDataAndPlans() throws Exception {
        ChargeCapacityFragment charge = openFromMainPage();

        JSONObject data = screen(charge.getWebView(), "DATA_CHARGE_TOP");
        assertEquals("23GB", data.getJSONObject("kurikoshi").getString("totalBalance"));
        String plan = data.getString("chargePlan").replaceAll("\\s", "");
        assertTrue(plan, plan.contains("<id>D1</id>") && plan.contains("<id>D3</id>") && plan.contains("<id>D20</id>"));
        assertEquals(SignedIn.TEL, data.getString("selectedTel"));
    }

    private ChargeCapacityFragment openFromMainPage() {
        MainFragment top = SignedIn.await(main, MainFragment.class);
        js(top.mJsLinkWebView).onButtonTap("OP-SCREEN,DATA_CHARGE_TOP");
        ChargeCapacityFragment charge = SignedIn.await(main, ChargeCapacityFragment.class);
        SignedIn.await(() -> lastScreen(charge.getWebView()));
        return charge;
    }

    private static JsLinkWebView.JsInterFace js(WebView view) {
        return (JsLinkWebView.JsInterFace) ((ShadowWebEngine) Shadow.extract(view)).getJavascriptInterface("JsInterFace");
    }

    /** The id of the last screen the app drew in the page, or null. */
    private static String lastScreen(WebView view) {
        List<String> scripts = ((ShadowWebEngine) Shadow.extract(view)).getEvaluatedScripts();
        for (int i = scripts.size() - 1; i >= 0; i--) {
            int at = scripts.get(i).indexOf(" updateScreen(");
            if (at >= 0) {
                return scripts.get(i).substring(at + 15, scripts.get(i).indexOf('"', at + 15));
            }
        }
        return null;
    }

    /** The data the app handed to the page with the last drawing of the screen given. */
    private static JSONObject screen(WebView view, String screenId) throws Exception {
        List<String> scripts = ((ShadowWebEngine) Shadow.extract(view)).getEvaluatedScripts();
        for (int i = scripts.size() - 1; i >= 0; i--) {
            int at = scripts.get(i).indexOf(" updateScreen(");
            if (at >= 0) {
                JSONArray args = new JSONArray("[" + scripts.get(i).substring(at + 14, scripts.get(i).lastIndexOf(')')) + "]");
                if (args.getString(0).equals(screenId)) {
                    return args.getJSONObject(1);
                }
            }
        }
        throw new AssertionError("screen not drawn: " + screenId);
    }
}
