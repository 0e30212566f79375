/*
 * Shows a caller-chosen ticket result page in a web view. newInstance packs the page id, an
 * optional response JSON, an optional time and a logout flag into the fragment arguments. The page
 * is loaded only if it has not loaded before. onPageFinished reads those arguments back, gives the
 * response to the web view, adds the main response and the production flag, and renders by the
 * page's key. Page taps are posted to mHandler. Closing or going to the app top returns to main,
 * or with the logout flag set may call logoutHost instead.
 */
package com.lanretix.dezilla.activity.ticket;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanretix.dezilla.activity.MainActivity;
import com.lanretix.dezilla.common.LogUtil;
import com.lanretix.dezilla.http.file.WebPage;
import com.lanretix.dezilla.view.JsLinkWebView;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketResultFragment extends TicketBaseFragment {
    private static final String TAG = "TicketResultFragment";

    private static final String KEY_SCREEN = "key_screen";
    private static final String KEY_RESPONSE = "key_response";
    private static final String KEY_TIME = "key_time";
    private static final String KEY_LOGOUT = "key_logout";

    private Handler mHandler = new Handler();

    /**
     * When the caller passes a bundle, it is reused, so its own entries stay in the arguments next
     * to these keys. A null response or an empty time leaves that key out.
     */
    public static TicketResultFragment newInstance(JsLinkWebView.WEB_PAGE screen, JSONObject response, String time,
            Bundle extra, boolean logout) {
        TicketResultFragment fragment = new TicketResultFragment();
        if (extra == null) {
            extra = new Bundle();
        }
        // The WEB_PAGE enum is stored as a Serializable and cast back wherever it is read.
        extra.putSerializable(KEY_SCREEN, screen);
        if (response != null) {
            // The response is stored as text and parsed again in onPageFinished.
            extra.putString(KEY_RESPONSE, response.toString());
        }
        if (!TextUtils.isEmpty(time)) {
            extra.putString(KEY_TIME, time);
        }
        extra.putBoolean(KEY_LOGOUT, logout);

        fragment.setArguments(extra);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Once the web view has finished loading, it is not loaded again, so onPageFinished does
        // not re-render.
        if (!mJsLinkWebView.isLoadedHtml()) {
            loadWebPage();
        }
    }

    void loadWebPage() {
        if (mJsLinkWebView == null) {
            return;
        }

        // アクションバーを非表示
        getActivity().getActionBar().hide();

        // ブリッジ追加
        mJsLinkWebView.initSettings(new JsLinkWebView.JsInterFace.JsFunction() {
            @Override
            public void onContentsView(String key_name) {
            }

            @Override
            public void onButtonTap(final String command) {
                // Unlike the other screens there is no empty check, and an empty command reaches
                // handleWebCommand. Closing, or navigating to the app top, counts as returning
                // to the menu.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        String[] param = command.split(",");
                        String action = param[0].trim();
                        boolean is_open_menu = false;
                        boolean logout = false;
                        if (getArguments() != null) {
                            // The logout flag is read at tap time and defaults to false when
                            // missing.
                            logout = getArguments().getBoolean(KEY_LOGOUT, false);
                        }
                        if (action.equals("OP-CLOSE")) {
                            is_open_menu = true;
                        } else if (action.equals("OP-SCREEN") && param.length > 1) {
                            String menu = param[1].trim();
                            if (menu.equals(JsLinkWebView.WEB_PAGE.APP_TOP.key)) {
                                is_open_menu = true;
                            }
                        }

                        if (is_open_menu) {
                            // With the logout flag set, the host is updated instead of opening the
                            // menu, but only when the account has at least one ticket.
                            if (logout) {
                                // With no host response, the logout path also just returns to
                                // main.
                                if (getHostResponse() == null) {
                                    returnHostToMain();
                                    return;
                                }

                                // The host is cast to MainActivity. With no account ticket, the
                                // tap does nothing.
                                if (!((MainActivity) getActivity()).hasAccountTicket()) {
                                    return;
                                }

                                logoutHost();
                                return;
                            }

                            returnHostToMain();
                            return;
                        }

                        handleWebCommand(TicketResultFragment.this, command);
                    }
                });
            }

            @Override
            public void onPaymentOfDataCharge(String response_data) {
            }
        });

        // Web更新
        mJsLinkWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                LogUtil.logDebug(TAG, "TicketDialogFragment#onPageFinished url=" + url);
                if (mJsLinkWebView == null) {
                    return;
                }

                try {
                    // The page is marked loaded before rendering, so a later onActivityCreated
                    // will not reload it even if the parse below fails.
                    mJsLinkWebView.setLoadedHtml(true);

                    JsLinkWebView.WEB_PAGE screen = (JsLinkWebView.WEB_PAGE) getArguments().get(KEY_SCREEN);

                    // When no response was passed, setJsonData is skipped and the page renders
                    // from the main response alone.
                    if (getArguments() != null && !TextUtils.isEmpty(getArguments().getString(KEY_RESPONSE))) {
                        String response = getArguments().getString(KEY_RESPONSE);
                        JSONObject response_json = new JSONObject(response);
                        mJsLinkWebView.setJsonData(response_json);
                    }

                    String mainUrl = getHostSelectedLine();
                    mJsLinkWebView.putMainResponse(getHostResponse(), mainUrl);

                    mJsLinkWebView.putProduction();
                    mJsLinkWebView.updateScreenWithId(getActivity(), screen.key);

                } catch (JSONException e) {
                    LogUtil.logErrorWithError(TAG, e.toString(), e.fillInStackTrace());
                    // This returns early, so the progress indicator is not hidden on this path.
                    openHostScreenSimple(2, 3, null, TicketResultFragment.this);
                    return;
                }

                mJsLinkWebView.setProgressVisible(false);
            }
        });

        // The same page id from the arguments picks the URL.
        JsLinkWebView.WEB_PAGE screen = (JsLinkWebView.WEB_PAGE) getArguments().get(KEY_SCREEN);
        String url = WebPage.getWebPageUrl(getActivity(), screen);
        mJsLinkWebView.loadUrl(url);
    }
}
