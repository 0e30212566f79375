/*
 * Reads an XML error-text document into two maps keyed by API group name, such as
 * "chargeHistoryErrs". One map holds HTTP errors and the other holds result errors, and each value
 * is a list of ErrorInfo code/title/message entries. The constructor parses at once: parse finds
 * each known group under errItems/cpsErrs and errItems/fscErrs, and parseErrorGroup fills the maps
 * through parseErrorInfos. The static helpers turn such a map into a JSON object of group name to
 * array of entries and back again, so the parsed text can be stored and restored.
 */
package com.lanretix.dezilla.http.file;

import android.text.TextUtils;

import com.lanretix.dezilla.common.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class ErrorTextFile {

    /**
     * Raw maps from group name to a List of ErrorInfo, so callers must cast. A group gets a key
     * here only if it had an httpErrs element; resultErrors follows the same rule for resultErrs.
     */
    public Map httpErrors = new HashMap();
    public Map resultErrors = new HashMap();

    // <><><> DATA <><><>

    public static class ErrorInfo {
        public ErrorInfo(String code, String title, String message) {
            this.code = code;
            this.title = title;
            this.message = message;
        }
        public String code;
        public String title;
        public String message;
    }

    // <><><> public method <><><>

    public ErrorTextFile(Document document) {
        parse(document);
    }

    // <><><> private method <><><>

    private void parse(Document document) {
        LogUtil.logDebug("ErrorTextResponse", "parse: document=" + document);

        // jsoup select takes CSS selectors, so "errItems" matches elements with that tag at any
        // depth, and each later select also searches all descendants.
        Elements errItems = document.select("errItems");

        Elements cpsErrs = errItems.select("cpsErrs");
        Elements fscErrs = errItems.select("fscErrs");

        // <cpsErrs>

        Elements chargeExcecCancelErrs = cpsErrs.select("chargeExcecCancelErrs");
        // Groups missing from the document are skipped, so their names never appear as keys and no
        // empty group is stored.
        if (!chargeExcecCancelErrs.isEmpty()) {
            parseErrorGroup(chargeExcecCancelErrs, "chargeExcecCancelErrs");
        }

        Elements chargeGetPlanErrs = cpsErrs.select("chargeGetPlanErrs");
        if (!chargeGetPlanErrs.isEmpty()) {
            parseErrorGroup(chargeGetPlanErrs, "chargeGetPlanErrs");
        }

        Elements chargeHistoryErrs = cpsErrs.select("chargeHistoryErrs");
        if (!chargeHistoryErrs.isEmpty()) {
            parseErrorGroup(chargeHistoryErrs, "chargeHistoryErrs");
        }

        Elements chargeRedirectPaymentErrs = cpsErrs.select("chargeRedirectPaymentErrs");
        if (!chargeRedirectPaymentErrs.isEmpty()) {
            parseErrorGroup(chargeRedirectPaymentErrs, "chargeRedirectPaymentErrs");
        }

        Elements getEMailNoticeErrs = cpsErrs.select("getEMailNoticeErrs");
        if (!getEMailNoticeErrs.isEmpty()) {
            parseErrorGroup(getEMailNoticeErrs, "getEMailNoticeErrs");
        }

        Elements getMonthCapacityErrs = cpsErrs.select("getMonthCapacityErrs");
        if (!getMonthCapacityErrs.isEmpty()) {
            parseErrorGroup(getMonthCapacityErrs, "getMonthCapacityErrs");
        }

        Elements giftHistoryErrs = cpsErrs.select("giftHistoryErrs");
        if (!giftHistoryErrs.isEmpty()) {
            parseErrorGroup(giftHistoryErrs, "giftHistoryErrs");
        }

        Elements setEMailNoticeErrs = cpsErrs.select("setEMailNoticeErrs");
        if (!setEMailNoticeErrs.isEmpty()) {
            parseErrorGroup(setEMailNoticeErrs, "setEMailNoticeErrs");
        }

        Elements verifyErrs = cpsErrs.select("verifyErrs");
        if (!verifyErrs.isEmpty()) {
            parseErrorGroup(verifyErrs, "verifyErrs");
        }

        Elements mainHtmlErrs = cpsErrs.select("mainHtmlErrs");
        if (!mainHtmlErrs.isEmpty()) {
            parseErrorGroup(mainHtmlErrs, "mainHtmlErrs");
        }

        // <fscErrs>

        Elements viewTicketSummaryErrs = fscErrs.select("viewTicketSummaryErrs");
        // The fsc groups go into the same two maps as the cps groups, so each group name must be
        // unique across both sections or the later one replaces the earlier.
        if (!viewTicketSummaryErrs.isEmpty()) {
            parseErrorGroup(viewTicketSummaryErrs, "viewTicketSummaryErrs");
        }

        Elements searchTicketCatalogErrs = fscErrs.select("searchTicketCatalogErrs");
        if (!searchTicketCatalogErrs.isEmpty()) {
            parseErrorGroup(searchTicketCatalogErrs, "searchTicketCatalogErrs");
        }

        Elements viewTicketUsageHistoryErrs = fscErrs.select("viewTicketUsageHistoryErrs");
        if (!viewTicketUsageHistoryErrs.isEmpty()) {
            parseErrorGroup(viewTicketUsageHistoryErrs, "viewTicketUsageHistoryErrs");
        }

        Elements issueTicketErrs = fscErrs.select("issueTicketErrs");
        if (!issueTicketErrs.isEmpty()) {
            parseErrorGroup(issueTicketErrs, "issueTicketErrs");
        }

        Elements startTicketUseErrs = fscErrs.select("startTicketUseErrs");
        if (!startTicketUseErrs.isEmpty()) {
            parseErrorGroup(startTicketUseErrs, "startTicketUseErrs");
        }

        LogUtil.logDebug("ErrorTextResponse", "parse");
    }

    private List parseErrorInfos(Elements elements) {

        // The three selections are paired by index: the i-th code goes with the i-th title and the
        // i-th message. Because select searches descendants, entries from every matching block are
        // joined in document order.
        Elements codes = elements.select("code");
        Elements titles = elements.select("title");
        Elements messages = elements.select("message");

        List errorInfos = new ArrayList();

        // The count comes from codes, so titles and messages must have at least as many entries;
        // any extra ones are ignored.
        for (int i = 0; i < codes.size(); i++) {
            String code = codes.get(i).text();
            String title = titles.get(i).text();
            String message = messages.get(i).text();

            errorInfos.add(new ErrorInfo(code, title, message));
        }

        return errorInfos;
    }

    /**
     * parentKey becomes the map key. For example, a group whose httpErrs holds two entries results
     * in httpErrors.put(parentKey, [info1, info2]).
     */
    private void parseErrorGroup(Elements elements, String parentKey) {

        Elements httpErrs = elements.select("httpErrs");
        if (!httpErrs.isEmpty()) {
            List infos = parseErrorInfos(httpErrs);
            this.httpErrors.put(parentKey, infos);
        }

        Elements resultErrs = elements.select("resultErrs");
        if (!resultErrs.isEmpty()) {
            List infos = parseErrorInfos(resultErrs);
            this.resultErrors.put(parentKey, infos);
        }
    }

    // <><><> STATIC METHOD <><><>

    public static Map fromJsonErrs(String json) {
        // Null or empty json returns an empty map. On a JSONException the error is logged, and the
        // map keeps every group finished before the failure.
        Map ret = new HashMap();

        if (!(TextUtils.isEmpty(json))) {
            try {
                JSONObject jsonResponseArray = new JSONObject(json);

                Iterator jsonKeys = jsonResponseArray.keys();
                while (jsonKeys.hasNext()) {
                    List errorInfos = new ArrayList();

                    String childKey = (String) jsonKeys.next();
                    JSONArray jsonResponses = jsonResponseArray.getJSONArray(childKey);

                    for (int i = 0; i < jsonResponses.length(); i++) {
                        // Each element is read with getString and parsed again. This accepts both
                        // nested objects, as written by toJsonErrs, and strings that hold object
                        // JSON.
                        JSONObject jsonResponse = new JSONObject(jsonResponses.getString(i));

                        // getString throws when a key is missing, so every stored entry needs all
                        // of code, title and message.
                        String code = jsonResponse.getString("code");
                        String title = jsonResponse.getString("title");
                        String message = jsonResponse.getString("message");

                        errorInfos.add(new ErrorInfo(code, title, message));
                    }

                    ret.put(childKey, errorInfos);
                }
            }
            catch (JSONException e) {
                LogUtil.logError("ErrorTextResponse", "fromJsonErrs");
            }
        }
        return ret;
    }

    /**
     * Reverses fromJsonErrs. Every key must be a String and every value a List of ErrorInfo, or
     * the casts throw ClassCastException. On a JSONException the partly built object is returned
     * after logging.
     */
    public static JSONObject toJsonErrs(Map errs) {
        JSONObject ret = new JSONObject();
        try {
            for (Iterator keys = errs.keySet().iterator(); keys.hasNext(); ) {
                String childKey = (String) keys.next();
                List infos = (List) errs.get(childKey);

                JSONArray jsonInfo = new JSONArray();

                for (Iterator iterator = infos.iterator(); iterator.hasNext(); ) {
                    ErrorInfo info = (ErrorInfo) iterator.next();

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("code", info.code);
                    jsonObject.put("title", info.title);
                    jsonObject.put("message", info.message);

                    jsonInfo.put(jsonObject);
                }
                ret.put(childKey, jsonInfo);
            }
        }
        catch (JSONException e) {
            LogUtil.logError("ErrorTextResponse", "toJsonErrs");
        }
        return ret;
    }

}
