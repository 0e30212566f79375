package com.lanretix.dezilla.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.lanretix.dezilla.common.PreferenceUtil;
import com.lanretix.dezilla.http.html.MainResponse;
import com.lanretix.dezilla.http.html.RemainCapacityResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;

/**
 * WebView for the pre-installed web pages. Values are staged under KEY_NAME keys and handed to the
 * page's script as one JSON object when a screen is drawn; the page calls back through the
 * "JsInterFace" object with the commands the fragments handle (SB-n, OP-*, TP-*, DC-*).
 */
public class JsLinkWebView extends WebView {

    /** Pages and screens of the pre-installed web pages; path is relative to the web page folder. */
    public enum WEB_PAGE {
        /**
         * Several entries share one HTML file and differ only by key, so a path alone does not
         * identify a screen.
         */
        LOGIN("LOGIN", "/web/appTop/appTop.html"),
        APP_TOP("APP_TOP", "/web/appTop/appTop.html"),
        HOW_TO_USE("HOW_TO_USE", "/web/howToUse/howToUse.html"),
        PRESENT("PRESENT", "/web/present/present.html"),
        DATA_CHARGE_TOP("DATA_CHARGE_TOP", "/web/dataCharge/dataCharge.html"),
        DATA_CHARGE_CANCELED("DATA_CHARGE_CANCELED", "/web/dataCharge/dataCharge.html"),
        DATA_CHARGE_COMPLETE("DATA_CHARGE_COMPLETE", "/web/dataCharge/dataChargeComplete.html"),
        DATA_HISTORY("DATA_HISTORY", "/web/dataHistory/dataHistory.html"),
        TICKET_TOP("TICKET_TOP", "/web/ticket/ticketTop.html"),
        TICKET_HISTORY("TICKET_HISTORY", "/web/ticket/ticketHistory.html"),
        /**
         * These four entries share ticketResult.html.
         */
        TICKET_ISSUED("TICKET_ISSUED", "/web/ticket/ticketResult.html"),
        TICKET_START("TICKET_START", "/web/ticket/ticketResult.html"),
        TICKET_OPTION_RESULT("TICKET_OPTION_RESULT", "/web/ticket/ticketResult.html"),
        TICKET_ERROR("TICKET_ERROR", "/web/ticket/ticketResult.html");

        public final String key;
        public final String path;

        WEB_PAGE(String key, String path) {
            this.key = key;
            this.path = path;
        }
    }

    /** Names under which values are handed to the page. */
    public enum KEY_NAME {
        /**
         * Each key string is a property name in the JSON object handed to the page. Renaming one
         * needs the same change in the page script.
         */
        MAIN_RESPONSE("mainResponse"),
        SELECTED_TEL("selectedTel"),
        AU_APP("auApp"),
        PRODUCTION("production"),
        BACKGROUND_HOUR("backgroundHour"),
        DUPLICATE_INFO("duplicateInfo"),
        INCREASE("increase"),
        RESERVE("reserve"),
        FIRST_LAUNCH("firstLaunch"),
        TICKET_USE("ticketUse"),
        TICKET_USER_INFO("ticketUserInfo"),
        TICKET_CATALOG("ticketCatalog"),
        TICKET_HISTORY("ticketHistory"),
        TICKET_ISSUED("ticketIssued"),
        TICKET_START("ticketStart"),
        TICKET_ID("ticketId"),
        TICKET_OPTION_CONFIRM("ticketOptionConfirm"),
        TICKET_OPTION_RECEPTION_RESULT("ticketOptionReceptionResult"),
        ERROR_DIALOG("errorDialog"),
        FSC_TIMESTAMP("fscTimestamp"),
        FACE_TIMESTAMP("faceTimestamp"),
        CHARGE_PLAN("chargePlan"),
        KURIKOSHI("kurikoshi"),
        CHARGE_INFO("chargeInfo"),
        CHARGE_SHOW_MENU("chargeShowMenu"),
        CHARGE_COMPLETE("chargeComplete");

        public final String key;

        KEY_NAME(String key) {
            this.key = key;
        }
    }

    /** The object the page's script calls; each call is passed on to the screen's JsFunction. */
    public static class JsInterFace {
        public interface JsFunction {
            void onButtonTap(String buttonId);

            void onContentsView(String contentsId);

            /**
             * A no-op default, so screens without data charge need not implement it.
             */
            default void onPaymentOfDataCharge(String requestJson) {}
        }

        private final JsFunction function;

        /**
         * Package-private; initSettings creates it with the screen's JsFunction.
         */
        JsInterFace(JsFunction function) {
            this.function = function;
        }

