/*
 * Asks for the e-mail notice settings with the base defaults (POST, no parameters) and parses the
 * reply into a GetEMailNoticeResponse.
 */
package com.lanretix.dezilla.http.cps;

import org.jsoup.nodes.Document;

public class GetEMailNoticeRequest extends CpsRequest
{
    @Override
    public CpsResponse createResponse(Document document)
    {
        return new GetEMailNoticeResponse().parse(document);
    }

    @Override
    public String getUrl()
    {
        return "https://api.example/appapi/email/getEMailNotice";
    }
}
