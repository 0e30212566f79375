/*
 * Shows one of five error screens chosen by an integer type given to newInstance, with an optional
 * error code appended to the message. onActivityCreated picks title, message, button text,
 * paddings and a button action from that type, then sizes the character image and the side bar
 * controls. The button either finishes the host activity or opens a page through
 * setHostInternalUrl. While its view exists, the fragment is registered as the side bar listener.
 */
package com.lanretix.dezilla.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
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

import com.lanretix.dezilla.DezillaApplication;
import com.lanretix.dezilla.common.LogUtil;
import com.lanretix.povodata.R;

public class DcopErrorFragment extends BaseFragment implements MainActivity.SideBarUpdateListener {
    /**
     * Used as the log tag in onCreateView.
     */
    public final static String CLASS_NAME = DcopErrorFragment.class.getCanonicalName();

    private final static String KEY_ERROR_TYPE = "keyErrorType";
    private final static String KEY_ERROR_CODE = "keyErrorCode";
    /**
     * Read only for type 5; newInstance stores only the type and code keys.
     */
    private final static String KEY_ERROR_MESSAGE = "keyErrorMessage";

    /**
     * Stored in errorAction by onActivityCreated and matched by onClickButton.
     */
    private static final int ERROR_ACTION_APP_CLOSE = 101;
    private static final int ERROR_ACTION_NO_LINE_TO_USER_TOP = 102;
    private static final int ERROR_ACTION_DCOP_SETUP_TO_MY_AU = 103;

    @BindView(R.id.image_error_dejira)
    View mDejiraImage;
    @BindView(R.id.text_title)
    TextView mTextTitle;
    @BindView(R.id.text_message)
    TextView mTextMessage;
    @BindView(R.id.button)
    TextView mButton;
    @BindView(R.id.open_side_bar)
    View mOpenSideBar;
    @BindView(R.id.badge_one)
    View mSideBarBadgeOne;
    @BindView(R.id.badge_double)
    View mSideBarBadgeDouble;
    @BindView(R.id.image_badge_one)
    ImageView mImageBadgeOne;
    @BindView(R.id.image_badge_double_left)
    ImageView mImageBadgeDoubleLeft;
    @BindView(R.id.image_badge_double_right)
    ImageView mImageBadgeDoubleRight;
    @BindView(R.id.image_open_side_bar)
    View mImageOpenSideBar;

    /**
     * Stays 0 until onActivityCreated handles a known type, and 0 matches no case in
     * onClickButton, so the button then does nothing.
     */
    int errorAction;

    private Unbinder unbinder;

    /**
     * A null or empty errorCode means nothing is appended to the message.
     */
    public static final DcopErrorFragment newInstance(int errorType, String errorCode) {
        DcopErrorFragment instance = new DcopErrorFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(KEY_ERROR_TYPE, errorType);
        arguments.putString(KEY_ERROR_CODE, errorCode);
        instance.setArguments(arguments);
        return instance;
    }

