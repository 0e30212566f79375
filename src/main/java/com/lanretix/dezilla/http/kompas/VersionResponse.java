/*
 * Holds version settings read from either a JSON string or a parsed jsoup document, and writes
 * them back out as JSON. fromJson and toJson use the same keys, with the nested download block
 * converted through Gson, so a value saved by toJson can be read again by fromJson. The document
 * constructor instead walks elements named versions and fills the same fields one element at a
 * time. On that path, missing or unparseable zip numbers get fixed fallback values.
 */
package com.lanretix.dezilla.http.kompas;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.lanretix.dezilla.common.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class VersionResponse {

    @SerializedName("ticketPaymentWait")
    public String ticketPaymentWait;

    @SerializedName("povoPlanCode")
    public String povoPlanCode;

    @SerializedName("userInfoAcquisitionInterval")
    public String userInfoAcquisitionInterval;
    /**
     * Starts as an empty block with both ints 0 and the phrase null. Callers see exactly this when
     * a parser neither replaces nor fills it.
     */
    public DownloadZipFile downloadZipFile = new DownloadZipFile();

    public VersionResponse() {
    }

    public static VersionResponse fromJson(String str) {
        VersionResponse response = new VersionResponse();
        // A null or empty string gives a response with null strings and the default download
        // block, and no parsing is done.
        if(TextUtils.isEmpty(str)) return response;
        try{
            JSONObject jsonObject = new JSONObject(str);
            // optString returns an empty string, not null, when the key is missing.
            response.ticketPaymentWait = jsonObject.optString("ticketPaymentWait");
            // getJSONObject throws when downloadZipFile is missing or is not an object. The catch
            // then leaves ticketPaymentWait set but povoPlanCode and userInfoAcquisitionInterval
            // null. Ints absent from the nested object stay 0 after Gson.
            response.downloadZipFile = new Gson().fromJson(jsonObject.getJSONObject("downloadZipFile").toString(), DownloadZipFile.class);
            response.povoPlanCode = jsonObject.optString("povoPlanCode");
            response.userInfoAcquisitionInterval = jsonObject.optString("userInfoAcquisitionInterval");
        }catch (JSONException e){
            LogUtil.logError("VersionResponse", "fromJson");
        }
        return response;
    }

    public VersionResponse(Document document) {
        parseDocument(document);
    }

    private void parseDocument(Document document) {

        LogUtil.logDebug("VersionResponse", "parse: document=" + document);
        // Every later lookup searches only inside these matches, so with no versions element all
        // fields keep their defaults.
        Elements elements = document.select("versions");
        parseDownloadZipFile(elements);
        Elements elementsPovoPlanCode = elements.select("povoPlanCode");
        if (!elementsPovoPlanCode.isEmpty()) {
            // Only the first match is used, and text() returns its trimmed, whitespace-normalized
            // text.
            povoPlanCode = elementsPovoPlanCode.get(0).text();
        }
        Elements elementsUserInfoAcquisitionInterval = elements.select("userInfoAcquisitionInterval");
        if (!elementsUserInfoAcquisitionInterval.isEmpty()) {
            userInfoAcquisitionInterval = elementsUserInfoAcquisitionInterval.get(0).text();
        }
        Elements elementsTicketPaymentWait = elements.select("ticketPaymentWait");
        if (!elementsTicketPaymentWait.isEmpty()) {
            ticketPaymentWait = elementsTicketPaymentWait.get(0).text();
        }
        LogUtil.logDebug("VersionResponse", "parse");
    }

    private void parseDownloadZipFile(Elements elements) {
        Elements elementsDownloadZipFile = elements.select("downloadZipFile");
        if (!elementsDownloadZipFile.isEmpty()) {
            // Because text() trims, " 12 " parses to 12. Empty or non-numeric text such as "1.5"
            // throws and falls back to 0, and so does a missing element.
            Elements tempElements = elementsDownloadZipFile.select("zipVersion");
            if (!tempElements.isEmpty()) {
                try {
                    downloadZipFile.zipVersion = Integer.valueOf(tempElements.get(0).text());
                } catch (Exception e) {
                    downloadZipFile.zipVersion = 0;
                }
            } else {
                downloadZipFile.zipVersion = 0;
            }
            tempElements = elementsDownloadZipFile.select("zipPhrase");
            if (!tempElements.isEmpty()) {
                downloadZipFile.zipPhrase = tempElements.get(0).text();
            } else {
                downloadZipFile.zipPhrase = null;
            }
            tempElements = elementsDownloadZipFile.select("appVersionAndroidAU");
            if (!tempElements.isEmpty()) {
                try {
                    downloadZipFile.appVersionAndroidAU = Integer.valueOf(tempElements.get(0).text());
                } catch (Exception e) {
                    // Here -1, not 0, marks a missing or unparseable app version. The block still
                    // holds 0 when there is no downloadZipFile element at all.
                    downloadZipFile.appVersionAndroidAU = -1;
                }
            } else {
                downloadZipFile.appVersionAndroidAU = -1;
            }
        }
    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key. Null fields are therefore left out
            // and read back by fromJson as empty strings.
            object.put("ticketPaymentWait", ticketPaymentWait);
            // Gson writes the block as a string, which is parsed again so it nests as an object,
            // the shape fromJson expects.
            object.put("downloadZipFile", new JSONObject(new Gson().toJson(downloadZipFile)));
            object.put("povoPlanCode",povoPlanCode);
            object.put("userInfoAcquisitionInterval",userInfoAcquisitionInterval);
        } catch (JSONException e) {
            LogUtil.logError("VersionResponse", "toJson");
        }
        return object;
    }

    /**
     * Nested block used by both parsing paths; the annotated names match the keys Gson reads and
     * writes.
     */
    public static class DownloadZipFile {
        @SerializedName("zipVersion")
        public int zipVersion;

        @SerializedName("zipPhrase")
        public String zipPhrase;

        @SerializedName("appVersionAndroidAU")
        public int appVersionAndroidAU;
    }
}
