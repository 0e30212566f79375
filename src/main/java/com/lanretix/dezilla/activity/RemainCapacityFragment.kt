/*
 * Shows the remaining data breakdown for the selected line. It fetches an HTML page with a cookie
 * and parses it into a RemainCapacityResponse. onActivityCreated wires four reference buttons to
 * external pages, resolves the line from its stored hash and calls loadRemainCapacity. Success and
 * failure both reach showBreakdown, which appends the breakdown view and, for some lines, a
 * contract view. On success, checkCapacityChange also compares the fetched total with the value
 * hostResponse holds and marks authentication as pending when they differ. The breakdown view's
 * callback opens MonthCapacityFragment, and errors go through the ErrorFragment listener.
 */
package com.lanretix.dezilla.activity

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lanretix.dezilla.common.CommonConstant
import com.lanretix.dezilla.common.CookieUtils
import com.lanretix.dezilla.common.NetworkUtils
import com.lanretix.dezilla.common.PreferenceUtil
import com.lanretix.dezilla.databinding.FragmentRemainCapacityBinding
import com.lanretix.dezilla.http.base.JsoupHelper
import com.lanretix.dezilla.http.html.RemainCapacityResponse
import com.lanretix.dezilla.view.ContractInfoView
import com.lanretix.dezilla.view.RemainCapacityBreakdownView
import com.lanretix.povodata.R
import org.jsoup.nodes.Document
import java.math.BigDecimal

