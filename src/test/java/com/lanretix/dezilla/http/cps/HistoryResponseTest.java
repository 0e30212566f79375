/*
 * Parses CPS charge and gift history replies and checks which rows survive. A row that lacks a
 * field its kind or direction needs is dropped, while the rest of the reply still succeeds. Kind 1
 * becomes CHARGE and kind 2 COUPON_CHARGE, dates are read into Date fields, and percent-encoded
 * text is decoded.
 */
package com.lanretix.dezilla.http.cps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanretix.dezilla.activity.DataDiaryFragment;

import java.util.Calendar;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Charge and gift history as the data diary reads them: unusable rows are skipped, not fatal. */
@RunWith(RobolectricTestRunner.class)
public class HistoryResponseTest {

    private static Document xml(String body) {
        return Jsoup.parse("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body, "", Parser.xmlParser());
    }

    @Test
    public void chargeHistoryKeepsOnlyUsableRows() {
        // Of the five rows, two survive: the first, a plain charge, and the last, a coupon charge
        // from another line that names both the coupon and the phone.
        CpsResponse response = new ChargeHistoryRequest("090-1111-0000").createResponse(xml("<cps><result>200</result>"
                + "<chargeHistory><kind>1</kind><date>2026/12/01</date><capacity>1GB</capacity><price>390</price>"
                + "<payment>%E3%82%AB%E3%83%BC%E3%83%89</payment><fromType>1</fromType></chargeHistory>"
                // coupon charge without couponName
                + "<chargeHistory><kind>2</kind><date>2026/12/02</date><capacity>1GB</capacity><price>0</price>"
                + "<fromType>1</fromType></chargeHistory>"
                // non-numeric kind
                + "<chargeHistory><kind>x</kind><date>2026/12/03</date><capacity>1GB</capacity><price>0</price>"
                + "<fromType>1</fromType></chargeHistory>"
                // given by another line without its number
                + "<chargeHistory><kind>3</kind><date>2026/12/04</date><capacity>1GB</capacity><price>0</price>"
                + "<fromType>2</fromType></chargeHistory>"
                + "<chargeHistory><kind>2</kind><date>2026/12/05</date><couponName>C</couponName><capacity>3GB</capacity>"
                + "<price>0</price><fromType>2</fromType><fromPhoneNo>08022220000</fromPhoneNo></chargeHistory>"
                + "</cps>"));

        ChargeHistoryResponse history = (ChargeHistoryResponse) response;
        assertTrue(history.isSuccess());
        assertEquals(2, history.histories.size());
        ChargeHistoryResponse.ChargeHistory first = history.histories.get(0);
        assertEquals(DataDiaryFragment.DataDiaryInfo.TYPE.CHARGE, first.type);
        // The payment field arrives percent-encoded and is decoded into this text.
        assertEquals("カード", first.payment);
        Calendar day = Calendar.getInstance();
        day.setTime(first.date);
        // The slash-separated date is read as year, month, day; reading it month-first would give
        // 12 here instead of 1.
        assertEquals(1, day.get(Calendar.DAY_OF_MONTH));
        assertEquals(DataDiaryFragment.DataDiaryInfo.TYPE.COUPON_CHARGE, history.histories.get(1).type);
        // The kept row from another line carries the sender's number.
        assertEquals("08022220000", history.histories.get(1).fromPhoneNo);
    }

    @Test
    public void giftHistoryNeedsThePhoneOfTheOtherSide() {
        CpsResponse response = new GiftHistoryRequest("090-1111-0000").createResponse(xml("<cps><result>200</result>"
                + "<giftHistorySendList>"
                + "<giftHistory><dateTime>20261201093000</dateTime><capacity>1GB</capacity><toPhone>08033330000</toPhone>"
                + "<thanksFlag>1</thanksFlag></giftHistory>"
                + "<giftHistory><dateTime>20261202093000</dateTime><capacity>1GB</capacity></giftHistory>"
                + "</giftHistorySendList><giftHistoryRecieveList>"
                + "<giftHistory><dateTime>20261203093000</dateTime><capacity>2GB</capacity><fromPhone>08044440000</fromPhone>"
                + "</giftHistory></giftHistoryRecieveList></cps>"));

        GiftHistoryResponse gifts = (GiftHistoryResponse) response;
        // The second sent row has no toPhone and is dropped, leaving one.
        assertEquals(1, gifts.sendList.size());
        // thanksFlag 1 reads as true; the received row has no thanksFlag and reads false.
        assertTrue(gifts.sendList.get(0).thanksFlag);
        assertEquals(DataDiaryFragment.DataDiaryInfo.TYPE.GIFT_SEND, gifts.sendList.get(0).type);
        assertEquals(1, gifts.receiveList.size());
        GiftHistoryResponse.GiftHistory received = gifts.receiveList.get(0);
        assertEquals("08044440000", received.fromPhone);
        // A received row keeps fromPhone and leaves toPhone null.
        assertNull(received.toPhone);
        assertFalse(received.thanksFlag);
        Calendar day = Calendar.getInstance();
        day.setTime(received.date);
        // dateTime is 14 digits read as year, month, day, hour, minute and second, so the received
        // row gives day 3 at hour 9.
        assertEquals(3, day.get(Calendar.DAY_OF_MONTH));
        assertEquals(9, day.get(Calendar.HOUR_OF_DAY));
    }
}
