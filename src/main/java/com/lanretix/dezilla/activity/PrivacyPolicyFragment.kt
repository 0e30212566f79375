/*
 * Shows the privacy policy in a WebView and, when created with showButton true, asks the user to
 * agree or decline. The flag stored by newInstance decides both the page and the controls. With
 * buttons shown, a bundled summary asset loads and the agree button stays disabled until the
 * scroll reaches 95% or the page turns out to be too short to scroll. Without buttons, the online
 * policy loads when a network is available and a bundled copy loads otherwise, and a close button
 * is offered instead. Link clicks are routed to the host. Agreeing leads to the terms screen or to
 * authentication, and declining leads to the logout screen.
 */
package com.lanretix.dezilla.activity

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.HttpAuthHandler
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.lanretix.dezilla.DezillaApplication
import com.lanretix.dezilla.common.LogUtil
import com.lanretix.dezilla.common.NetworkUtils
import com.lanretix.dezilla.common.PreferenceUtil
import com.lanretix.dezilla.databinding.FragmentPrivacyPolicyBinding
import com.lanretix.dezilla.view.ScrollWebView

class PrivacyPolicyFragment : BaseFragment() {

    companion object {

        /**
         * The flag stored here is read back by showsCloseButton and onActivityCreated. Creating the
         * fragment any other way leaves arguments unset.
         */
        fun newInstance(showButton: Boolean): PrivacyPolicyFragment {
            return PrivacyPolicyFragment().apply {
                val bundle = Bundle().apply {
                    putBoolean("EXTRA_SHOW_BUTTON", showButton)
                }
                arguments = bundle
            }
        }
    }

    private var binding: FragmentPrivacyPolicyBinding? = null

    /**
     * This is the inverse of the stored flag, so the close button appears exactly when the agree
     * and decline buttons are hidden.
     */
    override fun showsCloseButton(): Boolean = !arguments.getBoolean("EXTRA_SHOW_BUTTON")

    override fun isUpdateEnabled(): Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        LogUtil.logDebug("PrivacyPolicyFragment", "onCreateView: savedInstanceState=$savedInstanceState")

        binding = FragmentPrivacyPolicyBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Both sizes come from scaleSp(17) and are applied with the DIP unit, so any scaling is
        // done by scaleSp rather than by the system font scale.
        val buttonSize = DezillaApplication.scaleSp(17)
        val messageSize = DezillaApplication.scaleSp(17)
        binding!!.imageTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, messageSize.toFloat())
        binding!!.buttonYes.setTextSize(TypedValue.COMPLEX_UNIT_DIP, buttonSize.toFloat())
        binding!!.buttonNo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, buttonSize.toFloat())
        setViewMargins(binding!!.imageTitle, 0, 20, 0, 20)
        setViewSize(binding!!.buttonYes, 280, 80)
        setViewSize(binding!!.buttonNo, 280, 80)

        // Read again here rather than cached, so it always matches what showsCloseButton reports.
        val showButtons = arguments.getBoolean("EXTRA_SHOW_BUTTON")

        val webView: ScrollWebView = binding!!.webview
        // The agree button is enabled once 95% of the page has been scrolled
        webView.setOnScrollChangedCallback { _, _ ->
            val density = resources.displayMetrics.density
            // The bottom edge of the visible area, in pixels.
            val scrollPosition: Double = (webView.scrollY + webView.height).toDouble()

            // contentHeight is in CSS pixels, so it is multiplied by density. Example: density 2
            // and contentHeight 1000 give 2000 px. With scrollY 1300 and height 600 the position
            // is 1900, the rate is 0.95, and the button is enabled.
            val scrollRate = scrollPosition / (webView.contentHeight * density)
            LogUtil.logDebug("PrivacyPolicyFragment", "scroll = $scrollRate")
            if (scrollRate >= 0.95) {
                // Only ever enables the button; scrolling back up does not disable it again.
                binding!!.buttonYes.isEnabled = true
            }
        }
        // Disabled before loading starts, so only the scroll callback or the page-finished check
        // can enable it.
        binding!!.buttonYes.isEnabled = false
        binding!!.webview.webViewClient = object : WebViewClient(){

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // A short page never fires a scroll event, so this check enables agreement 300 ms
                // after the load when the WebView cannot scroll down at all.
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed({
                    LogUtil.logDebug("PrivacyPolicyFragment", "onPageFinished : postDelayed")
                    // The delayed task can run after the view or activity is gone, so it bails out
                    // instead of touching a cleared binding.
                    if(activity == null || activity!!.isFinishing || binding == null) return@postDelayed

                    if (!binding!!.webview.canScrollVertically(1)) {
                        LogUtil.logDebug("PrivacyPolicyFragment", "onPageFinished : cannot scroll vertically")
                        binding!!.buttonYes.isEnabled = true
                    }
                }, 300)
            }

            override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String?, realm: String) {
                LogUtil.logWarn("PrivacyPolicyFragment", "onReceivedHttpAuthRequest: host=$host, realm=$realm")
                // The superclass applies WebViewClient's default handling, which cancels the
                // authentication request.
                super.onReceivedHttpAuthRequest(view, handler, host, realm)
            }

            // Always returns true, so the WebView never navigates by itself. The online policy URL
            // goes to openHostWebView and every other link goes to launchHostBrowser.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {

                if (url == "https://www.operator.example/app-policy/android/app-policy-data.html") {
                    openHostWebView("https://www.operator.example/app-policy/android/app-policy-data.html")
                } else {
                    launchHostBrowser(url)
                }

                return true
            }

        }
        // showButtons is tested first, so the agreement flow always shows the bundled summary even
        // when online. Example: buttons off and offline gives the full bundled copy.
        val privacyUrl = when {
            showButtons -> "file:///android_asset/app-policy-abst-povodata.html"
            NetworkUtils.isNetworkAvailable(activity!!) -> "https://www.operator.example/app-policy/android/app-policy-data.html"
            else -> "file:///android_asset/app-policy-povodata.html"
        }
        binding!!.webview.loadUrl(privacyUrl)
        val webSettings = binding!!.webview.settings
        // Fixes the WebView text zoom at normal size, independent of the sizes applied to the
        // native views.
        webSettings.textSize = WebSettings.TextSize.NORMAL
        val noticeSize = DezillaApplication.scaleSp(11)
        binding!!.message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, noticeSize.toFloat())
        // The listeners below are attached even when the buttons are hidden, but hidden buttons
        // cannot be clicked.
        binding!!.layoutButtons.visibility = if (showButtons) View.VISIBLE else View.GONE
        binding!!.message.visibility = if (showButtons) View.VISIBLE else View.GONE
        binding!!.buttonYes.setOnClickListener { onYesButton() }
        binding!!.buttonNo.setOnClickListener { onNoButton() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    private fun onNoButton() {
        showHostFragmentType(MainActivity.FRAGMENT_TYPE.LOGOUT, false)
    }

    private fun onYesButton() {
        // Reset before either navigation, so it happens on every agreement whichever screen
        // follows.
        PreferenceUtil.resetExternalSendingDispVersion(activity!!)
        // If isTosDispVersionLater15Unset returns true, the terms screen comes next. Otherwise the
        // host's authentication starts directly.
        if (PreferenceUtil.isTosDispVersionLater15Unset(activity!!)) {
            showHostFragmentType(MainActivity.FRAGMENT_TYPE.TERMS, false)
        } else {
            startHostAuth(true, false, false)
        }
    }
}
