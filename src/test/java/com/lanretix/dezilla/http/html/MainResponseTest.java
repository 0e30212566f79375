/*
 * Builds MainResponse from jsoup-parsed HTML and a current-time string, and checks how lines and
 * balances are read and used. MAIN_PAGE combines shared balances, a group C line with its own
 * balances, A lines with a gap in their numbering, and a Uq block with its own totals. The tests
 * then check which balance getRemainingData picks around an add-on's expiry, line lookup through
 * the stored MD5 hash and a Parcel round trip. They also cover plan codes from the stored version
 * table, maintenance and sorry pages, and the count text. The time string given to parse is what
 * the expiry cases are measured against.
 */
package com.lanretix.dezilla.http.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.lanretix.dezilla.common.PreferenceUtil;
import com.lanretix.dezilla.http.kompas.VersionResponse;

import java.math.BigDecimal;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.parser.Parser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The portal main page as AuthActivity reads it, and the rules the screens build on it. */
@RunWith(RobolectricTestRunner.class)
public class MainResponseTest {

    /** Group C line first in the page, then two A lines; a3 is not read because a2 is missing. */
    private static final String MAIN_PAGE = "<html><body>"
            + "<span id='auid'>au-1</span>"
            + "<span id='totBal'>5.5GB</span><span id='shrMonBal'>3GB</span>"
            + "<span id='shrAddBal'>2.5GB</span><span id='shrAddExp'>2026/12/20 00:00</span>"
            + "<div><span id='telc0'>090-3333-0000</span><span id='monBalc0'>1GB</span>"
            + "<span id='addBalc0'>0.5GB</span><span id='expc0'>2026/12/01 00:00</span>"
            + "<span id='linec0' data-plan-code='P2'>plan C</span></div>"
            + "<div><span id='tela0'>090-1111-0000</span><span id='linea0' data-plan-code='P1'>plan A</span>"
            + "<span id='numa0'>残り 2回</span></div>"
            + "<div><span id='tela1'>090-1111-0001</span><span id='numa1'>－</span></div>"
            + "<div><span id='tela3'>090-1111-0003</span></div>"
            + "<span id='totBal_uq'>9GB</span><span id='shrMonBal_uq'>4GB</span>"
            + "<span id='shrAddExp_uq'>2026/12/20 00:00</span>"
            + "<div><span id='tel_uqa0'>080-2222-0000</span><span id='line_uqa0' data-plan-code='P3'>uq</span></div>"
            + "</body></html>";

    /**
     * The second argument is the current time the expiry rules compare with; the maintenance and
     * sorry pages pass null.
     */
    private static MainResponse parse(String html, String date) {
        return new MainResponse(Jsoup.parse(html), date);
    }

    @Test
    public void readsLinesInPageOrderAndStopsAtTheFirstMissingSlot() {
        MainResponse r = parse(MAIN_PAGE, "2026/12/10 12:00");

        assertEquals("au-1", r.auId);
        List<MainResponse.LineInfo> all = r.getAllLines();
        // Four lines: c0, a0 and a1 in page order, then the Uq line last; a3 is dropped because
        // the A numbering stops at the missing a2.
        assertEquals(4, all.size());
        assertEquals("090-3333-0000", all.get(0).tel);
        assertEquals("090-1111-0000", all.get(1).tel);
        assertEquals("090-1111-0001", all.get(2).tel);
        assertEquals("080-2222-0000", all.get(3).tel);
        assertTrue(all.get(3).isUq);
        assertEquals("P1", all.get(1).planCode);
        // hasLine is true for an A line but false for the C line, though both appear in
        // getAllLines.
        assertTrue(r.hasLine("090-1111-0000"));
        assertFalse(r.hasLine("090-3333-0000"));
    }

    @Test
    public void remainingDataFollowsTheAddOnExpiry() {
        // shared lines: add-on valid -> total; C line: own monthly plus add-on only while valid
        MainResponse within = parse(MAIN_PAGE, "2026/11/30 12:00");
        // A shared line with a valid add-on gets totBal 5.5, the C line gets 1 + 0.5 = 1.5, and
        // the Uq line gets its own total 9.
        assertEquals(new BigDecimal("5.5"), within.getRemainingData("090-1111-0000", false));
        assertEquals(new BigDecimal("1.5"), within.getRemainingData("090-3333-0000", false));
        assertEquals(new BigDecimal("9"), within.getRemainingData("080-2222-0000", false));

        // C add-on expired 1.5 days ago: counted only with the 2-day pass; shared add-on still valid
        MainResponse justExpired = parse(MAIN_PAGE, "2026/12/02 12:00");
        // Without the pass the C line keeps only its monthly 1; with it the expired add-on still
        // counts, 1 + 0.5 = 1.5.
        assertEquals(new BigDecimal("1"), justExpired.getRemainingData("090-3333-0000", false));
        assertEquals(new BigDecimal("1.5"), justExpired.getRemainingData("090-3333-0000", true));

        // shared add-on more than 48 hours past expiry -> monthly share even with the pass
        MainResponse late = parse(MAIN_PAGE, "2026/12/23 00:00");
        // The A line falls back to shrMonBal 3 and the Uq line to shrMonBal_uq 4, even with the
        // pass set to true.
        assertEquals(new BigDecimal("3"), late.getRemainingData("090-1111-0001", true));
        assertEquals(new BigDecimal("4"), late.getRemainingData("080-2222-0000", true));
    }

