package com.lanretix.dezilla.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretix.dezilla.common.PreferenceUtil;
import com.lanretix.dezilla.http.html.MainResponse;
import com.lanretix.dezilla.view.MonthCapacityView;
import com.lanretix.povodata.R;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;

import org.jsoup.Jsoup;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.StandInServer;

/**
 * The month capacity and data diary screens of the selected line, opened in MainActivity and fed by the stand-in
 * CPS (stubs/account.json: line 090-1234-5678 shares group a alone).
 */
@RunWith(RobolectricTestRunner.class)
public class CapacityScreensTest {

    private static final String MAIN_PAGE = "<html><body><span id='auid'>au-1</span>"
            + "<div><span id='tela0'>090-1234-5678</span><span id='linea0' data-plan-code='PV20'>plan</span></div>"
            + "</body></html>";

    /** The phone's contacts: one entry, for the other line of the account. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME});
            if ("08023456789".equals(uri.getLastPathSegment())) cursor.addRow(new Object[] {"はなこ"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private MainActivity activity;

    @Before
    public void openApp() throws Exception {
        StandInServer.start();
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> current() instanceof LogoutFragment);
        PreferenceUtil.setSelectedLineHash(activity, "090-1234-5678");
        activity.setMainResponse(new MainResponse(Jsoup.parse(MAIN_PAGE), "2026/12/10 12:00"));
    }

    @Test
    public void monthCapacityShowsTheGroupTotalAndItsLines() throws Exception {
        activity.createAndShowFragment(MainActivity.FRAGMENT_TYPE.UNLIMITED, true, false);
        await(() -> current() instanceof MonthCapacityFragment
                && ((ViewGroup) current().getView().findViewById(R.id.layout_unlimited_info_content)).getChildCount() > 0);

        ViewGroup content = current().getView().findViewById(R.id.layout_unlimited_info_content);
        MonthCapacityView view = (MonthCapacityView) content.getChildAt(0);
        // total, month and the group's one line, carry-over, loyalty and its line, campaign and its line
        assertEquals(8, view.getChildCount());
        assertEquals("24.00", capacity(view, 0));
        assertEquals("20.00", capacity(view, 1));
        assertEquals("たろう  20.00GB", ((TextView) view.getChildAt(2)).getText().toString());
        assertEquals("2.50", capacity(view, 3));
    }

    @Test
    public void dataDiarySortsTheLastThreeMonthsIntoTheirTabs() throws Exception {
        activity.createAndShowFragment(MainActivity.FRAGMENT_TYPE.DATA_DIARY, true, false);
        await(() -> current() instanceof DataDiaryFragment && current().getView().getVisibility() == View.VISIBLE);

        // charges 3, 35 and 62 days ago, a gift sent 10 and one received 40 days ago (Tokyo dates)
        int[] perTab = new int[3];
        for (int daysAgo : new int[] {3, 35, 62, 10, 40}) {
            int month = LocalDate.now(ZoneId.of("Asia/Tokyo")).minusDays(daysAgo).getMonthValue();
            Calendar tab = Calendar.getInstance();
            for (int i = 0; i < 3; i++, tab.add(Calendar.MONTH, -1)) {
                if (tab.get(Calendar.MONTH) + 1 == month) perTab[i]++;
            }
        }
        View root = current().getView();
        int[] buttons = {R.id.button_left, R.id.button_center, R.id.button_right};
        for (int i = 0; i < 3; i++) {
            root.findViewById(buttons[i]).performClick();
            ListView list = root.findViewById(R.id.data_diary_list);
            assertEquals("tab " + i, perTab[i], ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
        }
    }

    private static String capacity(MonthCapacityView view, int row) {
        ViewGroup capacity = (ViewGroup) ((LinearLayout) view.getChildAt(row)).getChildAt(1);
        return ((TextView) capacity.findViewById(R.id.capacity_view)).getText().toString();
    }

    private Fragment current() {
        return activity.getFragmentManager().findFragmentById(R.id.main_content);
    }

    private interface Condition {
        boolean met();
    }

    private static void await(Condition condition) throws Exception {
        for (int i = 0; i < 150; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.met()) return;
            Thread.sleep(100);
        }
        fail("condition not met");
    }
}
