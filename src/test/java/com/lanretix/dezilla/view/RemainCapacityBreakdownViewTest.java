/*
 * Inflates the remaining capacity breakdown view and binds it with a MainResponse, an optional
 * RemainCapacityResponse, a time string and a click callback. setUp stores the selected line hash
 * for the page's single A line before each test. row() reads a row as "label=value" from its
 * TextView and its FontFitCapacityView. With the page the view shows four rows, a time line and a
 * link; with a null page the main page's shared values fill three rows and only the link follows.
 */
package com.lanretix.dezilla.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanretix.dezilla.common.PreferenceUtil;
import com.lanretix.dezilla.http.html.MainResponse;
import com.lanretix.dezilla.http.html.RemainCapacityResponse;
import com.lanretix.povodata.R;

import java.util.concurrent.atomic.AtomicBoolean;

import org.jsoup.Jsoup;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The remaining capacity screen's breakdown, from the remaining-capacity page or, when that page
 * could not be read, from the main page.
 */
@RunWith(RobolectricTestRunner.class)
public class RemainCapacityBreakdownViewTest {

    /**
     * A single shared A line with a valid add-on, so the main page alone can fill the shared rows.
     */
    private static final String MAIN_PAGE = "<html><body>"
            + "<span id='auid'>au-1</span><span id='totBal'>5.5GB</span><span id='shrMonBal'>3GB</span>"
            + "<span id='shrAddBal'>2.5GB</span><span id='shrAddExp'>2026/12/20 00:00</span>"
            + "<div><span id='tela0'>090-1111-0000</span><span id='linea0' data-plan-code='P1'>plan A</span></div>"
            + "</body></html>";

    private Activity activity;
    private MainResponse main;
    private RemainCapacityBreakdownView view;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The hash is for the only line in MAIN_PAGE, so the view has a selected line to find.
        PreferenceUtil.setSelectedLineHash(activity, "090-1111-0000");
        main = new MainResponse(Jsoup.parse(MAIN_PAGE), "2026/12/10 12:00");
        // A fresh view is inflated before each test, so children added in one test never reach the
        // other.
        view = (RemainCapacityBreakdownView) LayoutInflater.from(activity)
                .inflate(R.layout.view_remain_capacity_breakdown, null, false);
    }

    private String row(int index) {
        LinearLayout row = (LinearLayout) view.getChildAt(index);
        return ((TextView) row.getChildAt(0)).getText() + "="
                + ((FontFitCapacityView) row.getChildAt(1)).mCapacityView.getText();
    }

    @Test
    public void pageValuesAreShownAndTheLinkOpensMonthCapacity() {
        // shrOneBal is the value for the fourth row, the remaining data of this line alone.
        RemainCapacityResponse page = new RemainCapacityResponse(Jsoup.parse("<div id='totBal'>4.25GB</div>"
                + "<div id='shrMonBal'>2GB</div><div id='shrAddBal'>2.25GB</div><div id='shrOneBal'>1GB</div>"));
        AtomicBoolean opened = new AtomicBoolean();

        view.bindResponse(main, page, "2026/12/10 12:00", () -> opened.set(true));

        // The page's values win over the main page's: 4.25, not 5.5.
        assertEquals("データ残量=4.25", row(0));
        assertEquals("今月分の残量=2.00", row(1));
        assertEquals("追加チャージの残量=2.25", row(2));
        assertEquals("この回線の残量=1.00", row(3));
        // The time string passed to bindResponse is shown with a suffix.
        assertEquals("2026/12/10 12:00 時点", ((TextView) view.getChildAt(4)).getText().toString());
        // Child 5 is the link, and a click runs the callback given to bindResponse.
        view.getChildAt(5).performClick();
        assertTrue(opened.get());
    }

    @Test
    public void withoutThePageTheMainPageValuesAreShown() {
        view.bindResponse(main, null, null, () -> { });

        // The main page values are formatted the same way: 5.5 shows as 5.50.
        assertEquals("データ残量=5.50", row(0));
        assertEquals("今月分の残量=3.00", row(1));
        assertEquals("追加チャージの残量=2.50", row(2));
        // no per-line share and no time line, only the link follows
        assertEquals(4, view.getChildCount());
    }
}
