/*
 * Feeds hand-written DCOP pages to the line and join parsers and checks what they read: members,
 * form action and token from the lines page, error codes and retry state, and the join result. The
 * parsers get each page through a proxy jsoup response. Every field comes from HTML comments of
 * the form name="value", and each list member is closed by its own end marker.
 */
package com.lanretix.dezilla.http.arena;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import org.jsoup.Connection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The DCOP pages, read line by line from the markers in their comments. */
@RunWith(RobolectricTestRunner.class)
public class DcopResponseTest {

    /** The parsers only read the body of the jsoup response. */
    private static Connection.Response body(String body) {
        // A dynamic proxy implements only body(); any other method throws, so a parser that
        // reached for headers or status would fail the test instead of getting null.
        return (Connection.Response) Proxy.newProxyInstance(DcopResponseTest.class.getClassLoader(),
                new Class<?>[]{Connection.Response.class}, (proxy, method, args) -> {
                    if (method.getName().equals("body")) {
                        return body;
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    /**
     * Two list members, each opened by its number marker and closed by its end marker, followed by
     * the form action and the dss token that the page hands on.
     */
    private static final String LINES_PAGE = String.join("\n",
            "<HTML><HEAD><TITLE>回線選択</TITLE></HEAD><BODY>",
            "<!-- dejira_goriyou_kiyaku=\"https://dcop.example/terms\" -->",
            "<!-- dejira_dual_list_number=\"1\" -->",
            "<!-- dejira_dual_list_charge_status=\"選択可能\" -->",
            "<!-- dejira_dual_list_charge_change_flg=\"true\" -->",
            "<!-- dejira_dual_list_au_tel_no=\"09011110000\" -->",
            "<!-- dejira_dual_list_message_1=\"msg.dss.0012\" -->",
            "<!-- /dejira_dual_list_ -->",
            "<!-- dejira_single_list_number=\"2\" -->",
            "<!-- dejira_single_list_charge_status=\"選択不可\" -->",
            "<!-- dejira_single_list_au_tel_no=\"09022220000\" -->",
            "<!-- dejira_single_list_message_1=\"msg.dss.0012\" -->",
            "<!-- /dejira_single_list_ -->",
            "<!-- dss_service_disp_info action=\"/aus/au-support/dss/join.do\" -->",
            "<!-- name=\"dss\" value=\"TOKEN-1\" -->",
            "</BODY></HTML>");

    @Test
    public void linesPageGivesMembersActionAndToken() {
        GetDcopLineResponse r = new GetDcopLineResponse().parseResponse(body(LINES_PAGE));

        assertFalse(r.isInvalidState());
        assertEquals("/aus/au-support/dss/join.do", r.serviceDispAction);
        assertEquals("TOKEN-1", r.dssValue);
        assertEquals("https://dcop.example/terms", r.termsOfUse);
        assertEquals(2, r.getAllMembers().size());

        GetDcopLineResponse.ChargeMember dual = r.findMember("09011110000");
        assertTrue(dual.isSelectable());
        assertTrue(dual.changeFlag);
        // The form key's index is the member's number minus one: number 1 gives DualList[0], and
        // number 2 below gives SingleList[1].
        assertEquals("dssServiceDispInfoDualList[0].chargeStatusFlg", dual.getChargeStatusFlagKey());
        assertEquals("", dual.joinMessages());

        GetDcopLineResponse.ChargeMember single = r.findMember("09022220000");
        // The single member's other status string reads as applied.
        assertTrue(single.isApplied());
        assertEquals("dssServiceDispInfoSingleList[1].chargeStatusFlg", single.getChargeStatusFlagKey());
        // A phone that no member carries gives null, not an exception.
        assertNull(r.findMember("09033330000"));
    }

    @Test
    public void errorBoxMakesThePageUnusableExceptForCode0071() {
        // An error_box div in the body marks the page unusable; errorMessage is the code between
        // the 【 】 brackets, not the text around it.
        GetDcopLineResponse retry = new GetDcopLineResponse().parseResponse(body(LINES_PAGE.replace("<BODY>",
                "<BODY>\n<div id=\"error_box\">もう一度【msg.dss.0002】</div>")));
        assertTrue(retry.isInvalidState());
        assertTrue(retry.isRetryableError());
        assertEquals("msg.dss.0002", retry.errorMessage);

        GetDcopLineResponse allowed = new GetDcopLineResponse().parseResponse(body(
                "<!-- dejira_data_error_message=\"注意【msg.dss.0071】\" -->"));
        assertFalse(allowed.isInvalidState());

        GetDcopLineResponse maintenance = new GetDcopLineResponse().parseResponse(body(
                LINES_PAGE.replace("回線選択", "メンテナンス中")));
        assertTrue(maintenance.isInvalidState());
        assertTrue(maintenance.isRetryableError());
    }

    @Test
    public void joinNeedsBothCompletionMarkers() {
        // Completion needs the receipt message and the true flag together.
        ExecuteJoinDcopResponse done = new ExecuteJoinDcopResponse().parseResponse(body(String.join("\n",
                "<HTML><HEAD><TITLE>完了</TITLE></HEAD>",
                "<!-- dejira_uketsuke_kanryo_message=\"受け付けました\" -->",
                "<!-- dejira_kanryo_message_flg=\"true\" -->")));
        assertTrue(done.hasCompletionInfo());
        assertTrue(done.completed);

        ExecuteJoinDcopResponse noFlag = new ExecuteJoinDcopResponse().parseResponse(body(
                "<!-- dejira_uketsuke_kanryo_message=\"受け付けました\" -->"));
        assertFalse(noFlag.hasCompletionInfo());

        // An error marker between the two completion markers overrides them: there is no
        // completion, its bracketed code is kept and the error is retryable.
        ExecuteJoinDcopResponse error = new ExecuteJoinDcopResponse().parseResponse(body(String.join("\n",
                "<!-- dejira_uketsuke_kanryo_message=\"受け付けました\" -->",
                "<!-- dejira_data_error_message=\"失敗【msg.gcc.0009】\" -->",
                "<!-- dejira_kanryo_message_flg=\"true\" -->")));
        assertFalse(error.hasCompletionInfo());
        assertEquals("msg.gcc.0009", error.errorMessage);
        assertTrue(error.isRetryableError());
    }
}
