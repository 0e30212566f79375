/*
 * Builds the form parameters for a CPS request that updates e-mail and push notice settings. The
 * constructor turns each flag into a "0" or "1" string. getParams adds those strings to the base
 * class parameters. createResponse hands the reply to SetEMailNoticeResponse for parsing.
 */
package com.lanretix.dezilla.http.cps;

import java.util.Map;

import org.jsoup.nodes.Document;

public class SetEMailNoticeRequest extends CpsRequest {

    private String token;
    private String vt12Notice;
    private String vt2Notice;
    private String et1Notice;
    private String et2Notice;
    private String nightNotice;
    private String stepChargeVt12;
    private String stepChargeVt2;
    private String vt12Push;
    private String vt2Push;

    public SetEMailNoticeRequest(
            String token,
            boolean notice_vt12,
            boolean notice_vt2,
            boolean notice_et1,
            boolean notice_et2,
            boolean night_notice,
            Boolean step_charge_vt12,
            Boolean step_charge_vt2,
            boolean push_vt12,
            boolean push_vt2) {
        this.token = token;
        // A true flag becomes "0" and a false flag becomes "1", so notice_vt12=true is sent as
        // VT12=0. Every flag below follows the same mapping.
        this.vt12Notice = notice_vt12 ? "0" : "1";
        this.vt2Notice = notice_vt2 ? "0" : "1";
        this.et1Notice = notice_et1 ? "0" : "1";
        this.et2Notice = notice_et2 ? "0" : "1";
        this.nightNotice = night_notice ? "0" : "1";
        // The two step-charge flags are boxed Booleans so that null can mean "not given". Null is
        // kept as null, and getParams then leaves that key out of the request.
        this.stepChargeVt12 = step_charge_vt12 != null ?
                step_charge_vt12 ? "0" : "1" :
                null;
        this.stepChargeVt2 = step_charge_vt2 != null ?
                step_charge_vt2 ? "0" : "1" :
                null;
        this.vt12Push = push_vt12 ? "0" : "1";
        this.vt2Push = push_vt2 ? "0" : "1";
    }

    @Override
    public Map getParams() {
        Map ret = super.getParams();

        // Names "token" as the parameter that carries the token value put on the next line.
        ret.put("struts.token.name", "token");

        ret.put("token", token);
        ret.put("VT12", vt12Notice);
        ret.put("VT2", vt2Notice);
        ret.put("ET1", et1Notice);
        ret.put("ET2", et2Notice);
        ret.put("NIGHT_NOTICE", nightNotice);

        String stepCharge;
        // STEPCHARGE_VT12 and STEPCHARGE_VT2 are sent only when the constructor received a
        // non-null Boolean for them.
        if ((stepCharge = this.stepChargeVt12) != null) {
            ret.put("STEPCHARGE_VT12", stepCharge);
        }

        if ((stepCharge = this.stepChargeVt2) != null) {
            ret.put("STEPCHARGE_VT2", stepCharge);
        }

        ret.put("VT12_PUSH", vt12Push);
        ret.put("VT2_PUSH", vt2Push);

        return ret;
    }

    @Override
    public CpsResponse createResponse(Document document) {
        return new SetEMailNoticeResponse().parse(document);
    }

    @Override
    public String getUrl() {
        return "https://api.example/appapi/email/setEMailNotice";
    }

}
