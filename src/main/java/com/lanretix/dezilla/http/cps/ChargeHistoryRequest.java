/*
 * Builds the POST request for the charge history: the phone number, reduced to digits, goes out as
 * PHONE, and the returned document is parsed into a ChargeHistoryResponse.
 */
package com.lanretix.dezilla.http.cps;

import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.nodes.Document;

public class ChargeHistoryRequest extends CpsRequest
{
    private String phone;

    public ChargeHistoryRequest(String phoneNo)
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
        return new ChargeHistoryResponse().parse(document);
    }

    @Override
    public String getUrl()
    {
        return "https://api.example/appapi/history/getChargeHistory";
    }
}
