/*
 * Reads only the result code. Success or -1 returns this object, and any other failure code is
 * reread as a CpsErrorResponse carrying the server's error details.
 */
package com.lanretix.dezilla.http.cps;

import com.lanretix.dezilla.common.LogUtil;

import org.jsoup.nodes.Document;

public class ChargeRedirectPaymentResponse extends CpsResponse
{
    @Override
    protected CpsResponse parse(Document document)
    {
        LogUtil.logVerbose("ChargeRedirectPaymentResponse", "createResponse: document=" + document);

        CpsResponse response = super.parse(document);
        this.resultCode = response.resultCode;

        if (!isSuccess() && (resultCode != -1))
        {
            return new CpsErrorResponse().parseError(document);
        }

        return this;
    }
}
