/*
 * Runs the ticket flows of a web-view screen. Page commands reach handleWebCommand, which calls
 * useTicket or issueTicket; these send requests through TicketApiManager and turn each reply into
 * a result page with openTicketResult or an error screen with handleTicketError. Both calls first
 * go through checkNetworkAndQueue: when offline, the call is packed into a Bundle and the host
 * screen is opened with code 1, and onResult later replays it on the fragment's handler. A
 * successful start from the payment web view leads to runDelayedStart, which waits, refreshes the
 * ticket user and checks the ticket's status. The flows call applyHostState(true) before their
 * work and mostly call it with false on exit; callbacks return early once the activity is gone or
 * finishing.
 */
package com.lanretix.dezilla.activity.ticket;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.lanretix.dezilla.activity.AuthErrorFragment;
import com.lanretix.dezilla.activity.BaseFragment;
import com.lanretix.dezilla.activity.ErrorFragment;
import com.lanretix.dezilla.activity.MainActivity;
import com.lanretix.dezilla.activity.WebViewFragment;
import com.lanretix.dezilla.common.LogUtil;
import com.lanretix.dezilla.common.NetworkUtils;
import com.lanretix.dezilla.common.PreferenceUtil;
import com.lanretix.dezilla.http.kompas.VersionResponse;
import com.lanretix.dezilla.http.ticket.BaseResponse;
import com.lanretix.dezilla.http.ticket.ErrorResponse;
import com.lanretix.dezilla.http.ticket.IssueTicketRequest;
import com.lanretix.dezilla.http.ticket.IssueTicketResponse;
import com.lanretix.dezilla.http.ticket.StartTicketUseRequest;
import com.lanretix.dezilla.http.ticket.TicketApiManager;
import com.lanretix.dezilla.view.JsLinkWebView;
import com.lanretix.povodata.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles both kinds of error screen through ErrorFragment.Listener and
 * AuthErrorFragment.Listener. onResult maps the result code of a screen opened through
 * openHostScreenSimple or openHostScreenFull to one navigation step.
 */
public class TicketBaseFragment extends BaseFragment implements ErrorFragment.Listener, AuthErrorFragment.Listener {
    /**
     * Callback pair passed to refreshHostTicketUser; onError receives a response that is cast to
     * ErrorResponse.
     */
    public interface AfterAction {
        /**
         * In runDelayedStart, the json and message of this response fill the start page.
         */
        void onSuccess(BaseResponse response);
        void onError(BaseResponse response);
    }

    static final String TAG = "TicketBaseFragment";
    /**
     * Kept across view re-creation, so onCreateView reuses the inflated tree instead of inflating
     * again. It is detached from its old parent first.
     */
    private ViewGroup rootView = null;
    /**
     * Set on every onCreateView and released in onDestroyView, which sets mJsLinkWebView back to
     * null.
     */
    private Unbinder unbinder = null;
    /**
     * Created when the fragment is constructed, so it posts to that thread's looper; onResult
     * uses it to replay a queued call.
     */
    private final Handler handler = new Handler();

    /**
     * Filled by ButterKnife from R.id.web_view and set to null on unbind. This is why callbacks
     * check it for null before using it.
     */
    @BindView(R.id.web_view)
    public JsLinkWebView mJsLinkWebView;

    public JSONObject ticketInfo;
    public JSONObject ticketData;

    @Override
    protected boolean handleBackPressed() {
        // While the web view is bound, back is handed to the page through sendPushedKey and
        // reported as handled. Otherwise the base class decides.
        if (mJsLinkWebView != null) {
            mJsLinkWebView.sendPushedKey();
            return true;
        }
        return super.handleBackPressed();
    }

    @Override
    protected boolean isActionBarVisible() {
        return false;
    }

    /**
     * Queues only the function name. onResult case 1 replays only useTicket and issueTicket, so
     * any other name queued here is dropped on replay.
     */
    boolean checkNetwork(String functionName, BaseFragment calledFrom) {
        return checkNetworkAndQueue(functionName, null, null, null, calledFrom);
    }

