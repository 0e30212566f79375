/*
 * Shows the ticket usage history page in a web view and fills it with data from the ticket API.
 * loadWebPage hides the action bar, installs the JS bridge and a WebViewClient, then loads the
 * history page URL. Each finished page load calls requestTicketHistory, which sends a
 * GetTicketHistoryRequest for the host's line number. On success it writes the history JSON,
 * timestamp, duplicate info and main response into the web view and re-renders by page id. Page
 * taps run on mHandler, and onResult lets a retry flow re-run the fetch under the name
 * "getHistory".
 */
package com.lanretix.dezilla.activity.ticket;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanretix.dezilla.common.LogUtil;
import com.lanretix.dezilla.common.PreferenceUtil;
import com.lanretix.dezilla.http.file.WebPage;
import com.lanretix.dezilla.http.ticket.BaseResponse;
import com.lanretix.dezilla.http.ticket.ErrorResponse;
import com.lanretix.dezilla.http.ticket.GetTicketHistoryRequest;
import com.lanretix.dezilla.http.ticket.TicketApiManager;
import com.lanretix.dezilla.view.JsLinkWebView;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketHistoryFragment extends TicketBaseFragment {
    private static final String TAG = "TicketHistoryFragment";

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment;
     * bridge taps are posted through it so their commands run there.
     */
    private Handler mHandler = new Handler();

    public static TicketHistoryFragment newInstance() {
        TicketHistoryFragment fragment = new TicketHistoryFragment();
        return fragment;
    }

    @Override
    public void onResult(int requestCode, int resultCode, Bundle extra) {
        // resultCode 1 re-runs the request named by EXTRA_FUNCTION_NAME. A missing name reads as
        // empty and goes to the base class.
        if (resultCode == 1) {
            // "getHistory" is the same name requestTicketHistory gives checkNetwork, so a retry
            // started from a network failure comes back to this case.
            String name = extra.getString("EXTRA_FUNCTION_NAME", "");
            switch (name) {
                case "getHistory":
                    requestTicketHistory();
                    break;
                default:
                    super.onResult(requestCode, resultCode, extra);
                    break;
            }
        } else {
            super.onResult(requestCode, resultCode, extra);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // There is no isLoadedHtml check here, so each onActivityCreated reloads the page, and its
        // onPageFinished fetches the history again.
        loadWebPage();
    }

    public void loadWebPage() {
        // Without a web view, none of the setup runs: no bridge, no client and no page load.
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
                // Empty commands are dropped before anything is posted.
                if (TextUtils.isEmpty(command)) {
                    return;
                }

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only the first comma-separated field picks the action, so " OP-UPDATE
                        // ,x" gives action "OP-UPDATE"; the default case still passes the whole
                        // command on.
                        String[] param = command.split(",");
                        String action = param[0].trim();

                        switch (action) {
                        case "OP-CLOSE":
                            goHostBack();
                            break;

                        case "OP-UPDATE":
                            requestTicketHistory();
                            break;

                        default:
                            handleWebCommand(TicketHistoryFragment.this, command);
                            break;
                        }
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
                LogUtil.logDebug(TAG, "TicketHistoryFragment#onPageFinished url=" + url);

                if (mJsLinkWebView == null) {
                    return;
                }

                // The fetch is chained to page load, so history is pushed only into a finished
                // page, and every finished navigation fetches it again.
                mJsLinkWebView.setLoadedHtml(true);
                requestTicketHistory();
            }
        });

        String url = WebPage.getWebPageUrl(getActivity(), JsLinkWebView.WEB_PAGE.TICKET_HISTORY);
        mJsLinkWebView.loadUrl(url);
    }

    /**
     * Fetches the history for the selected line and renders it into the page. Returns
     * silently without a web view, while another request is running, or with no phone number.
     */
    public void requestTicketHistory() {
        if (mJsLinkWebView == null) {
            return;
        }

        // A failed network check stops here; the name and this fragment are handed over so
        // onResult can retry later.
        if (!checkNetwork("getHistory", this)) {
            return;
        }

        // The progress indicator is shown before the phone number check. An empty title hides it
        // again and returns.
        mJsLinkWebView.setProgressVisible(true);

        final String phoneNumber = getHostLineNumberDigits();
        if (TextUtils.isEmpty(phoneNumber)) {
            mJsLinkWebView.setProgressVisible(false);
            return;
        }

        final GetTicketHistoryRequest request = new GetTicketHistoryRequest(phoneNumber);
        TicketApiManager.getInstance().sendRequest(getActivity(), request, new TicketApiManager.Listener() {
            @Override
            public void onSuccess(BaseResponse response) {

                // The reply may arrive after the fragment has left its activity; it is then
                // dropped.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                if (mJsLinkWebView == null) {
                    return;
                }

                // The line number is read again on return, and if it became empty while the
                // request ran, the response is not shown.
                if (TextUtils.isEmpty(getHostLineNumberDigits())) {
                    return;
                }

                try {
                    // The response JSON is parsed from its text into a new object before it is
                    // stored in the web view.
                    JSONObject history = new JSONObject(response.json.toString());

                    mJsLinkWebView.putJsonObject(JsLinkWebView.KEY_NAME.TICKET_HISTORY.key, history);
                    mJsLinkWebView.putString(JsLinkWebView.KEY_NAME.FSC_TIMESTAMP.key, response.message);
                    mJsLinkWebView.putBase64String(JsLinkWebView.KEY_NAME.DUPLICATE_INFO.key,
                            PreferenceUtil.getDuplicateVersionResponseXml(getActivity()));
                    mJsLinkWebView.putProduction();
                    String hostSelectedLine = getHostSelectedLine();
                    mJsLinkWebView.putMainResponse(getHostResponse(), hostSelectedLine);
                    // Every key is put before this call, which renders the history page from them.
                    mJsLinkWebView.updateScreenWithId(getActivity(), JsLinkWebView.WEB_PAGE.TICKET_HISTORY.key);

                } catch (JSONException e) {
                    LogUtil.logErrorWithError(TAG, e.toString(), e.fillInStackTrace());
                    // The numeric arguments go to the host unchanged. Control then falls through
                    // to hide the progress indicator.
                    openHostScreenSimple(2, 2, null, TicketHistoryFragment.this);
                }

                // Reached both after rendering and after a parse failure.
                mJsLinkWebView.setProgressVisible(false);
            }

            @Override
            public void onError(ErrorResponse err) {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                if (mJsLinkWebView == null) {
                    return;
                }

                LogUtil.logDebug(TAG, "getTicketHistory#onFailed" + err);

                // The error goes to the shared handler together with the page's error list key.
                handleTicketError(0, null, TicketHistoryFragment.this, "viewTicketUsageHistoryErrs", err);
            }
        });
    }
}