        @JavascriptInterface
        public void onButtonTap(String buttonId) {
            function.onButtonTap(buttonId);
        }

        @JavascriptInterface
        public void onContentsView(String contentsId) {
            function.onContentsView(contentsId);
        }

        @JavascriptInterface
        public void onPaymentOfDataCharge(String requestJson) {
            function.onPaymentOfDataCharge(requestJson);
        }
    }

    /** The charge the page asks to pay, read from its JSON with Gson. */
    public static class DataChargePaymentInfo {
        /**
         * Boxed, so a missing "reserved" in the JSON stays null rather than false.
         */
        public Boolean reserved;
        public ChargeSetting chargeSetting;

        public static class ChargeSetting {
            public String chargeId;
            /**
             * A missing count reads as 0, which isChargeSettingValid rejects.
             */
            public int chargeCount;
            public String chargeTiming;
        }

        public Boolean isReserved() {
            return reserved;
        }

        /**
         * Needs a chargeSetting with a non-empty chargeId and a count of at least 1. The getters
         * below dereference chargeSetting, so call this first.
         */
        public boolean isChargeSettingValid() {
            return chargeSetting != null && !TextUtils.isEmpty(chargeSetting.chargeId) && chargeSetting.chargeCount > 0;
        }

        public String getChargeId() {
            return chargeSetting.chargeId;
        }

        public int getChargeCount() {
            return chargeSetting.chargeCount;
        }

        public String getChargeTiming() {
            return chargeSetting.chargeTiming;
        }
    }

    /**
     * Values accumulate across puts, and every updateScreen sends everything staged so far. Only
     * setJsonData replaces the object.
     */
    private JSONObject data = new JSONObject();
    private boolean loadedHtml = false;
    private boolean holdUpdateScreen = false;

    /**
     * Only the (Context, AttributeSet) constructor exists, so the view is created by layout
     * inflation.
     */
    public JsLinkWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * JavaScript must be on for callScript and the callbacks. File access lets file: URLs load,
     * and DOM storage gives the page's scripts localStorage.
     */
    public void initSettings(JsInterFace.JsFunction function) {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setAllowFileAccess(true);
        // "JsInterFace" is the global name the page's script calls. Changing it breaks every
        // callback.
        addJavascriptInterface(new JsInterFace(function), "JsInterFace");
    }

    public boolean isLoadedHtml() {
        return loadedHtml;
    }

    public void setLoadedHtml(boolean loadedHtml) {
        this.loadedHtml = loadedHtml;
    }

    /** While held, updateScreen and updateScreenWithId draw nothing. */
    public void setHoldUpdateScreen(boolean hold) {
        holdUpdateScreen = hold;
    }

    /**
     * Putting a key again replaces its value. Putting null removes the key, so the page then sees
     * it as undefined.
     */
    public void putString(String key, String value) throws JSONException {
        data.put(key, value);
    }

    public void putBoolean(String key, boolean value) throws JSONException {
        data.put(key, value);
    }

    public void putJsonObject(String key, JSONObject value) throws JSONException {
        data.put(key, value);
    }