    /**
     * Returns true when connected. When offline it packs the call into a Bundle, opens the host
     * screen with code 1 and returns false; onResult case 1 later replays the call from that
     * Bundle. Empty arrays are left out, so on replay they read back as null.
     */
    boolean checkNetworkAndQueue(String functionName, String[] stringArray, int[] intArray, boolean[] booleanArray, BaseFragment calledFrom) {
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            Bundle bundle = new Bundle();
            // These keys must match the ones onResult reads back. Renaming either side stops the
            // replay.
            bundle.putString("EXTRA_FUNCTION_NAME", functionName);
            if (stringArray != null && stringArray.length > 0) {
                bundle.putStringArray("EXTRA_PARAM_STRING", stringArray);
            }
            if (intArray != null && intArray.length > 0) {
                bundle.putIntArray("EXTRA_PARAM_INT", intArray);
            }
            if (booleanArray != null && booleanArray.length > 0) {
                bundle.putBooleanArray("EXTRA_PARAM_BOOLEAN", booleanArray);
            }

            // The bundle goes with the screen opened here and comes back to onResult, where case 1
            // reads it.
            openHostScreenSimple(1, 1, bundle, calledFrom);
            return false;
        }
        return true;
    }

    /**
     * Hides the webviewframe view and sets host state. After a delay it refreshes the ticket user
     * and routes on the ticket's status: status 0602 opens the start page with the refreshed user
     * data under TICKET_USER_INFO. An empty or any other status opens the error page with dialog
     * code TI0002.
     */
    public void runDelayedStart(final String ticketId) {
        // Requires the host activity to be a MainActivity, since the result is cast to that type.
        View view = ((MainActivity) getActivity()).findViewById(R.id.webviewframe);
        view.setVisibility(View.INVISIBLE);

        applyHostState(true);

        VersionResponse v = PreferenceUtil.getDuplicateVersionResponse(getActivity());
        // ticketPaymentWait is read as whole seconds, so "3" gives 1000 * 3 = 3000 ms. A missing,
        // empty or non-numeric value keeps the 1000 ms default, because the parse failure is
        // swallowed.
        long delay = 1000;
        if (v != null && !TextUtils.isEmpty(v.ticketPaymentWait)) {
            try {
                delay = 1000 * Long.parseLong(v.ticketPaymentWait);
            } catch (Exception ignored) {
            }
        }

        // This Handler is created on the calling thread, so the runnable runs on that thread's
        // looper after delay ms.
        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        refreshHostTicketUser(true, new AfterAction() {
                            @Override
                            public void onSuccess(BaseResponse baseResponse) {
                                String phoneNumber = getHostLineNumberDigits();
                                // With no line number the spinner state set above is cleared.
                                if (TextUtils.isEmpty(phoneNumber)) {
                                    applyHostState(false);
                                    return;
                                }

                                // Reads this ticket's status for the line number from the
                                // refreshed data.
                                String ticketStatus = getHostTicketValue(phoneNumber, ticketId);
                                // Leaves the current screen before a result page is opened in
                                // either branch.
                                goHostBack();

                                try {
                                    // Only the exact value 0602 counts as started. Null, empty or
                                    // any other value opens the error page with the response
                                    // message.
                                    if (TextUtils.isEmpty(ticketStatus) || !ticketStatus.equals("0602")) {
                                        openTicketResult(JsLinkWebView.WEB_PAGE.TICKET_ERROR, JsLinkWebView.buildErrorDialogJson("TI0002", null, null), baseResponse.message, false);

                                    } else {
                                        JSONObject data = JsLinkWebView.buildTicketIdJson(null, null, ticketId, null);
                                        // Reparses the reply's string form, so data holds its own
                                        // JSONObject rather than the response's object.
                                        JSONObject jsonResponse = new JSONObject(baseResponse.json.toString());
                                        data.put(JsLinkWebView.KEY_NAME.TICKET_USER_INFO.key, jsonResponse);
                                        openTicketResult(JsLinkWebView.WEB_PAGE.TICKET_START, data, baseResponse.message, false);
                                    }

                                } catch (JSONException err) {
                                    LogUtil.logErrorWithError(TAG, err.toString(), err.fillInStackTrace());
                                    // A JSON failure falls back to the code-2 screen with no
                                    // bundle.
                                    openHostScreenSimple(2, 2, null, TicketBaseFragment.this);
                                }
                                // Cleared after both branches, including the JSON failure.
                                applyHostState(false);
                            }

                            @Override
                            public void onError(BaseResponse baseResponse) {
                                // Once the view has been unbound, the error is dropped and the
                                // host state is left as it is.
                                if (mJsLinkWebView == null) {
                                    return;
                                }
                                goHostBack();
                                handleTicketError(0, null, TicketBaseFragment.this, "viewTicketSummaryErrs", (ErrorResponse) baseResponse);
                                applyHostState(false);
                            }
                        });
                    }
                },

                delay);
    }

    /**
     * Issues a ticket for a catalog id, a tariff id and an optional location control id. With
     * isUseTicket set, the new ticket id goes straight into useTicket. Otherwise the issued page
     * opens with the reply JSON under TICKET_ISSUED.
     */
    public void issueTicket(final String ticketCatalogId, final String ticketCatalogTariffId, final String locationControlId, final boolean isUseTicket) {
        // The three strings and the flag are queued in this order; onResult reads them back by
        // the same index.
        if (checkNetworkAndQueue("issueTicket", new String[]{ticketCatalogId, ticketCatalogTariffId, locationControlId}, null, new boolean[] {isUseTicket}, this) == false) {
            return;
        }
        applyHostState(true);
        String phoneNumber = getHostLineNumberDigits();
        // If the title is empty, the spinner state set on the line above is cleared again.
        if (TextUtils.isEmpty(phoneNumber)) {
            applyHostState(false);
            return;
        }
        LogUtil.logDebug(TAG, "issueTicket : ticketCatalogId=" + ticketCatalogId + " ticketCatalogTariffId=" + ticketCatalogTariffId + " locationControlId=" + locationControlId + " Request use ticket=" + isUseTicket);
        // locationControlId is null when the call comes from TS-STORETICKET and set when it comes
        // from TS-GPSISSUED.
        IssueTicketRequest request = new IssueTicketRequest(phoneNumber, ticketCatalogId, ticketCatalogTariffId, locationControlId);
        TicketApiManager.getInstance().sendRequest(getActivity(), request,
                new TicketApiManager.Listener() {
                    @Override
                    public void onError(ErrorResponse error) {
                        // Replies can arrive after the activity has gone. They are then dropped
                        // without clearing the host state.
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                        if (mJsLinkWebView != null) {
                            mJsLinkWebView.setProgressVisible(false);
                        }
                        handleTicketError(0, null, TicketBaseFragment.this, "issueTicketErrs", error);
                        applyHostState(false);
                    }

                    @Override
                    public void onSuccess(BaseResponse successData) {
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                        // A null reply, or one of another response type, is passed to
                        // handleTicketError with no ErrorResponse.
                        if (successData == null || (successData instanceof IssueTicketResponse) == false) {
                            // レスポンスエラー
                            handleTicketError(0, null, TicketBaseFragment.this, "issueTicketErrs", null);
                            applyHostState(false);
                            return;
                        }
                        String ticketId = ((IssueTicketResponse) successData).ticketId;
                        if (isUseTicket) {
                            // チケット使用へ
                            useTicket(ticketId);
                        } else {
                            try {
                                JSONObject issuedData = JsLinkWebView.buildTicketIdJson(null, null, ticketId, null);
                                JSONObject jsonResponse = new JSONObject(successData.json.toString());
                                issuedData.put(JsLinkWebView.KEY_NAME.TICKET_ISSUED.key, jsonResponse);
                                openTicketResult(JsLinkWebView.WEB_PAGE.TICKET_ISSUED, issuedData, successData.message, false);
                            } catch (JSONException e) {
                                openHostScreenSimple(2, 2, null, TicketBaseFragment.this);
                                LogUtil.logErrorWithError(TAG, e.toString(), e.fillInStackTrace());
                            }
                            // Reached after both the issued page and the JSON fallback.
                            applyHostState(false);
                        }
                    }
                }
        );
    }

    /**
     * Parses a comma-separated command from the page. The first field picks the action and the
     * later fields are its arguments, each trimmed; an argument that is missing makes the command
     * do nothing. For example, "TS-STORETICKET, 12, 34" calls issueTicket("12", "34", null, true).
     */
    public void handleWebCommand(final BaseFragment handlerFragment, String command) {

        // コマンド解析
        if (TextUtils.isEmpty(command)) {
            return;
        }
        String[] arr = command.split(",");
        String cmd = arr[0].trim();

        // SB commands are checked before the switch, so no switch case can start with SB.
        if (cmd.startsWith("SB")) {
            try {
                // Takes the number after a three-character prefix: "SB_7" gives substring(3) =
                // "7", so onElementClick(7) is called. Any parse or cast failure is logged and
                // ignored.
                int sb = Integer.parseInt(cmd.substring(3));
                MainActivity main = (MainActivity) getActivity();
                main.onElementClick(sb);
            } catch (Exception err) {
                LogUtil.logDebug(TAG, err.toString());
                return;
            }
        }
        else {

            switch(cmd) {
                case "TS-MYTICKET":
                    if (arr.length > 1){
                        useTicket(arr[1].trim());
                    }
                    break;
                case "TS-STORETICKET":
                    if (arr.length > 2) {
                        issueTicket(arr[1].trim(), arr[2].trim(), null, true);
                    }
                    break;
                case "TS-GPSISSUED":
                    if (arr.length > 3) {
                        issueTicket(arr[1].trim(), arr[2].trim(), arr[3].trim(), true);
                    }
                    break;
                case "OP-SCREEN":
                    if (arr.length < 2) {
                        return;
                    }

                    String screenName = arr[1].trim();
                    // Only APP_TOP and TICKET_TOP are acted on. Any other screen name does
                    // nothing.
                    if (screenName.equals(JsLinkWebView.WEB_PAGE.APP_TOP.key)) {
                        returnHostToMain();
                    }
                    else if (screenName.equals(JsLinkWebView.WEB_PAGE.TICKET_TOP.key)) {
                        pushHostFragment(TicketTopFragment.newInstance(), true);
                    }
                    break;
                case "OP-CLOSE":
                    goHostBack();
                    break;
                case "OP-ERROR":
                    if (arr.length < 2) {
                        return;
                    }
                    String errCode = arr[1].trim();
                    if (TextUtils.isEmpty(errCode)) {
                        // With this fallback, the message reads エラーコード（UE000000）. "OP-ERROR, E12"
                        // gives エラーコード（E12）.
                        errCode = "UE000000";
                    }
                    String msg = String.format("エラーコード（%s）", errCode);

                    // Passes handlerFragment as the caller. The other screens opened in this class
                    // pass this fragment instead.
                    openHostScreenFull(5, 3, null, handlerFragment, getString(R.string.error_title_default), msg, false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Starts using a ticket. The reply takes one of three paths: a redirect to a payment page, an
     * error, or a direct success that opens the start page with the reply under TICKET_START.
     */
    public void useTicket(final String ticketId) {
        if (checkNetworkAndQueue("useTicket", new String[] {ticketId}, null, null, this) == false) {
            return;
        }
        final String phoneNumber = getHostLineNumberDigits();
        // With no line number this returns before setting the host state, whereas issueTicket sets
        // it and then clears it.
        if (TextUtils.isEmpty(phoneNumber)) {
            return;
        }

        applyHostState(true);

        StartTicketUseRequest request = new StartTicketUseRequest(phoneNumber, ticketId);
        TicketApiManager.getInstance().sendRequest(getActivity(), request,
                new TicketApiManager.RedirectListener() {
                    @Override
                    public void onRedirect(String url) {
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                        LogUtil.logDebug(TAG, "useTicket#onRedirect:" + url);
                        // The payment page reports back through this listener. A failure goes back
                        // and opens an error screen titled error_title_ticket; a success runs
                        // runDelayedStart to confirm the start after the wait.
                        openHostWebViewWithListener(url, R.string.title_ticket_payment, new WebViewFragment.WebViewStartTicketUseListener() {
                            @Override
                            public void onStartTicketUseError(String xResultCode, String transactionId) {
                                LogUtil.logDebug(TAG, "useTicket#onFailtStartTicketUse");
                                if (getActivity() == null || getActivity().isFinishing()) {
                                    return;
                                }
                                goHostBack();
                                openHostScreenFull(5, 3, null, TicketBaseFragment.this, getString(R.string.error_title_ticket), null, true);
                            }

                            @Override
                            public void onStartTicketUseSuccess(String xResultCode, String transactionId) {
                                LogUtil.logDebug(TAG, "useTicket#onSuccessStartTicketUse");
                                if (getActivity() == null || getActivity().isFinishing()) {
                                    return;
                                }
                                // runDelayedStart sets the same state again and clears it once its
                                // refresh callback finishes.
                                applyHostState(true);
                                runDelayedStart(ticketId);
                            }
                        });
                        // Cleared as soon as the payment page is opened. The listener above sets
                        // it again only on success.
                        applyHostState(false);
                    }

                    @Override
                    public void onError(ErrorResponse err) {
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                        LogUtil.logDebug(TAG, "useTicket#onFailed:" + err);
                        applyHostState(false);
                        if (mJsLinkWebView != null) {
                            mJsLinkWebView.setProgressVisible(false);
                        }
                        // Code 543 is turned into an option-join result page built from a fixed
                        // result JSON, with err.message stored as the timestamp field. When the
                        // line number is empty, nothing is shown.
                        if (err != null && err.getCode() == 543) {
                            String phoneNumber = getHostLineNumberDigits();
                            if (!TextUtils.isEmpty(phoneNumber)) {
                                try {
                                    String resultJsonStr = "{\"ticketOpEntSecessRcepResEntity\":{\"prcRsl\":\"0\"}}";
                                    JSONObject resultJson = new JSONObject(resultJsonStr);
                                    JSONObject optionResult = JsLinkWebView.buildTicketOptionConfirmJson("join");
                                    optionResult.put(JsLinkWebView.KEY_NAME.TICKET_OPTION_RECEPTION_RESULT.key, resultJson);
                                    optionResult.put(JsLinkWebView.KEY_NAME.FACE_TIMESTAMP.key, err.message);

                                    openTicketResult(JsLinkWebView.WEB_PAGE.TICKET_OPTION_RESULT, optionResult, err.message, false);
                                } catch (JSONException e) {
                                    LogUtil.logError(TAG, e.toString());
                                }
                                return;
                            }
                        } else {
                            handleTicketError(0, null, TicketBaseFragment.this, "startTicketUseErrs", err);
                        }
                    }

                    @Override
                    public void onSuccess(BaseResponse complete) {
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                        LogUtil.logDebug(TAG, "useTicket#onComplete:" + complete);
                        String phoneNumber = getHostLineNumberDigits();
                        if (!TextUtils.isEmpty(phoneNumber)) {
                            applyHostState(false);

                            try {
                                // Unlike runDelayedStart, this page data holds only the reply
                                // under TICKET_START, with no ticket id.
                                JSONObject data = new JSONObject();
                                JSONObject jsonResponse = new JSONObject(complete.json.toString());
                                data.put(JsLinkWebView.KEY_NAME.TICKET_START.key, jsonResponse);
                                openTicketResult(JsLinkWebView.WEB_PAGE.TICKET_START, data, complete.message, false);

                            } catch (JSONException err) {
                                LogUtil.logErrorWithError(TAG, err.toString(), err.fillInStackTrace());
                                openHostScreenSimple(2, 2, null, TicketBaseFragment.this);
                            }
                            MainActivity main = (MainActivity) getActivity();
                            // Resets the ticket user on MainActivity only after a direct
                            // successful start, and only when the line number is not empty.
                            main.resetTicketUser();
                        }
                    }
                }
        );
    }

    /**
     * Both button callbacks come from the error screens this class listens to.
     */
    @Override
    public void onButton1Clicked() {
        startHostAuth(false, false, true);
    }

    @Override
    public void onButton2Clicked() {
        finishHost();
    }

    @Override
    public void onResult(int requestCode, int resultCode, final Bundle bundle) {
        // Only resultCode is read; requestCode is ignored. Codes without a case do nothing.
        switch(resultCode) {
            case 2:
                getActivity().finish();
                break;
            case 5:
                goHostBack();
                break;
            case 3:
                returnHostToMain();
                break;
            case 6:
                pushHostFragment(TicketTopFragment.newInstance(), true);
                break;
            case 1:
                // retry the call that was queued while the network was unavailable
                handler.post(new Runnable() {
                    public void run() {
                        String funcName = bundle.getString("EXTRA_FUNCTION_NAME", "");
                        String[] stringArray = bundle.getStringArray("EXTRA_PARAM_STRING");
                        bundle.getIntArray("EXTRA_PARAM_INT");
                        boolean[] booleanArray = bundle.getBooleanArray("EXTRA_PARAM_BOOLEAN");
                        // funcName is empty when the key is missing, so no case matches.
                        switch (funcName) {
                            case "useTicket":
                                if (stringArray != null && stringArray.length >= 1) {
                                    useTicket(stringArray[0]);
                                }
                                break;
                            case "issueTicket":
                                // A queued TS-STORETICKET call carries null as its third string,
                                // and it replays as null.
                                if (stringArray != null && stringArray.length >= 3 && booleanArray != null && booleanArray.length >= 1) {
                                    issueTicket(stringArray[0], stringArray[1], stringArray[2], booleanArray[0]);
                                }
                                break;
                        }
                    }
                });
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            // Inflated with no parent, so the same tree can be returned and attached again later.
            rootView = (ViewGroup) inflater.inflate(R.layout.fragment_jslinkweb, null, false);
        } else {
            if (rootView.getParent() != null) {
                ((ViewGroup)rootView.getParent()).removeView(rootView);
            }
        }
        // Binds again on every call, including reuse, so mJsLinkWebView is set again after
        // onDestroyView cleared it.
        unbinder = ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears mJsLinkWebView through the binding, so later callbacks see null.
        unbinder.unbind();
    }
}
