/*
 * Shows a confirmation screen that summarises mail notification choices passed in from elsewhere.
 * newInstance packs those choices into the argument Bundle. onCreateView inflates the layout and
 * binds the views. onActivityCreated then reads the Bundle back and sets each TextView to on, off
 * or a time label according to SET_ALL_TYPE. A separate step section is shown only when both step
 * flags were supplied. The back key and the home button both return the host to its main screen,
 * and onDestroyView releases the bindings.
 */
package com.lanretix.dezilla.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.lanretix.povodata.R;

public class SettingMailCompleteFragment extends BaseFragment {

    /**
     * Assigned in onCreateView and released in onDestroyView.
     */
    private Unbinder unbinder;

    @BindView(R.id.text_mail_time)
    TextView mMailTimeView;
    @BindView(R.id.text_capacity_percent_5)
    TextView mCapacityPercent5View;
    @BindView(R.id.text_capacity_percent_1)
    TextView mCapacityPercent1View;
    @BindView(R.id.text_period_dat_2)
    TextView mPeriodDay2View;
    @BindView(R.id.text_period_dat_1)
    TextView mPeriodDay1View;
    /**
     * Container for the step rows, shown only when both step values reach onActivityCreated.
     */
    @BindView(R.id.layout_step)
    View mLayotuStep;
    @BindView(R.id.text_capacity_step_percent_5)
    TextView mCapacityStepPercent5View;
    @BindView(R.id.text_capacity_step_percent_1)
    TextView mCapacityStepPercent1View;

    /**
     * The step parameters are nullable Boolean, so null means not supplied, which is different
     * from false.
     */
    public static  SettingMailCompleteFragment newInstance(boolean vt12, boolean vt2, boolean et1, boolean et2, boolean nightNotice,
            SettingMailFragment.SET_ALL_TYPE setallType, Boolean stepTypeVt12, Boolean stepTypeVt2) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("vt12", vt12);
        bundle.putBoolean("vt2", vt2);
        bundle.putBoolean("et1", et1);
        bundle.putBoolean("et2", et2);
        bundle.putBoolean("nightNotice",nightNotice);
        bundle.putSerializable("setAllType",setallType);
        // putBoolean takes a primitive, so a null Boolean is skipped here rather than unboxed,
        // which would throw NullPointerException.
        if (stepTypeVt12 != null) {
            bundle.putBoolean("stepchargeVt12", stepTypeVt12);
        }
        if (stepTypeVt2 != null) {
            bundle.putBoolean("stepchargeVt2", stepTypeVt2);
        }
        SettingMailCompleteFragment fragment = new SettingMailCompleteFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected boolean isUpdateEnabled() {
        return false;
    }

    @Override
    protected boolean showsBackButton() {
        return true;
    }

    @Override
    protected int getHostTitleId() {
        return R.string.setting_mail_title;
    }

    /**
     * Returns to the main screen as a side effect and returns true; callers get there just by
     * asking.
     */
    @Override
    protected boolean handleBackPressed() {
        returnHostToMain();
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With no arguments nothing is set, and every view keeps the text and visibility from the
        // layout.
        Bundle arg = getArguments();
        if (arg != null) {
            boolean isVt12 = arg.getBoolean("vt12");
            boolean isVt2 = arg.getBoolean("vt2");
            boolean isEt1 = arg.getBoolean("et1");
            boolean isEt2 = arg.getBoolean("et2");
            boolean isNightNotice = arg.getBoolean("nightNotice");
            SettingMailFragment.SET_ALL_TYPE setAllType = (SettingMailFragment.SET_ALL_TYPE) arg.getSerializable("setAllType");
            Boolean stepTypeVt12 = null;
            // getBoolean returns false for a missing key, so containsKey is what restores null for
            // a step value that was never put.
            if (arg.containsKey("stepchargeVt12")) {
                stepTypeVt12 = arg.getBoolean("stepchargeVt12");
            }
            Boolean stepTypeVt2 = null;
            if (arg.containsKey("stepchargeVt2")) {
                stepTypeVt2 = arg.getBoolean("stepchargeVt2");
            }
            // For example, SEPARETE with vt12 true and vt2 false shows on for the 5 percent row
            // and off for the 1 percent row.
            switch (setAllType) {
                // ANYTIME ignores the individual flags and shows every row as on with the anytime
                // time label.
                case ANYTIME: /* ALL ON */
                    mMailTimeView.setText(R.string.setting_mail_time_anytime);
                    mCapacityPercent5View.setText(R.string.setting_mail_complete_on);
                    mCapacityPercent1View.setText(R.string.setting_mail_complete_on);
                    mPeriodDay2View.setText(R.string.setting_mail_complete_on);
                    mPeriodDay1View.setText(R.string.setting_mail_complete_on);
                    break;
                case SEPARETE: /* Separate setting */
                    // nightNotice true selects the anytime label and false selects the daytime
                    // label.
                    mMailTimeView.setText(isNightNotice ? R.string.setting_mail_time_anytime : R.string.setting_mail_time_daytime);
                    mCapacityPercent5View.setText(isVt12 ? R.string.setting_mail_complete_on : R.string.setting_mail_complete_off);
                    mCapacityPercent1View.setText(isVt2 ? R.string.setting_mail_complete_on : R.string.setting_mail_complete_off);
                    mPeriodDay2View.setText(isEt1 ? R.string.setting_mail_complete_on : R.string.setting_mail_complete_off);
                    mPeriodDay1View.setText(isEt2 ? R.string.setting_mail_complete_on : R.string.setting_mail_complete_off);
                    break;
                case NOT_ALL: /* ALL OFF */
                    // NOT_ALL shows hyphen text in place of a time and turns every row off.
                    mMailTimeView.setText(R.string.setting_mail_complete_hyphen);
                    mCapacityPercent5View.setText(R.string.setting_mail_complete_off);
                    mCapacityPercent1View.setText(R.string.setting_mail_complete_off);
                    mPeriodDay2View.setText(R.string.setting_mail_complete_off);
                    mPeriodDay1View.setText(R.string.setting_mail_complete_off);
                    break;
                // Any other value leaves these five views with their layout text.
                default:
                    break;
            }

            // Both values are required. For example, stepTypeVt12 true with stepTypeVt2 absent
            // hides the whole step section.
            if (stepTypeVt12 != null && stepTypeVt2 != null) {
                mLayotuStep.setVisibility(View.VISIBLE);
                mCapacityStepPercent5View.setText(stepTypeVt12 ?  R.string.setting_mail_complete_on : R.string.setting_mail_complete_off);
                mCapacityStepPercent1View.setText(stepTypeVt2 ?  R.string.setting_mail_complete_on : R.string.setting_mail_complete_off);
            } else {
                mLayotuStep.setVisibility(View.GONE);
            }
        }
    }

    @OnClick(R.id.button_home)
    void onClickHome() {
        returnHostToMain();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container, nothing is inflated or bound and no view is returned.
        if (null == container) {
            return null;
        }

        View rootView = inflater.inflate(R.layout.fragment_setting_mail_complete, container, false);
        // Binding has to happen here, because onActivityCreated runs later and writes to these
        // fields.
        unbinder = ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // unbind nulls the bound fields and the home listener; calling it again on the same
        // unbinder throws.
        unbinder.unbind();
    }

}
