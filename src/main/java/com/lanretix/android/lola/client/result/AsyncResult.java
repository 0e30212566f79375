/*
 * Turns failures from the secure layer into fixed AsyncResult values, and then into
 * auIdLoginLOLa.Result objects for callers. asyncFromException picks a private mapper by exception
 * type. Each mapper reads that exception's own code and returns one of the shared instances in
 * ResultConstants rather than a new object. A caller then passes a module identifier to one of the
 * toResult methods, which builds a code string through ResultHelper, puts it or the supplied codes
 * in parentheses after the message, and logs it. All fields are final, so the shared constants can
 * be handed to any caller.
 */
package com.lanretix.android.lola.client.result;

import com.lanretix.android.lola.auIdLoginLOLa;
import com.lanretix.android.lola.client.util.LogUtil;
import com.lanretix.android.lola.client.util.Util;
import com.lanretix.android.lola.secure.exception.LOLaException;
import com.lanretix.android.lola.secure.exception.NoTokenException;
import com.lanretix.android.lola.secure.exception.RequestException;
import com.lanretix.android.lola.secure.exception.SecureStorageException;
import com.lanretix.android.lola.secure.exception.ServerException;
import com.lanretix.android.lola.secure.exception.UnexpectedException;
import com.lanretix.android.lola.secure.exception.UnexpectedServerException;

public class AsyncResult {

    /**
     * category, errorCode and detailCode are the three parts of the code string built in the
     * toResult methods; only errorCode reaches the Result as a number.
     */
    private final String category;
    private final int errorCode;
    /**
     * message is the text shown to the user; when it is empty the Result text is empty too, unless
     * a non-empty cca code is passed to toResultWithCcaCode or both codes to toResultWithCcaCodes.
     */
    private final String message;
    private final String detailCode;

