/*
 * Helpers shared by the response parsers for pulling the bracketed code out of an error text and
 * for deciding whether a code means the request can be retried.
 */
package com.lanretix.dezilla.http.arena;

import android.text.TextUtils;

public abstract class DcopResponse {

    /**
     * Returns the text between the only 【 and the next 】, e.g. "Error 【msg.dss.0002】" gives
     * "msg.dss.0002"; null, empty text, a missing bracket or more than one 【 gives "".
     */
    public String extractBracketedText(String logText) {
        if (!TextUtils.isEmpty(logText)) {
            if (logText.contains("【") && logText.contains("】")) {
                String[] parts = logText.split("【");
                if (parts.length == 2) {
                    return parts[1].split("】")[0];
                }
            }
        }
        return "";
    }

    /**
     * Null matches none of the codes, so it gives false.
     */
    public boolean isRetryErrorCode(String errorCode) {
        return TextUtils.equals(errorCode, "msg.dss.0002")
                || TextUtils.equals(errorCode, "msg.dss.0003")
                || TextUtils.equals(errorCode, "msg.dss.0073")
                || TextUtils.equals(errorCode, "msg.gcc.0007")
                || TextUtils.equals(errorCode, "msg.gcc.0009");
    }
}
