/*
 * Builds the code strings and decorated messages that the toResult methods return.
 * buildLolaErrCode joins the code parts, and the three formatters put codes in parentheses after a
 * message text. The formatters differ only in what goes inside the parentheses and in whether an
 * empty text is kept.
 */
package com.lanretix.android.lola.client.result;

import com.lanretix.android.lola.client.util.LogUtil;

import java.util.Locale;

public abstract class ResultHelper {
    /**
     * errorCode is zero-padded to at least two digits but never cut, so 5 gives "05" and 123 gives
     * "123". Example: "X", "01", 51, "04" gives "LOLAX015104".
     */
    static String buildLolaErrCode(final String lolaIdentifier,
                           final String category,
                           final int errorCode,
                           final String detailCode) {
        return "LOLA" + lolaIdentifier + category + String.format(Locale.JAPAN, "%02d", errorCode) + detailCode;
    }

    static String formatCcaMessage(final String ccaMsg, final String lolaErrCode, final String errCode, final String ccaErrCode) {
        LogUtil.logEntry("");
        final String message = String.format("%s(%s_%s_%s)", ccaMsg, lolaErrCode, errCode, ccaErrCode);
        LogUtil.logDebug("message = " + message);
        return message;
    }

    static String formatMessage(final String msg, final String errCode) {
        LogUtil.logEntry("");
        final String message = String.format("%s(%s)", msg, errCode);
        LogUtil.logDebug("message = " + message);
        return message;
    }

    // Returns an empty string when there is no message text to decorate
    static String formatMessageIfNamed(final String msg, final String errCode) {
        // msg must be non-null because equals is called on it; an empty msg returns "" with no
        // code attached.
        String message = "";
        LogUtil.logEntry("");
        if ( ! msg.equals("") ) {
            message = String.format("%s(%s)", msg, errCode);
        }
        LogUtil.logDebug("message = " + message);
        return message;
    }
}
