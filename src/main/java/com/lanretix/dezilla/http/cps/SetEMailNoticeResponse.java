/*
 * Parses the reply to the e-mail notice update. It returns itself on success or when resultCode is
 * -1, and otherwise returns a CpsErrorResponse built from the same document.
 */
package com.lanretix.dezilla.http.cps;

import com.lanretix.dezilla.common.LogUtil;

import org.jsoup.nodes.Document;

public class SetEMailNoticeResponse extends CpsResponse {

	// <><><> parse <><><>

	@Override
	protected CpsResponse parse(Document document) {
		LogUtil.logVerbose("ExecCouponThanksResponse", "createResponse: document=" + document);

		super.parse(document);
		if (isSuccess()) {
			return this;
		}

		if (resultCode == -1) {
			return this;
		}

		return new CpsErrorResponse().parseError(document);
	}

}
