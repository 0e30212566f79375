/*
 * Shows one entry of a data history list, either a gift or a charge. The constructor inflates the
 * layout and binds the summary fields. bindInfo then fills the date, type, capacity and
 * counterpart summary, and rebuilds the detail panel's rows from the entry. Tapping the item
 * toggles the detail panel and records the state on the bound entry, so a reused item shows the
 * same state after the next bind.
 */
package com.lanretix.dezilla.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lanretix.dezilla.activity.DataDiaryFragment;
import com.lanretix.dezilla.common.ContactsUtil;
import com.lanretix.dezilla.common.LogUtil;
import com.lanretix.dezilla.http.cps.ChargeHistoryResponse;
import com.lanretix.dezilla.http.cps.GiftHistoryResponse;
import com.lanretix.povodata.R;

import java.text.SimpleDateFormat;

public class DataDiaryItem extends LinearLayout {


    @BindView(R.id.date)
    TextView date;
    @BindView(R.id.type)
    TextView type;
    @BindView(R.id.gift_sender_receiver)
    TextView giftSenderReceiver;
    @BindView(R.id.capacity)
    TextView capacity;
    @BindView(R.id.detail_information)
    LinearLayout linearLayout;
    /**
     * Entry from the last successful bindInfo call; onClickItem writes the expanded state back
     * onto it.
     */
    DataDiaryFragment.DataDiaryInfo info;


    public DataDiaryItem(Context context) {
        super(context);
        // Layout and bindings are ready as soon as construction finishes, so bindInfo can be
        // called straight away.
        inflateLayout(context);
    }

