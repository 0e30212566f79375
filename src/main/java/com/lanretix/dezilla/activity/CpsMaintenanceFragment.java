/*
 * Shows a maintenance screen whose title and message come from stored error info, with text sizes
 * and paddings taken from the application's scaling helpers. The single button, and the back key
 * through handleBackPressed, report the same error action. That action goes either to a target
 * fragment implementing ErrorFragment.Listener or to a hosting AuthActivity. Views are bound in
 * onCreateView and released in onDestroyView.
 */
package com.lanretix.dezilla.activity;

import android.os.Bundle;
import android.text.TextUtils;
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
import com.lanretix.dezilla.common.PreferenceUtil;
import com.lanretix.dezilla.http.file.ErrorTextFile;
import com.lanretix.povodata.R;

public class CpsMaintenanceFragment extends BaseFragment {

    @BindView(R.id.text_title)
    TextView mTextTitle;
    @BindView(R.id.text_message)
    TextView mTextMessage;
    @BindView(R.id.button)
    TextView mButton;

    private Unbinder unbinder;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs before any view setup, each time the hosting activity is created.
        clearHostPendingUri();

        // title
        int textSize = DezillaApplication.scaleSp(18);
        mTextTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        // message
        int vertical = DezillaApplication.scale(15);
        mTextMessage.setPadding(0, vertical, 0, 0);
        int lineSpace = DezillaApplication.scale(3);
        mTextMessage.setLineSpacing(lineSpace, 1.0f);
        textSize = DezillaApplication.scaleSp(12);
        mTextMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        // button
        int paddingTop = DezillaApplication.scale(10);
        int paddingBottom = DezillaApplication.scale(10);
        int paddingLeftRight = DezillaApplication.scale(30);
        mButton.setPadding(paddingLeftRight, paddingTop, paddingLeftRight,
                paddingBottom);
        textSize = DezillaApplication.scaleSp(9);
        mButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        String title = null;
        String message = null;
        // Looks up the entry under the "mainHtmlErrs", "maintenance" and "ResultError" keys; a
        // null result leaves both title and message null.
        ErrorTextFile.ErrorInfo errorInfo = PreferenceUtil.findErrorInfo(getActivity(),
                "mainHtmlErrs", "maintenance",
                "ResultError");
        if (errorInfo != null) {
            title = errorInfo.title;
            message = errorInfo.message;
        }

        // Empty or missing values keep the layout's own text. The replace turns the two characters
        // backslash and n into a real line break, so a stored "A\nB" shows as two lines.
        if (!TextUtils.isEmpty(title)) {
            title = title.replace("\\n", "\n");
            mTextTitle.setText(title);
        }
        if (!TextUtils.isEmpty(message)) {
            message = message.replace("\\n", "\n");
            mTextMessage.setText(message);
        }
    }

    @Override
    protected boolean isUpdateEnabled() {
        return false;
    }

    @OnClick(R.id.button)
    void onButton() {
        // The target fragment takes precedence. The listener receives 10 and 2 with null data, and
        // an AuthActivity host receives 2 with null. With neither, the click does nothing.
        if (getTargetFragment() instanceof ErrorFragment.Listener) {
            ((ErrorFragment.Listener) getTargetFragment()).onResult(
                    10,
                    2,
                    null);
        } else if (getActivity() instanceof AuthActivity) {
            ((AuthActivity) getActivity()).onErrorAction(
                    2, null);
        }
    }

    @Override
    protected boolean handleBackPressed() {
        // Back performs exactly what the button does, including nothing when neither receiver is
        // present, yet still returns true.
        onButton();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without a container nothing is inflated and unbinder stays unset.
        if (container == null) {
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_maintenance, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the view references that onCreateView bound.
        unbinder.unbind();
    }
}
