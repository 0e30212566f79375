/*
 * Shows the data-charge screen in a JsLinkWebView and runs its purchase flow. On start it fetches
 * the remaining capacity with a cookie and then the charge plan over CPS. renderWebPage pushes the
 * host response, plan, capacity, stored charge info and duplicate info into the page, but only
 * after the HTML has loaded and the plan has arrived. Button taps and payment JSON from the page
 * are posted to the main thread and routed to reload, navigation, cancel or payment. The shared
 * busy flag is set while a request runs: back presses are swallowed and onPageFinished shows
 * progress instead of rendering. When offline, the flow opens an error screen whose onResult
 * callback can replay the interrupted step by name.
 */
package com.lanretix.dezilla.activity

import android.app.DialogFragment
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

import com.google.gson.Gson
import com.lanretix.dezilla.common.CommonConstant
import com.lanretix.dezilla.common.CookieUtils
import com.lanretix.dezilla.common.LogUtil
import com.lanretix.dezilla.common.NetworkUtils
import com.lanretix.dezilla.common.PreferenceUtil
import com.lanretix.dezilla.common.SchemeUtil
import com.lanretix.dezilla.databinding.FragmentJslinkwebBinding
import com.lanretix.dezilla.dialog.LineSelectDialogFragment
import com.lanretix.dezilla.dialog.MailRegisterDialogFragment
import com.lanretix.dezilla.http.base.JsoupHelper
import com.lanretix.dezilla.http.cps.ChargeExcecCancelRequest
import com.lanretix.dezilla.http.cps.ChargeGetPlanRequest
import com.lanretix.dezilla.http.cps.ChargeGetPlanResponse
import com.lanretix.dezilla.http.cps.ChargeRedirectPaymentRequest
import com.lanretix.dezilla.http.cps.CpsErrorResponse
import com.lanretix.dezilla.http.cps.CpsResponse
import com.lanretix.dezilla.http.file.WebPage
import com.lanretix.dezilla.http.html.RemainCapacityResponse
import com.lanretix.dezilla.view.JsLinkWebView
import com.lanretix.dezilla.view.JsLinkWebView.DataChargePaymentInfo
import com.lanretix.dezilla.view.JsLinkWebView.KEY_NAME
import com.lanretix.dezilla.view.JsLinkWebView.WEB_PAGE
import com.lanretix.povodata.R

import org.json.JSONException
import org.jsoup.helper.StringUtil
import org.jsoup.nodes.Document

/**
 * Callbacks from error screens (onResult), the line picker (onLineSelected) and the mail dialog
 * (onMailRegistered and the click callbacks) all arrive in this fragment.
 */
