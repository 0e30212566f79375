/*
 * Classifies a verification page: the constructor runs parse, which logs the page, sets sorry and
 * maintenance from the presence of those element ids, and maps the whole body text to a status
 * flag.
 */
package com.lanretix.dezilla.http.html;

import android.text.TextUtils;

import com.lanretix.dezilla.common.LogUtil;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class VerifyResponse {

    public String bodyText;
    public boolean sorry = false;
    public boolean maintenance = false;
    public boolean unavailable = false;
    public boolean ok = false;

    public VerifyResponse(Document doc) {
        parse(doc);
    }

    /**
     * HTMLをパースして、APIレスポンスに格納します。
     */
    private boolean parse(Document doc) {
        if (doc == null) {
            return false;
        }

        LogUtil.logDebugLong("VerifyResponse", "parse: " + doc.html());

        Element divSorry = doc.getElementById("sorry");
        if (divSorry != null) { this.sorry = true; }
        Element divMainte = doc.getElementById("maintenance");
        if (divMainte != null) { this.maintenance = true; }

        this.bodyText = doc.body().text();
        // Only a body of exactly "200" sets ok, and exactly "503" or "404" sets unavailable. Any
        // other text, including those codes with surrounding words, leaves both false, and a null
        // document leaves every flag false.
        if (!TextUtils.isEmpty(this.bodyText)) {
            if (TextUtils.equals(this.bodyText, "200")) {
                this.ok = true;
            } else if (TextUtils.equals(this.bodyText, "503")
                    || TextUtils.equals(this.bodyText, "404")) {
                this.unavailable = true;
            }
        }
        return true;
    }
}
