/*
 * Fills a vertical list with one row per contract line from a MainResponse. showContractInfo picks
 * which lines to show, and addLineInfoView inflates a row for each and sets its index, device
 * image, number and plan details. Rows for the two prepaid-style groups show a plan name and a
 * deadline. Other rows show a plan name that is shortened to two lines once it has been laid out.
 */
package com.lanretix.dezilla.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lanretix.dezilla.common.LogUtil;
import com.lanretix.dezilla.common.PreferenceUtil;
import com.lanretix.dezilla.http.html.MainResponse;
import com.lanretix.povodata.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class ContractInfoView extends LinearLayout {
    @BindView(R.id.layout_line_info)
    LinearLayout mLayoutLineInfo;


    public ContractInfoView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * number is zero-based and is shown plus one, so index 0 displays as the title prefix followed
     * by "1".
     */
    private void addLineInfoView(int number, MainResponse.LineInfo lineInfo) {
        View view = LayoutInflater.from(getContext()).
                inflate(R.layout.include_line_info_item, mLayoutLineInfo, false);
        TextView textIndex = view.findViewById(R.id.text_index);
        textIndex.setText(getResources().getString(R.string.line_info_title_prefix)
                + String.valueOf(number + 1));
        ImageView imageGroup = view.findViewById(R.id.image_group);
        imageGroup.setImageResource(getLineImageResource(lineInfo.imageSrc));
        TextView textLineNumber = view.findViewById(R.id.text_line_number);
        textLineNumber.setText(lineInfo.tel);
        if (lineInfo.type == MainResponse.LineInfo.TYPE.GROUP_B ||
                lineInfo.type == MainResponse.LineInfo.TYPE.GROUP_D) {
            view.findViewById(R.id.text_plan_name).setVisibility(View.GONE);
            TextView textPlanName = view.findViewById(R.id.text_prepaid_plan_name);
            textPlanName.setText(lineInfo.line);
            TextView textPlanDeadline = view.findViewById(R.id.text_prepaid_plan_deadline);
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.JAPAN);
                // Parsing only checks the "yyyy/MM/dd HH:mm" shape. On success the raw exp string
                // is shown; on ParseException the deadline row is hidden.
                dateFormat.parse(lineInfo.exp);
                textPlanDeadline.setText(getResources().getString(R.string.line_info_line_deadline, lineInfo.exp));
            } catch (ParseException ex) {
                textPlanDeadline.setVisibility(View.GONE);
            }

        } else {
            view.findViewById(R.id.layout_prepaid).setVisibility(View.GONE);
            TextView textPlanName = view.findViewById(R.id.text_plan_name);
            textPlanName.setText(lineInfo.line);
            // Line count and layout only exist after layout, so truncation waits for the first
            // global layout. The listener removes itself first, which makes it run once even
            // though setText triggers another layout.
            textPlanName.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    textPlanName.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    truncateToLines(textPlanName, 2, TextUtils.TruncateAt.END);
                }
            });
        }
        mLayoutLineInfo.addView(view);
    }

    /**
     * "-o" is tested before "-g". A path with "-o" but none of "sma-", "tab-" or "pc-" falls
     * through to phone_image1, as do null and empty paths. For example, "x/tab-o" gives
     * phone_image2 and "x/a-g" gives phone_image3.
     */
    private int getLineImageResource(String imagePath) {
        if (!TextUtils.isEmpty(imagePath)) {
            if (imagePath.contains("-o")) {
                if (imagePath.contains("sma-")) {
                    return R.drawable.phone_image1;
                } else if (imagePath.contains("tab-")) {
                    return R.drawable.phone_image2;
                } else if (imagePath.contains("pc-")) {
                    return R.drawable.phone_image4;
                }
            } else if (imagePath.contains("-g")) {
                return R.drawable.phone_image3;
            }
        }
        return R.drawable.phone_image1;
    }

    public static void truncateToLines(TextView textView, int numLines, TextUtils.TruncateAt truncateAt) {
        if (numLines >= textView.getLineCount()) return;

        float maxWidth = 0;

        for (int i = 0; i < numLines; i++)
            maxWidth += textView.getLayout().getLineMax(i);

        textView.setText(TextUtils.ellipsize(textView.getText(), textView.getPaint(), maxWidth, truncateAt));
    }


    public void showContractInfo(MainResponse response) {
        // Binding happens here because the constructor neither inflates nor binds, so
        // mLayoutLineInfo is only set once this method runs. Each call appends rows after any
        // already present.
        ButterKnife.bind(this);
        String selectedTel = response.findTelByMd5(PreferenceUtil.getSelectedLineHash(getContext()));
        // When hasLine accepts the selected number, every main line is listed. Otherwise only the
        // selected line is shown, as row 1.
        if (response.hasLine(selectedTel)) {
            List<MainResponse.LineInfo> infos = response.getMainLines();
            LogUtil.logDebug(ContractInfoView.class.getSimpleName(), "onActivityCreated: infos = " + infos);
            for (int i = 0; i < infos.size(); i++)
                addLineInfoView(i, infos.get(i));
        } else {
            addLineInfoView(0, response.getLineInfo(selectedTel));
        }
    }
}
