/*
 * Drives app start: it shows a progress view and fetches the update XML. Depending on maintenance
 * state, network availability, the response and the user's choice in an update dialog, it ends in
 * a maintenance screen, an error screen, an update link, auto-login or the logout screen. A
 * successful response is saved to preferences by applyUpdateResponse before handleVersionCheck,
 * tryAutoLogin and navigateAfterStart choose the next step. The fragment registers itself as
 * listener of each error screen it opens, and onResult then refetches, retries login or finishes
 * the activity. Callbacks that arrive later first check that the activity exists and is not
 * finishing.
 */
package com.lanretix.dezilla.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.lanretix.dezilla.common.CpsMaintenanceUtil;
import com.lanretix.dezilla.common.LogUtil;
import com.lanretix.dezilla.common.NetworkUtils;
import com.lanretix.dezilla.common.PreferenceUtil;
import com.lanretix.dezilla.http.base.JsoupHelper;
import com.lanretix.dezilla.http.html.UpdateResponse;
import com.lanretix.povodata.R;

import org.jsoup.nodes.Document;

/**
 * 起動
 */
public class LaunchFragment extends BaseFragment implements ErrorFragment.Listener {

  /**
   * Made visible when the activity is created; nothing in this class hides it again.
   */
  @BindView(R.id.progress)
  View mProgressView;

  private Unbinder binding;

  /**
   * With the auto-login argument set, only the loading state is changed and retry is ignored.
   * Otherwise retry starts the host's authentication, and no retry opens the logout screen.
   */
  private void navigateAfterStart(boolean continueAutoLogin, boolean retry) {
    // The flag comes from newInstance; a missing arguments bundle counts as false.
    if (getArguments() != null && getArguments().getBoolean("extra_auto_login", false)) {
      // 自動ログイン
      startHostAuthWithUpdate(continueAutoLogin);
      return;
    }

    // 指定なし
    if (retry) {
      // Only tryAutoLogin passes retry as true.
      startHostAuth(false, false, false);
    } else {
      // ログイン画面に遷移
      showHostFragmentType(MainActivity.FRAGMENT_TYPE.LOGOUT, false);
    }
  }

  /**
   * 自動ログイン
   */
  private boolean tryAutoLogin() {
    // When the stored login flag is set, navigation runs with both arguments true; returning false
    // leaves navigation to the caller.
    boolean auto = PreferenceUtil.isLogin2(getActivity());
    if (auto) {
      navigateAfterStart(true, true);
      return true;
    }
    return false;
  }

  /**
   * isPlanChanged runs at most once: the recursive call passes checked=true, so it goes straight on
   * to auto-login and navigation.
   */
  private void handleVersionCheck(UpdateResponse response, boolean checked) {
    boolean handled = false;
    if (!checked) {
      // Every caller in this class passes checked as false, so the plan check runs once per
      // response.
      handled = response.isPlanChanged(getActivity());
    }

    if (handled) {
      handleVersionCheck(response, true);
      return;
    }

    if (tryAutoLogin()) {
      return;
    }

    navigateAfterStart(false, false);
  }

  /**
   * 更新XMLのリクエスト
   */
  private void requestUpdateXml() {
    // メンテナンス中のときは専用画面
    if (CpsMaintenanceUtil.wasMaintenanceDoneToday(getActivity())) {
      LogUtil.logInfo("LaunchFragment", "Log check: Update XML : show maintenance in " +
          "maintenance time.");
      showHostCpsMaintenance(this);
      return;
    }

    if (!NetworkUtils.isNetworkAvailable(getActivity())) {
      // ネットワークに接続していない場合
      Bundle args = new Bundle();
      // Passed to the error screen as user data, so onResult can tell this retry apart and fetch
      // again.
      args.putBoolean("extra_is_version_check", true);
      openHostScreenSimple(1, 1, args, this);
      return;
    }

    LogUtil.logInfo("LaunchFragment", "Log check: Update XML: request update XML.");
    // The listener may run after the fragment has left its activity, which is why both callbacks
    // check the activity first.
    JsoupHelper.getInstance().fetchDocument(getActivity().getApplicationContext(),
        "https://updates.example/app/update_android.xml", new JsoupHelper.Listener() {
      @Override
      public void onFailure(String serverDate, String statusCode) {
        if (getActivity() == null || getActivity().isFinishing()) {
          return;
        }
        // エラーが発生した場合
        openHostScreenSimple(2, 2, null, LaunchFragment.this);
      }

      @Override
      public void onSuccess(String url, Document document, String serverDate) {
        if (getActivity() == null || getActivity().isFinishing()) {
          return;
        }

        // レスポンス受信
        UpdateResponse response = new UpdateResponse(document);

        LogUtil.logInfo("LaunchFragment", "Log check: Update XML: obtain response.");

        if (response.maintenance || response.sorry) {
          // メンテナンス or 障害の場合
          LogUtil.logInfo("LaunchFragment", "Log check: Update XML: show maintenance. " +
              "maintenance=" + response.maintenance + ", sorry=" + response.sorry);
          showHostCpsMaintenance(LaunchFragment.this);
          // Saved after the maintenance screen is opened; requestUpdateXml reads it on the next
          // start.
          CpsMaintenanceUtil.saveMaintenanceTime(getActivity());
          return;
        }

        // When the dialog is shown, saving the response waits for the user's answer.
        if (response.shouldShowUpdate(getActivity(), false)) {
          // アクションが設定されている場合はアラート表示
          showUpdateDialog(response);
          return;
        }

        applyUpdateResponse(response, false);
      }
    });
  }