class ChargeCapacityFragment : BaseFragment(), ErrorFragment.Listener,
        LineSelectDialogFragment.OnSelectListener,
        MailRegisterDialogFragment.OnClickListener {
    /**
     * Kept across onCreateView calls together with rootView, so a page that has already loaded can
     * be re-bound instead of loaded again.
     */
    private var webView: JsLinkWebView? = null
    /**
     * True while a capacity, plan, cancel or cancel-then-pay request runs. handleBackPressed
     * swallows back presses and onPageFinished holds off rendering while it is set.
     */
    private var busy = false

    /**
     * Mail address entered in the mail dialog. Once it is non-empty, composePaymentRequest skips
     * the mail step and sendRedirectPayment sends it through requestAddress.
     */
    private var address: String? = null
    /**
     * Latest plan response. Its token pays for non-reserved charges and its document is pushed
     * into the page. While it is null, onPageFinished shows progress instead of rendering.
     */
    private var chargePlan: ChargeGetPlanResponse? = null
    /**
     * Set only by a successful capacity fetch. A failed fetch keeps the previous value, which is
     * null on first load, and renderWebPage passes it to setKurikoshi unchanged.
     */
    private var remainCapacity: RemainCapacityResponse? = null
    /**
     * Both dialogs are kept so onBeforeReplace can dismiss them and composePaymentRequest can
     * avoid showing the mail dialog twice.
     */
    private var mailDialog: MailRegisterDialogFragment? = null
    private var lineDialog: DialogFragment? = null

    /**
     * Scheme read from the arguments in onActivityCreated; it is cleared when an existing view is
     * re-bound.
     */
    private var scheme: String? = null

    private var binding: FragmentJslinkwebBinding? = null
    private var rootView: View? = null
    /**
     * True only when the layout was freshly inflated. renderWebPage does nothing while it is
     * false, so a re-bound page keeps the content it already shows.
     */
    private var firstLoad = true

    fun getWebView(): JsLinkWebView? {
        return webView
    }

    /**
     * Returns the address from the mail dialog, or an empty string when none has been entered.
     */
    private val requestAddress: String
        get()  {
            var address: String = address ?: ""
            if (address.isNotEmpty()) {
                return address
            }
            return ""
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        LogUtil.logDebug(TAG, "onCreateView: savedInstanceState=$savedInstanceState")
        // Reuse path, taken only when an earlier root view exists and its page has finished
        // loading HTML. The old hierarchy is re-bound, the pending scheme dropped and firstLoad
        // cleared, so no data is pushed again.
        if (rootView != null && webView != null && webView!!.isLoadedHtml) {
            binding = FragmentJslinkwebBinding.bind(rootView!!)
            scheme = null
            firstLoad = false
            webView = binding!!.webView
        } else {
            // Fresh path: a new layout is inflated, and setupWebView configures the page and
            // starts loading the charge top URL.
            binding = FragmentJslinkwebBinding.inflate(inflater, container, false)
            firstLoad = true
            rootView = binding!!.root

            webView = binding!!.webView
            setupWebView()
        }
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Only the binding is released; rootView and webView stay so the next onCreateView can
        // reuse them.
        binding = null
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The scheme from newInstance is consumed once by overwriting the argument with null, so a
        // recreated activity does not act on it again. A scheme with a source opens the line
        // picker, whose selection triggers the reload; any other scheme, or none, reloads the
        // charge top directly.
        scheme = arguments?.getString(KEY_CHARGE_SCHEME)
        if (!scheme.isNullOrEmpty()) {
            arguments?.putString(KEY_CHARGE_SCHEME, null)
        	if (SchemeUtil.isChargeUrlWithSource(scheme)) {
				showLineSelectDialog(scheme)
        	} else {
	            reloadScreen(WEB_PAGE.DATA_CHARGE_TOP.key, false)
			}
        } else {
        	reloadScreen(WEB_PAGE.DATA_CHARGE_TOP.key, false)
        }
    }

    override fun isActionBarVisible(): Boolean {
        return false
    }

    override fun getHostTitleId(): Int {
        return R.string.date_chage_title
    }

    /**
     * While busy the press is consumed and nothing else happens. Otherwise it is forwarded to the
     * page through sendPushedKey and also consumed, so super handles it only when there is no web
     * view.
     */
    override fun handleBackPressed(): Boolean {
        if (busy) {
            return true
        } else if (webView != null) {
            webView!!.sendPushedKey()
            return true
        }

        return super.handleBackPressed()
    }

    /**
     * WebView初期設定
     */
    private fun setupWebView() {
        // JS用インターフェース
        webView?.initSettings(object: JsLinkWebView.JsInterFace.JsFunction {
            override fun onContentsView(buttonId: String) {}

            // buttonId is a comma-separated command followed by optional arguments. split drops
            // trailing empty pieces, so "OP-CLOSE," yields just ["OP-CLOSE"]. The work is posted
            // to mainHandler so fragment and view calls run on the main thread.
            override fun onButtonTap(buttonId: String?) {
                if (buttonId.isNullOrEmpty()) {
                    return
                }
                mainHandler.post {
                    val arrays = buttonId.split(",").dropLastWhile { it.isEmpty() }.toTypedArray()
                    val command = arrays[0].trim { it <= ' ' }
                    // An "SB" command carries a numeric element id after its first three
                    // characters; for example "SB_12" gives 12. A non-numeric id or a host that is
                    // not MainActivity throws, and the exception is only logged.
                    if (command.startsWith("SB")) {
                        try {
                            val selectId = command.substring(3).toInt()
                            val mainActivity = activity as MainActivity
                            mainActivity.onElementClick(selectId)
                        } catch (e: Exception) {
                            LogUtil.logDebug(TAG, e.toString())
                        }
                        return@post
                    }

                    when (command) {
                        "OP-UPDATE" -> reloadScreen(WEB_PAGE.DATA_CHARGE_TOP.key, true)
                        "OP-CLOSE" -> goHostBack()
                        "OP-SCREEN" -> {
                            // OP-SCREEN needs a second field naming the target page; a missing or
                            // unrecognised id does nothing.
                            if (arrays.size >= 2) {
                                val screenId = arrays[1].trim { it <= ' ' }
                                when (screenId) {
                                    WEB_PAGE.APP_TOP.key -> returnHostToMain()
                                    WEB_PAGE.DATA_CHARGE_TOP.key -> popHostBackStackTo("CHARGE", false)
                                    WEB_PAGE.DATA_HISTORY.key -> {
                                        openDataDiary()
                                    }
                                }
                            }
                        }

                        "DC-CANCEL" -> cancelReservedDataCharge()
                    }
                }
            }

            // Payment JSON from the page is handed to composePaymentRequest on the main thread.
            override fun onPaymentOfDataCharge(requestJson: String?) {
            	mainHandler.post {
					LogUtil.logDebug(TAG, "paymentOfDataCharge: $requestJson")
	            	composePaymentRequest(requestJson)
				}
            }
        })

        webView?.setWebViewClient(object: WebViewClient() {
            // Marks the HTML as loaded. If a request is still running or no plan has arrived yet,
            // progress stays visible and requestChargePlan renders later; otherwise the plan is
            // already present and the page is rendered now. With renderWebPage's isLoadedHtml
            // check, rendering is done by whichever of page load and plan arrival happens second.
            override fun onPageFinished(view: WebView, url: String?) {
                LogUtil.logDebug(TAG, "ChargeCapacityFragment#onPageFinished url=$url")
                if (webView != null) {
                    webView!!.isLoadedHtml = true

                    if (busy || chargePlan == null) {
                        applyHostState(false)
                        if (webView != null) {
                            webView!!.setProgressVisible(true)
                        }
                    } else {
                        renderWebPage(WEB_PAGE.DATA_CHARGE_TOP.key, false)
                    }
                }
            }
        })
        // The page starts loading here, in parallel with the capacity and plan requests that
        // onActivityCreated starts.
        val url = WebPage.getWebPageUrl(activity, WEB_PAGE.DATA_CHARGE_TOP)
        webView?.loadUrl(url)
    }

    /**
     * Runs only on a freshly inflated view whose HTML has loaded. Data is pushed in a fixed order
     * before updateScreen switches to screenId. A JSONException from any push opens an error
     * screen, and progress is hidden on both outcomes.
     */
    fun renderWebPage(screenId: String?, isUpdate: Boolean) {
        if (firstLoad && webView != null && webView!!.isLoadedHtml) {
            try {
                val hostTel = hostSelectedLine
                webView?.putMainResponse(hostResponse, hostTel)

                val chargePlanDoc = chargePlan?.document.toString()
                webView?.setGetPlan(chargePlanDoc)

                webView?.setKurikoshi(remainCapacity)

                syncChargeInfo(hostTel)

                val duplicateVersionResponseXml = PreferenceUtil.getDuplicateVersionResponseXml(activity)
                webView?.putBase64String(KEY_NAME.DUPLICATE_INFO.key, duplicateVersionResponseXml)

                // The production flag is sent only on a first render, not on OP-UPDATE reloads.
                if (!isUpdate) {
                    webView?.putProduction()
                }
                webView?.putBoolean(KEY_NAME.CHARGE_SHOW_MENU.key, true)
                webView?.updateScreen(activity, screenId, true, consumeHostPendingPath(if (WEB_PAGE.DATA_CHARGE_TOP.key == screenId) "povodata://charge" else null))

            } catch (e: JSONException) {
                LogUtil.logErrorWithError(TAG, e.toString(), e.fillInStackTrace())
                openHostScreenSimple(2, 2, null, this)
            }
            webView?.setProgressVisible(false)
        }
    }

    /**
     * 前回チャージした回線と表示中の回線が同じ場合はチャージ情報を WebView に渡す。
     */
    private fun syncChargeInfo(hostTel: String) {
        // The stored name is written by composePaymentRequest together with the charge JSON, and
        // compared here with the line of the currently selected tel.
        val currentLine = PreferenceUtil.getLastChargeLinePlanName(activity)
        val isSameLine = currentLine == hostResponse.getLineInfo(hostTel).line
        if (isSameLine) {
            try {
                webView?.setChargeInfo(activity)
            } catch (e: JSONException) {
                LogUtil.logWarnThrowable(TAG, e)
            }
        } else {
            // 前回保存情報とログイン回線が異なる場合は、古いチャージ情報を削除する
            PreferenceUtil.clearLastChargeLinePlanName(activity)
        }
    }

    /**
     * Moves JS callbacks and error-screen results onto the main thread.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    private fun composePaymentRequest(requestJson: String?) {
        if (webView == null) {
            return
        }

        LogUtil.logDebug(TAG, "paymentRequest requestJson:$requestJson")

        // When the plan reports no registered mail and no address has been entered, payment is
        // held until the mail dialog returns an address through onMailRegistered, which runs this
        // method again with the same JSON. A dialog that is already showing is not opened twice.
        if (chargePlan != null && chargePlan!!.isMailExistFlagOff() && TextUtils.isEmpty(address)) {
            if (mailDialog != null && mailDialog!!.isAdded) {
                return
            }
            mailDialog = MailRegisterDialogFragment.newInstance(this, requestJson)
            mailDialog?.show(fragmentManager, null)
            return
        }

        // Gson returns null for null or empty JSON; in that case nothing is sent and the host
        // state is left as it is.
        val info = Gson().fromJson(requestJson, DataChargePaymentInfo::class.java)
        if (info == null) {
            return
        }

        // JSON without the reserved field leaves it null. Defaulting it to false sends the charge
        // down the immediate-payment path.
        if (info.reserved == null) {
            info.reserved = false
        }

        if (!info.isChargeSettingValid) {
            LogUtil.logWarn(TAG, "paymentRequest paymentInfo is invalid.")
            return
        }

        // From here the request is committed. The host state is applied and the info saved with
        // the line name, so syncChargeInfo can restore it and a "startPayment" retry can resend
        // it.
        applyHostState(true)

        //-- 前回のチャージ情報保存処理
        val chargeInfoJsonString = Gson().toJson(info)
        val hostInfo = hostResponse.getLineInfo(hostSelectedLine)
        PreferenceUtil.setLastChargeInfo(activity, chargeInfoJsonString, hostInfo.line)
        //--

        if (info.isReserved == true) {
            startPaymentWithCancel(info)
        } else {
            val plan = chargePlan
            if (plan != null) {
                sendRedirectPayment(plan.token, info)
            }
        }
    }

    /**
     * The mail dialog calls this with the JSON it was created with. Storing the address first lets
     * the re-run of composePaymentRequest pass the mail check.
     */
    override fun onMailRegistered(address: String, requestJson: String) {
        this.address = address
        composePaymentRequest(requestJson)
    }

    /**
     * When offline, an error screen gets the function name, screen id and update flag, so onResult
     * can call reloadScreen again with the same arguments.
     */
    private fun reloadScreen(screenId: String?, isUpdate: Boolean) {
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            val bundle = Bundle()
            bundle.putString(EXTRA_FUNCTION_NAME, "requestChargeGetPlanRequest")
            bundle.putString(SCREEN_ID, screenId)
            bundle.putBoolean(IS_UPDATE, isUpdate)
            openHostScreenSimple(1, 1, bundle, this)
            return
        }
        loadRemainCapacity(screenId, isUpdate)
    }

    /**
     * 残容量取得
     */
	private fun loadRemainCapacity(screenId: String?, isUpdate: Boolean) {
		// Without the authentication cookie the fetch is skipped and host authentication starts.
		// busy is cleared first so back presses are handled again.
		this.busy = true
        val vtktCookie = CookieUtils.getVtktCookie()
        if (TextUtils.isEmpty(vtktCookie)) {
            busy = false
            startHostAuth(false, false, false)
            return
        }
        val url = CommonConstant.getKurikoshiInfoUrl(hostSelectedLine)
		// Both failure and success continue to requestChargePlan, so the plan is fetched even when
		// the capacity page fails; success also requires hostResponse.
		JsoupHelper.getInstance().getWithCookie(activity.applicationContext ,true, url, vtktCookie, object: JsoupHelper.Listener {
            /**
             * HTTPレスポンスのエラーを通知します。
             */
			override fun onFailure(serverDate: String?, statusCode: String?) {
                if (activity == null || activity.isFinishing) {
                    return
                }
				busy = false
				requestChargePlan(screenId, isUpdate)
            }

            /**
             * HTTPレスポンスの受信を通知します。
             */
			override fun onSuccess(url: String?, document: Document?, serverDate: String?) {
	            if (activity == null || activity.isFinishing || hostResponse == null) {
		            return
				}
                busy = false
                remainCapacity = RemainCapacityResponse(document)
                requestChargePlan(screenId, isUpdate)
			}
        })
    }

    /**
     * HTTPリクエスト送信
     */
	private fun requestChargePlan(screenId: String?, isUpdate: Boolean) {
		// busy makes handleBackPressed swallow the option key and makes onPageFinished skip rendering
		// while the plan is loading.
		this.busy = true

        // A ChargeGetPlanResponse is stored and rendered. Any other result hides progress and
        // opens either CPS error handling keyed "chargeGetPlanErrs" or a generic error screen.
        // Each branch clears busy first.
        val request = ChargeGetPlanRequest(hostSelectedLine)
		JsoupHelper.getInstance().sendCpsRequest(activity, request) { cpsResponse: CpsResponse? ->
                    if (activity == null || activity.isFinishing) {
                        return@sendCpsRequest
                    }

                    LogUtil.logVerbose(TAG, "response=$cpsResponse")

                    if (cpsResponse is ChargeGetPlanResponse) {
						chargePlan = cpsResponse
	                    busy = false

	                    renderWebPage(screenId, isUpdate)
                    } else {//-- Failed
	                    busy = false
	                    if (webView != null) {
		                    webView!!.setProgressVisible(false)
	                    }
	
	                    if (cpsResponse is CpsErrorResponse) {
		                    handleCpsError(cpsResponse, null, this, "chargeGetPlanErrs")
	                    } else {
		                    openHostScreenSimple(2, 2, null, this)
	                    }
	
					}
        }
    }

    /**
     * チャージの決済リクエストを送信する。
     */
	private fun sendRedirectPayment(token: String, paymentInfo:DataChargePaymentInfo) {
        if (webView == null) {
            return
        }
        // requestAddress adds the dialog's mail address, or an empty string when none was entered.
        val request = ChargeRedirectPaymentRequest(token, paymentInfo, requestAddress)
        JsoupHelper.getInstance().sendCpsRequest(activity, request) { cpsResponse ->
                if (activity == null || activity.isFinishing) {
                    return@sendCpsRequest
                }

                if (webView != null) {
                    webView!!.setProgressVisible(false)

                    // A non-empty message opens a payment web view, whose outcome comes back
                    // through WebViewChargeListener. An empty or missing message goes to the error
                    // branch.
                    val message = if (cpsResponse?.message.isNullOrEmpty()) null else cpsResponse!!.message
                    if (!message.isNullOrEmpty()) {
                        val detail = if (cpsResponse != null) cpsResponse.detail else ""
                        openHostWebViewWithListener(message, R.string.title_charge_payment, object: WebViewFragment.WebViewChargeListener {
                            // On success the current screen is popped, the completion fragment is
                            // shown with the response detail, and host auth is marked pending.
                            override fun onChargeSucceeded() {
                                if (activity == null || activity.isFinishing) {
                                    return
                                }

                                (activity as MainActivity).goBack()
                                (activity as MainActivity).showFragmentNoRestore(ChargeCapacityCompleteFragment.newInstance(detail), true, false)

                                setHostAuthPending(true)
                            }

                            override fun onChargeFailed() {
                                if (activity == null || activity.isFinishing) {
                                    return
                                }

                                // Terms-pending is set by startPaymentWithCancel after a
                                // successful cancel; a failed payment turns it into auth-pending.
                                // The error branch below does the same.
                                if (isHostTermsPending()) {
                                    setHostAuthPending(true)
                                }

                                openHostScreenFull(5, 3, null, this@ChargeCapacityFragment, getString(R.string.error_title_charge), null, true)
                            }
                        })

                    } else {
                        if (isHostTermsPending()) {
                            setHostAuthPending(true)
                        }

                        if (cpsResponse is CpsErrorResponse) {
                            handleCpsError(cpsResponse, null, this, "chargeRedirectPaymentErrs")
                        } else {
                            openHostScreenSimple(2, 2, null, this)
                        }
                    }
                }
            }
    }

    /**
     * Cancels the reservation. On success it re-pushes the cached plan, stored charge info and
     * host response, then switches to the canceled screen. busy and progress are reset only while
     * the web view still exists.
     */
    fun cancelReservedDataCharge() {
        if (webView == null) {
            return
        }
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            val bundle = Bundle()
            bundle.putString(EXTRA_FUNCTION_NAME, "cancelReservedDataCharge")
            openHostScreenSimple(1, 1, bundle, this)
            return
        }

        busy = true

        applyHostState(false)

        webView?.setProgressVisible(true)

        val request = ChargeExcecCancelRequest(hostSelectedLine)
        JsoupHelper.getInstance().sendCpsRequest(activity, request) { cpsResponse ->
                if (activity == null || activity.isFinishing) {
                    return@sendCpsRequest
                }

                if (webView != null) {
                    busy = false
                    webView?.setProgressVisible(false)

                    if (cpsResponse != null && cpsResponse.isSuccess) {
                        try {
                            if (webView != null) {
                                webView!!.setGetPlan(chargePlan?.document.toString())
                            }
                            if (webView != null) {
                                webView!!.setChargeInfo(activity)
                            }
                            val hostTel = hostSelectedLine
                            if (webView != null) {
                                webView!!.putMainResponse(hostResponse, hostTel)
                            }
                            if (webView != null) {
                                webView!!.updateScreenWithId(activity, WEB_PAGE.DATA_CHARGE_CANCELED.key)
                            }

                            // Host auth is marked pending after a successful cancel.
                            setHostAuthPending(true)
                        } catch (e: JSONException) {
                            LogUtil.logErrorWithError(TAG, e.toString(), e.fillInStackTrace())
                            openHostScreenSimple(2, 2, null, this)
                        }
                    } else {
                        if (webView != null) {
                            webView!!.setProgressVisible(false)
                        }

                        if (cpsResponse is CpsErrorResponse) {
                            handleCpsError(cpsResponse, null, this, "chargeExcecCancelErrs")
                        } else {
                            openHostScreenSimple(2, 2, null, this)
                        }
                    }
                }
            }
    }

    /**
     * When offline, the retry name "onDataDiaryButton" lets onResult reopen the diary.
     */
    fun openDataDiary() {
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            val bundle = Bundle()
            bundle.putString(EXTRA_FUNCTION_NAME, "onDataDiaryButton")
            openHostScreenSimple(1, 1, bundle, this)
            return
        }
        showHostFragmentType(MainActivity.FRAGMENT_TYPE.DATA_DIARY, true)
    }

    /**
     * エラー画面からのコールバック用メソッドです。
     */
    override fun onResult(requestCode: Int, eventType: Int, bundle: Bundle?) {

        // Runs on the main thread. Event type 1 replays the step named in EXTRA_FUNCTION_NAME with
        // the arguments saved in the bundle, type 2 finishes the host activity, and type 3 returns
        // to the main screen. Other types, or a bundle without a name, do nothing.
        mainHandler.post {
            when(eventType) {
                1 -> {
                    val functionName = bundle?.getString(EXTRA_FUNCTION_NAME)
                    if (bundle != null && functionName != null) {
                        when(functionName) {
                            "onDataDiaryButton" -> openDataDiary()
                            "cancelReservedDataCharge" -> cancelReservedDataCharge()
                            "requestChargeGetPlanRequest" -> {
                                reloadScreen(bundle.getString(SCREEN_ID), bundle.getBoolean(IS_UPDATE, false))
                            }
                            "startPayment" -> {
                                // Resends the payment saved by composePaymentRequest with the
                                // current plan token. Nothing is sent if no info was saved or no
                                // plan is loaded.
                                val jsonPaymentInfo = PreferenceUtil.getLastChargeInfo(activity)

                                if (!jsonPaymentInfo.isNullOrEmpty()) {
                                    // 前回保存情報を取得して、同等の処理を実行させる
                                    val lastChargeInfo = Gson().fromJson(jsonPaymentInfo, DataChargePaymentInfo::class.java)
                                    val plan = chargePlan
                                    if (plan != null) {
                                        sendRedirectPayment(plan.token, lastChargeInfo)
                                    }
                                }
                            }
                            "startPaymentWithCancel" -> {
                                // The payment info arrives as JSON under "PAYMENT_INFO", written
                                // by startPaymentWithCancel when it was offline.
                                val jsonPaymentInfo = bundle.getString("PAYMENT_INFO")
                                val chargePaymentInfo = Gson().fromJson(jsonPaymentInfo, DataChargePaymentInfo::class.java)
                                startPaymentWithCancel(chargePaymentInfo)
                            }
                        }
                    }
                }

                2 -> activity.finish()
                3 -> returnHostToMain()
            }
        }
    }

    @Suppress("DEPRECATION")
    override fun onBeforeReplace() {
        super.onBeforeReplace()

        dismissMailDialog()
        lineDialog?.dismissAllowingStateLoss()
    }

	/**
	 * Blank lines are ignored. The chosen line is stored, read back as the selected hash and saved
	 * with its remaining data before the charge top reloads for that line.
	 */
	override fun onLineSelected(line:String, scheme:String) {
        if (activity == null || activity.isFinishing) {
            return
        }
        if (StringUtil.isBlank(line)) {
	        return
	    }
		
        PreferenceUtil.setSelectedLineHash(activity, line)
        val selectedLine = PreferenceUtil.getSelectedLineHash(activity)
        PreferenceUtil.setPreviousLineAndCapacity(activity, selectedLine, hostResponse.getRemainingData(line, false))

        //-- 回線選択後、再度表示・描画処理を実行する (チャージ TOP画面へリロード)
        reloadScreen(WEB_PAGE.DATA_CHARGE_TOP.key, false)
        setHostAuthPending(true)
        //--
	}
	
	/**
	 * Preselects the index of the line whose tel matches the host's selected line, or 0 if none
	 * matches. For example, with tels [A, B, C] and B selected, lineNo is 1. The deferred scheme
	 * is handed to the dialog and comes back in onLineSelected.
	 */
	private fun showLineSelectDialog(deferredScheme:String?) {
    	val lines = hostResponse.allLines
		val hostTel = hostSelectedLine
		
		var lineNo = 0
		for (i in lines.indices) {
			val line = lines[i]
			if (TextUtils.equals(hostTel, line.tel)) {
				lineNo = i
				break
			}
		}
		
		lineDialog = LineSelectDialogFragment.newInstanceWithTarget(this, lineNo, hostResponse, deferredScheme)
		lineDialog?.show(fragmentManager, null)
	}

    private fun dismissMailDialog() {
        mailDialog?.dismiss()
    }

    override fun onClose() {
        // Closing returns the host to its main screen.
        returnHostToMain()
    }

    // 利用方法ページの表示
    override fun onHowToChargeClicked() {
        // Opens the usage page in the host browser.
        launchHostBrowser("https://www.mobile-carrier.example/mobile/service/dejira/usage/")
    }

    /**
     * 予約中のチャージを取り消してから、チャージの決済を行います。
     */
    private fun startPaymentWithCancel(paymentInfo: DataChargePaymentInfo) {
        // Order of steps: cancel the reservation, mark terms pending, fetch a fresh plan, then pay
        // with that plan's token. A failure at any step hides progress and opens error handling.
        if (webView == null) {
            return
        }
        // When offline, the payment info is serialised into the bundle so onResult can restart
        // this method with it.
        if (!NetworkUtils.isNetworkAvailable(activity)) {//-- ネットワーク切断エラー
            val bundle = Bundle()
            bundle.putString(EXTRA_FUNCTION_NAME, "startPaymentWithCancel")
            bundle.putString("PAYMENT_INFO", Gson().toJson(paymentInfo))
            openHostScreenSimple(1, 1, bundle, this)
            return
        }

        busy = true

        applyHostState(false)

        webView?.setProgressVisible(true)

        val request = ChargeExcecCancelRequest(hostSelectedLine, 1000L)
        JsoupHelper.getInstance().sendCpsRequest(activity, request, object: JsoupHelper.CpsListener {
	        override fun onResponse(cpsResponse: CpsResponse?) {
                if (activity == null || activity.isFinishing || webView == null) {
                    return
                }

                if (cpsResponse == null || !cpsResponse.isSuccess) {//-- Failed
                    busy = false

                    if (webView != null) {
                        webView!!.setProgressVisible(false)
                    }
                    if (cpsResponse is CpsErrorResponse) {
                        handleCpsError(cpsResponse, null, this@ChargeCapacityFragment, "chargeExcecCancelErrs")
                    } else {
                        openHostScreenSimple(2, 2, null, this@ChargeCapacityFragment)
                    }
                    return
                }

                // Set before the plan fetch so that a later payment failure in sendRedirectPayment
                // turns it into auth-pending.
                setHostTermsPending(true)

                val request = ChargeGetPlanRequest(hostSelectedLine)
                JsoupHelper.getInstance().sendCpsRequest(activity, request) { cpsResponse ->
                        if (activity == null || activity.isFinishing) {
                            return@sendCpsRequest
                        }
                        // busy is cleared before sendRedirectPayment, which does not set it again.
                        busy = false

                        if ((cpsResponse is ChargeGetPlanResponse) && cpsResponse.isSuccess) {
	                        // Logs whether the fresh token differs from the cached plan's. The
	                        // cached chargePlan itself is not replaced.
	                        LogUtil.logDebug(TAG, "token 更新 = " + (cpsResponse.token != chargePlan?.token))
                            sendRedirectPayment(cpsResponse.token, paymentInfo)
                        } else {//-- Failed
	                        if (webView != null) {
		                        webView!!.setProgressVisible(false)
	                        }

                            if (cpsResponse is CpsErrorResponse) {
                                setHostAuthPending(true)
	                            handleCpsError(cpsResponse, null, this@ChargeCapacityFragment, "chargeGetPlanErrs")
                            } else {
                                openHostScreenSimple(2, 2, null, this@ChargeCapacityFragment)
                            }
                        }
                    }
            }
        })
    }

    companion object {
        private const val TAG = "ChargeCapacityFragment"
        /**
         * Argument key for the charge scheme; onActivityCreated clears it after reading.
         */
        private const val KEY_CHARGE_SCHEME = "key_charge_scheme"
        /**
         * Bundle keys for offline retries; onResult reads them back.
         */
        private const val EXTRA_FUNCTION_NAME = "EXTRA_FUNCTION_NAME"
        private const val SCREEN_ID = "SCREEN_ID"
        private const val IS_UPDATE = "IS_UPDATE"

        /**
         * The scheme is the only argument. A null or empty scheme leads to a plain reload of the
         * charge top.
         */
        fun newInstance(scheme: String?): ChargeCapacityFragment {
            val bundle = Bundle()
            val fragment = ChargeCapacityFragment()
            bundle.putString(KEY_CHARGE_SCHEME, scheme)
            fragment.arguments = bundle
            return fragment
        }
    }
}
