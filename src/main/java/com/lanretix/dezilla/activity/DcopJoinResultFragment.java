/*
 * Screen that follows the terms screen: it either reports an earlier completion straight from its
 * arguments or posts a join request and shows the outcome. newInstance packs the member, action
 * path, token and completion flag into the arguments, and onActivityCreated reads the flag to call
 * either applyState(1) or joinDcop. The success callback of joinDcop picks result state 2 or 3, or
 * pushes a DcopErrorFragment onto the host. With no network, a host screen opens whose onResult
 * retries or finishes the activity. The views bound in onCreateView are nulled in onDestroyView,
 * so late callbacks check mRootView before touching them.
 */
package com.lanretix.dezilla.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.lanretix.dezilla.common.LogUtil;
import com.lanretix.dezilla.common.NetworkUtils;
import com.lanretix.dezilla.common.PreferenceUtil;
import com.lanretix.dezilla.http.arena.ExecuteJoinDcopResponse;
import com.lanretix.dezilla.http.arena.GetDcopLineResponse;
import com.lanretix.dezilla.http.base.JsoupHelper;
import com.lanretix.povodata.R;

import java.util.HashMap;
import java.util.Map;

import org.jsoup.Connection;

public class DcopJoinResultFragment extends BaseFragment implements
        ErrorFragment.Listener,
        MainActivity.RefreshButtonListener,
        MainActivity.SideBarUpdateListener {

    private static final String TAG = DcopJoinResultFragment.class.getName();

    private Unbinder unbinder;

    @BindView(R.id.root_view) View mRootView;
    @BindView(R.id.text_title) TextView mTitleView;
    @BindView(R.id.message) TextView mMessageView;
    @BindView(R.id.button) TextView mButtonView;
    @BindView(R.id.image_dejira) ImageView mDejiraImage;
    @BindView(R.id.open_side_bar) View mOpenSideBar;
    @BindView(R.id.badge_one) View mSideBarBadgeOne;
    @BindView(R.id.badge_double) View mSideBarBadgeDouble;
    @BindView(R.id.image_badge_one) ImageView mImageBadgeOne;
    @BindView(R.id.image_badge_double_left) ImageView mImageBadgeDoubleLeft;
    @BindView(R.id.image_badge_double_right) ImageView mImageBadgeDoubleRight;
    @BindView(R.id.image_open_side_bar) View mImageOpenSideBar;

    /**
     * Parsed answer of the last join request that arrived while the activity was alive; it may be
     * null when parsing returned null.
     */
    ExecuteJoinDcopResponse joinResponse;

    /**
     * Last value passed to applyState; 0 until then, and 0 falls into the default case.
     */
    int state = 0;

    /**
     * The keys written here are read back by joinDcop ("action", "chargeMember", "token") and
     * onActivityCreated ("alreadyComplete"), so renaming one side alone breaks the other. The
     * member is stored as a Parcelable and must round-trip through the bundle.
     */
    public static DcopJoinResultFragment newInstance(final GetDcopLineResponse.ChargeMember member, final String action, final String token, final boolean alreadyComplete) {
        DcopJoinResultFragment fragment = new DcopJoinResultFragment();
        Bundle arguments = new Bundle();
        arguments.putString("action", action);
        arguments.putParcelable("chargeMember", member);
        arguments.putString("token", token);
        arguments.putBoolean("alreadyComplete", alreadyComplete);
        fragment.setArguments(arguments);
        return fragment;
    }

    // 1: already complete, 2: joined, 3: joined but out of range
    private void applyState(final int newState) {
        // Only the latest state is kept. The title style and the side-bar sizing after the switch
        // run for every value, including values that reach the default case.
        state = newState;
        setScaledTextSize(mTitleView, 18);
        setScaledTextSize(mMessageView, 12);
        setScaledTextSize(mButtonView, 12);
        setViewMargins(mTitleView, 10, 21, 10, 21);
        switch (state) {
        case 1:
            mTitleView.setText(R.string.dcop_join_result_title_already_complete);
            mMessageView.setText(R.string.dcop_join_result_message_already_complete);
            mDejiraImage.setImageResource(R.drawable.dejira);
            setViewSize(mDejiraImage, 120, 195);
            setViewMargins(mDejiraImage, 30, 30, 30, 30);
            // The button stays disabled while the host has a refresh scheduled, and onRefresh
            // enables it again. Outside MainActivity its enabled state is left as it is.
            if (getActivity() instanceof MainActivity) {
                mButtonView.setEnabled(!isHostRefreshScheduled());
            }
            setViewMargins(mMessageView, 10, 21, 10, 58);
            setViewPadding(mButtonView, 70, 7, 70, 7);
            break;
        // The title and message keep whatever text the layout supplies; only the image and spacing
        // change.
        case 2:
            setViewMargins(mMessageView, 10, 21, 10, 58);
            setViewPadding(mButtonView, 70, 7, 70, 7);
            if (getActivity() instanceof MainActivity) {
                mButtonView.setEnabled(!isHostRefreshScheduled());
            }
            mDejiraImage.setImageResource(R.drawable.dejira_smail);
            setViewSize(mDejiraImage, 178, 208);
            setViewMargins(mDejiraImage, 30, 30, 30, 30);
            break;
        // Only the message text is replaced and the title keeps the layout text. The bottom margin
        // of 24 is smaller than the 58 used by states 1 and 2.
        case 3:
            mMessageView.setText(R.string.dcop_join_result_message_out_of_range);
            setViewMargins(mMessageView, 10, 21, 10, 24);
            setViewPadding(mButtonView, 70, 7, 70, 7);
            if (getActivity() instanceof MainActivity) {
                mButtonView.setEnabled(!isHostRefreshScheduled());
            }
            mDejiraImage.setImageResource(R.drawable.dejira_smail);
            setViewSize(mDejiraImage, 178, 208);
            setViewMargins(mDejiraImage, 30, 30, 30, 30);
            break;
        case 0:
        default:
            break;
        }
        setViewSize(mImageOpenSideBar, 130, 118);
        int scaledPaddingSmall = scalePx(10);
        mImageOpenSideBar.setPadding(0, scaledPaddingSmall, scaledPaddingSmall, scaledPaddingSmall);
        setViewSize(mSideBarBadgeOne, 48, 48);
        setViewSize(mSideBarBadgeDouble, 60, 48);
        setViewMargins(mSideBarBadgeOne, 0, 3, 3, 0);
        setViewMargins(mSideBarBadgeDouble, 0, 3, 3, 0);
        setViewSize(mImageBadgeOne, 18, 24);
        setViewSize(mImageBadgeDoubleLeft, 18, 24);
        setViewSize(mImageBadgeDoubleRight, 18, 24);
    }

    /**
     * Error type 1 is used for a failed or rejected join. A non-empty code is formatted into the
     * error-code string, while a null or empty code passes null as the message.
     */
    private void showJoinErrorWithCode(final String errorCode) {
        final DcopErrorFragment errorFragment = DcopErrorFragment.newInstance(1, !TextUtils.isEmpty(errorCode) ? getString(R.string.error_message_dcop_error_code, errorCode) : null);
        pushHostFragment(errorFragment, false);
    }

    /**
     * Same as showJoinErrorWithCode, but with error type 2, which is used when the response
     * reports a retryable error.
     */
    private void showJoinErrorWithCodeAlt(final String errorCode) {
        final DcopErrorFragment errorFragment = DcopErrorFragment.newInstance(2, !TextUtils.isEmpty(errorCode) ? getString(R.string.error_message_dcop_error_code, errorCode) : null);
        pushHostFragment(errorFragment, false);
    }

    /**
     * Host state is set to true first and reset to false on the offline branch, on every success
     * outcome while the activity is alive, and on failure. The request URL is a fixed host plus
     * the action path from the arguments. The parameters are the member's charge-status flag key
     * set to "true" and the token under "dss".
     */
    public void joinDcop() {
        LogUtil.logDebug(TAG, "execJoinDcop:");
        applyHostState(true);
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            applyHostState(false);
            // This fragment is passed as the listener, so onResult calls joinDcop again on result
            // code 1 and finishes the activity on any other code.
            openHostScreenSimple(1, 1, null, this);
        } else {
            String url = "https://cs1.auone.jp" + getArguments().getString("action");
            // The arguments must hold a non-null member, because getChargeStatusFlagKey is called
            // on it without a check.
            GetDcopLineResponse.ChargeMember chargeMember = getArguments().getParcelable("chargeMember");
            String token = getArguments().getString("token");
            Map<String, String> params = new HashMap<>();
            params.put(chargeMember.getChargeStatusFlagKey(), "true");
            params.put("dss", token);
            JsoupHelper.getInstance().sendRequest(getActivity(), url, true, params, new JsoupHelper.ResponseListener() {

                @Override
                public void onSuccess(Connection.Response response) {
                    LogUtil.logDebug(TAG, "execJoinDcop: " + "onResponse");
                    // A response that arrives after the activity is gone or finishing is ignored,
                    // which leaves joinResponse and the host state unchanged.
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        joinResponse = new ExecuteJoinDcopResponse().parseResponse(response);
                        applyHostState(false);
                        // A null parse result counts as an error without a code.
                        if (joinResponse == null) {
                            showJoinErrorWithCode(null);
                        } else if (joinResponse.hasCompletionInfo()) {
                            // The views are null once onDestroyView has unbound them; the join is
                            // still stored.
                            if (mRootView != null) {
                                // A completed value of true gives state 2, and false gives state
                                // 3.
                                applyState(joinResponse.completed ? 2 : 3);
                            }
                            // The join is recorded for both state 2 and state 3.
                            PreferenceUtil.setCompleteDcopJoin(getActivity().getApplicationContext(), true);
                            if (mRootView != null) {
                                mRootView.setVisibility(View.VISIBLE);
                            }
                        } else if (joinResponse.isRetryableError()) {
                            // A retryable error gets type 2 and any other error gets type 1; both
                            // pass the server's errorMessage as the code.
                            showJoinErrorWithCodeAlt(joinResponse.errorMessage);
                        } else {
                            showJoinErrorWithCode(joinResponse.errorMessage);
                        }
                    }
                }

                @Override
                public void onFailure() {
                    showJoinErrorWithCode(null);
                    applyHostState(false);
                }
            });
        }
    }

    @Override
    protected boolean showsSideBar() {
        return true;
    }

    /**
     * Host callback that re-enables the button applyState disabled while a refresh was scheduled;
     * the null check covers a view that is already unbound.
     */
    @Override
    public void onRefresh() {
        if (mButtonView != null) {
            mButtonView.setEnabled(true);
        }
    }

    @Override
    public void onSideBarStateChanged(boolean open, boolean idle) {
        // The opener is visible only while the side bar is open and not idle. INVISIBLE still
        // keeps its space in the layout.
        if (!open) {
            mOpenSideBar.setVisibility(View.INVISIBLE);
        } else if (idle) {
            mOpenSideBar.setVisibility(View.INVISIBLE);
        } else {
            mOpenSideBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResult(int request, int resultCode, Bundle bundle) {
        if (resultCode == 1) {
            joinDcop();
        } else {
            getActivity().finish();
        }
    }

    /**
     * The cast requires open_side_bar to sit directly in a RelativeLayout. The margin is written
     * to its params before the base class receives the value.
     */
    @Override
    protected void setSideBarButtonMargin(int bottomMargin) {
        ((RelativeLayout.LayoutParams) mOpenSideBar.getLayoutParams()).bottomMargin = bottomMargin;
        super.setSideBarButtonMargin(bottomMargin);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // An already complete join shows state 1 at once with no request. Otherwise the root is
        // made visible only by the success callback of joinDcop.
        if (getArguments().getBoolean("alreadyComplete")) {
            applyState(1);
            mRootView.setVisibility(View.VISIBLE);
        } else {
            joinDcop();
        }
        setSideBarButtonMargin(scaleHalfPx(140));
    }

    @OnClick({R.id.button})
    void onClick() {
        // Asks the host for a refresh before starting its auth flow; while that refresh is
        // scheduled, applyState keeps this button disabled on later redraws.
        requestHostRefresh();
        startHostAuth(true, true, false);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        LogUtil.logDebug(TAG, "onCreateView: savedInstanceState=" + savedInstanceState);
        final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_dcop_result, container, false);
        // Binding fills every @BindView field and wires both @OnClick methods, and it must happen
        // before onActivityCreated touches the views.
        unbinder = ButterKnife.bind(this, view);
        setSideBarListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The side-bar listener is removed before unbinding, so later side-bar callbacks no longer
        // reach views that unbind sets to null.
        setSideBarListener(null);
        unbinder.unbind();
    }

    @OnClick({R.id.open_side_bar})
    void onOpenSideBarButton() {
        openHostSideBar();
    }
}
