/*
 * Shows the data purchase completion page in a WebView and wires its buttons and back key to host
 * navigation. onCreateView inflates the layout or rebinds the cached root view, then setupWebView
 * registers the JS callbacks and a WebViewClient before loading the page URL. When the page
 * finishes loading, the last stored charge info is read from preferences and converted to a JSON
 * object. If the host has line number digits, the host response, selected line, that object and
 * production data are pushed into the page, which then shows the completion screen. binding is
 * cleared in onDestroyView, so every callback checks it before use.
 */
package com.lanretix.dezilla.activity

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
import com.lanretix.dezilla.common.LogUtil
import com.lanretix.dezilla.common.PreferenceUtil
import com.lanretix.dezilla.databinding.FragmentJslinkwebBinding
import com.lanretix.dezilla.http.file.WebPage
import com.lanretix.dezilla.view.JsLinkWebView.DataChargePaymentInfo
import com.lanretix.dezilla.view.JsLinkWebView.JsInterFace.JsFunction
import com.lanretix.dezilla.view.JsLinkWebView.KEY_NAME
import com.lanretix.dezilla.view.JsLinkWebView.WEB_PAGE
import com.lanretix.povodata.R
import org.json.JSONException
import org.json.JSONObject

/**
 * データ容量購入完了画面
 */
class ChargeCapacityCompleteFragment : BaseFragment() {
    /**
     * Kept across onDestroyView, where only binding is cleared, so a recreated view reuses the
     * same root and web view through bind instead of inflating again.
     */
    private var rootView: View? = null
    private var binding: FragmentJslinkwebBinding? = null
    /**
     * Throws once binding is null, so each caller checks binding first.
     */
    private val requireBinding: FragmentJslinkwebBinding
        get() = binding!!
    /**
     * Posting here moves button navigation onto the main looper, whatever thread calls
     * onButtonTap.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun getHostTitleId(): Int =
        R.string.date_chage_title

    /**
     * Consumes the back press and forwards it to the page while a view exists; the base class
     * handles it only after the view is destroyed.
     */
    override fun handleBackPressed(): Boolean {
        if (binding != null) {
            requireBinding.webView.sendPushedKey()
            return true
        }
        return super.handleBackPressed()
    }

    override fun isActionBarVisible(): Boolean {
        return false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        LogUtil.logDebug("ChargeCapacityCompleteFragment", "onCreateView: savedInstanceState=$savedInstanceState")
        if (rootView == null) {
            binding = FragmentJslinkwebBinding.inflate(inflater, container, false)
            rootView = requireBinding.root
        } else {
            binding = FragmentJslinkwebBinding.bind(rootView!!)
        }
        setupWebView()
        return rootView
    }

    /**
     * WebViewの設定
     */
    private fun setupWebView() {
        if (binding == null) return
        requireBinding.webView.initSettings(object : JsFunction {
            override fun onPaymentOfDataCharge(data: String?) {}

            override fun onButtonTap(buttonId: String?) {
                if (buttonId == null || buttonId.isEmpty()) return
                mainHandler.post {
                    // "コマンド,引数" 形式のボタンIDを解釈する
                    val params = buttonId.split(",")
                    val command = params[0]
                    if (command == "OP-SCREEN") {
                        if (params.size >= 2 && params[1] == WEB_PAGE.APP_TOP.key) {
                            returnHostToMain()
                        }
                    } else if (command == "OP-CLOSE") {
                        goHostBack()
                    }
                }
            }

            override fun onContentsView(buttonId: String) {
            }
        })
        requireBinding.webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                LogUtil.logDebug("ChargeCapacityCompleteFragment", "ChargeCapacityCompleteFragment#onPageFinished url=$url")
                // Reads the field when the load finishes, because the view may already be
                // destroyed by then.
                val binding: FragmentJslinkwebBinding? = this@ChargeCapacityCompleteFragment.binding

                try {
                    if (binding == null) return
                    val chargeInfoJson = PreferenceUtil.getLastChargeInfo(activity)
                    // Missing or empty stored info gives a null charge setting, which is still put
                    // under the CHARGE_COMPLETE key.
                    val chargeSettingJson = if (chargeInfoJson == null || chargeInfoJson.isEmpty()) null
                    else {
                        val chargeInfo = Gson().fromJson(chargeInfoJson,
                            DataChargePaymentInfo::class.java)
                        // The Gson round trip into org.json can throw JSONException, which the
                        // catch below handles.
                        JSONObject(Gson().toJson(chargeInfo.chargeSetting))
                    }
                    // The page is only filled and the progress hidden when a line is
                    // selected.
                    if (!TextUtils.isEmpty(hostLineNumberDigits)) {
                        // Marks the HTML as loaded before the page data is put in and the screen
                        // is switched.
                        requireBinding.webView.isLoadedHtml = true
                        requireBinding.webView.putMainResponse(hostResponse, hostSelectedLine)
                        requireBinding.webView.putJsonObject(KEY_NAME.CHARGE_COMPLETE.key, chargeSettingJson)
                        requireBinding.webView.putProduction()
                        requireBinding.webView.updateScreenWithId(activity, WEB_PAGE.DATA_CHARGE_COMPLETE.key)
                        requireBinding.webView.setProgressVisible(false)
                    }
                } catch (e: JSONException) {
                    // On a JSON failure, hands control to a host screen instead of filling the
                    // page, then logs the error.
                    openHostScreenSimple(2, 2, null, this@ChargeCapacityCompleteFragment)
                    LogUtil.logErrorWithError("ChargeCapacityCompleteFragment", e.toString(), e.fillInStackTrace())
                }
            }
        }

        val webUrl = WebPage.getWebPageUrl(activity, WEB_PAGE.DATA_CHARGE_COMPLETE)
        requireBinding.webView.loadUrl(webUrl)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Only the binding is released; rootView stays for reuse in the next onCreateView.
        binding = null
    }

    companion object {
        /**
         * @param chargeInfo 引数 "key_date" として渡す値
         * @return ChargeCapacityCompleteFragment.
         */
        fun newInstance(chargeInfo: String?): ChargeCapacityCompleteFragment {
            val fragment = ChargeCapacityCompleteFragment()
            val args = Bundle()
            // The charge info is stored in the fragment arguments under "key_date", so it survives
            // fragment recreation.
            args.putString("key_date", chargeInfo)
            fragment.arguments = args
            return fragment
        }
    }
}
