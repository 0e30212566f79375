/*
 * Describes the CPS charge cancel call: a fixed URL, a PHONE parameter and an optional delay
 * before JsoupHelper delivers the reply.
 */
package com.lanretix.dezilla.http.cps;

import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.nodes.Document;

public class ChargeExcecCancelRequest extends CpsRequest {

    private String phone;
    /**
     * Milliseconds that JsoupHelper waits before handing the response to the listener; 0 unless
     * given.
     */
    private long delay = 0;

    public ChargeExcecCancelRequest(String phone) {
        this(phone, 0);
    }

    public ChargeExcecCancelRequest(String phone, long delay) {
        this.phone = phone;
        this.delay = delay;
    }

    @Override
    public Map getParams() {
        // Adds PHONE on top of the base parameters.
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
        return new ChargeExcecCancelResponse().parse(doc);
    }

    @Override
    public long getDelay() {
        return delay;
    }

    @Override
    public String getUrl() {
        return "https://service.example/appapi/charge/execCancel";
    }
}
