/*
 * Shows the terms of use, optionally with agree and disagree buttons, as chosen by the boolean
 * argument that newInstance stores. onCreateView inflates and binds the views, and
 * onActivityCreated then applies scaled text sizes and sizing and shows or hides the buttons. The
 * agree button stays disabled until the text has been scrolled to the bottom, or is enabled after
 * the first layout if the text fits without scrolling. Agreeing stores consent in preferences,
 * sets a pending selection on MainActivity and starts host authentication; disagreeing switches
 * the host to the logout screen.
 */
package com.lanretix.dezilla.activity;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.lanretix.dezilla.DezillaApplication;
import com.lanretix.dezilla.common.LogUtil;
import com.lanretix.dezilla.common.PreferenceUtil;
import com.lanretix.dezilla.view.CustomScrollView;
import com.lanretix.povodata.R;

/**
 * 利用規約表示画面
 */
public class TermsFragment extends BaseFragment {

    /**
     * Argument key for whether the agree and disagree buttons are shown; its value also decides
     * showsCloseButton.
     */
    private static final String EXTRA_SHOW_BUTTON = "EXTRA_SHOW_BUTTON";

    /**
     * Set in onCreateView and used by onDestroyView.
     */
    private Unbinder unbinder;
    @BindView(R.id.image_eula_title)
    TextView mEulaTitleImage;
    @BindView(R.id.button_yes)
    TextView mYesButton;
    @BindView(R.id.button_no)
    TextView mNoButton;
    @BindView(R.id.text_content)
    TextView mContentView;
    @BindView(R.id.layout_buttons)
    View mLayoutButtons;
    @BindView(R.id.terms_message)
    TextView mMessageView;
    @BindView(R.id.scroll)
    CustomScrollView mScroll;

    /**
     * インスタンス生成
     *
     * @param showButton ボタンを表示するか
     * @return Fragmentオブジェクト
     */
    static TermsFragment newInstance(boolean showButton) {
        // Arguments set through setArguments are restored with the fragment after recreation, so
        // the flag outlives a new instance created by the system.
        TermsFragment fragment = new TermsFragment();
        Bundle args = new Bundle();
        args.putBoolean(EXTRA_SHOW_BUTTON, showButton);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected boolean isUpdateEnabled() {
        return false;
    }

    @Override
    protected boolean showsCloseButton() {
        // The close button is shown exactly when the agree and disagree buttons are hidden; the
        // fragment must come from newInstance, since this reads its arguments.
        return !getArguments().getBoolean(EXTRA_SHOW_BUTTON);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 各サイズ取得
        int title_size = DezillaApplication.scaleSp(17);
        int button_size = DezillaApplication.scaleSp(17);
        int message_size = DezillaApplication.scaleSp(11);
        int text_size = DezillaApplication.scaleSp(11);

        // 個別レイアウト
        mEulaTitleImage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, title_size);
        mYesButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, button_size);
        mNoButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, button_size);
        mMessageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, message_size);
        mContentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, text_size);
        setViewMargins(mEulaTitleImage, 0, 20, 0, 20);
        setViewSize(mYesButton, 280, 80);
        setViewSize(mNoButton, 280, 80);

        boolean showButton = getArguments().getBoolean(EXTRA_SHOW_BUTTON);
        mLayoutButtons.setVisibility(showButton ? View.VISIBLE : View.GONE);
        mMessageView.setVisibility(showButton ? View.VISIBLE : View.GONE);

        // Starts disabled; the two listeners below are what may enable it.
        mYesButton.setEnabled(false);
        // Enables agreeing once the user reaches the end of the text.
        mScroll.setOnScrollToBottomListener(new CustomScrollView.ScrollToBottomListener() {
            @Override
            public void onScrollToBottom(CustomScrollView scrollView) {
                mYesButton.setEnabled(true);
            }
        });

        // OnGlobalLayoutListener, set default setting button useEnabled.
        mScroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The callback can arrive after onDestroyView, when unbind has already nulled
                // mScroll.
                if (mScroll == null) {
                    return;
                }

                mScroll.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                LogUtil.logDebug("TermsFragment", "mContentView.getHeight() = " + mContentView.getHeight() + " : " +
                        "mScroll.getHeight() = " + mScroll.getHeight());

                // For example, content 1200px tall in a 900px scroll view needs scrolling, so the
                // button stays disabled, while 600px of content fits and there is nothing to
                // scroll, so it is enabled at once.
                if (mContentView.getHeight() > mScroll.getHeight()) {
                    mYesButton.setEnabled(false);

                } else {
                    mYesButton.setEnabled(true);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LogUtil.logDebug("TermsFragment", "onCreateView: savedInstanceState=" + savedInstanceState);
        if (container == null) {
            return null;
        }

        View view = inflater.inflate(R.layout.fragment_terms, container, false);
        unbinder = ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @OnClick(R.id.button_yes)
    void onYesButton() {
        // Preferences and the pending selection are updated before startHostAuth is called; the
        // cast requires the host activity to be MainActivity.
        PreferenceUtil.resetTosDispVersionLater15(getActivity());
        // 同意処理
        PreferenceUtil.setPrivacyPolicy(getActivity(), true);
        (((MainActivity) getActivity())).setPendingSelection(true);

        startHostAuth(true, false, false);
    }

    @OnClick(R.id.button_no)
    void onNoButton() {
        // Declining leaves for the logout screen without writing any consent value.
        showHostFragmentType(MainActivity.FRAGMENT_TYPE.LOGOUT, false);
    }
}
