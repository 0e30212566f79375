/*
 * Describes the CPS plan lookup call: a fixed URL, the base parameters plus PHONE, and the base
 * HTTP method.
 */
package com.lanretix.dezilla.http.cps;

import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.nodes.Document;

public class ChargeGetPlanRequest extends CpsRequest {

    private String phone;

    public ChargeGetPlanRequest(String phone) {
        this.phone = phone;
    }

    @Override
    public Map getParams() {
        Map params = super.getParams();
        params.put("PHONE", phone);
        return params;
    }

    @Override
    public Connection.Method getMethod() {
        return super.getMethod();
    }

    @Override
    public CpsResponse createResponse(Document doc) {
        // parse may return a CpsErrorResponse instead of this object, so callers get a
        // CpsResponse, not always a plan response.
        ChargeGetPlanResponse response = new ChargeGetPlanResponse();
        return response.parse(doc);
    }

    @Override
    public String getUrl() {
        return "https://service.example/appapi/charge/getPlan";
    }
}
