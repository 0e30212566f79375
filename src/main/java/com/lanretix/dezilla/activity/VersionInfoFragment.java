/*
 * Shows the app version in a text view, formatted through the version_info_version string
 * resource. The screen shows a close button, hides the side bar and turns updates off. Views are
 * bound in onCreateView and unbound in onDestroyView.
 */
package com.lanretix.dezilla.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.lanretix.povodata.R;

/**
 * バージョン情報表示画面
 */
public class VersionInfoFragment extends BaseFragment {

    private Unbinder unbinder;
    @BindView(R.id.text_version)
    TextView mTextVersion;

    @Override
    protected boolean isUpdateEnabled() {
        return false;
    }

    @Override
    protected boolean showsCloseButton() {
        return true;
    }

    @Override
    protected boolean showsSideBar() {
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String version = "17.10.00";
        // バージョンが空でなければ設定
        if (!TextUtils.isEmpty(version)) {
            // getString inserts the version as the resource's format argument.
            String versionString = getString(R.string.version_info_version, version);
            mTextVersion.setText(versionString);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With no container nothing is inflated or bound.
        if (container == null) {
            return null;
        }

        View view = inflater.inflate(R.layout.fragment_version_info, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears mTextVersion; a second unbind without a new bind throws IllegalStateException.
        unbinder.unbind();
    }

}