  /**
   * インスタンス生成
   */
  static LaunchFragment newInstance(boolean autoLogin) {
    LaunchFragment fragment = new LaunchFragment();
    Bundle args = new Bundle();
    args.putBoolean("extra_auto_login", autoLogin);
    fragment.setArguments(args);
    return fragment;
  }

  private void applyUpdateResponse(UpdateResponse response, boolean checked) {
    // The limit is the current time plus the response's interval; for example, 3,600,000 ms added
    // at time T gives T + 3,600,000.
    long time = System.currentTimeMillis() + response.getTimeMillis();
    PreferenceUtil.setUpdateXmlLimitTime(getActivity(), time);
    PreferenceUtil.setUpdateXmlUrlRecommend(getActivity(), response.getUrlRecommend());
    PreferenceUtil.setUpdateXmlChargeCap(getActivity(), response.getChargeCap());
    PreferenceUtil.setUpdateXmlMainRefreshTime(getActivity(), response.getMainRefreshTime());
    PreferenceUtil.setUpdateXmlLatestVersionCode(getActivity(), response.getLatestVersionCode());

    response.savePreferences(getActivity(), false);

    // This NS error table is what ErrorFragment.findNsErrorInfo reads back by action and HTTP
    // code.
    PreferenceUtil.setNsError(getActivity(), response.nsvErrorsByAction);

    handleVersionCheck(response, checked);
  }

  private void showUpdateDialog(final UpdateResponse response) {
    // A forced update has no cancel button and never goes on to login: a failed or missing link
    // opens error screen 2 instead.
    final boolean forceUpdate = response.hasForceRange(false);

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setCancelable(false)
            .setIcon(R.drawable.icon)
            .setTitle(R.string.app_name)
            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                if (getActivity() == null || getActivity().isFinishing()) {
                  return;
                }

                String url = response.getUrl(false);

                if (!TextUtils.isEmpty(url)) {
                  // If the browser opens the link, the activity finishes; otherwise a selective
                  // update carries on as if it were cancelled.
                  if (launchHostBrowser(url)) {
                    getActivity().finish();
                  } else if (forceUpdate) {
                    openHostScreenSimple(2, 2, null, LaunchFragment.this);
                  } else {
                    // 今回は強制更新以外
                    applyUpdateResponse(response, false);
                  }
                } else {
                  if (forceUpdate) {
                    openHostScreenSimple(2, 2, null, LaunchFragment.this);
                  } else {
                    // 今回は強制更新以外
                    applyUpdateResponse(response, false);
                  }
                }

              }
            });
    if (forceUpdate) {
      // 強制更新
      builder.setMessage(response.forceMessage);
    } else {
      // 選択更新
      PreferenceUtil.setUpdateXmlLastId(getActivity(), response.versionId);
      builder.setMessage(response.selectiveMessage);
      builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          if (getActivity() == null || getActivity().isFinishing()) {
            return;
          }
          applyUpdateResponse(response, false);
        }
      });
    }
    // Because setCancelable(false) was set above, the dialog closes only through its buttons.
    showHostAlert(builder.create());
  }

  /*
   * ResultListener
   */
  @Override
  public void onResult(int type, int resultType, Bundle userData) {
    // Type 1 with the version-check flag refetches the XML; type 1 without it retries login and
    // falls back to navigation without auto-login. Every other type finishes the activity.
    if (type == 1) {
      // ネットワークエラーの再試行結果
      if (userData.getBoolean("extra_is_version_check")) {
        // ネットワークに接続していない場合
        requestUpdateXml();
        return;
      } else {
        if (tryAutoLogin()) {
          return;
        }
        navigateAfterStart(false, false);
      }
    } else {
      // それ以外はアプリ終了
      getActivity().finish();
    }
  }

  /*
   * Life cycle
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The fetch starts only after the views are bound and the progress view is shown.
    mProgressView.setVisibility(View.VISIBLE);
    requestUpdateXml();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
      savedInstanceState) {
    LogUtil.logDebug("LaunchFragment", "onCreateView: savedInstanceState=" + savedInstanceState);

    if (container == null) {
      return null;
    }

    View view = inflater.inflate(R.layout.fragment_launch, container, false);
    binding = ButterKnife.bind(this, view);
    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Clears the progress view reference bound in onCreateView.
    binding.unbind();
  }
}