class RemainCapacityFragment : BaseFragment(),
    ErrorFragment.Listener {

    private var binding: FragmentRemainCapacityBinding? = null
    /**
     * The root view, used only as the parent for layout params when inflating child views.
     */
    private var myContainer: ViewGroup? = null

    /**
     * Without a network, the line and shared flag are passed in the error screen's argument bundle
     * and no request is made.
     */
    private fun loadRemainCapacity(selectedLine: String, isShared: Boolean) {
        if (!NetworkUtils.isNetworkAvailable(activity!!)) {
            val argument = Bundle().apply {
                putString("extraKeySelectedLine", selectedLine)
                putBoolean("extraKeyIsShared", isShared)
            }
            openHostScreenSimple(1, 1, argument, this)
            return
        }
        applyHostState(true)

        val vtktCookie = CookieUtils.getVtktCookie()
        // Without the cookie, the activity finishes with result code 101 and no request is sent.
        if (TextUtils.isEmpty(vtktCookie)) {
            activity!!.setResult(101)
            activity!!.finish()
            return
        }

        // The line number is stripped to digits before building the URL, so "12-34 56" becomes
        // "123456".
        val lineDigits = selectedLine.replace("[^0-9]".toRegex(), "")
        val url = CommonConstant.getKurikoshiInfoUrl(lineDigits)

        JsoupHelper.getInstance().getWithCookie(activity!!.applicationContext,true, url, vtktCookie, object: JsoupHelper.Listener{
            override fun onFailure(serverDate: String?, statusCode: String?) {
                if(activity == null || activity!!.isFinishing) return

                applyHostState(false)
                // On failure the breakdown is still added, with a null response and the server
                // date, if any.
                showBreakdown(null, serverDate, selectedLine)
            }

            override fun onSuccess(url: String, html: Document, serverDate: String?) {
                // showBreakdown dereferences hostResponse, so a missing response stops here before
                // the page is parsed.
                if(activity == null || activity!!.isFinishing || (hostResponse == null)) return

                applyHostState(false)

                val response = RemainCapacityResponse(html)
                showBreakdown(response, serverDate, selectedLine)
                // A total that parses as null skips the comparison, so authentication is never
                // marked pending from it.
                if (response.totalBalance != null) {
                    checkCapacityChange(response.getTotalBalance())
                }
            }
        })
    }

    override fun showsBackButton() = true

    override fun isUpdateEnabled() = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        binding = FragmentRemainCapacityBinding.inflate(inflater, container, false)
        myContainer = binding!!.root
        // Stays hidden until showBreakdown makes it visible after the first result, whether it
        // succeeded or failed.
        binding!!.includeReferenceCapacity.contractInfoView.visibility = View.GONE

        return myContainer
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val referenceBody = binding!!.includeReferenceCapacity
        referenceBody.buttonReferenceBilling.setOnClickListener {
            openAccountPage()
        }
        referenceBody.buttonReferenceContract.setOnClickListener {
            openContractPage()
        }
        referenceBody.buttonReferenceHistory.setOnClickListener {
            openSupportPage()
        }
        referenceBody.buttonOfferWorld.setOnClickListener {
            openRoamingPage()
        }

        // The preference holds a hash of the line; findTelByMd5 maps it back to the number that is
        // loaded.
        val selectedLine = PreferenceUtil.getSelectedLineHash(activity!!)
        if (hostResponse != null) {
            val selectedId = hostResponse!!.findTelByMd5(selectedLine)
            val isShared = hostResponse!!.hasLine(selectedId)
            // Throws if findTelByMd5 returns null for the stored line hash.
            loadRemainCapacity(selectedId!!, isShared)
        } else {
            openHostScreenSimple(2, 2, null, this)
        }
    }

    override fun onResult(requestCode: Int, resultCode: Int, userInfo: Bundle?) {
        // A result for request code 1 does nothing, so no reload starts from it; every other
        // request code finishes the activity.
        if (requestCode != 1) {
            activity!!.finish()
        }
    }

    private fun openRoamingPage() {
        launchHostBrowser("https://mobile.carrier.example/spec/support/world-service/roaming/")
    }

    private fun openAccountPage() {
        launchHostBrowser("https://my.carrier.example/")
    }

    private fun openContractPage() {
        launchHostBrowser("https://my.carrier.example/rd/smkeiyaku")
    }

    private fun openSupportPage() {
        launchHostBrowser("https://cs.operator.example/pr.htm")
    }

    private fun openMonthCapacity() {
        // Reached only through the callback handed to the breakdown view in showBreakdown.
        replaceHostFragment(MonthCapacityFragment.newInstance(), true, false)
    }

    /**
     * compareTo ignores scale, so 1.0 and 1.00 count as equal. Only a real value difference
     * between the fetched total and the host's stored capacity calls setHostAuthPending(true).
     */
    private fun checkCapacityChange(totalBalance: BigDecimal?) {
        if(activity != null && hostResponse != null) {
            val selectedLine = PreferenceUtil.getSelectedLineHash(activity!!)
            val selectedId = hostResponse!!.findTelByMd5(selectedLine)
            val balance = hostResponse!!.getRemainingData(selectedId, false)
            // Example: a fetched 1.50 against a stored 1.5 gives compareTo 0 and changes nothing,
            // while 2.0 against 1.5 marks authentication as pending.
            if (totalBalance != null && totalBalance.compareTo(balance) != 0) {
                setHostAuthPending(true)
            }
        }
    }

    /**
     * selectedId is the resolved line number, not the hash. response is null after a failed fetch,
     * so the breakdown view must handle a missing response.
     */
    private fun showBreakdown(response: RemainCapacityResponse?, serverDate: String?, selectedId: String) {
        // The view is gone (binding cleared) when the user left before the answer came;
        // onActivityCreated loads it again on return.
        if (binding == null) return
        val inflater = LayoutInflater.from(activity)

        val visual = inflater
            .inflate(R.layout.view_remain_capacity_breakdown, myContainer, false) as RemainCapacityBreakdownView
        // The lambda lets the breakdown view open the month capacity screen without knowing this
        // fragment.
        visual.bindResponse(hostResponse!!, response, serverDate) { openMonthCapacity() }
        binding!!.layoutRemainCapacityContent.addView(visual)

        // Contract details are only shown for lines other than the main line
        if (!hostResponse!!.hasLine(selectedId)) {
            val contract = inflater
                    .inflate(R.layout.view_contract_info, myContainer, false) as ContractInfoView
            contract.showContractInfo(hostResponse!!)

            binding!!.layoutRemainCapacityContent.addView(contract)

        }

        // Reference buttons appear once any result has been shown, including after a failure.
        binding!!.includeReferenceCapacity.contractInfoView.visibility = View.VISIBLE
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    companion object {

        fun newInstance(): RemainCapacityFragment = RemainCapacityFragment()
    }
}
