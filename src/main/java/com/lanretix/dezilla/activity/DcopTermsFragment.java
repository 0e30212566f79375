/*
 * Terms screen that fetches the user's lines and the terms address in one request, lets the user
 * agree, and then moves on to DcopJoinResultFragment. onActivityCreated wires the web view so the
 * agree button unlocks after scrolling near the end, or at once when the page needs no scrolling,
 * and then calls loadDcopLines. The success callback loads the terms page, routes error states to
 * DcopErrorFragment, and picks a member either directly or through a line dialog that answers in
 * onLineSelected. proceedWithSelectedMember then shows the screen, skips to the result, or shows
 * an error, and onClickYes hands the member, action and token onward.
 */
package com.lanretix.dezilla.activity;

import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.lanretix.dezilla.common.LogUtil;
import com.lanretix.dezilla.common.NetworkUtils;
import com.lanretix.dezilla.dialog.LineSelectDialogFragment;
import com.lanretix.dezilla.http.arena.GetDcopLineResponse;
import com.lanretix.dezilla.http.base.JsoupHelper;
import com.lanretix.dezilla.view.ScrollWebView;
import com.lanretix.povodata.R;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Connection;

public class DcopTermsFragment extends BaseFragment implements
        MainActivity.SideBarUpdateListener,
        LineSelectDialogFragment.OnSelectListener,
        ErrorFragment.Listener {

    private static final String TAG = DcopTermsFragment.class.getName();

    /**
     * Binding made in onCreateView and released in onDestroyView, after which the callbacks find
     * mWebView null.
     */
    private Unbinder unbinder;

    @BindView(R.id.root_view) View mRootView;
    @BindView(R.id.title) TextView mTitleView;
    @BindView(R.id.webview) ScrollWebView mWebView;
    @BindView(R.id.button_yes) TextView mYesButtonView;
    @BindView(R.id.button_no) TextView mNoButtonView;
    @BindView(R.id.discription) TextView mDiscriptionView;
    @BindView(R.id.open_side_bar) View mOpenSideBar;
    @BindView(R.id.badge_one) View mSideBarBadgeOne;
    @BindView(R.id.badge_double) View mSideBarBadgeDouble;
    @BindView(R.id.image_badge_one) ImageView mImageBadgeOne;
    @BindView(R.id.image_badge_double_left) ImageView mImageBadgeDoubleLeft;
    @BindView(R.id.image_badge_double_right) ImageView mImageBadgeDoubleRight;
    @BindView(R.id.image_open_side_bar) View mImageOpenSideBar;

    /**
     * Replaced by each successful load. onLineSelected checks it for null, but onClickYes reads
     * its action and token without a check.
     */
    GetDcopLineResponse termsResponse = null;

    /**
     * Chosen directly when the response has exactly one member, or through onLineSelected when it
     * has several; onClickYes passes it on.
     */
    GetDcopLineResponse.ChargeMember selectedMember = null;
    /**
     * Set only when the chosen member is already applied. It becomes the alreadyComplete argument,
     * so the next screen shows state 1 instead of joining.
     */
    boolean joinAfterSelect = false;
    /**
     * True from the moment the request is sent until onSuccess or onFailure runs. handleBackPressed
     * reports true while it is set.
     */
    boolean loadingDcopLines = false;

    /**
     * Called once from onActivityCreated. The side-bar sizes use the same numbers as the result
     * screen so the opener matches across both.
     */
    private void setupLayout() {
        setSideBarButtonMargin(scaleHalfPx(140));
        setScaledTextSize(mTitleView, 18);
        setViewMargins(mTitleView, 0, 20, 0, 20);
        setViewMargins(mWebView, 16, 15, 16, 0);
        setViewPadding(mYesButtonView, 0, 8, 5, 8);
        setScaledTextSize(mYesButtonView, 16);
        setViewPadding(mNoButtonView, 28, 8, 28, 8);
        setScaledTextSize(mNoButtonView, 16);
        setScaledTextSize(mDiscriptionView, 11);
        setViewPadding(mDiscriptionView, 10, 10, 10, 10);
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
     * Error types: 4 for general errors, 2 for retryable ones, and 3 for a member that cannot be
     * selected. The code is passed on unchanged: loadDcopLines formats it first, and
     * proceedWithSelectedMember passes the member's join messages.
     */
    private void showTermsErrorGeneric(final String errorCode) {
        pushHostFragment(DcopErrorFragment.newInstance(4, errorCode), false);
    }

    private void showTermsErrorWithRetry(final String errorCode) {
        pushHostFragment(DcopErrorFragment.newInstance(2, errorCode), false);
    }

    private void showTermsErrorWithClose(final String errorCode) {
        pushHostFragment(DcopErrorFragment.newInstance(3, errorCode), false);
    }

    /**
     * Host state is reset first, which also clears the true value loadDcopLines left in place
     * while the line dialog was open. A null member does nothing further.
     */
    public void proceedWithSelectedMember() {
        applyHostState(false);
        if (selectedMember != null) {
            // Checked in order: selectable shows the terms screen, and applied skips agreement and
            // goes straight to the result with alreadyComplete true. Not selectable gives error
            // type 3, and anything else gives type 4.
            if (selectedMember.isSelectable()) {
                mRootView.setVisibility(View.VISIBLE);
            } else if (selectedMember.isApplied()) {
                joinAfterSelect = true;
                onClickYes();
            } else if (selectedMember.isNotSelectable()) {
                showTermsErrorWithClose(selectedMember.joinMessages());
            } else {
                showTermsErrorGeneric(selectedMember.joinMessages());
            }
        }
    }

    /**
     * Host state goes true here and back to false on every path except the multi-line dialog,
     * where proceedWithSelectedMember resets it after a choice. Offline, a host screen opens with
     * this fragment as listener, and its onResult finishes the activity unless the code is 1.
     */
    public void loadDcopLines() {
        LogUtil.logDebug(TAG, "getDcopLines");
        applyHostState(true);
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            applyHostState(false);
            openHostScreenSimple(1, 1, null, this);
        } else {
            // Set only once a request is sent, so the offline branch never blocks back.
            loadingDcopLines = true;
            JsoupHelper.getInstance().sendRequest(getActivity(), "https://cs1.auone.jp/aus/au-support/dss/DSS003W001/DSS0030001BL.do?agdt=2", false, null, new JsoupHelper.ResponseListener() {

                @Override
                public void onSuccess(Connection.Response response) {
                    LogUtil.logDebug(TAG, "getDcopLines: " + "onResponse");
                    loadingDcopLines = false;
                    // With the view gone (unbound), the answer is dropped: onActivityCreated loads
                    // the lines again when the view comes back.
                    if (getActivity() != null && !getActivity().isFinishing() && mWebView != null) {
                        termsResponse = new GetDcopLineResponse().parseResponse(response);
                        mWebView.getSettings().setJavaScriptEnabled(true);
                        String uriTerms = termsResponse.termsOfUse;
                        // Falls back to the bundled asset page when the response has no terms
                        // address or when the network has dropped since the request.
                        if (TextUtils.isEmpty(uriTerms) || !NetworkUtils.isNetworkAvailable(getActivity())) {
                            uriTerms = "file:///android_asset/app-dcop-tyuui-jikou.html";
                        }
                        mWebView.loadUrl(uriTerms);
                        // The page is loaded before this check, so on an error the error screen is
                        // pushed while the page is already loading.
                        if (termsResponse.isInvalidState()) {
                            LogUtil.logDebug(TAG, "getDcopLines: " + "onResponse: mResponse.isShowError : true");
                            applyHostState(false);
                            String errorCode = null;
                            // A non-empty errorMessage is wrapped in the error-code string, and an
                            // empty one leaves the code null.
                            if (!TextUtils.isEmpty(termsResponse.errorMessage)) {
                                errorCode = getString(R.string.error_message_dcop_error_code, termsResponse.errorMessage);
                            }
                            // A retryable error gets type 2 and any other gets type 4; returning
                            // skips the member handling below.
                            if (termsResponse.isRetryableError()) {
                                showTermsErrorWithRetry(errorCode);
                                return;
                            } else {
                                showTermsErrorGeneric(errorCode);
                                return;
                            }
                        }
                        List<GetDcopLineResponse.ChargeMember> memberList = termsResponse.getAllMembers();
                        if (memberList.isEmpty()) {
                            LogUtil.logDebug(TAG, "getDcopLines: " + "onResponse: member list is empty");
                            applyHostState(false);
                            showTermsErrorGeneric(null);
                        } else if (memberList.size() > 1) {
                            // Several lines: let the user pick one
                            List<String> lines = new ArrayList<>();
                            // Members with an empty auTelNo are left out, so the dialog can list
                            // fewer entries than memberList; onLineSelected maps the chosen text
                            // back with findMember.
                            for (GetDcopLineResponse.ChargeMember item : memberList) {
                                if (!TextUtils.isEmpty(item.auTelNo)) {
                                    lines.add(item.auTelNo);
                                }
                            }
                            DialogFragment fragment = LineSelectDialogFragment.newInstanceForLines(DcopTermsFragment.this, lines.toArray(new String[lines.size()]));
                            // Not cancelable, so the flow continues only through onLineSelected.
                            fragment.setCancelable(false);
                            fragment.show(getFragmentManager(), TAG);
                        } else {
                            // Exactly one member means no dialog is shown, and that member is used
                            // directly.
                            selectedMember = memberList.get(0);
                            proceedWithSelectedMember();
                        }
                    }
                }

                @Override
                public void onFailure() {
                    // Cleared before the error is shown, so back works again on the failure path.
                    loadingDcopLines = false;
                    showTermsErrorGeneric(null);
                    applyHostState(false);
                }
            });
        }
    }

    @Override
    protected boolean showsSideBar() {
        return true;
    }

    @Override
    protected boolean handleBackPressed() {
        if (loadingDcopLines) {
            return true;
        }
        return super.handleBackPressed();
    }

    @Override
    public void onLineSelected(String line, String deferredScheme) {
        // Host auth is marked pending before the lookup. When termsResponse is null, nothing else
        // happens.
        setHostAuthPending(true);
        if (termsResponse != null) {
            selectedMember = termsResponse.findMember(line);
            proceedWithSelectedMember();
        }
    }

    @Override
    public void onHowToChargeClicked() {
    }

    @Override
    public void onSideBarStateChanged(boolean open, boolean idle) {
        // The opener is visible only while the side bar is open and not idle.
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
        // Unlike the result screen, result code 1 does not retry the load; only other codes act,
        // and they finish the activity.
        if (resultCode != 1) {
            getActivity().finish();
        }
    }

    /**
     * The cast requires open_side_bar to sit directly in a RelativeLayout.
     */
    @Override
    protected void setSideBarButtonMargin(int bottomMargin) {
        ((RelativeLayout.LayoutParams) mOpenSideBar.getLayoutParams()).bottomMargin = bottomMargin;
        super.setSideBarButtonMargin(bottomMargin);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Agree starts disabled; only the scroll callback and the page-finished check below enable
        // it.
        mYesButtonView.setEnabled(false);
        // The agree button is enabled once the terms have been scrolled to the end
        mWebView.setOnScrollChangedCallback(new ScrollWebView.OnScrollChangedCallback() {

            @Override
            public void onScrolled(int l, int t) {
                float scale = getResources().getDisplayMetrics().density;
                // getContentHeight is in CSS pixels, so it is multiplied by density. For example,
                // scrollY 1520 plus height 400 over content 1000 at density 2 gives 1920 / 2000 =
                // 0.96, which passes 0.95. Scrolling back up never disables the button again.
                double verticalScroll = ((double) (mWebView.getScrollY() + mWebView.getHeight())) / (double) (mWebView.getContentHeight() * scale);
                LogUtil.logDebug(TAG, "scroll = " + verticalScroll);
                if (verticalScroll >= 0.95d) {
                    mYesButtonView.setEnabled(true);
                }
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Measures 300 ms after the page finishes, and only while the fragment is attached
                // to an activity.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            // Content taller than the view by more than one density unit keeps
                            // agree disabled. For example, content 300 at density 2 is 600 px, and
                            // with height 800 the test 600 > 802 fails, so agree is enabled.
                            float scale = getResources().getDisplayMetrics().density;
                            LogUtil.logDebug(TAG, "onPageFinished : mWebView.getContentHeight() = " + mWebView.getContentHeight() + " : mWebView.getHeight() = " + mWebView.getHeight() + " : scale = " + scale);
                            // Content that fits without scrolling needs no scroll to agree
                            if (((float) mWebView.getContentHeight()) * scale > ((float) mWebView.getHeight()) + scale) {
                                mYesButtonView.setEnabled(false);
                                return;
                            } else {
                                mYesButtonView.setEnabled(true);
                                return;
                            }
                        }
                    }
                }, 300);
            }
        });
        // Runs after the web view callbacks are set and before loadDcopLines, so the views are
        // sized before any response shows the root.
        setupLayout();
        loadDcopLines();
    }

    @OnClick({R.id.button_no})
    void onClickNo() {
        goHostBack();
    }

    @OnClick({R.id.button_yes})
    void onClickYes() {
        // Requires termsResponse and selectedMember from a completed load. serviceDispAction
        // becomes the action path, dssValue becomes the token, and joinAfterSelect becomes
        // alreadyComplete.
        pushHostFragment(DcopJoinResultFragment.newInstance(selectedMember, termsResponse.serviceDispAction, termsResponse.dssValue, joinAfterSelect), false);
    }

    @Override
    public void onClose() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        LogUtil.logDebug(TAG, "onCreateView: savedInstanceState=" + savedInstanceState);
        final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_dcop_terms, container, false);
        unbinder = ButterKnife.bind(this, view);
        // Registered after binding, because onSideBarStateChanged writes to mOpenSideBar.
        setSideBarListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removed before unbinding, so side-bar callbacks stop before the fields are nulled.
        setSideBarListener(null);
        unbinder.unbind();
    }

    @OnClick({R.id.open_side_bar})
    void onOpenSideBarButton() {
        openHostSideBar();
    }
}
