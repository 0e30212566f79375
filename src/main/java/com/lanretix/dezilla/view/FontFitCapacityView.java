/*
 * Shows a data capacity as a number next to a separate unit label, inflated and bound in the
 * constructor. setCapacity writes a two-decimal figure. The not-fixed and unlimited states replace
 * the number with text and hide the unit label. Both colour methods apply the same dark text
 * colour to the two labels.
 */
package com.lanretix.dezilla.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lanretix.povodata.R;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class FontFitCapacityView extends LinearLayout {
    @BindView(R.id.capacity_view)
    TextView mCapacityView;
    @BindView(R.id.gb_view)
    TextView mGigaByteView;


    public FontFitCapacityView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.include_font_fit_capacity_view, this);
        ButterKnife.bind(this);
    }


    public void showCapacityNotFixed() {
        Context context = getContext();
        // Returns without changes when there is no context, because the text comes from resources.
        if (context == null) return;

        String str = context.getString(R.string.month_capacity_not_fix);
        mCapacityView.setText(str);
        mGigaByteView.setVisibility(View.GONE);
    }

    public void applyTextColor() {
        if (getContext() == null || getContext().getTheme() == null) return;
        int color = ContextCompat.getColor(getContext(), R.color.povo_text_dark);
        mCapacityView.setTextColor(color);
        mGigaByteView.setTextColor(color);
    }
    public void resetTextColor() {
        if (getContext() == null || getContext().getTheme() == null) return;
        int color = ContextCompat.getColor(getContext(), R.color.povo_text_dark);
        mCapacityView.setTextColor(color);
        mGigaByteView.setTextColor(color);
    }

    public void showCapacityUnlimited() {
        Context context = getContext();
        if (context == null) return;

        String str = context.getString(R.string.month_capacity_unlimited);
        mCapacityView.setText(str);
        // The unit label stays hidden after this; setCapacity does not make it visible again.
        mGigaByteView.setVisibility(View.GONE);
    }

    public void setCapacity(BigDecimal value) {
        if (value == null) return;

        // Always prints exactly two decimals with no grouping, so 1.5 becomes "1.50", 3.456
        // becomes "3.46" and 1234.5 becomes "1234.50". A null value leaves the current text
        // unchanged.
        DecimalFormat df = new DecimalFormat("0.00");
        df.setMinimumFractionDigits(2);
        df.setMaximumFractionDigits(2);
        String fmt = df.format(value);
        mCapacityView.setText(fmt);
    }

}
