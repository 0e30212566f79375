/*
 * Shows one error screen, chosen by an integer type stored in the fragment's arguments. The title
 * and message come from string resources, from caller-supplied text, or from error tables kept in
 * preferences. The factories store the type, button type, user data and, optionally, an error
 * kind, response code or custom text; onActivityCreated reads these back once the views are bound,
 * fills and sizes the texts, and sets the main button's label from the button type. A tap on the
 * main button hands the type, button type and user data to the target fragment if it is a
 * Listener, otherwise to an AuthActivity host, and then pops the back stack. The gift button
 * reports result type 4 instead.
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
import com.lanretix.dezilla.common.LogUtil;
import com.lanretix.dezilla.common.PreferenceUtil;
import com.lanretix.dezilla.http.file.ErrorTextFile;
import com.lanretix.dezilla.http.html.UpdateResponse;
import com.lanretix.povodata.R;

import java.util.List;
import java.util.Map;

/**
 * 各種エラー画面
 */
public class ErrorFragment extends BaseFragment {

  @BindView(R.id.text_title)
  TextView mTextTitle;

  @BindView(R.id.text_message)
  TextView mTextMessage;

  @BindView(R.id.button)
  TextView mButton;

  /**
   * Made visible only for type 8 when a button label was chosen; otherwise its visibility is
   * whatever the layout gives.
   */
  @BindView(R.id.button_gift_select)
  TextView mGiftSelectButton;

  /**
   * Set in onCreateView and released in onDestroyView.
   */
  private Unbinder binding;

  /**
   * Reads the table that LaunchFragment stores with PreferenceUtil.setNsError. It takes the list
   * under the error kind, then the first entry whose httpErr equals the response code.
   * TextUtils.equals treats two nulls as equal, so a null code matches an entry with a null
   * httpErr.
   */
  private UpdateResponse.NsErrorInfo findNsErrorInfo(String act, String http) {
    Map<String, List<UpdateResponse.NsErrorInfo>> errors =
            PreferenceUtil.getNsError(getActivity());
    if (errors != null) {
      List<UpdateResponse.NsErrorInfo> list = errors.get(act);
      if (list != null) {
        for (UpdateResponse.NsErrorInfo info : list) {
          if (TextUtils.equals(info.httpErr, http)) {
            return info;
          }
        }
      }
    }
    // Reached when there is no table, no list for the kind, or no matching code; the default
    // carries an empty code with the generic title and message.
    return new UpdateResponse.NsErrorInfo("", getString(R.string.error_title_default),
        getString(R.string.error_message_ns_default));
  }

  @Override
  protected boolean isUpdateEnabled() {
    // Only newInstanceWithMessage writes this flag, so screens built by the other factories report
    // false.
    if (getArguments() != null) {
      return getArguments().getBoolean("extra_need_update_main_html", false);
    }
    return false;
  }

  @Override
  protected boolean handleBackPressed() {
    return true;
  }

  /*
   * Listener
   */
  public interface Listener {

    /**
     * 結果
     *
     * @param type       エラー画面の種類
     * @param resultType 承諾 or エラー画面のボタンタイプ
     * @param userData   continueにするためのユーザデータ
     */
    void onResult(int type, int resultType, Bundle userData);
  }

  /*
   * Life cycle
   */
  public static ErrorFragment newInstanceWithIcon(int type, int buttonType, int iconRes, Bundle
      userData, String errorKind, String responseCode) {
    ErrorFragment fragment = new ErrorFragment();
    Bundle args = new Bundle();
    args.putInt("extra_type", type);
    args.putInt("extra_button_type", buttonType);
    args.putBundle("extra_user_data", userData);
    args.putString("extra_error_kind", errorKind);
    args.putString("extra_response_code", responseCode);
    args.putInt("extra_dezilla_icon", iconRes);

    fragment.setArguments(args);
    return fragment;
  }

  public static ErrorFragment newInstanceWithUserData(int type, int buttonType, Bundle
      userData) {
    ErrorFragment fragment = new ErrorFragment();
    Bundle args = new Bundle();
    args.putInt("extra_type", type);
    args.putInt("extra_button_type", buttonType);
    args.putBundle("extra_user_data", userData);

    fragment.setArguments(args);
    return fragment;
  }

  /**
   * CPSエラーのHTTPエラーコード、結果ステータスを渡す情報付き
   */
  public static ErrorFragment newInstanceWithError(int type, int buttonType, Bundle
      userData, String errorKind, String responseCode) {
    ErrorFragment fragment = new ErrorFragment();
    Bundle args = new Bundle();
    args.putInt("extra_type", type);
    args.putInt("extra_button_type", buttonType);
    args.putBundle("extra_user_data", userData);
    args.putString("extra_error_kind", errorKind);
    args.putString("extra_response_code", responseCode);

    fragment.setArguments(args);
    return fragment;
  }

