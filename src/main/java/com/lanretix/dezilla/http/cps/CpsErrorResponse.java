/*
 * Holds the error fields of a failed call. Other responses create one and pass it the same
 * document after their own parse finds a failure code. parseError rereads the result code through
 * the base parse. If the call still failed, it copies system, errorCode and errorCodeCps, and the
 * URL-decoded errorMessage and errorMessageCps, from the cps elements. A missing element leaves
 * its field null.
 */
package com.lanretix.dezilla.http.cps;

import com.lanretix.dezilla.common.LogUtil;

import java.net.URLDecoder;

import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class CpsErrorResponse extends CpsResponse
{
    public String system;
    public String errorCode;
    public String errorMessage;
    public String errorCodeCps;
    public String errorMessageCps;

    protected CpsErrorResponse parseError(Document document)
    {
        LogUtil.logVerbose("CpsErrorResponse", "createResponse: document=" + document);

        CpsResponse response = super.parse(document);
        if (response != null)
        {
            this.resultCode = response.resultCode;
            if (!isSuccess())
            {
                // Gathers every cps element; selectText then takes the first match among all their
                // descendants.
                Elements cpsElements = document.select("cps");

                this.system = CpsResponse.selectText(cpsElements, "system");
                this.errorCode = CpsResponse.selectText(cpsElements, "errorCode");
                String encodedErrorMessage = CpsResponse.selectText(cpsElements, "errorMessage");
                try
                {
                    // A missing errorMessage gives null, which makes decode throw. The catch then
                    // leaves errorMessage null, and a malformed escape is handled the same way.
                    this.errorMessage = URLDecoder.decode(encodedErrorMessage, "UTF-8");
                }
                catch (Exception ex)
                {
                    LogUtil.logWarnThrowable("CpsErrorResponse", ex);
                }
                this.errorCodeCps = CpsResponse.selectText(cpsElements, "errorCodeCps");
                String encodedErrorMessageCps = CpsResponse.selectText(cpsElements, "errorMessageCps");
                try
                {
                    // Same handling as errorMessage: a missing or malformed value leaves
                    // errorMessageCps null.
                    this.errorMessageCps = URLDecoder.decode(encodedErrorMessageCps, "UTF-8");
                }
                catch (Exception ex)
                {
                    LogUtil.logWarnThrowable("CpsErrorResponse", ex);
                }
            }
        }

        return this;
    }

    public String getResultCodeString()
    {
        // Example: resultCode 500 gives "500", and -1 gives "-1".
        return String.valueOf(resultCode);
    }

    public String getCodeString()
    {
        // code is set only through setCode, and parseError never calls it, so this is "0" unless a
        // caller set it.
        return String.valueOf(getCode());
    }

    @Override
    public String toString()
    {
        // Lists only the error fields; resultCode and the base class fields are left out.
        return "CpsErrorResponse{"
                + "mSystem='" + system + '\''
                + ", mErrorCode='" + errorCode + '\''
                + ", mErrorMessage='" + errorMessage + '\''
                + ", mErrorCodeCps='" + errorCodeCps + '\''
                + ", mErrorMessageCps='" + errorMessageCps + '\''
                + '}';
    }
}
