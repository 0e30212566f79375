/*
 * Parses the cancel reply and keeps only the result code from the base parse.
 */
package com.lanretix.dezilla.http.cps;

import com.lanretix.dezilla.common.LogUtil;

import org.jsoup.nodes.Document;

public class ChargeExcecCancelResponse extends CpsResponse {
    @Override
    public CpsResponse parse(Document doc) {
        LogUtil.logVerbose("ChargeGetPlanResponse", "createResponse: document=" + doc);
        this.resultCode = super.parse(doc).resultCode;
        if (!isSuccess()) {
            // A failure code other than -1 is replaced by a CpsErrorResponse parsed from the same
            // document.
            if (this.resultCode != -1) {
                return new CpsErrorResponse().parseError(doc);
            }
        }
        return this;
    }
}
