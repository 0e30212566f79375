/*
 * Builds the POST request for the monthly capacity figures. It sends the phone number, reduced to
 * digits, as PHONE and parses the reply into a GetMonthCapacityResponse.
 */
package com.lanretix.dezilla.http.cps;

import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.nodes.Document;

public class GetMonthCapacityRequest extends CpsRequest
{
    private String phone;

    public GetMonthCapacityRequest(String phoneNo)
    {
        // A null number becomes an empty PHONE value instead of throwing, and "(03) 1234" becomes
        // "031234".
        this.phone = phoneNo != null ? phoneNo.replaceAll("[^0-9]", "") : "";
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
        return new GetMonthCapacityResponse().parse(document);
    }

    @Override
    public String getUrl()
    {
        return "https://api.example/appapi/kurikoshi/getMonthCapacity";
    }
}
