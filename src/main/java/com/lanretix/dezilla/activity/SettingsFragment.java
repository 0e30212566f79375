/*
 * Settings screen whose log-check and mail entries each open their own screen by swapping the host
 * fragment. onCreateView inflates the layout only once and keeps it in rootView, so later calls
 * return the same view tree after detaching it from its old parent. ButterKnife binds the fields
 * and click handlers on each onCreateView that gets a container, and onDestroyView unbinds them.
 */
package com.lanretix.dezilla.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.lanretix.dezilla.common.LogUtil;
import com.lanretix.povodata.R;

/**
 * Settings画面
 */
public class SettingsFragment extends BaseFragment {
    /**
     * Survives view destruction, so recreating the view returns the same hierarchy and whatever
     * state its views hold.
     */
    private View rootView;
    private Unbinder unbinder;
    @BindView(R.id.layout_main)
    ViewGroup mLayoutMain;

    @BindView(R.id.setting_logcheck)
    View mSetting_LogCheck;

    @BindView(R.id.setting_logcheck_line)
    View mSetting_LogCheck_line;

    @Override
    protected boolean isUpdateEnabled() {
        return false;
    }

    @Override
    protected boolean showsBackButton() {
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @OnClick(R.id.setting_logcheck)
    void onClickSettingLogCheck() {
        LogCheckFragment fragment = new LogCheckFragment();
        // Both entries open their screen through replaceHostFragment with the same pair of flags.
        replaceHostFragment(fragment, true, false);
    }

    @OnClick(R.id.setting_mail)
    void onClickSettingMail() {
        SettingMailFragment fragment = new SettingMailFragment();
        replaceHostFragment(fragment, true, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LogUtil.logDebug("SettingsFragment", "onCreateView: savedInstanceState=" + savedInstanceState);
        // With no container there is nothing to attach to, so nothing is inflated or bound.
        if (container == null) {
            return null;
        }

        // 既存のビューは再利用し、前の親から外す
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        } else {
            // A reused view may still sit in the previous container, and adding a view that
            // already has a parent throws IllegalStateException, so it is detached first.
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }

        // Binding is redone on every call because unbind in onDestroyView nulls the fields and
        // removes the click listeners.
        unbinder = ButterKnife.bind(this, rootView);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The binding's unbind throws IllegalStateException if called twice without a new bind in
        // between.
        unbinder.unbind();
    }

}
