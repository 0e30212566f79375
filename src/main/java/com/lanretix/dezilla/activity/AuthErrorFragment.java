/*
 * Shows an authentication error screen with a title, two messages and two buttons, and sizes text,
 * padding and buttons from DezillaApplication's screen ratios. When hosted by AuthActivity, the
 * buttons call its retry and cancelAndFinish. Otherwise they go to a target fragment that
 * implements Listener, if one was set. Views are bound in onCreateView and released in
 * onDestroyView.
 */
package com.lanretix.dezilla.activity;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.lanretix.dezilla.DezillaApplication;
import com.lanretix.dezilla.common.LogUtil;
import com.lanretix.povodata.R;

public class AuthErrorFragment extends BaseFragment {
    private Unbinder unbinder;

    @BindView(R.id.text_title)
    TextView mTextTitle;

    @BindView(R.id.text_message1)
    TextView mTextMessage1;

    @BindView(R.id.text_message2)
    TextView mTextMessage2;

    @BindView(R.id.button1)
    TextView mButton1;

    @BindView(R.id.button2)
    TextView mButton2;

    public static AuthErrorFragment newInstance() {
        return newInstanceWithTarget(null);
    }

    public static AuthErrorFragment newInstanceWithTarget(BaseFragment targetFragment) {
        AuthErrorFragment fragment = new AuthErrorFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        if (targetFragment != null) {
            // Request code 0; the target is only used to route button clicks.
            fragment.setTargetFragment(targetFragment, 0);
        }

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Clears the host's pending URI when the host is MainActivity.
        clearHostPendingUri();
        // These sizes are already scaled by spRatio, so they are set as SP units.
        int titleSize = DezillaApplication.scaleSp(18);
        int messageSize = DezillaApplication.scaleSp(12);
        mTextTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);
        int normalPadding = DezillaApplication.scale(15);
        int smallPadding = DezillaApplication.scale(3);
        mTextMessage1.setPadding(0, normalPadding, 0, 0);
        mTextMessage2.setPadding(0, normalPadding, 0, 0);
        // Adds smallPadding pixels between lines and keeps the line-height multiplier at 1.
        mTextMessage1.setLineSpacing(smallPadding, 1);
        mTextMessage2.setLineSpacing(smallPadding, 1);
        mTextMessage1.setTextSize(TypedValue.COMPLEX_UNIT_SP, messageSize);
        mTextMessage2.setTextSize(TypedValue.COMPLEX_UNIT_SP, messageSize);
        int buttonSize = DezillaApplication.scaleSp(14);
        mButton1.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonSize);
        mButton2.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonSize);


        // Half units: at ratio 2.25, 380 x 80 becomes 428 x 90 pixels.
        setViewSize(mButton1, 380, 80);
        setViewSize(mButton2, 380, 80);

        // Only the top margin is set, at full ratio: 10 becomes 23 pixels at ratio 2.25.
        setViewMargins(mButton2, 0, 10, 0, 0);
    }

    @OnClick(R.id.button1)
    void onButton1() {
        // The activity is checked first; with no AuthActivity host and no Listener target, the
        // click does nothing.
        if (getActivity() instanceof AuthActivity) {
            ((AuthActivity)getActivity()).retry();
        } else if (getTargetFragment() instanceof Listener) {
            ((Listener)getTargetFragment()).onButton1Clicked();
        }
    }

    @OnClick(R.id.button2)
    void onButton2() {
        if (getActivity() instanceof AuthActivity) {
            ((AuthActivity)getActivity()).cancelAndFinish();
        } else if (getTargetFragment() instanceof Listener) {
            ((Listener)getTargetFragment()).onButton2Clicked();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.logDebug("ErrorFragment", "onCreateView: savedInstanceState=" + savedInstanceState);
        // With no container, no view is inflated.
        if (container == null) {
            return null;
        }

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.fragment_auth_error, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    /**
     * Implemented by a target fragment to get the button clicks when the host is not an
     * AuthActivity.
     */
    public interface Listener {
        void onButton1Clicked();
        void onButton2Clicked();
    }
}
