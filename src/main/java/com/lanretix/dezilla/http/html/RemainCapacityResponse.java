/*
 * Holds capacity figures read from an HTML page. The constructor runs parse, which copies the text
 * of four elements found by id (totBal, shrMonBal, shrAddBal, shrOneBal) into the public string
 * fields. Each getter removes every "GB" from its field and parses the rest as a BigDecimal. The
 * getters differ on failure: getTotalBalance and getShareAddBalance return null when the text is
 * missing or unparseable, while getShareMonthlyBalance and getShareOneBalance return zero, so
 * callers only need a null check for the first two.
 */
package com.lanretix.dezilla.http.html;

import android.text.TextUtils;

import com.lanretix.dezilla.common.LogUtil;

import java.math.BigDecimal;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class RemainCapacityResponse {

    /**
     * Raw element text, for example "12.5GB"; a field stays null when its id is absent from the
     * page.
     */
    public String totalBalance;
    public String shareMonthlyBalance;
    public String shareAddBalance;
    public String shareOneBalance;

    public RemainCapacityResponse(Document doc) {
        parse(doc);
    }

    /**
     * Example: "12.5GB" becomes 12.5. Text that is not a plain decimal once GB is removed, such as
     * "1,024GB" or "12.5 GB", makes BigDecimal throw, and the error is only logged.
     */
    public BigDecimal getTotalBalance() {
        if (!TextUtils.isEmpty(totalBalance)) {
            String balance = totalBalance.replace("GB", "");
            try {
                return new BigDecimal(balance);
            } catch (NumberFormatException e) {
                LogUtil.logDebug("RemainCapacityResponse", e.getMessage());
            }
        }
        return null;
    }

    public BigDecimal getShareMonthlyBalance() {
        if (!TextUtils.isEmpty(shareMonthlyBalance)) {
            String balance = shareMonthlyBalance.replace("GB", "");
            try {
                return new BigDecimal(balance);
            } catch (NumberFormatException e) {
                LogUtil.logDebug("RemainCapacityResponse", e.getMessage());
            }
        }
        return new BigDecimal("0");
    }

    public BigDecimal getShareAddBalance() {
        if (!TextUtils.isEmpty(shareAddBalance)) {
            String balance = shareAddBalance.replace("GB", "");
            try {
                return new BigDecimal(balance);
            } catch (NumberFormatException e) {
                LogUtil.logDebug("RemainCapacityResponse", e.getMessage());
            }
        }
        return null;
    }

    public BigDecimal getShareOneBalance() {
        if (!TextUtils.isEmpty(shareOneBalance)) {
            String balance = shareOneBalance.replace("GB", "");
            try {
                return new BigDecimal(balance);
            } catch (NumberFormatException e) {
                LogUtil.logDebug("RemainCapacityResponse", e.getMessage());
            }
        }
        return new BigDecimal("0");
    }

    /**
     * HTMLをパースして、APIレスポンスに格納します。
     */
    public boolean parse(Document doc) {
        // A null document leaves every field null and returns false; the constructor ignores the
        // result.
        if (doc == null) {
            return false;
        }

        LogUtil.logDebugLong("RemainCapacityResponse", "parse: " + doc.html());

        // 残容量グループのbodyタグ内
        // id="totBal"
        Element div = doc.getElementById("totBal");
        // Each id is looked up on its own, and a field is written only when its element exists, so
        // calling parse again with another page keeps the earlier values for ids that page lacks.
        if (div != null) {
            totalBalance = div.text();
            LogUtil.logDebug("RemainCapacityResponse", "parse: mTotBal=" + totalBalance);
        }

        // id="shrMonBal"
        div = doc.getElementById("shrMonBal");
        if (div != null) {
            shareMonthlyBalance = div.text();
            LogUtil.logDebug("RemainCapacityResponse", "parse: mShrMonBal=" + shareMonthlyBalance);
        }

        // id="shrAddBal"
        div = doc.getElementById("shrAddBal");
        if (div != null) {
            shareAddBalance = div.text();
            LogUtil.logDebug("RemainCapacityResponse", "parse: mShrAddBal=" + shareAddBalance);
        }

        // id="shrOneBal"
        div = doc.getElementById("shrOneBal");
        if (div != null) {
            shareOneBalance = div.text();
            LogUtil.logDebug("RemainCapacityResponse", "parse: mShrOneBal=" + shareOneBalance);
        }

        return true;
    }
}