    /** Text such as XML goes to the page Base64 encoded. */
    public void putBase64String(String key, String value) throws JSONException {
        // NO_WRAP keeps the result on one line. UTF-8 bytes of "ab" become "YWI=".
        data.put(key, value == null ? null : Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    }

    /** The main page data and the line shown. */
    public void putMainResponse(MainResponse response, String tel) throws JSONException {
        // Gson output is parsed into a JSONObject, so the page gets an object rather than a
        // string. Gson leaves out null fields by default.
        data.put(KEY_NAME.MAIN_RESPONSE.key, response == null ? null : new JSONObject(new Gson().toJson(response)));
        data.put(KEY_NAME.SELECTED_TEL.key, tel);
    }

    public void setAuApp(String auApp) throws JSONException {
        data.put(KEY_NAME.AU_APP.key, auApp);
    }

    public void putProduction() throws JSONException {
        // Only ever puts true. If this is not called, the key is simply absent.
        data.put(KEY_NAME.PRODUCTION.key, true);
    }

    /** The hour of day now, which the page uses to pick its background. */
    public void putBackgroundHour() throws JSONException {
        // 0 to 23 in the device's time zone, e.g. 21 at 9:15 pm. It is read when this is called,
        // not when the screen is drawn.
        data.put(KEY_NAME.BACKGROUND_HOUR.key, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
    }

    public void setTicketUserInfo(JSONObject userInfo) throws JSONException {
        data.put(KEY_NAME.TICKET_USER_INFO.key, userInfo);
    }

    /** One page of the ticket catalog; error tells the page that the page could not be fetched. */
    public void putTicketCatalog(JSONObject catalog, int pageNo, boolean error) throws JSONException {
        // Staged as {"ticketCatalog":{"catalog":{...},"pageNo":2,"error":false}}. A null catalog
        // leaves out "catalog".
        JSONObject value = new JSONObject();
        value.put("catalog", catalog);
        value.put("pageNo", pageNo);
        value.put("error", error);
        data.put(KEY_NAME.TICKET_CATALOG.key, value);
    }

    /** Replaces everything staged so far with the given data. */
    public void setJsonData(JSONObject json) {
        // The given object is not copied, so later puts write into it directly.
        data = json;
    }

    public void setGetPlan(String planDocument) throws JSONException {
        data.put(KEY_NAME.CHARGE_PLAN.key, planDocument);
    }

    public void setKurikoshi(RemainCapacityResponse remainCapacity) throws JSONException {
        // Same conversion as the main response. A null value removes the key.
        data.put(KEY_NAME.KURIKOSHI.key, remainCapacity == null ? null : new JSONObject(new Gson().toJson(remainCapacity)));
    }

    /** The last charge the user chose (PreferenceUtil.getLastChargeInfo), so the page can preselect it. */
    public void setChargeInfo(Context context) throws JSONException {
        String chargeInfo = PreferenceUtil.getLastChargeInfo(context);
        // Null or empty text removes the key. Non-empty text that is not JSON throws
        // JSONException.
        data.put(KEY_NAME.CHARGE_INFO.key, TextUtils.isEmpty(chargeInfo) ? null : new JSONObject(chargeInfo));
    }

    /**
     * Static and leaves data untouched. Returns
     * {"errorDialog":{"code":...,"title":...,"message":...}}, and a null argument leaves out its
     * field.
     */
    public static JSONObject buildErrorDialogJson(String errorCode, String title, String message) throws JSONException {
        JSONObject error = new JSONObject();
        error.put("code", errorCode);
        error.put("title", title);
        error.put("message", message);
        JSONObject json = new JSONObject();
        json.put(KEY_NAME.ERROR_DIALOG.key, error);
        return json;
    }

    /**
     * Static and leaves data untouched. Returns {"ticketId":{...}} holding the four ids, with null
     * ones left out.
     */
    public static JSONObject buildTicketIdJson(String catalogId, String optionId, String ticketId, String pairId) throws JSONException {
        JSONObject ids = new JSONObject();
        ids.put("catalogId", catalogId);
        ids.put("optionId", optionId);
        ids.put("ticketId", ticketId);
        ids.put("pairId", pairId);
        JSONObject json = new JSONObject();
        json.put(KEY_NAME.TICKET_ID.key, ids);
        return json;
    }

    public static JSONObject buildTicketOptionConfirmJson(String action) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY_NAME.TICKET_OPTION_CONFIRM.key, action);
        return json;
    }

    /**
     * Draws a screen of the loaded page with everything staged so far; path is the deep link path
     * to open, or null.
     */
    public void updateScreen(Context context, String screenId, boolean firstLaunch, String path) {
        // While held, the call is dropped, not deferred. Staged data stays for the next call.
        if (holdUpdateScreen) {
            return;
        }
        // quote turns the id and path into escaped script string literals. data.toString() is a
        // JSON object literal, and firstLaunch goes as bare true or false.
        callScript("updateScreen", JSONObject.quote(screenId), data.toString(), String.valueOf(firstLaunch), JSONObject.quote(path));
    }

    public void updateScreenWithId(Context context, String screenId) {
        // Not a deep link, and not a first launch.
        updateScreen(context, screenId, false, null);
    }

    public void setProgressVisible(boolean visible) {
        // Not affected by setHoldUpdateScreen.
        callScript("setProgressVisible", String.valueOf(visible));
    }

    /** Tells the page that the Back key was pressed. */
    public void sendPushedKey() {
        // Runs onPushedKey() with no arguments.
        callScript("onPushedKey");
    }

    private void callScript(String function, String... args) {
        // Because of the typeof guard, a function the page has not defined yet is skipped instead
        // of raising an error. For example, ("setProgressVisible", "true") runs
        // setProgressVisible(true). The result is ignored, and evaluateJavascript must be called
        // on the UI thread.
        evaluateJavascript("if (typeof " + function + " === 'function') " + function + "(" + TextUtils.join(",", args) + ");", null);
    }
}
