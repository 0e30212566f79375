/*
 * Runs the ticket top screen: a web page that shows the user's ticket info and a paged catalog.
 * After the page loads, reloadTicketTop shows progress and calls requestUserInfo, which refreshes
 * the ticket user through the host and stores ticketInfo. It then calls requestCatalog, which
 * stores page 1 in ticketData, and renderTicketTop pushes both, along with the timestamp, main
 * response, duplicate info and production flag, into the web view. Later pages come from
 * "TS-SCROLL" taps through requestCatalogPage, which pushes a single page without touching
 * ticketData. onResult restarts either request by the name it gave checkNetwork.
 */
package com.lanretix.dezilla.activity.ticket;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanretix.dezilla.activity.MainActivity;
import com.lanretix.dezilla.common.LogUtil;
import com.lanretix.dezilla.common.NetworkUtils;
import com.lanretix.dezilla.common.PreferenceUtil;
import com.lanretix.dezilla.http.file.WebPage;
import com.lanretix.dezilla.http.ticket.BaseResponse;
import com.lanretix.dezilla.http.ticket.ErrorResponse;
import com.lanretix.dezilla.http.ticket.GetTicketCatalogRequest;
import com.lanretix.dezilla.http.ticket.TicketApiManager;
import com.lanretix.dezilla.view.JsLinkWebView;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketTopFragment extends TicketBaseFragment {
    private static final String TAG = "TicketTopFragment";

    /**
     * Bridge taps are posted through this handler so they run on the looper of the thread that
     * created the fragment.
     */
    private Handler mHandler = new Handler();

    public static TicketTopFragment newInstance() {
        TicketTopFragment fragment = new TicketTopFragment();
        return fragment;
    }

    @Override
    public void onResult(int requestCode, int resultCode, Bundle extra) {
        // resultCode 1 re-runs the step named by EXTRA_FUNCTION_NAME. A missing name reads as empty
        // and goes to the base class.
        if (resultCode == 1) {
            String name = extra.getString("EXTRA_FUNCTION_NAME", "");
            switch (name) {
                // "getUsrInfo" and "getCatalog" match the names requestUserInfo and requestCatalog
                // pass to checkNetwork.
                case "getUsrInfo":
                    requestUserInfo();
                    break;
                case "getCatalog":
                    requestCatalog();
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

        // A web view that has already loaded just has its progress hidden, and no data is fetched
        // again.
        if (!mJsLinkWebView.isLoadedHtml()) {
            loadWebPage();
        } else {
            mJsLinkWebView.setProgressVisible(false);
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
                // Empty commands are ignored.
                if (TextUtils.isEmpty(command)) {
                    return;
                }

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        String[] param = command.split(",");
                        String action = param[0].trim();

                        switch (action) {
                        case "OP-CLOSE":
                            goHostBack();
                            break;

                        case "OP-UPDATE":
                            // The host activity is cast to MainActivity so its ticket user can be
                            // reset before the full reload chain runs again.
                            MainActivity activity = (MainActivity) getActivity();
                            activity.resetTicketUser();
                            reloadTicketTop();
                            break;

                        case "TS-HISTORY":
                            replaceHostFragment(TicketHistoryFragment.newInstance(), true, false);
                            break;

                        case "TS-SCROLL":
                            // 指定ページのカタログを取得
                            if (param.length > 1) {
                                try {
                                    int pageNo = Integer.valueOf(param[1].trim());
                                    requestCatalogPage(pageNo, false);
                                } catch (Exception e) {
                                    // Nothing to do.
                                }
                            }
                            break;

                        default:
                            // The full command string, not just the action, goes to the shared
                            // handler.
                            handleWebCommand(TicketTopFragment.this, command);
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
                LogUtil.logDebug(TAG, "TicketTopFragment#onPageFinished url=" + url);

                if (mJsLinkWebView == null) {
                    return;
                }

                mJsLinkWebView.setLoadedHtml(true);
                // Every finished page load starts the whole chain again: user info, then catalog
                // page 1, then render.
                reloadTicketTop();
            }

            // Every navigation inside this web view is handed to an external ACTION_VIEW activity
            // and never loaded in place. If no activity can handle the URL, nothing opens.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // Nothing to do.
                }
                return true;
            }
        });

        String url = WebPage.getWebPageUrl(getActivity(), JsLinkWebView.WEB_PAGE.TICKET_TOP);
        mJsLinkWebView.loadUrl(url);
    }

    /**
     * The progress shown here is hidden later by requestCatalog or renderTicketTop on their
     * success and empty-number paths.
     */
    void reloadTicketTop() {
        if (mJsLinkWebView == null) {
            return;
        }
        mJsLinkWebView.setProgressVisible(true);

        // ユーザー情報取得
        requestUserInfo();
    }

    //
    // チケットユーザー情報リクエスト
    //

    void requestUserInfo() {
        // A failed network check stops the whole chain, so the catalog is not requested either.
        if (!checkNetwork("getUsrInfo", this)) {
            return;
        }

        refreshHostTicketUser(false, new AfterAction() {
            @Override
            public void onSuccess(BaseResponse response) {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                // A null response or null JSON leaves ticketInfo at its earlier value, but the
                // catalog is still requested.
                if (response != null && response.json != null) {
                    try {
                        // チケットユーザー情報保存
                        ticketInfo = new JSONObject(response.json.toString());
                    } catch (JSONException e) {
                        // After a parse failure, control still goes on to requestCatalog.
                        LogUtil.logErrorWithError(TAG, e.toString(), e.fillInStackTrace());
                        openHostScreenSimple(2, 2, null, TicketTopFragment.this);
                    }
                }

                // カタログ最新情報を取得
                requestCatalog();
            }

            @Override
            public void onError(BaseResponse response) {

                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                // Only the failure response is passed on, cast to ErrorResponse, with the summary
                // error list key.
                ErrorResponse err = (ErrorResponse) response;
                handleTicketError(0, null, TicketTopFragment.this, "viewTicketSummaryErrs", err);
            }
        });
    }

    //
    // チケットカタログリクエスト
    //

    void requestCatalog() {
        // This always fetches page 1; other pages go through requestCatalogPage.
        LogUtil.logDebug(TAG, "getCatalog page=1");

        if (!checkNetwork("getCatalog", this)) {
            return;
        }

        final String phoneNumber = getHostLineNumberDigits();
        if (TextUtils.isEmpty(phoneNumber)) {
            // An empty line number ends the chain, so the progress shown by reloadTicketTop is
            // hidden here.
            if (mJsLinkWebView != null) {
                mJsLinkWebView.setProgressVisible(false);
            }
            return;
        }

        final GetTicketCatalogRequest request = new GetTicketCatalogRequest(phoneNumber, 1);
        TicketApiManager.getInstance().sendRequest(getActivity(), request, new TicketApiManager.Listener() {
            @Override
            public void onSuccess(BaseResponse response) {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                try {
                    // ticketData is replaced before rendering, and response.message becomes the
                    // timestamp shown on the page.
                    ticketData = new JSONObject(response.json.toString());
                    renderTicketTop(response.message);
                } catch (JSONException e) {
                    LogUtil.logErrorWithError(TAG, e.toString(), e.fillInStackTrace());
                    openHostScreenSimple(2, 2, null, TicketTopFragment.this);
                }

                // renderTicketTop already hides progress; this second call also covers the
                // parse-failure path.
                if (mJsLinkWebView != null) {
                    mJsLinkWebView.setProgressVisible(false);
                }
            }

            @Override
            public void onError(ErrorResponse err) {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                LogUtil.logDebug(TAG, "getTicketCategory#onFailed:" + err);
                // カタログをクリア
                ticketData = null;

                handleTicketError(0, null, TicketTopFragment.this, "searchTicketCatalogErrs", err);
            }
        });
    }

    /**
     * Loads one catalog page without the checkNetwork gate. An unavailable network or an empty
     * phone number returns silently.
     */
    void requestCatalogPage(final int pageNo, boolean progressVisible) {
        // Unlike requestCatalog, no progress is hidden on these early returns, because the
        // TS-SCROLL path never shows any.
        if (mJsLinkWebView == null) {
            return;
        }

        // 未接続チェック
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            return;
        }

        final String phoneNumber = getHostLineNumberDigits();
        if (TextUtils.isEmpty(phoneNumber)) {
            return;
        }

        // TS-SCROLL passes false, but progress is still hidden at the end of both callbacks.
        if (progressVisible) {
            mJsLinkWebView.setProgressVisible(true);
        }

        final GetTicketCatalogRequest request = new GetTicketCatalogRequest(phoneNumber, pageNo);
        TicketApiManager.getInstance().sendRequest(getActivity(), request, new TicketApiManager.Listener() {
            @Override
            public void onSuccess(BaseResponse response) {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                if (mJsLinkWebView == null) {
                    return;
                }

                try {
                    // Passes this page's catalog and response.message, the FSC timestamp.
                    mJsLinkWebView.putTicketCatalog(new JSONObject(response.json.toString()), pageNo, false);

                    String mainUrl = getHostSelectedLine();
                    mJsLinkWebView.putMainResponse(getHostResponse(), mainUrl);

                    mJsLinkWebView.putString(JsLinkWebView.KEY_NAME.FSC_TIMESTAMP.key, response.message);

                    mJsLinkWebView.updateScreenWithId(getActivity(), JsLinkWebView.WEB_PAGE.TICKET_TOP.key);

                } catch (JSONException e) {
                    LogUtil.logErrorWithError(TAG, e.toString(), e.fillInStackTrace());
                }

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

                try {
                    mJsLinkWebView.putTicketCatalog(null, pageNo, true);

                    // A null error leaves the timestamp null.
                    String fscTimeString = err != null ? err.message : null;
                    mJsLinkWebView.putString(JsLinkWebView.KEY_NAME.FSC_TIMESTAMP.key, fscTimeString);

                    mJsLinkWebView.updateScreenWithId(getActivity(), JsLinkWebView.WEB_PAGE.TICKET_TOP.key);
                } catch (JSONException e) {
                    LogUtil.logErrorWithError(TAG, e.toString(), e.fillInStackTrace());
                }

                mJsLinkWebView.setProgressVisible(false);
            }
        });
    }

    /**
     * The page-1 catalog and user info are read from the fields the two requests set, so this must
     * run after them.
     */
    void renderTicketTop(String time) {
        if (mJsLinkWebView == null) {
            return;
        }

        if (TextUtils.isEmpty(getHostLineNumberDigits())) {
            return;
        }

        try {
            mJsLinkWebView.setTicketUserInfo(ticketInfo);

            // A null catalog goes in with the third flag set to true, the same as onError in
            // requestCatalogPage.
            mJsLinkWebView.putTicketCatalog(ticketData, 1, ticketData == null);

            mJsLinkWebView.putString(JsLinkWebView.KEY_NAME.FSC_TIMESTAMP.key, time);

            String mainUrl = getHostSelectedLine();
            mJsLinkWebView.putMainResponse(getHostResponse(), mainUrl);

            mJsLinkWebView
                    .putBase64String(JsLinkWebView.KEY_NAME.DUPLICATE_INFO.key, PreferenceUtil.getDuplicateVersionResponseXml(getActivity()));

            mJsLinkWebView.putProduction();
            // Unlike the updateScreenWithId calls elsewhere, this also passes a flag and the value
            // consumeHostPendingPath returns for the ticket URI.
            mJsLinkWebView.updateScreen(getActivity(), JsLinkWebView.WEB_PAGE.TICKET_TOP.key, true, consumeHostPendingPath("povodata://ticket"));

        } catch (JSONException e) {
            LogUtil.logErrorWithError(TAG, e.toString(), e.fillInStackTrace());
            // On a JSON failure the host screen opens, and progress is still hidden below.
            openHostScreenSimple(2, 2, null, TicketTopFragment.this);
        }

        mJsLinkWebView.setProgressVisible(false);
    }
}
