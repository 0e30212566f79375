/*
 * Parses a getMonthCapacity answer through the request's createResponse, inflates the month
 * capacity view in a Robolectric activity, fills it with updateFromResponse and reads each child
 * back as text. texts() turns a row into "label=value" from its first TextView and its
 * FontFitCapacityView, and any other child into its plain text. The flag tells the view whether
 * the asking line is the main line, and only then are the month part's per-line entries listed.
 */
package com.lanretix.dezilla.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanretix.dezilla.http.cps.GetMonthCapacityRequest;
import com.lanretix.dezilla.http.cps.GetMonthCapacityResponse;
import com.lanretix.povodata.R;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.parser.Parser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The month capacity screen's view, filled from a parsed getMonthCapacity answer.
 */
@RunWith(RobolectricTestRunner.class)
public class MonthCapacityViewTest {

    /**
     * The first item's Name is percent-encoded and is expected to show decoded; the second item
     * has no Name, so its phone number is shown with dashes.
     */
    private static final String ANSWER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><cps><result>200</result>"
            + "<total>12.5</total><month>10</month>"
            + "<monthItems><Item><phone>09011112222</phone><Name>%E5%B1%B1%E7%94%B0</Name><capacity>6</capacity></Item>"
            + "<Item><phone>09033334444</phone><capacity>4</capacity></Item></monthItems>"
            + "<carryover>2.5</carryover></cps>";

    private static MonthCapacityView show(boolean isMainLine) {
        // The request's phone number is the first item's, and the response comes from the request
        // so it is built the way the screen gets it.
        GetMonthCapacityResponse response = (GetMonthCapacityResponse) new GetMonthCapacityRequest("09011112222")
                .createResponse(Jsoup.parse(ANSWER, "", Parser.xmlParser()));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MonthCapacityView view = (MonthCapacityView) LayoutInflater.from(activity)
                .inflate(R.layout.view_month_capacity, null, false);
        view.updateFromResponse(response, isMainLine);
        return view;
    }

    /** Each child as text: a row is "label=value", a line of a part is its text. */
    private static List<String> texts(MonthCapacityView view) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (child instanceof LinearLayout) {
                LinearLayout row = (LinearLayout) child;
                // Every LinearLayout child must hold a TextView and then a FontFitCapacityView;
                // any other layout fails this cast.
                FontFitCapacityView capacity = (FontFitCapacityView) row.getChildAt(1);
                texts.add(((TextView) row.getChildAt(0)).getText() + "=" + capacity.mCapacityView.getText());
            } else {
                texts.add(((TextView) child).getText().toString());
            }
        }
        return texts;
    }

    @Test
    public void mainLineListsTheLinesOfTheMonthPart() {
        List<String> texts = texts(show(true));

        // Amounts are shown with two decimals: 12.5 becomes 12.50 and 10 becomes 10.00.
        assertEquals("今月の合計=12.50", texts.get(0));
        assertEquals("月間容量=10.00", texts.get(1));
        // Each line of the month part shows its name, or its dashed number, then two spaces and
        // the amount with GB.
        assertEquals("山田  6.00GB", texts.get(2));
        assertEquals("090-3333-4444  4.00GB", texts.get(3));
        assertEquals("繰り越し=2.50", texts.get(4));
        // Seven children in all; the two after carryover are not checked here.
        assertEquals(7, texts.size());
    }

    @Test
    public void otherLineShowsOnlyThePartsAndMissingOnesAsNotFixed() {
        List<String> texts = texts(show(false));

        // Without the per-line entries only five children remain, and the two parts the answer
        // lacks show the not-fixed text.
        assertEquals(5, texts.size());
        assertEquals("繰り越し=2.50", texts.get(2));
        assertEquals("長期利用特典=未確定", texts.get(3));
        assertEquals("キャンペーン=未確定", texts.get(4));
    }
}