    /**
     * Package-private, so only code in this package, in practice ResultConstants, creates
     * instances.
     */
    AsyncResult(final String category, final int errorCode,
                  final String message, final String detailCode) {

        this.category = category;
        this.errorCode = errorCode;
        this.message = message;
        this.detailCode = detailCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * The first instanceof test that matches decides the mapper, so if one of these exception
     * types extends another, reordering the tests changes the result. A null cause or any other
     * LOLaException type falls through to asyncError01Detail00, and apiCode is read only on the
     * ServerException path.
     */
    public static AsyncResult asyncFromException(final LOLaException cause, final String apiCode) {
        LogUtil.logEntry("");
        final AsyncResult ret;

        if (cause instanceof RequestException) {
            ret = requestErrorResult(cause);
        } else if (cause instanceof ServerException) {
            ret = serverResult(cause, apiCode);
        } else if (cause instanceof UnexpectedServerException) {
            ret = unexpectedServerResult(cause);
        } else if (cause instanceof SecureStorageException) {
            ret = secureStorageResult(cause);
        } else if (cause instanceof NoTokenException) {
            ret = noTokenResult(cause);
        } else if (cause instanceof UnexpectedException) {
            ret = unexpectedResult(cause);
        } else {
            ret = ResultConstants.asyncError01Detail00;
        }

        LogUtil.logDebug("");
        return ret;
    }

    /**
     * Every RequestException maps to the same connection-failure value (category "01", code 53,
     * detail "00"); the cause itself is not inspected.
     */
    private static AsyncResult requestErrorResult(final LOLaException cause) {
        LogUtil.logDebug("");
        return ResultConstants.serverConnectFailed01Detail00;
    }

    /**
     * ccaErrCode must be non-null because switching on a null String throws NullPointerException;
     * apiCode is read only in the HNY30001 case and must be non-null there. Example: HNY30001 with
     * apiCode "04" gives reloginRequired (code 52), while with "03" it gives asyncError02 (code
     * 51).
     */
    private static AsyncResult serverResult(final LOLaException cause, final String apiCode) {
        final String ccaErrCode = ((ServerException) cause).getErrorCode();
        LogUtil.logDebug("ccaErrCode=" + ccaErrCode + " apiCode=" + apiCode);

        final AsyncResult ret;

        switch (ccaErrCode ) {
            case "HNY30001":
                if (apiCode.equals("05") || apiCode.equals("04")) {
                    ret = ResultConstants.reloginRequired;
                } else {
                    ret = ResultConstants.asyncError02;
                }
                break;
            case "HNY41003":
            case "HNY41004":
                ret = ResultConstants.reloginRequired;
                break;
            case "HNY50003":
                ret = ResultConstants.timeChanged;
                break;
            default:
                ret = ResultConstants.asyncError02;
                break;
        }

        return ret;
    }

    /**
     * Status codes 1 to 3 map to details 01 to 03 of the category "01" code-51 group, 4 switches
     * to the connection-failure code 53 with detail 01, and any other value, including 0 or a
     * negative number, gives detail 00.
     */
    private static AsyncResult unexpectedServerResult(final LOLaException cause) {
        final UnexpectedServerException e = (UnexpectedServerException) cause;
        final int statusCode = e.getStatusCode();

        LogUtil.logDebug("statusCode=" + statusCode);

        final AsyncResult ret;
        switch (statusCode) {
            case 1:
                ret = ResultConstants.asyncError01Detail01;
                break;
            case 2:
                ret = ResultConstants.asyncError01Detail02;
                break;
            case 3:
                ret = ResultConstants.asyncError01Detail03;
                break;
            case 4:
                ret = ResultConstants.serverConnectFailed01Detail01;
                break;
            default:
                ret = ResultConstants.asyncError01Detail00;
        }

        return ret;
    }

    /**
     * Code 2 splits on the detail code (detail 1 gives detail 09, any other gives 10), code 3
     * gives 11, and every other code gives 12, all under category "01" code 51.
     */
    private static AsyncResult unexpectedResult(final LOLaException cause) {
        final UnexpectedException e = (UnexpectedException) cause;
        final int code = e.getCode();
        final int detailCode = e.getDetailCode();

        LogUtil.logDebug("code=" + code + " detailCode=" + detailCode);

        final AsyncResult ret;

        switch (code) {
            case 2:
                switch (detailCode) {
                    case 1:
                        ret = ResultConstants.asyncError01Detail09;
                        break;
                    default:
                        ret = ResultConstants.asyncError01Detail10;
                        break;
                }
                break;
            case 3:
                ret = ResultConstants.asyncError01Detail11;
                break;
            default:
                ret = ResultConstants.asyncError01Detail12;
                break;
        }

        return ret;
    }

    /**
     * Errors 1, 2, 4 and 5 map to details 04, 05, 06 and 07; error 3 leaves the code-51 group for
     * asyncCode55 (code 55, no detail), and anything else gives 08.
     */
    private static AsyncResult secureStorageResult(final LOLaException cause) {
        final SecureStorageException e = (SecureStorageException) cause;
        final int errorCode = e.getErrorCode();

        LogUtil.logDebug("errorCode=" + errorCode);

        final AsyncResult ret;

        switch (errorCode) {
            case 1:
                ret = ResultConstants.asyncError01Detail04;
                break;
            case 2:
                ret = ResultConstants.asyncError01Detail05;
                break;
            case 3:
                ret = ResultConstants.asyncCode55;
                break;
            case 4:
                ret = ResultConstants.asyncError01Detail06;
                break;
            case 5:
                ret = ResultConstants.asyncError01Detail07;
                break;
            default:
                ret = ResultConstants.asyncError01Detail08;
                break;
        }

        return ret;
    }

    /**
     * Every NoTokenException maps to asyncCode56 (category "01", code 56, empty detail) without
     * inspecting the cause.
     */
    private static AsyncResult noTokenResult(final LOLaException cause) {
        LogUtil.logDebug("");
        return ResultConstants.asyncCode56;
    }

    /**
     * Example: asyncError01Detail04 with moduleIdentifier "X" builds "LOLAX015104", and the
     * message becomes its text followed by "(LOLAX015104)". The Result holds only errorCode and
     * the message, so with an empty message the code string appears only in the log.
     */
    public auIdLoginLOLa.Result toResult(final String moduleIdentifier) {
        LogUtil.logEntry("");

        final String lolaCode = ResultHelper.buildLolaErrCode(moduleIdentifier, category,
                errorCode, detailCode);
        final String formattedMessage = ResultHelper.formatMessageIfNamed(message, lolaCode);
        final auIdLoginLOLa.Result ret = new auIdLoginLOLa.Result(errorCode, formattedMessage);

        LogUtil.logInfo("AsyncResult lolaErrCode=" + lolaCode);
        LogUtil.logDebug("lolaErrCode=" + lolaCode);

        return ret;
    }

    /**
     * A non-empty ccaErrCode replaces the built code inside the parentheses, and formatMessage
     * does not skip an empty text, so an empty message still yields "(HNY41003)" for ccaErrCode
     * "HNY41003". Otherwise this behaves like toResult, and the built code is logged in both
     * cases.
     */
    public auIdLoginLOLa.Result toResultWithCcaCode(final String moduleIdentifier, final String ccaErrCode) {
        LogUtil.logEntry("");

        final String lolaCode = ResultHelper.buildLolaErrCode(moduleIdentifier, category,
                errorCode, detailCode);
        final String formattedMessage;
        if (Util.isNotEmpty(ccaErrCode)) {
            formattedMessage = ResultHelper.formatMessage(message, ccaErrCode);
        } else {
            formattedMessage = ResultHelper.formatMessageIfNamed(message, lolaCode);
        }
        final auIdLoginLOLa.Result ret = new auIdLoginLOLa.Result(errorCode, formattedMessage);

        LogUtil.logInfo("AsyncResult lolaErrCode=" + lolaCode + " : CCAErrCode="
                + ccaErrCode + " : message=" + formattedMessage);
        LogUtil.logDebug("lolaErrCode=" + lolaCode + " : CCAErrCode=" + ccaErrCode);

        return ret;
    }

    /**
     * The combined suffix is used only when errCode and ccaErrCode are both non-empty; otherwise
     * both are ignored and the result matches toResult. Example: asyncError02 with "X", "E1" and
     * "HNY30001" builds "LOLAX0251" (the empty detail adds nothing), and the message becomes its
     * text followed by "(LOLAX0251_E1_HNY30001)".
     */
    public auIdLoginLOLa.Result toResultWithCcaCodes(String moduleIdentifier, String errCode, String ccaErrCode) {
        LogUtil.logEntry("");

        final String lolaCode = ResultHelper.buildLolaErrCode(moduleIdentifier, category,
                errorCode, detailCode);
        final String formattedMessage;
        if (Util.isNotEmpty(errCode) && Util.isNotEmpty(ccaErrCode)) {
            formattedMessage = ResultHelper.formatCcaMessage(message, lolaCode, errCode, ccaErrCode);
        } else {
            formattedMessage = ResultHelper.formatMessageIfNamed(message, lolaCode);
        }
        final auIdLoginLOLa.Result ret = new auIdLoginLOLa.Result(errorCode, formattedMessage);

        LogUtil.logInfo("AsyncResult lolaErrCode=" + lolaCode + " : CCAErrCode="
                + ccaErrCode + " : message=" + formattedMessage);
        LogUtil.logDebug("lolaErrCode=" + lolaCode + " : CCAErrCode=" + ccaErrCode);

        return ret;
    }
}
