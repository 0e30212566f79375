/*
 * Carries one payment choice into the POST parameters: plan id, count, timing and a mail address,
 * plus a form token. Whatever document comes back is parsed into a ChargeRedirectPaymentResponse.
 */
package com.lanretix.dezilla.http.cps;

import com.lanretix.dezilla.view.JsLinkWebView;

import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.nodes.Document;

/**
 * Sends the chosen charge plan to the payment redirect endpoint; its redirect is not followed.
 */
public class ChargeRedirectPaymentRequest extends CpsRequest
{
    private String token;
    private String planId;
    private String number;
    private String timing;
    private String mail1;

    /**
     * Reads the plan fields from the payment info. The count becomes its decimal text, so 3
     * becomes "3".
     */
    public ChargeRedirectPaymentRequest(String token, JsLinkWebView.DataChargePaymentInfo paymentInfo, String mail1)
    {
        this(token,
            paymentInfo.getChargeId(),
            String.valueOf(paymentInfo.getChargeCount()),
            paymentInfo.getChargeTiming(),
            mail1
        );
    }

    /**
     * Values are stored as given; a null one is later put into the parameter map as a null value.
     */
    public ChargeRedirectPaymentRequest(String token, String planId, String number, String timing, String mail1)
    {
        this.token = token;
        this.planId = planId;
        this.number = number;
        this.timing = timing;
        this.mail1 = mail1;
    }

    @Override
    public Map getParams()
    {
        Map params = super.getParams();

        // Tells the Struts token check to read the token from the parameter named "token", so
        // these two entries must be sent together.
        params.put("struts.token.name", "token");
        params.put("token", token);
        params.put("PLANID", planId);
        params.put("NUMBER", number);
        params.put("TIMING", timing);
        params.put("MAIL1", mail1);

        return params;
    }

    /**
     * Not followed, so the redirect's Location is kept as the message.
     */
    @Override
    public boolean followsRedirects()
    {
        return false;
    }

    @Override
    public Connection.Method getMethod()
    {
        return super.getMethod();
    }

    @Override
    public CpsResponse createResponse(Document document)
    {
        return new ChargeRedirectPaymentResponse().parse(document);
    }

    @Override
    public String getUrl()
    {
        return "https://api.example/appapi/charge/redirectPayment";
    }
}