    /**
     * Rebuilds the detail rows for info; a null info leaves the item showing whatever it showed
     * before. The expanded state comes from info.isExpanded so it survives item reuse.
     */
    public void bindInfo(DataDiaryFragment.DataDiaryInfo info, String name) {

        if (info == null) return;
        this.info = info;


        if(info.isExpanded){
            findViewById(R.id.detail).setVisibility(View.VISIBLE);
            findViewById(R.id.detail_button).setBackgroundResource(R.drawable.data_diary_detail_button_up_selector);
        }else{
            findViewById(R.id.detail).setVisibility(View.GONE);
            findViewById(R.id.detail_button).setBackgroundResource(R.drawable.data_diary_detail_button_down_selector);
        }

        // Clears the detail rows from the previous bind so that a reused item does not stack old
        // rows under the new ones.
        linearLayout.removeAllViewsInLayout();

        if (info instanceof GiftHistoryResponse.GiftHistory) {
            GiftHistoryResponse.GiftHistory history = (GiftHistoryResponse.GiftHistory) info;

            if (type != null) type.setText(R.string.data_diary_data_gift);

            if (date != null) date.setText(new SimpleDateFormat("M/d").format(history.date));

            // From here on, this local `date` shadows the bound summary field, which was already
            // set on the line above.
            TextView date = new TextView(getContext());
            int resid = history.type == DataDiaryFragment.DataDiaryInfo.TYPE.GIFT_RECEIVE ? R.string.data_diary_receive_date : R.string.data_diary_send_date;
            date.setText(getResources().getString(resid,
                    new SimpleDateFormat("yyyy/MM/dd k:mm").format(history.date)));
            date.setTextSize(12);
            date.setTypeface(null, Typeface.BOLD);
            linearLayout.addView(date);

            String sign = history.type == DataDiaryFragment.DataDiaryInfo.TYPE.GIFT_RECEIVE ? getResources().getString(R.string.data_diary_capacity_plus) : getResources().getString(R.string.data_diary_capacity_minus);
            String unit = getResources().getString(R.string.data_diary_capacity_unit);
            // For a received gift of 3, the text is the plus string, then "3", then the unit
            // string. A sent gift uses the minus string.
            capacity.setText(sign + history.capacity + unit);

            TextView capacityDetail = new TextView(getContext());
            resid = history.type == DataDiaryFragment.DataDiaryInfo.TYPE.GIFT_RECEIVE ? R.string.data_diary_receive_capacity : R.string.data_diary_send_capacity;
            capacityDetail.setText(getResources().getString(resid) + history.capacity + unit);
            capacityDetail.setTextSize(12);
            capacityDetail.setTypeface(null, Typeface.BOLD);
            linearLayout.addView(capacityDetail);

            resid = history.type == DataDiaryFragment.DataDiaryInfo.TYPE.GIFT_RECEIVE ? R.string.data_diary_receive_from : R.string.data_diary_send_for;
            TextView senderReceiver = new TextView(getContext());
            String phone = history.type == DataDiaryFragment.DataDiaryInfo.TYPE.GIFT_RECEIVE ? ContactsUtil.formatJapaneseNumber(history.fromPhone) : ContactsUtil.formatJapaneseNumber(history.toPhone);
            // With a name N, the detail row shows the number followed by （N） and the summary shows
            // N. Without a name, name is replaced by the number, so the summary and thank-you rows
            // show the number.
            if (name != null) phone += "（" + name + "）";
            else name = phone;
            senderReceiver.setText(getResources().getString(resid, phone));
            senderReceiver.setTextSize(12);
            senderReceiver.setTypeface(null, Typeface.BOLD);
            linearLayout.addView(senderReceiver);

            if(giftSenderReceiver !=null ) {
                giftSenderReceiver.setVisibility(VISIBLE);
                giftSenderReceiver.setText(getResources().getString(resid, name));
            }
            if (history.thanksFlag) {
                TextView thankyouMsg = new TextView(getContext());
                thankyouMsg.setText(getResources().getString(R.string.data_diary_thank_you, name));
                thankyouMsg.setTextSize(12);
                thankyouMsg.setTypeface(null, Typeface.BOLD);
                linearLayout.addView(thankyouMsg);
            }
        } else if (info instanceof ChargeHistoryResponse.ChargeHistory) {
            ChargeHistoryResponse.ChargeHistory history = (ChargeHistoryResponse.ChargeHistory) info;

            // Charge entries have no counterpart in the summary, so the field hidden here must be
            // made visible again by the gift branch when the item is reused.
            if (giftSenderReceiver != null)
                giftSenderReceiver.setVisibility(GONE);

            if (type != null) {
                // Plain data charge is the default. Coupon charges and card charges override it,
                // and any other type keeps the default.
                int resid = R.string.data_diary_data_charge;
                if (history.type == DataDiaryFragment.DataDiaryInfo.TYPE.COUPON_CHARGE)
                    resid = R.string.data_diary_coupon_charge;
                else if (history.type == DataDiaryFragment.DataDiaryInfo.TYPE.DATA_CHARGE_CARD)
                    resid = R.string.data_diary_data_charge_card;
                type.setText(resid);
            }

            if (date != null) date.setText(new SimpleDateFormat("M/d").format(history.date));

            String sign = getResources().getString(R.string.data_diary_capacity_plus);
            String unit = getResources().getString(R.string.data_diary_capacity_unit);
            if (capacity != null) capacity.setText(sign + history.capacity + unit);

            TextView chargeDate = new TextView(getContext());
            int resid = R.string.data_diary_charge_date;
            chargeDate.setText(getResources().getString(resid,
                    new SimpleDateFormat("yyyy/MM/dd").format(history.date)));
            chargeDate.setTextSize(12);
            chargeDate.setTypeface(null, Typeface.BOLD);
            linearLayout.addView(chargeDate);

            if (history.type == DataDiaryFragment.DataDiaryInfo.TYPE.COUPON_CHARGE) {
                TextView couponName = new TextView(getContext());
                resid = R.string.data_diary_coupon_name;
                couponName.setText(getResources().getString(resid, history.couponName));
                couponName.setTextSize(12);
                couponName.setTypeface(null, Typeface.BOLD);
                linearLayout.addView(couponName);
            }

            if (!TextUtils.isEmpty(history.price)) {
                TextView price = new TextView(getContext());
                try {
                    // Digits are grouped using the default locale, so "1500" becomes "1,500". A
                    // non-numeric price throws, only a debug log is written, and no price row is
                    // added.
                    String fmtPrice = String.format("%,d", Long.valueOf(history.price));
                    if (history.type == DataDiaryFragment.DataDiaryInfo.TYPE.COUPON_CHARGE) {
                        price.setText(getResources().getString(R.string.data_diary_payment_coupon_charge, fmtPrice));
                    } else {
                        price.setText(getResources().getString(R.string.data_diary_payment_charge, fmtPrice));
                    }
                    price.setTextSize(12);
                    price.setTypeface(null, Typeface.BOLD);
                    linearLayout.addView(price);
                } catch (NumberFormatException e) {
                    LogUtil.logDebug(DataDiaryItem.class.getSimpleName(), e.getMessage());
                }
            }

            TextView paymentWay = new TextView(getContext());
            if (history.type == DataDiaryFragment.DataDiaryInfo.TYPE.DATA_CHARGE_CARD) {
                // Takes the text between the first "(" and the next ")" and turns hyphens into
                // spaces. For example, "X(12-34)" becomes "12 34".
                int openIndex = history.payment.indexOf('(');
                String subStr = history.payment.substring(openIndex + 1);
                int closeIndex = subStr.indexOf(')');
                subStr = subStr.substring(0, closeIndex);
                subStr = subStr.replace("-", " ");
                paymentWay.setText(getResources().getString(R.string.data_diary_payment_code, subStr));
            } else {
                paymentWay.setText(getResources().getString(R.string.data_diary_payment_way, history.payment));
            }
            paymentWay.setTextSize(12);
            paymentWay.setTypeface(null, Typeface.BOLD);
            linearLayout.addView(paymentWay);

            if (history.type == DataDiaryFragment.DataDiaryInfo.TYPE.COUPON_CHARGE) {
                TextView from = new TextView(getContext());

                // A fromType of "2" names the sender, using the given name or else the formatted
                // phone number. "1" shows a fixed string. Any other value adds no row, and the
                // TextView created above is discarded.
                if (TextUtils.equals(history.fromType, "2")) {
                    if (!TextUtils.isEmpty(name)) {
                        from.setText(getResources().getString(R.string.data_diary_from, name));
                    } else {
                        String phone = ContactsUtil.formatJapaneseNumber(history.fromPhoneNo);
                        from.setText(getResources().getString(R.string.data_diary_from, phone));
                    }
                    from.setTextSize(12);
                    from.setTypeface(null, Typeface.BOLD);
                    linearLayout.addView(from);
                } else if (TextUtils.equals(history.fromType, "1")) {
                    from.setText(getResources().getString(R.string.data_diary_from_au));
                    from.setTextSize(12);
                    from.setTypeface(null, Typeface.BOLD);
                    linearLayout.addView(from);
                }

            }

        }
        // Setting even a null listener makes the detail panel clickable. Taps on the panel are
        // then consumed by it instead of passing to the views behind it.
        findViewById(R.id.detail).setOnClickListener(null);

    }

    /**
     * Toggles the detail panel and stores the state in info.isExpanded so a rebind restores it.
     * Relies on bindInfo having set info first.
     */
    @OnClick(R.id.data_diary_item)
    void onClickItem() {
        // The panel's visibility, rather than info.isExpanded, decides the direction of the
        // toggle. The button background is switched together with it to keep the two in step.
        if(findViewById(R.id.detail) !=null) {
            if (findViewById(R.id.detail).getVisibility() == VISIBLE) {
                findViewById(R.id.detail).setVisibility(View.GONE);
                findViewById(R.id.detail_button).setBackgroundResource(R.drawable.data_diary_detail_button_down_selector);
                info.isExpanded =false;
            } else {
                findViewById(R.id.detail).setVisibility(View.VISIBLE);
                findViewById(R.id.detail_button).setBackgroundResource(R.drawable.data_diary_detail_button_up_selector);
                info.isExpanded =true;
            }
        }
    }

    /**
     * Inflates into this view itself and then binds, so the bound fields and the click handler
     * exist only after this runs.
     */
    public void inflateLayout(Context context) {
        inflate(context, R.layout.include_data_diary_item, this);
        ButterKnife.bind(this);
    }
}