    @Override
    protected boolean showsSideBar() {
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        int errorType = getArguments().getInt(KEY_ERROR_TYPE);
        String errorCode = getArguments().getString(KEY_ERROR_CODE);

        int textSize = DezillaApplication.scaleSp(18);
        mTextTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        textSize = DezillaApplication.scaleSp(12);
        mTextMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        textSize = DezillaApplication.scaleSp(11);
        mButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        String errorTitle, errorMessage, buttonText;
        // Types 1, 2 and 4 close the app, while 3 and 5 open a page. Types 1 and 2 use button
        // padding values of 46, and the others use 76.
        switch (errorType) {
        case 1:
            errorTitle = getString(R.string.error_title_dcop_failed);
            errorMessage = getString(R.string.error_message_dcop_failed);
            buttonText = getString(R.string.error_button_app_close);
            errorAction = ERROR_ACTION_APP_CLOSE;
            setViewPadding(mTextTitle, 10, 20, 10, 21);
            setViewPadding(mTextMessage, 10, 21, 10, 57);
            setViewPadding(mButton, 46, 10, 46, 10);
            break;
        case 2:
            errorTitle = getString(R.string.error_title_dcop_maintenance);
            errorMessage = getString(R.string.error_message_dcop_maintenance);
            buttonText = getString(R.string.error_button_app_close);
            errorAction = ERROR_ACTION_APP_CLOSE;
            setViewPadding(mTextTitle, 10, 20, 10, 21);
            setViewPadding(mTextMessage, 10, 21, 10, 40);
            setViewPadding(mButton, 46, 10, 46, 10);
            break;
        case 3:
            errorTitle = getString(R.string.error_title_dcop_no_line);
            errorMessage = getString(R.string.error_message_dcop_no_line);
            buttonText = getString(R.string.error_button_for_more_detail);
            errorAction = ERROR_ACTION_NO_LINE_TO_USER_TOP;
            setViewPadding(mTextTitle, 10, 20, 10, 21);
            setViewPadding(mTextMessage, 10, 21, 10, 15);
            setViewPadding(mButton, 76, 10, 76, 10);
            break;
        case 4:
            errorTitle = getString(R.string.error_title_dcop_error);
            errorMessage = getString(R.string.error_message_dcop_error);
            buttonText = getString(R.string.error_button_app_close);
            errorAction = ERROR_ACTION_APP_CLOSE;
            setViewPadding(mTextTitle, 10, 33, 10, 30);
            setViewPadding(mTextMessage, 10, 21, 10, 15);
            setViewPadding(mButton, 76, 10, 76, 10);
            break;
        case 5:
            errorTitle = getString(R.string.error_title_dcop_error);
            // The general error message when the argument is absent, so the error code is still
            // appended below.
            errorMessage = getArguments().getString(KEY_ERROR_MESSAGE, getString(R.string.error_message_dcop_error));
            buttonText = getString(R.string.error_button_for_more_detail);
            errorAction = ERROR_ACTION_DCOP_SETUP_TO_MY_AU;
            setViewPadding(mTextTitle, 10, 33, 10, 30);
            setViewPadding(mTextMessage, 10, 21, 10, 15);
            setViewPadding(mButton, 76, 10, 76, 10);
            break;
        // An unknown type returns before any text is set or any view is sized, leaving the layout
        // defaults.
        default:
            return;
        }
        // For example, type 4 with code "E100" shows the general error message, a line break, then
        // E100.
        if (errorMessage != null && !TextUtils.isEmpty(errorCode)) {
            errorMessage += "\n" + errorCode;
        }

        mTextTitle.setText(errorTitle);
        mTextMessage.setText(errorMessage);
        mButton.setText(buttonText);

        int scaledValue = DezillaApplication.scale(3);
        mTextMessage.setLineSpacing(scaledValue, 1.0f);

        setViewSize(mDejiraImage, 120, 195);
        setViewMargins(mDejiraImage, 30, 30, 30, 30);

        // Goes through the override below, so the open button's own bottom margin is set as well.
        setSideBarButtonMargin(scaleHalfPx(140));

        setViewSize(mImageOpenSideBar, 130, 118);
        scaledValue = scalePx(10);
        // Android padding order is left, top, right, bottom, so only the left edge has no padding.
        mImageOpenSideBar.setPadding(0, scaledValue, scaledValue, scaledValue);

        setViewSize(mSideBarBadgeOne, 48, 48);
        setViewSize(mSideBarBadgeDouble, 60, 48);
        setViewMargins(mSideBarBadgeOne, 0, 3, 3, 0);
        setViewMargins(mSideBarBadgeDouble, 0, 3, 3, 0);

        setViewSize(mImageBadgeOne, 18, 24);
        setViewSize(mImageBadgeDoubleLeft, 18, 24);
        setViewSize(mImageBadgeDoubleRight, 18, 24);
    }

    @OnClick(R.id.button)
    void onClickButton() {
        // APP_CLOSE finishes the host activity. The other two actions open fixed pages through
        // setHostInternalUrl.
        switch (errorAction) {
        case ERROR_ACTION_APP_CLOSE:
            // Only the host activity is finished; the fragment does nothing else first.
            getActivity().finish();
            break;
        case ERROR_ACTION_NO_LINE_TO_USER_TOP:
            setHostInternalUrl("https://www.carrier.example/support/faq/view.k169534559/");
            break;
        case ERROR_ACTION_DCOP_SETUP_TO_MY_AU:
            setHostInternalUrl("https://my.carrier.example/rd/datacharge/");
            break;
        default:
            break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LogUtil.logDebug(DcopErrorFragment.CLASS_NAME,
                "onCreateView: savedInstanceState=" + savedInstanceState);
        if (container == null) {
            return null;
        }

        View view = inflater.inflate(R.layout.fragment_dcop_error, container, false);
        unbinder = ButterKnife.bind(this, view);
        // Registered after binding, so that callbacks find mOpenSideBar already set.
        setSideBarListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistered before unbind nulls mOpenSideBar, which onSideBarStateChanged dereferences.
        setSideBarListener(null);
        unbinder.unbind();
    }

    @OnClick(R.id.open_side_bar)
    void onOpenSideBarButton() {
        openHostSideBar();
    }

    /**
     * The open button is visible only when the drawer is idle and closed. Otherwise it is
     * INVISIBLE, which keeps its space in the layout.
     */
    @Override
    public void onSideBarStateChanged(boolean open, boolean idle) {
        if (!idle) {
            mOpenSideBar.setVisibility(View.INVISIBLE);
        } else {
            if (open) {
                mOpenSideBar.setVisibility(View.INVISIBLE);
            } else {
                mOpenSideBar.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void setSideBarButtonMargin(int bottomMargin) {
        // The open button's layout params must be RelativeLayout.LayoutParams, or the cast throws
        // ClassCastException. The margin is changed on the existing params object before the base
        // class handles the same value.
        ViewGroup.LayoutParams params = mOpenSideBar.getLayoutParams();
        ((RelativeLayout.LayoutParams)params).bottomMargin = bottomMargin;
        super.setSideBarButtonMargin(bottomMargin);
    }

}
