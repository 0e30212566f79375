package com.lanretix.dezilla.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanretix.dezilla.common.ContactsUtil;
import com.lanretix.dezilla.http.cps.GetMonthCapacityResponse;
import com.lanretix.povodata.R;

import java.math.BigDecimal;
import java.util.List;

/**
 * Root of view_month_capacity: this month's capacity total and its parts (month, carry-over,
 * loyalty, campaign). For a main line each part also lists the lines it is made of. The rows are
 * built here.
 */
public class MonthCapacityView extends LinearLayout {

    public MonthCapacityView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * response must not be null. Five rows are added after any existing children. Carry-over never
     * lists items, and the other parts list them only for a main line.
     */
    public void updateFromResponse(GetMonthCapacityResponse response, boolean isMainLine) {
        addRow(R.string.month_capacity_total, response.total, null);
        addRow(R.string.month_capacity_month, response.month, isMainLine ? response.monthItems : null);
        addRow(R.string.month_capacity_carryover, response.carryover, null);
        addRow(R.string.month_capacity_loyalty, response.loyalty, isMainLine ? response.loyaltyItems : null);
        addRow(R.string.month_capacity_campaign, response.campaign, isMainLine ? response.campaignItems : null);
    }

    /**
     * One row of a label and a capacity (a missing value shows as not fixed yet), then one line
     * per item: its name (or number) and its capacity.
     */
    private void addRow(int labelId, BigDecimal value, List items) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        TextView label = new TextView(getContext());
        label.setText(labelId);
        // Width 0 with weight 1 gives the label all space left over by the capacity view.
        row.addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        FontFitCapacityView capacity = new FontFitCapacityView(getContext(), null);
        if (value != null) {
            capacity.setCapacity(value);
        } else {
            capacity.showCapacityNotFixed();
        }
        row.addView(capacity);
        addView(row);

        if (items == null) return;
        for (Object o : items) {
            // items is a raw List, so every element must be an Item or the cast throws
            // ClassCastException.
            GetMonthCapacityResponse.Item item = (GetMonthCapacityResponse.Item) o;
            TextView line = new TextView(getContext());
            // A null or empty name falls back to the formatted phone number.
            String name = !TextUtils.isEmpty(item.name) ? item.name : ContactsUtil.formatJapaneseNumber(item.phone);
            // Two decimals rounded half up, e.g. 1.235 gives "1.24" and 0.5 gives "0.50".
            // toPlainString avoids exponent forms such as "1E+1".
            String amount = item.capacity != null ? item.capacity.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()
                    + getResources().getString(R.string.data_diary_capacity_unit)
                    : getResources().getString(R.string.month_capacity_not_fix);
            line.setText(name + "  " + amount);
            // setTextSize(float) uses sp units.
            line.setTextSize(12);
            addView(line);
        }
    }
}