  /**
   * 独自のエラー文言を渡す情報付き
   */
  public static ErrorFragment newInstanceWithMessage(int type, int buttonType, Bundle
      userData, String title, String message, boolean isUpdateMainHtml) {
    ErrorFragment fragment = new ErrorFragment();
    Bundle args = new Bundle();
    args.putInt("extra_type", type);
    args.putInt("extra_button_type", buttonType);
    args.putBundle("extra_user_data", userData);
    // Read only by type 5; types 7 and 8 read just the message.
    args.putString("extra_title", title);
    args.putString("extra_message", message);
    args.putBoolean("extra_need_update_main_html", isUpdateMainHtml);

    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    clearHostPendingUri();

    // Every factory sets arguments, which the reads below depend on.
    int type = getArguments().getInt("extra_type");

    // Base sizes of 18 sp for the title and 12 sp for the message go through the app's scaling
    // before use.
    int scaleTitleSp = DezillaApplication.scaleSp(18);
    int scaleMessageSp = DezillaApplication.scaleSp(12);

    String title = "";
    String message = "";
    // A value of -1 means no label was chosen, and it leaves the button's layout text and size
    // untouched below.
    int buttonTextRes = -1;
    switch (type) {
      case 1:
        title = getString(R.string.error_title_communication);
        message = getString(R.string.error_message_communication);
        break;
      case 2:
        title = getString(R.string.error_title_system);
        message = getString(R.string.error_message_system);
        break;
      case 3:
        title = getString(R.string.error_title_maintenance);
        message = getString(R.string.error_message_maintenance);
        break;
      case 5:
        // Either value is null if another factory built the fragment; setText then shows empty
        // text.
        title = getArguments().getString("extra_title");
        message = getArguments().getString("extra_message");
        break;
      case 6: {
        // The kind and code are those the factories store, as for types 9 to 11.
        String act = getArguments().getString("extra_error_kind");
        String http = getArguments().getString("extra_response_code");
        String nserr = getArguments().getString("extra_ns_error_code");
        UpdateResponse.NsErrorInfo nsErrorInfo = findNsErrorInfo(act, http);
        title = nsErrorInfo.title;
        // When an NS code is present it is appended in parentheses, so message "Failed" with code
        // "E12" gives "Failed(E12)".
        if (TextUtils.isEmpty(nserr)) {
          message = nsErrorInfo.message;
        } else {
          message = nsErrorInfo.message + "(" + nserr + ")";
        }
      }
      break;
      case 7:
        // Types 7 and 8 hide the title view entirely and show only the caller's message.
        mTextTitle.setVisibility(View.GONE);
        message = getArguments().getString("extra_message");
        break;
      case 8:
        mTextTitle.setVisibility(View.GONE);
        message = getArguments().getString("extra_message");
        break;
      case 9: {
        String act = getArguments().getString("extra_error_kind");
        String http = getArguments().getString("extra_response_code");
        // Filtered by the HttpError category. Title and message fall back to resources one at a
        // time, so a stored title can appear with the default message.
        ErrorTextFile.ErrorInfo errorInfo = PreferenceUtil.findErrorInfo(getActivity(), act, http,
            "HttpError");
        if (errorInfo == null || TextUtils.isEmpty(errorInfo.title)) {
          title = getString(R.string.error_cps_http_title);
        } else {
          title = errorInfo.title;
        }

        if (errorInfo == null || TextUtils.isEmpty(errorInfo.message)) {
          message = getString(R.string.error_cps_http_message);
        } else {
          message = errorInfo.message;
        }
      }
      break;
      case 10: {
        String act = getArguments().getString("extra_error_kind");
        String http = getArguments().getString("extra_response_code");
        // Same as type 9, but with the ResultError category and its own defaults.
        ErrorTextFile.ErrorInfo errorInfo = PreferenceUtil.findErrorInfo(getActivity(), act, http,
            "ResultError");
        if (errorInfo == null || TextUtils.isEmpty(errorInfo.title)) {
          title = getString(R.string.error_cps_result_title);
        } else {
          title = errorInfo.title;
        }

        if (errorInfo == null || TextUtils.isEmpty(errorInfo.message)) {
          message = getString(R.string.error_cps_result_message);
        } else {
          message = errorInfo.message;
        }
      }
      break;
      case 11: {
        String act = getArguments().getString("extra_error_kind");
        String http = getArguments().getString("extra_response_code");
        ErrorTextFile.ErrorInfo errorInfo = PreferenceUtil.findErrorInfo(getActivity(), act, http,
            "HttpError");
        // Unlike types 9 and 10, a found entry is used even when its parts are empty, and those
        // parts stay empty; only a missing entry gives the default title with an empty message.
        if (errorInfo != null) {
          String errorTitle = "";
          if (!TextUtils.isEmpty(errorInfo.title)) {
            errorTitle = errorInfo.title;
          }
          String errorMessage = "";
          if (!TextUtils.isEmpty(errorInfo.message)) {
            errorMessage = errorInfo.message;
          }
          title = errorTitle;
          message = errorMessage;
        } else {
          title = getString(R.string.error_title_default);
          message = "";
        }
      }
      break;
      default:
        // Unknown types, including 4, leave the screen as inflated: no text, size or button label
        // is applied.
        return;
    }

    // Stored text may hold the two characters backslash and n, which become a real line break, so
    // "A", backslash, n, "B" shows as two lines. The empty check also keeps a null away from
    // replace.
    if(!TextUtils.isEmpty(title)){
      title = title.replace("\\n", "\n");
    }
    if(!TextUtils.isEmpty(message)){
      message = message.replace("\\n", "\n");
    }
    mTextTitle.setText(title);
    mTextTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaleTitleSp);

