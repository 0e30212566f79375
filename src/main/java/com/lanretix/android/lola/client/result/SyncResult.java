/*
 * Maps LOLaException values to the shared SyncResult constants and turns the chosen constant into
 * an auIdLoginLOLa.Result. syncFromException starts from syncDefaultError and replaces it only for
 * an UnexpectedException with code 1 or for a SecureStorageException, whose error code
 * secureStorageResult turns into a code-9 or code-10 value. toResult then builds the code string
 * through ResultHelper and attaches it to any non-empty message.
 */
package com.lanretix.android.lola.client.result;

import com.lanretix.android.lola.auIdLoginLOLa;
import com.lanretix.android.lola.client.util.LogUtil;
import com.lanretix.android.lola.secure.exception.LOLaException;
import com.lanretix.android.lola.secure.exception.SecureStorageException;
import com.lanretix.android.lola.secure.exception.UnexpectedException;

public class SyncResult {

    private final String category;
    private final int errorCode;
    private final String message;
    private final String detailCode;

    SyncResult(final String category, final int errorCode, final String message, final String detailCode) {
        this.category = category;
        this.errorCode = errorCode;
        this.message = message;
        this.detailCode = detailCode;
    }

    /**
     * An UnexpectedException with any code other than 1, a null e, or any other exception type
     * keeps syncDefaultError (category "01", code 7).
     */
    public static SyncResult syncFromException(final LOLaException e) {
        LogUtil.logEntry("");
        SyncResult ret = ResultConstants.syncDefaultError;

        if (e instanceof UnexpectedException) {
            final UnexpectedException ue = (UnexpectedException) e;
            if (ue.getCode() == 1) {
                LogUtil.logDebug("Link Error");
                ret = ResultConstants.linkError;
            }
        } else if (e instanceof SecureStorageException) {
            ret = secureStorageResult(e);
        }

        LogUtil.logDebug("");
        return ret;
    }

    private static SyncResult secureStorageResult(final LOLaException e) {
        final SecureStorageException sse = (SecureStorageException) e;
        final int errorCode = sse.getErrorCode();

        LogUtil.logDebug("errorCode=" + errorCode);

        final SyncResult ret;

        // Errors 1, 2, 4 and 5 give code 9 with details 01 to 04, error 3 gives code 10 with no
        // detail, and anything else gives code 9 with detail 05.
        switch (errorCode) {
            case 1:
                ret = ResultConstants.systemErrorDetail01;
                break;
            case 2:
                ret = ResultConstants.systemErrorDetail02;
                break;
            case 3:
                ret = ResultConstants.systemErrorCode10;
                break;
            case 4:
                ret = ResultConstants.systemErrorDetail03;
                break;
            case 5:
                ret = ResultConstants.systemErrorDetail04;
                break;
            default:
                ret = ResultConstants.systemErrorDetail05;
                break;
        }

        return ret;
    }

    /**
     * Example: systemErrorDetail01 with module "X" builds "LOLAX010901" and a message ending in
     * "(LOLAX010901)". syncSuccess has empty text, so its Result carries code 0 and "", and
     * "LOLAX0000" goes only to the log.
     */
    public auIdLoginLOLa.Result toResult(final String moduleIdentifier) {
        LogUtil.logEntry("");
        final String lolaCode = ResultHelper.buildLolaErrCode(moduleIdentifier, category,
                errorCode, detailCode);
        String formattedMessage = "";
        if ( ! message.equals("") ) {
            formattedMessage = ResultHelper.formatMessageIfNamed(message, lolaCode);
        }
        final auIdLoginLOLa.Result ret = new auIdLoginLOLa.Result(errorCode, formattedMessage);
        LogUtil.logInfo("SyncResult lolaErrCode=" + lolaCode + " : message=" + formattedMessage);
        LogUtil.logDebug("lolaErrCode=" + lolaCode);

        return ret;
    }
}
