/*
 * Shows and edits the e-mail notice settings. On start it either fetches the current settings
 * through JsoupHelper, or resubmits at once when an error screen reported a save as pending. The
 * fetched GetEMailNoticeResponse is kept in noticeResponse. The apply* methods read it to map one
 * of three modes (all on, per item, all off) onto check marks and toggle buttons, and the chosen
 * mode is kept in setAllType. The change button builds a SetEMailNoticeRequest from setAllType,
 * the toggles and noticeResponse, and on success replaces this screen with
 * SettingMailCompleteFragment. The requesting flag blocks back presses and repeated submits while
 * a request is out, and onResult reacts to the error screens this class opens.
 */
package com.lanretix.dezilla.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.lanretix.dezilla.common.LogUtil;
import com.lanretix.dezilla.common.NetworkUtils;
import com.lanretix.dezilla.dialog.HelpDialogFragment;
import com.lanretix.dezilla.http.base.JsoupHelper;
import com.lanretix.dezilla.http.cps.CpsErrorResponse;
import com.lanretix.dezilla.http.cps.CpsResponse;
import com.lanretix.dezilla.http.cps.GetEMailNoticeRequest;
import com.lanretix.dezilla.http.cps.GetEMailNoticeResponse;
import com.lanretix.dezilla.http.cps.SetEMailNoticeRequest;
import com.lanretix.dezilla.http.cps.SetEMailNoticeResponse;
import com.lanretix.dezilla.view.LinkedTextView;
import com.lanretix.povodata.R;

public class SettingMailFragment extends BaseFragment implements ErrorFragment.Listener {

    @BindView(R.id.setting_text)
    TextView mSettingText;
    @BindView(R.id.setting_text2)
    LinkedTextView mSettingText2;
    @BindView(R.id.image_check_setting_anytime)
    View mImageCheckSettingAnytime;
    @BindView(R.id.image_check_setting_separete)
    View mImageCheckSettingSeparete;
    @BindView(R.id.image_check_setting_not_all)
    View mImageCheckSettingNotAll;

    @BindView(R.id.image_check_setting_time_realtime)
    View mImageCheckSettingTimeRealtime;
    @BindView(R.id.image_check_setting_time_day_only)
    View mImageCheckSettingTimeDayOnly;
    @BindView(R.id.text_disable_setting_time_realtime)
    View mTextCheckSettingTimeRealtime;
    @BindView(R.id.text_disable_setting_time_day_only)
    View mTextCheckSettingTimeDayOnly;

    @BindView(R.id.toggle_capacity_percent_5)
    ToggleButton mToggleCapacityPercent5;
    @BindView(R.id.toggle_capacity_percent_1)
    ToggleButton mToggleCapacityPercent1;
    @BindView(R.id.toggle_period_day_2)
    ToggleButton mTogglePeriodDay2;
    @BindView(R.id.toggle_period_day_1)
    ToggleButton mTogglePeriodDay1;

    @BindView(R.id.layout_separate_open_close)
    View mLayoutSeparateOpenClosse;
    @BindView(R.id.image_separate_open_close)
    ImageView mImageSeperateOpenClose;

    @BindView(R.id.layout_setting_normal)
    View mLayoutSettingNormal;
    @BindView(R.id.layout_setting_step)
    View mLayoutSettingStep;

    @BindView(R.id.toggle_capacity_step_percent_5)
    ToggleButton mToggleCapacityStepPercent5;
    @BindView(R.id.toggle_capacity_step_percent_1)
    ToggleButton mToggleCapacityStepPercent1;

    private Unbinder unbinder;
    private View rootView;

    /**
     * The three notice modes. ANYTIME checks and locks every toggle, NOT_ALL clears and locks
     * them, and SEPARETE unlocks them so each item can be chosen on its own.
     */
    enum SET_ALL_TYPE {ANYTIME, SEPARETE, NOT_ALL}