    mTextMessage.setText(message);
    // The message gets a scaled top padding of 15 and 3 extra line spacing, with the spacing
    // multiplier kept at 1.
    int messagePaddingTop = DezillaApplication.scale(15);
    int lineSpacingExtra = DezillaApplication.scale(3);
    mTextMessage.setPadding(0, messagePaddingTop, 0, 0);
    mTextMessage.setLineSpacing(lineSpacingExtra, 1.0f);
    mTextMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaleMessageSp);

    int buttonType = getArguments().getInt("extra_button_type");
    // Button types 5 and 6 share the back label; type 4 and any other value keep buttonTextRes at
    // -1.
    switch (buttonType) {
      case 1:
        buttonTextRes = R.string.error_button_retry;
        break;
      case 2:
        buttonTextRes = R.string.error_button_app_finish;
        break;
      case 3:
        buttonTextRes = R.string.error_button_back_main;
        break;
      case 5:
      case 6:
        buttonTextRes = R.string.error_button_back;
        break;
      default:
        break;
    }

    if (buttonTextRes != -1) {

      // The button text is 9 sp before scaling, with 10 above and below and 30 on each side.
      int scaleButtonSp = DezillaApplication.scaleSp(9);
      int paddingTop = DezillaApplication.scale(10);
      int paddingBottom = DezillaApplication.scale(10);
      int paddingRight = DezillaApplication.scale(30);

      mButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaleButtonSp);
      mButton.setText(buttonTextRes);
      mButton.setPadding(paddingRight, paddingTop, paddingRight, paddingBottom);

      // Type 8 greys the main button and reveals the gift button with 16 on each side, but only if
      // a label was chosen above.
      if (type == 8) {
        mButton.setBackgroundResource(R.drawable.popup_button_grey_selector);
        mGiftSelectButton.setVisibility(View.VISIBLE);

        mGiftSelectButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaleButtonSp);
        paddingRight = DezillaApplication.scale(16);
        mGiftSelectButton.setPadding(paddingRight, paddingTop, paddingRight, paddingBottom);
      }

    }

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
      savedInstanceState) {
    LogUtil.logDebug("ErrorFragment", "onCreateView: savedInstanceState=" + savedInstanceState);

    // Without a container, nothing is inflated or bound.
    if (container == null) {
      return null;
    }

    View view = inflater.inflate(R.layout.fragment_error, container, false);
    binding = ButterKnife.bind(this, view);
    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Clears the bound fields and click listeners when the view goes away.
    binding.unbind();
  }

  /*
   * Events
   */
  @OnClick(R.id.button_gift_select)
  void onGiftButton() {
    // Reports result type 4 with a new empty Bundle instead of the stored user data, and leaves
    // the back stack as it is.
    if (getTargetFragment() instanceof Listener) {
      int type = getArguments().getInt("extra_type");
      Bundle userData = new Bundle();
      ((Listener) getTargetFragment()).onResult(type, 4, userData);
    }
  }

  /*
   * Events
   */
  @OnClick(R.id.button)
  void onProcessButton() {
    getArguments().getInt("extra_button_type");
    // A target fragment that is a Listener takes precedence over an AuthActivity host. If neither
    // applies, nothing is reported, but the screen is still popped.
    if (getTargetFragment() instanceof Listener) {
      int type = getArguments().getInt("extra_type");
      int resultType = getArguments().getInt("extra_button_type");
      Bundle userData = getArguments().getBundle("extra_user_data");
      ((Listener) getTargetFragment()).onResult(type, resultType, userData);
    } else if (getActivity() instanceof AuthActivity) {
      int buttonType = getArguments().getInt("extra_button_type");
      Bundle userData = getArguments().getBundle("extra_user_data");
      ((AuthActivity) getActivity()).onErrorAction(buttonType, userData);
    }

    if (getFragmentManager() != null) {
      // The pop runs after the callback, so the handler still sees this screen on the stack;
      // popBackStackImmediate performs the pop at once rather than scheduling it.
      getFragmentManager().popBackStackImmediate();
    }
  }

}