    @Test
    public void selectedLineHashFindsTheLineAgain() {
        Context context = RuntimeEnvironment.getApplication();
        MainResponse r = parse(MAIN_PAGE, "2026/12/10 12:00");

        // The preference is set from a tel and read back as a hash, and findTelByMd5 turns that
        // hash back into the tel.
        PreferenceUtil.setSelectedLineHash(context, "090-3333-0000");
        assertEquals("090-3333-0000", r.findTelByMd5(PreferenceUtil.getSelectedLineHash(context)));
        // A 32-digit hex value that matches no line gives null.
        assertNull(r.findTelByMd5("0123456789abcdef0123456789abcdef"));
    }

    @Test
    public void parcelRoundTripKeepsTheUqTotals() {
        MainResponse r = parse(MAIN_PAGE, "2026/11/30 12:00");
        // The parcel is rewound to position 0 before reading, and the copy must give the same
        // shared and Uq totals, so both sets of balances go through the parcel.
        Parcel parcel = Parcel.obtain();
        r.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        MainResponse copy = MainResponse.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(4, copy.getAllLines().size());
        assertEquals(new BigDecimal("9"), copy.getRemainingData("080-2222-0000", false));
        assertEquals(new BigDecimal("5.5"), copy.getRemainingData("090-1111-0000", false));
    }

    @Test
    public void planCodesFromTheStoredVersionTableMatchOnlyNonUqLines() {
        Context context = RuntimeEnvironment.getApplication();
        MainResponse r = parse(MAIN_PAGE, "2026/12/10 12:00");

        // The list has spaces around its codes; the Uq match below shows that " P3 " still matches
        // P3.
        VersionResponse version = new VersionResponse(Jsoup.parse(
                "<versions><povoPlanCode> P9, P3 </povoPlanCode></versions>", "", Parser.xmlParser()));
        PreferenceUtil.setDuplicateVersionResponse(context, version);
        // only the Uq line carries P3
        assertFalse(r.hasPlanCodeFromPrefs(context));
        // isLineInPrefs is still true for the Uq line, so only hasPlanCodeFromPrefs leaves Uq
        // lines out.
        assertTrue(r.isLineInPrefs(context, "080-2222-0000"));

        version = new VersionResponse(Jsoup.parse(
                "<versions><povoPlanCode>P9,P2</povoPlanCode></versions>", "", Parser.xmlParser()));
        PreferenceUtil.setDuplicateVersionResponse(context, version);
        // P2 is the C line's code, and that line is not Uq, so the page now counts; the A line's
        // P1 is not listed, so it does not.
        assertTrue(r.hasPlanCodeFromPrefs(context));
        assertTrue(r.isLineInPrefs(context, "090-3333-0000"));
        assertFalse(r.isLineInPrefs(context, "090-1111-0000"));
    }

    @Test
    public void maintenancePageSetsFlagsAndReadsNoUqLines() {
        // On a maintenance page the A line is still read but the Uq line is not, giving one line.
        MainResponse r = parse("<html><body><div id='maintenance'></div><span id='auid'>au-1</span>"
                + "<span id='tela0'>090-1111-0000</span><span id='tel_uqa0'>080-2222-0000</span>"
                + "</body></html>", null);
        assertTrue(r.maintenance);
        assertFalse(r.sorry);
        assertEquals(1, r.getAllLines().size());

        MainResponse sorry = parse("<html><body><div id='sorry'></div></body></html>", null);
        assertTrue(sorry.sorry);
        // A sorry page has no auid element, so auId stays null and no lines are read.
        assertNull(sorry.auId);
        assertTrue(sorry.getAllLines().isEmpty());
    }

    @Test
    public void reservationShowsInTheCountText() {
        MainResponse r = parse(MAIN_PAGE, "2026/12/10 12:00");
        // a0's count element holds a number, a1's holds only a dash, and the C line has no count
        // element, so only a0 has usage info.
        assertTrue(r.hasUsageInfo("090-1111-0000"));
        assertFalse(r.hasUsageInfo("090-1111-0001"));
        assertFalse(r.hasUsageInfo("090-3333-0000"));
    }
}