    /**
     * Stays null until showNoticeSettings or a mode click assigns it. onClickSettingTime and
     * onClickChangeSetting both switch on it.
     */
    private SET_ALL_TYPE setAllType;
    private HelpDialogFragment helpDialog = null;
    /**
     * The last settings fetched from the server. The click handlers write nightNotice into it, so
     * it also holds the unsaved time choice, and its token and push flags are sent back unchanged
     * with the save.
     */
    private GetEMailNoticeResponse noticeResponse;
    /**
     * True from the moment a fetch or save is sent until its callback finishes handling the
     * result.
     */
    private boolean requesting;
    /**
     * Copied by onResult from the "isSet" flag of an error screen. When it is true,
     * onActivityCreated resubmits instead of fetching again.
     */
    private boolean settingSaved = false;

    @Override
    protected boolean isUpdateEnabled() {
        return false;
    }

    @Override
    protected boolean showsBackButton() {
        return true;
    }

    @Override
    protected boolean showsHelpButton() {
        return true;
    }

    /**
     * While a request is in flight the back press is consumed, whatever the base class would
     * decide.
     */
    @Override
    protected boolean handleBackPressed() {
        if (requesting) {
            return true;
        } else {
            return super.handleBackPressed();
        }
    }

    @Override
    protected int getHostTitleId() {
        return R.string.setting_mail_title;
    }

    /**
     * Any earlier help dialog is dismissed first, so repeated taps never stack two dialogs.
     */
    @Override
    protected void onHelpClicked() {
        if (helpDialog != null) {
            helpDialog.dismissAllowingStateLoss();
        }
        helpDialog = HelpDialogFragment.newInstance(getHostTitleId(), R.string.help_mail_setting);
        helpDialog.show(getFragmentManager(), null);
    }

