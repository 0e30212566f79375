package com.lanretix.dezilla.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanretix.dezilla.common.PreferenceUtil;
import com.lanretix.dezilla.http.html.MainResponse;
import com.lanretix.dezilla.http.html.RemainCapacityResponse;
import com.lanretix.povodata.R;

import java.math.BigDecimal;

/**
 * Root of view_remain_capacity_breakdown: the selected line's remaining capacity and its parts
 * (monthly share, added data, per-line share), the time they were read, and a link through to
 * the month capacity screen. The rows are built here.
 */
public class RemainCapacityBreakdownView extends LinearLayout {

    public RemainCapacityBreakdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Fills the view from the remaining-capacity page; without that page (response null) the
     * values already on the main page are shown. dateText is the server time of the answer and
     * may be null.
     */
    public void bindResponse(MainResponse main, RemainCapacityResponse response, String dateText,
                             final Runnable onMonthCapacityClick) {
        String tel = main.findTelByMd5(PreferenceUtil.getSelectedLineHash(getContext()));

        FontFitCapacityView total = addRow(R.string.remain_capacity_total);
        // Unlimited wins over any value from either page.
        if (main.isUnlimited(tel)) {
            total.showCapacityUnlimited();
        } else if (response != null && response.getTotalBalance() != null) {
            // The total falls back to the main page only when there is no response or its total is
            // null.
            total.setCapacity(response.getTotalBalance());
        } else {
            total.setCapacity(main.getRemainingData(tel, false));
        }
        // If a response is present, a null share shows as not fixed. The main page value is used
        // only when there is no response at all.
        setCapacity(addRow(R.string.remain_capacity_share_month), response != null ? response.getShareMonthlyBalance() : main.getMonBal(tel));
        setCapacity(addRow(R.string.remain_capacity_share_add), response != null ? response.getShareAddBalance() : main.getAddBal(tel));
        // The per-line share row exists only when there is a response.
        if (response != null) setCapacity(addRow(R.string.remain_capacity_share_one), response.getShareOneBalance());

        // With no date, the row is left out.
        if (dateText != null) {
            TextView date = new TextView(getContext());
            date.setText(getResources().getString(R.string.line_select_dialog_response_date, dateText));
            addView(date);
        }

        TextView link = new TextView(getContext());
        link.setText(R.string.month_capacity_title);
        // setPadding takes pixels, not dp.
        link.setPadding(0, 16, 0, 16);
        link.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onMonthCapacityClick.run();
            }
        });
        addView(link);
    }

    /**
     * Adds a row of a label and a capacity and returns the capacity view.
     */
    private FontFitCapacityView addRow(int labelId) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        TextView label = new TextView(getContext());
        label.setText(labelId);
        row.addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        FontFitCapacityView capacity = new FontFitCapacityView(getContext(), null);
        row.addView(capacity);
        addView(row);
        return capacity;
    }

    /**
     * Null shows as not fixed instead of a number.
     */
    private void setCapacity(FontFitCapacityView view, BigDecimal value) {
        if (value != null) {
            view.setCapacity(value);
        } else {
            view.showCapacityNotFixed();
        }
    }
}
