/*
 * Builds the POST request for the gift history. It sends the phone number, reduced to digits, as
 * PHONE and parses the reply into a GiftHistoryResponse.
 */
package com.lanretix.dezilla.http.cps;

import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.nodes.Document;

public class GiftHistoryRequest extends CpsRequest
{
    private String phone;

    public GiftHistoryRequest(String phoneNo)
    {
        // Keeps only the digits, so "(03) 1234-5678" becomes "0312345678". A null number throws
        // here.
        phone = phoneNo.replaceAll("[^0-9]", "");
    }

    @Override
    public Map getParams()
    {
        Map params = super.getParams();

        params.put("PHONE", phone);

        return params;
    }

    @Override
    public Connection.Method getMethod()
    {
        return super.getMethod();
    }

    @Override
    public CpsResponse createResponse(Document document)
    {
        return new GiftHistoryResponse().parse(document);
    }

    @Override
    public String getUrl()
    {
        return "https://api.example/appapi/history/getGiftHistory";
    }
}