    @Override
    protected void onBeforeReplace() {
        // Closes the help dialog before the host swaps this fragment out. The state-loss variant
        // avoids the exception Android throws once state has been saved.
        if (helpDialog != null) {
            helpDialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Result code 1 copies the "isSet" flag that loadNoticeSettings (false) or
     * onClickChangeSetting (true) put in the bundle. Code 2 finishes the activity, and code 3
     * sends the host back to its main screen.
     */
    @Override
    public void onResult(int requestCode, int resultCode, Bundle userInfo) {
        LogUtil.logError("SettingMailFragment", "userInfo=" + userInfo);

        if (resultCode == 1) {
            settingSaved = userInfo.getBoolean("isSet");
        } else if (resultCode == 2) {
            getActivity().finish();
        } else if (resultCode == 3) {
            returnHostToMain();
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The resubmit reuses the setAllType and noticeResponse still held in fields from the
        // earlier load.
        if (settingSaved) {
            onClickChangeSetting();
        } else {
            loadNoticeSettings();
        }
    }

    private void loadNoticeSettings() {
        // When offline, the error screen is opened with "isSet" false. onResult then records
        // that no save was pending.
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("isSet", false);
            openHostScreenSimple(1,
                    1,
                    bundle,
                    this);
            return;
        }
        // The host's busy state is switched on here and switched back off in the callback,
        // together with requesting.
        applyHostState(true);
        requesting = true;

        GetEMailNoticeRequest request = new GetEMailNoticeRequest();
        JsoupHelper.getInstance().sendCpsRequest(getActivity(), request, new JsoupHelper.CpsListener() {
            @Override
            public void onResponse(CpsResponse result) {
                // If the activity has gone, the callback returns before touching any view, and
                // requesting and the host state are left as they were.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                if (result instanceof GetEMailNoticeResponse) {
                    noticeResponse = (GetEMailNoticeResponse) result;

                    showNoticeSettings();
                } else if (result instanceof CpsErrorResponse) {
                    CpsErrorResponse error = (CpsErrorResponse) result;
                    // The "getEMailNoticeErrs" key selects which error set handleCpsError uses for
                    // this fetch. The save path passes "setEMailNoticeErrs" instead.
                    handleCpsError(error, null, SettingMailFragment.this, "getEMailNoticeErrs");
                } else {
                    // Any result that is neither the expected response nor an error response opens
                    // screen 2 with no bundle.
                    openHostScreenSimple(2,
                            2,
                            null,
                            SettingMailFragment.this);
                }
                // Reached after each of the three branches, so the busy state is cleared whatever
                // the result was.
                requesting = false;
                applyHostState(false);
            }
        });

    }

    private void collapseSeparate() {
        mLayoutSeparateOpenClosse.setVisibility(View.GONE);
        mImageSeperateOpenClose.setImageResource(R.drawable.arrow_white_open);
    }
    private void expandSeparate() {
        mLayoutSeparateOpenClosse.setVisibility(View.VISIBLE);
        mImageSeperateOpenClose.setImageResource(R.drawable.arrow_white_close);
    }

    /**
     * All-enabled is tested first, then all-disabled, and any mix falls through to SEPARETE. For
     * example, a response with only one of the items enabled gives SEPARETE.
     */
    private static SET_ALL_TYPE resolveSetAllType(GetEMailNoticeResponse result) {
        if (result.isAllEnabled(true)) {
            return SET_ALL_TYPE.ANYTIME;
        }
        if (result.isAllDisabled(true)) {
            return SET_ALL_TYPE.NOT_ALL;
        }
        return SET_ALL_TYPE.SEPARETE;
    }

    /**
     * Checks and locks all four item toggles and marks realtime as the time setting. The step
     * toggles show the server defaults, and a null default counts as unchecked through
     * Boolean.TRUE.equals. The per-item panel is then collapsed.
     */
    private void applyAnytimeSettings() {
        mImageCheckSettingAnytime.setVisibility(View.VISIBLE);
        mImageCheckSettingSeparete.setVisibility(View.GONE);
        mImageCheckSettingNotAll.setVisibility(View.GONE);

        mImageCheckSettingTimeRealtime.setVisibility(View.VISIBLE);
        mImageCheckSettingTimeDayOnly.setVisibility(View.GONE);
        mTextCheckSettingTimeRealtime.setVisibility(View.GONE);
        mTextCheckSettingTimeDayOnly.setVisibility(View.VISIBLE);

        mToggleCapacityPercent5.setChecked(true);
        mToggleCapacityPercent1.setChecked(true);
        mTogglePeriodDay2.setChecked(true);
        mTogglePeriodDay1.setChecked(true);

        mToggleCapacityPercent5.setEnabled(false);
        mToggleCapacityPercent1.setEnabled(false);
        mTogglePeriodDay2.setEnabled(false);
        mTogglePeriodDay1.setEnabled(false);

        mToggleCapacityStepPercent5.setChecked(Boolean.TRUE.equals(noticeResponse.stepchargeVt12DefaultNotice));
        mToggleCapacityStepPercent1.setChecked(Boolean.TRUE.equals(noticeResponse.stepchargeVt2DefaultNotice));

        mToggleCapacityStepPercent5.setEnabled(false);
        mToggleCapacityStepPercent1.setEnabled(false);

        collapseSeparate();
    }

    /**
     * Clears and locks every toggle, step ones included, hides both time check marks and shows
     * both disabled-time texts.
     */
    private void applyNotAllSettings() {
        mImageCheckSettingAnytime.setVisibility(View.GONE);
        mImageCheckSettingSeparete.setVisibility(View.GONE);
        mImageCheckSettingNotAll.setVisibility(View.VISIBLE);

        mImageCheckSettingTimeRealtime.setVisibility(View.GONE);
        mImageCheckSettingTimeDayOnly.setVisibility(View.GONE);
        mTextCheckSettingTimeRealtime.setVisibility(View.VISIBLE);
        mTextCheckSettingTimeDayOnly.setVisibility(View.VISIBLE);

        mToggleCapacityPercent5.setChecked(false);
        mToggleCapacityPercent1.setChecked(false);
        mTogglePeriodDay2.setChecked(false);
        mTogglePeriodDay1.setChecked(false);

        mToggleCapacityPercent5.setEnabled(false);
        mToggleCapacityPercent1.setEnabled(false);
        mTogglePeriodDay2.setEnabled(false);
        mTogglePeriodDay1.setEnabled(false);

        mToggleCapacityStepPercent5.setChecked(false);
        mToggleCapacityStepPercent1.setChecked(false);

        mToggleCapacityStepPercent5.setEnabled(false);
        mToggleCapacityStepPercent1.setEnabled(false);

        collapseSeparate();
    }

    /**
     * With setValues false the four item toggles keep whatever they currently show. For example,
     * switching from ANYTIME leaves all four checked but now editable, and switching from NOT_ALL
     * leaves all four unchecked.
     */
    private void applySeparateSettings(boolean setValues) {
        mImageCheckSettingAnytime.setVisibility(View.GONE);
        mImageCheckSettingSeparete.setVisibility(View.VISIBLE);
        mImageCheckSettingNotAll.setVisibility(View.GONE);
        // nightNotice decides which of the two time rows carries the check mark. Both
        // disabled-time texts are hidden in this mode.
        if (noticeResponse.nightNotice) {
            mImageCheckSettingTimeRealtime.setVisibility(View.VISIBLE);
            mImageCheckSettingTimeDayOnly.setVisibility(View.GONE);
        } else {
            mImageCheckSettingTimeRealtime.setVisibility(View.GONE);
            mImageCheckSettingTimeDayOnly.setVisibility(View.VISIBLE);
        }
        mTextCheckSettingTimeRealtime.setVisibility(View.GONE);
        mTextCheckSettingTimeDayOnly.setVisibility(View.GONE);

        mToggleCapacityPercent5.setEnabled(true);
        mToggleCapacityPercent1.setEnabled(true);
        mTogglePeriodDay2.setEnabled(true);
        mTogglePeriodDay1.setEnabled(true);

        if (setValues) {
            mToggleCapacityPercent5.setChecked(noticeResponse.vt12Notice);
            mToggleCapacityPercent1.setChecked(noticeResponse.vt2Notice);
            mTogglePeriodDay2.setChecked(noticeResponse.et1Notice);
            mTogglePeriodDay1.setChecked(noticeResponse.et2Notice);
        }

        // The step toggles are refreshed even when setValues is false. A saved value wins over the
        // default, and if both are null the toggle is unchecked.
        mToggleCapacityStepPercent5.setChecked(noticeResponse.stepchargeVt12Notice != null
                ? Boolean.TRUE.equals(noticeResponse.stepchargeVt12Notice)
                : Boolean.TRUE.equals(noticeResponse.stepchargeVt12DefaultNotice));
        mToggleCapacityStepPercent1.setChecked(noticeResponse.stepchargeVt2Notice != null
                ? Boolean.TRUE.equals(noticeResponse.stepchargeVt2Notice)
                : Boolean.TRUE.equals(noticeResponse.stepchargeVt2DefaultNotice));

        mToggleCapacityStepPercent5.setEnabled(true);
        mToggleCapacityStepPercent1.setEnabled(true);

        expandSeparate();
    }

    private void setupLinkedText() {

        final String text = getString(R.string.setting_mail_text2);
        // Characters 0 to 12 of the string become a link that opens the host browser.
        mSettingText2.setLinkedText(text, 0, 12, new LinkedTextView.Listener() {
            @Override
            public void onLinkClick() {
                launchHostBrowser("https://login.example");
            }
        });
    }

    /**
     * Does nothing until a fetch has filled noticeResponse. The normal layout is shown and the
     * step layout hidden before the mode is resolved and applied.
     */
    private void showNoticeSettings() {
        if (noticeResponse != null) {
            mLayoutSettingNormal.setVisibility(View.VISIBLE);
            mLayoutSettingStep.setVisibility(View.GONE);

            setAllType = resolveSetAllType(noticeResponse);
            switch (setAllType) {
                case ANYTIME:
                    applyAnytimeSettings();
                    break;
                case SEPARETE:
                    applySeparateSettings(true);
                    break;
                case NOT_ALL:
                    applyNotAllSettings();
                    break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container no view is created.
        if (container == null) return null;
        // rootView is kept across view recreation. A reused view is detached from its old parent
        // first, because a view can have only one parent. It is then bound again so the fields and
        // listeners point at it.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_setting_mail, container, false);
        } else {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }
        unbinder = ButterKnife.bind(this, rootView);
        setupLinkedText();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding nulls the bound view fields and removes their click listeners, while rootView
        // itself stays held for reuse.
        unbinder.unbind();
    }

    /**
     * The binding routes all three mode rows here, and the clicked view's id picks the mode.
     * ANYTIME forces nightNotice true and NOT_ALL forces it false. SEPARETE leaves it as it was
     * and keeps the toggles' current checks.
     */
    @OnClick(R.id.setting_anytime)
    void onClickSetAll(View view) {
        switch (view.getId()) {
            case R.id.setting_anytime:
                setAllType = SET_ALL_TYPE.ANYTIME;
                noticeResponse.nightNotice = true;
                applyAnytimeSettings();
                break;
            case R.id.setting_separete:
                setAllType = SET_ALL_TYPE.SEPARETE;
                applySeparateSettings(false);
                break;
            case R.id.setting_not_all:
                setAllType = SET_ALL_TYPE.NOT_ALL;
                noticeResponse.nightNotice = false;
                applyNotAllSettings();
                break;
        }
    }

    @OnClick(R.id.setting_time_realtime)
    void onClickSettingTime(View view) {
        // The time rows react only in SEPARETE mode. In the other modes the time setting is fixed
        // by the mode.
        if (setAllType.equals(SET_ALL_TYPE.SEPARETE)) {
            switch (view.getId()) {
                case R.id.setting_time_realtime:
                    noticeResponse.nightNotice = true;
                    mImageCheckSettingTimeRealtime.setVisibility(View.VISIBLE);
                    mImageCheckSettingTimeDayOnly.setVisibility(View.GONE);
                    break;
                case R.id.setting_time_day_only:
                    noticeResponse.nightNotice = false;
                    mImageCheckSettingTimeRealtime.setVisibility(View.GONE);
                    mImageCheckSettingTimeDayOnly.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    @OnClick(R.id.image_separate_open_close)
    void onClickSeparateOpenClose() {
        // The arrow toggles the per-item panel by its current visibility.
        if (mLayoutSeparateOpenClosse.getVisibility() == View.VISIBLE) {
            collapseSeparate();
        } else {
            expandSeparate();
        }
    }

    @OnClick(R.id.button_cancel)
    void onClickCancel() {
        goHostBack();
    }

    @OnClick(R.id.button_change_setting)
    void onClickChangeSetting() {
        // Ignores a tap while a fetch or save is still outstanding.
        if (requesting) {
            return;
        }
        // Offline, the error screen gets "isSet" true. onResult turns that into settingSaved,
        // which makes onActivityCreated call this method again instead of fetching.
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("isSet", true);

            openHostScreenSimple(1,
                    1,
                    bundle,
                    this);
            return;
        }
        requesting = true;
        applyHostState(true);

        // These defaults are overwritten by each named case. NOT_ALL sends all four items false
        // with nightNotice true, and SEPARETE reads the toggles and the stored nightNotice.
        boolean vt12Notice = true;
        boolean vt2Notice = true;
        boolean et1Notice = true;
        boolean et2Notice = true;
        boolean nightNotice = true;
        Boolean stepchargeVt12Notice = null;
        Boolean stepchargeVt2Notice = null;

        switch (setAllType) {
            case ANYTIME:
                vt12Notice = vt2Notice = et1Notice = et2Notice = true;
                nightNotice = true;
                break;
            case NOT_ALL:
                vt12Notice = vt2Notice = et1Notice = et2Notice = false;
                nightNotice = true;
                break;
            case SEPARETE:
                vt12Notice = mToggleCapacityPercent5.isChecked();
                vt2Notice = mToggleCapacityPercent1.isChecked();
                et1Notice = mTogglePeriodDay2.isChecked();
                et2Notice = mTogglePeriodDay1.isChecked();
                nightNotice = noticeResponse.nightNotice;
                break;
            default:
                // The busy state is undone before leaving, since nothing will be sent.
                requesting = false;
                applyHostState(false);
                return;
        }

        // 設定項目が含まれているときだけ値を設定する。
        if (noticeResponse.stepchargeVt12DefaultNotice != null && noticeResponse.stepchargeVt2DefaultNotice != null) {
            // ANYTIME sends the defaults, NOT_ALL sends false for both and SEPARETE reads the step
            // toggles. Otherwise both values stay null.
            switch (setAllType) {
                case ANYTIME:
                    stepchargeVt12Notice = noticeResponse.stepchargeVt12DefaultNotice;
                    stepchargeVt2Notice = noticeResponse.stepchargeVt2DefaultNotice;
                    break;
                case NOT_ALL:
                    stepchargeVt12Notice = stepchargeVt2Notice = Boolean.FALSE;
                    break;
                case SEPARETE:
                    stepchargeVt12Notice = mToggleCapacityStepPercent5.isChecked();
                    stepchargeVt2Notice = mToggleCapacityStepPercent1.isChecked();
                    break;
                default:
                    throw new RuntimeException();
            }
        }

        // Final copies let the anonymous listener pass the values sent on to the completion
        // screen.
        final boolean vt12Tmp = vt12Notice;
        final boolean vt2Tmp = vt2Notice;
        final boolean et1Tmp = et1Notice;
        final boolean et2Tmp = et2Notice;
        final boolean nightNoticeTmp = nightNotice;
        final Boolean stepchargeVt12 = stepchargeVt12Notice;
        final Boolean stepchargeVt2 = stepchargeVt2Notice;
        final SET_ALL_TYPE setAllTypeTmp = setAllType;

        // The push flags are not editable here and are sent back exactly as fetched.
        boolean vt12Push = noticeResponse.vt12Push;
        boolean vt2Push = noticeResponse.vt2Push;

        SetEMailNoticeRequest request = new SetEMailNoticeRequest(
                noticeResponse.token, vt12Notice, vt2Notice,
                et1Notice, et2Notice, nightNotice,
                stepchargeVt12Notice, stepchargeVt2Notice,
                vt12Push, vt2Push);
        JsoupHelper.getInstance().sendCpsRequest(getActivity(), request, new JsoupHelper.CpsListener() {
            @Override
            public void onResponse(CpsResponse result) {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                if (result instanceof SetEMailNoticeResponse) {
                    // The completion screen shows the values that were sent, not values echoed by
                    // the server, and the chosen mode goes with them.
                    SettingMailCompleteFragment cf = SettingMailCompleteFragment.newInstance(vt12Tmp, vt2Tmp, et1Tmp, et2Tmp, nightNoticeTmp, setAllTypeTmp, stepchargeVt12, stepchargeVt2);
                    replaceHostFragment(cf, true, false);
                } else if (result instanceof CpsErrorResponse) {
                    CpsErrorResponse error = (CpsErrorResponse) result;
                    handleCpsError(error, null, SettingMailFragment.this, "setEMailNoticeErrs");
                } else {
                    openHostScreenSimple(2,
                            2,
                            null,
                            SettingMailFragment.this);
                }
                requesting = false;
                applyHostState(false);
            }
        });
    }
}
