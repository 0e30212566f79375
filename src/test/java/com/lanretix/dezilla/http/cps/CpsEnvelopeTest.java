/*
 * Parses hand-written CPS XML replies through each request's createResponse and checks how the
 * result code picks the response type. Codes 200 to 209 give the request's typed response, and
 * other numbers give a CpsErrorResponse with decoded error fields. A missing or non-numeric code,
 * or a typed body that fails its checks, leaves the typed response with resultCode -1. The tests
 * also cover plan filtering and how the mail notice flags read 0 and 1.
 */
package com.lanretix.dezilla.http.cps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The {@code <cps><result>N</result>...</cps>} envelope as the requests read it (the XML parser is
 * the one JsoupHelper.sendCpsRequest uses).
 */
@RunWith(RobolectricTestRunner.class)
public class CpsEnvelopeTest {

    private static Document xml(String body) {
        // Jsoup's XML parser keeps cps as the root element instead of wrapping it in HTML head and
        // body.
        return Jsoup.parse("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body, "", Parser.xmlParser());
    }

    /**
     * The first plan is valid and the second is dropped, so the list keeps one plan, whose count
     * "1,2" splits into two entries.
     */
    private static final String PLANS = "<planList>"
            + "<plan><id>P1</id><capacity>1GB</capacity><price>390</price><period>7</period>"
            + "<count>1,2</count><timing>0</timing></plan>"
            // an id longer than 5 characters makes the plan invalid
            + "<plan><id>P123456</id><capacity>3GB</capacity><price>990</price><period>30</period>"
            + "<count>1</count><timing>0</timing></plan>"
            + "</planList>";

    @Test
    public void getPlanSuccessKeepsValidPlansAndToken() {
        CpsResponse response = new ChargeGetPlanRequest("09012345678").createResponse(xml(
                "<cps><result>200</result>" + PLANS
                        + "<defaultPlan><id>P1</id><count>1</count><timing>0</timing></defaultPlan>"
                        + "<mailExistFlag>0</mailExistFlag><token>tok-1</token></cps>"));

        assertTrue(response instanceof ChargeGetPlanResponse);
        ChargeGetPlanResponse plan = (ChargeGetPlanResponse) response;
        assertTrue(plan.isSuccess());
        assertEquals(1, plan.planList.size());
        ChargeGetPlanResponse.Plan p = (ChargeGetPlanResponse.Plan) plan.planList.get(0);
        assertEquals("P1", p.id);
        assertEquals(2, p.count.size());
        assertEquals("tok-1", plan.token);
        // mailExistFlag 0 reads as off.
        assertTrue(plan.isMailExistFlagOff());
    }

    @Test
    public void defaultPlanOutsideTheListTurnsSuccessIntoMinusOne() {
        // P9 matches neither plan, so a result of 200 still ends as -1; the typed response is
        // kept, not replaced by an error response.
        CpsResponse response = new ChargeGetPlanRequest("09012345678").createResponse(xml(
                "<cps><result>200</result>" + PLANS
                        + "<defaultPlan><id>P9</id><count>1</count><timing>0</timing></defaultPlan></cps>"));

        assertTrue(response instanceof ChargeGetPlanResponse);
        assertEquals(-1, response.resultCode);
        assertFalse(response.isSuccess());
    }

    @Test
    public void errorResultGivesDecodedErrorResponse() {
        // Result 400 lies outside 200 to 209, so the error response is built; its messages are
        // percent-decoded with + read as a space, which gives the expected strings below.
        CpsResponse response = new ChargeExcecCancelRequest("09012345678").createResponse(xml(
                "<cps><result>400</result><system>CPS</system><errorCode>E01</errorCode>"
                        + "<errorMessage>%E5%A4%B1%E6%95%97+a</errorMessage>"
                        + "<errorCodeCps>C9</errorCodeCps><errorMessageCps>x%2Fy</errorMessageCps></cps>"));

        assertTrue(response instanceof CpsErrorResponse);
        CpsErrorResponse error = (CpsErrorResponse) response;
        assertEquals(400, error.resultCode);
        assertEquals("E01", error.errorCode);
        assertEquals("失敗 a", error.errorMessage);
        assertEquals("C9", error.errorCodeCps);
        assertEquals("x/y", error.errorMessageCps);
    }

    @Test
    public void missingOrNonNumericResultIsMinusOneOnTheTypedResponse() {
        // An empty envelope has no result at all: the code becomes -1 and, unlike a numeric
        // failure, no CpsErrorResponse is made.
        CpsResponse missing = new ChargeExcecCancelRequest("09012345678").createResponse(xml("<cps></cps>"));
        assertEquals(-1, missing.resultCode);
        assertFalse(missing.isSuccess());
        assertFalse(missing instanceof CpsErrorResponse);

        CpsResponse text = new ChargeGetPlanRequest("09012345678").createResponse(xml("<cps><result>OK</result></cps>"));
        assertEquals(-1, text.resultCode);
        assertTrue(text instanceof ChargeGetPlanResponse);
        assertNull(((ChargeGetPlanResponse) text).defaultPlan);
    }

    @Test
    public void onlyTwoHundredToTwoHundredNineCountAsSuccess() {
        // 209 is the highest success code; 210 and the two-digit 20 both fall outside the range
        // and give the error type.
        assertTrue(new ChargeExcecCancelRequest("1").createResponse(xml("<cps><result>209</result></cps>")).isSuccess());
        assertTrue(new ChargeExcecCancelRequest("1").createResponse(xml("<cps><result>210</result></cps>")) instanceof CpsErrorResponse);
        assertTrue(new ChargeExcecCancelRequest("1").createResponse(xml("<cps><result>20</result></cps>")) instanceof CpsErrorResponse);
    }

    /**
     * stepcharge_vt2 is absent, and the test expects it to read as null.
     */
    private static final String NOTICE = "<cps><result>200</result><vt12>0</vt12><vt2>0</vt2><et1>0</et1><et2>0</et2>"
            + "<nightNotice>0</nightNotice><stepcharge_vt12>1</stepcharge_vt12><stepcharge_vt12_default>1</stepcharge_vt12_default>"
            + "<vt12_push>0</vt12_push><vt2_push>1</vt2_push><token>tok-2</token></cps>";

    @Test
    public void mailNoticeReadsZeroAsOnAndRejectsBadValues() {
        GetEMailNoticeResponse notice = (GetEMailNoticeResponse) new GetEMailNoticeRequest().createResponse(xml(NOTICE));
        assertTrue(notice.isSuccess());
        // For the flags checked here, 0 maps to true and 1 to false; an absent flag is null rather
        // than false.
        assertTrue(notice.vt12Notice);
        assertFalse(notice.stepchargeVt12Notice);
        assertNull(notice.stepchargeVt2Notice);
        assertTrue(notice.vt12Push);
        assertFalse(notice.vt2Push);
        assertEquals("tok-2", notice.token);
        // step charge equal to its default counts as "all on" for mail; push needs both flags
        assertTrue(notice.isAllEnabled(true));
        assertFalse(notice.isAllEnabled(false));

        // A flag outside 0 and 1, or a missing token, each turn a 200 reply into -1.
        assertEquals(-1, new GetEMailNoticeRequest().createResponse(xml(NOTICE.replace("<vt2>0</vt2>", "<vt2>2</vt2>"))).resultCode);
        assertEquals(-1, new GetEMailNoticeRequest().createResponse(xml(NOTICE.replace("<token>tok-2</token>", ""))).resultCode);
    }
}
