/*
 * Shows the line's data history for the current month and the two before it, as three tabs over
 * one list. onCreateView inflates the layout hidden, and onActivityCreated builds three empty
 * adapters and starts the charge-history request. A successful charge response appends its entries
 * to dataList and then sends the gift-history request. The gift response appends sent and received
 * gifts, sorts dataList newest first, makes the view visible and puts each entry in the adapter
 * whose month it matches, using the month numbers that onResume computes. A failed or unexpected
 * response goes to the host's error handling, whose result comes back through onResult.
 */
package com.lanretix.dezilla.activity

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import com.lanretix.dezilla.common.ContactsUtil
import com.lanretix.dezilla.common.LogUtil
import com.lanretix.dezilla.common.NetworkUtils
import com.lanretix.dezilla.common.PreferenceUtil
import com.lanretix.dezilla.databinding.FragmentDataDiaryBinding
import com.lanretix.dezilla.databinding.IncludeListviewFooterBinding
import com.lanretix.dezilla.dialog.HelpDialogFragment
import com.lanretix.dezilla.http.base.JsoupHelper
import com.lanretix.dezilla.http.cps.ChargeHistoryRequest
import com.lanretix.dezilla.http.cps.ChargeHistoryResponse
import com.lanretix.dezilla.http.cps.CpsErrorResponse
import com.lanretix.dezilla.http.cps.CpsResponse
import com.lanretix.dezilla.http.cps.GiftHistoryRequest
import com.lanretix.dezilla.http.cps.GiftHistoryResponse
import com.lanretix.dezilla.view.DataDiaryItem
import com.lanretix.povodata.R
import java.util.Calendar
import java.util.Collections
import java.util.Date

@Suppress("KDocUnresolvedReference", "KDocUnknownTag")
class DataDiaryFragment : BaseFragment(), ErrorFragment.Listener {

    /**
     * Built once by getFooterView and reused on later calls.
     */
    private var footerView: View? = null
    /**
     * Month numbers from 1 to 12, set by updateMonthLabels and compared with
     * DataDiaryInfo.getRecentMonth to pick an adapter; they stay 0 until onResume runs.
     */
    private var thisMonth = 0
    private var lastMonth = 0
    private var twoMonthsAgo = 0

    /**
     * One adapter per tab; the selected tab decides which one is attached to the list.
     */
    private var thisMonthAdapter: DataDiaryListAdapter? = null
    private var lastMonthAdapter: DataDiaryListAdapter? = null
    private var twoMonthsAgoAdapter: DataDiaryListAdapter? = null

    private var _binding: FragmentDataDiaryBinding? = null
    private val binding get() = _binding!!

    private var helpDialog: HelpDialogFragment? = null

    /**
     * Collects entries from both requests before they are sorted and split across the adapters; it
     * is cleared at the start of each load.
     */
    private val dataList: MutableList<DataDiaryInfo> = ArrayList()

    override fun isUpdateEnabled(): Boolean {
        return false
    }

    override fun showsBackButton(): Boolean {
        return true
    }

    override fun showsHelpButton(): Boolean {
        return true
    }

    override fun getHostTitleId(): Int {
        return R.string.data_diary_title
    }

    /**
     * Resets the host state set by applyHostState(true) before the base class handles the back
     * press.
     */
    override fun handleBackPressed(): Boolean {
        applyHostState(false)
        return super.handleBackPressed()
    }

    override fun onHelpClicked() {
        val infoText = getString(R.string.help_data_diary)
        // The dialog is kept so onBeforeReplace can dismiss it when this screen is replaced.
        helpDialog = HelpDialogFragment.newInstanceWithBodyText(this, getHostTitleId(), infoText, false)
        helpDialog?.show(fragmentManager, null)
    }

    override fun onBeforeReplace() {
        // dismissAllowingStateLoss avoids the exception a plain dismiss throws once the fragment
        // state has been saved.
        helpDialog?.dismissAllowingStateLoss()
    }


    /**
     * Action 1 retries from the charge request: the error screen pops back to this one, whose
     * onActivityCreated runs both requests again in order. Action 3 returns to main, and any
     * other action closes the activity.
     */
    override fun onResult(type: Int, action: Int, args: Bundle?) {
        when (action) {
            1 -> {
                dataList.clear()
            }
            3 -> {
                returnHostToMain()
            }
            else -> activity!!.finish()
        }
    }

    /**
     * Common base for history rows; the charge and gift response entries are added to dataList as
     * subclasses of it. type selects how the adapter finds the other party's number, and date
     * drives both sorting and month grouping.
     */
    abstract class DataDiaryInfo {

        enum class TYPE {
            CHARGE, COUPON_CHARGE, DATA_CHARGE_CARD, GIFT_SEND, GIFT_RECEIVE
        }

        @JvmField
        var type: TYPE? = null
        @JvmField
        var date: Date? = null
        @JvmField
        var isExpanded = false

        /**
         * Returns the 1-based calendar month of date when date is no older than the threshold,
         * otherwise 0, which onGiftHistoryResponse skips. date must be set, or the !! throws. For
         * example, with today on 10 March in a non-leap year, an entry of 20 January is 49 days
         * old and returns 1, while one of 1 December is 99 days old and returns 0.
         */
        fun getRecentMonth(): Int {
            // 90 days in milliseconds
            val timeThreshold = 7776000000L
            val diff = System.currentTimeMillis() - date!!.time
            if (diff <= timeThreshold) {
                val calendar = Calendar.getInstance()
                calendar.time = date!!
                // Calendar.MONTH counts from 0, hence the + 1.
                return calendar[Calendar.MONTH] + 1
            }
            return 0
        }

        companion object
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        dataList.clear()
        // Each fresh adapter starts with its own empty list, so the tabs show nothing until the
        // gift response fills them.
        thisMonthAdapter = DataDiaryListAdapter(activity, ArrayList())
        lastMonthAdapter = DataDiaryListAdapter(activity, ArrayList())
        twoMonthsAgoAdapter = DataDiaryListAdapter(activity, ArrayList())

        // Added before selectThisMonthTab sets the first adapter, since older ListView versions
        // reject addFooterView after setAdapter; false makes the footer unselectable.
        binding.dataDiaryList.addFooterView(getFooterView(), null, false)

        binding.buttonLeft.setOnClickListener { onThisMonthClick(it) }
        binding.buttonCenter.setOnClickListener { onLastMonthClick(it) }
        binding.buttonRight.setOnClickListener { onTwoMonthsAgoClick(it) }

        // No button is selected yet, so this attaches thisMonthAdapter on first load.
        selectThisMonthTab()

        // Starts the chain: the gift request is only sent from a successful charge response.
        requestChargeHistory()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentDataDiaryBinding.inflate(inflater, container, false)
        // Kept invisible until onGiftHistoryResponse has data, so empty tabs are not shown while
        // loading.
        binding.root.visibility = View.INVISIBLE
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so the response callbacks can tell from _binding == null that the view is gone.
        _binding = null
    }

    override fun onResume() {
        super.onResume()
        if (activity == null || activity!!.isFinishing) {
            return
        }
        // Recomputed on each resume so the labels and month fields follow the clock if the month
        // changes while the screen is in the background.
        updateMonthLabels()
    }

    private fun requestChargeHistory() {
        if (activity == null || activity!!.isFinishing) {
            return
        }
        LogUtil.logDebug("DataDiaryFragment", "getChargeHistory")
        // Set before the request and reset to false when the gift history arrives or either
        // response fails.
        applyHostState(true)
        // With no network, an error screen is opened instead, and its retry action comes back
        // through onResult.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            openHostScreenSimple(1, 1, Bundle(), this)
            return
        }

        // The stored hash selects the line's phone number from hostResponse; tel is null when
        // hostResponse is null.
        val lineHash = PreferenceUtil.getSelectedLineHash(activity)
        val tel = hostResponse?.findTelByMd5(lineHash)
        val request = ChargeHistoryRequest(tel)
        // The callback passes this fragment explicitly, and each handler checks its binding before
        // touching views.
        JsoupHelper.getInstance().sendCpsRequest(activity, request) { response ->
            onChargeHistoryResponse(this, response)
        }
    }

    private fun requestGiftHistory() {
        if (activity == null || activity!!.isFinishing) {
            return
        }
        LogUtil.logDebug("DataDiaryFragment", "getGiftHistory")

        if (!NetworkUtils.isNetworkAvailable(activity)) {
            openHostScreenSimple(1, 1, Bundle(), this)
            return
        }

        val lineHash = PreferenceUtil.getSelectedLineHash(activity)
        val tel = hostResponse?.findTelByMd5(lineHash)
        val request = GiftHistoryRequest(tel)
        JsoupHelper.getInstance().sendCpsRequest(activity, request) { response ->
            onGiftHistoryResponse(this, response)
        }
    }

    private fun getFooterView(): View? {
        if (footerView == null) {
            @Suppress("LocalVariableName")
            val binding: IncludeListviewFooterBinding =
                    IncludeListviewFooterBinding.inflate(LayoutInflater.from(activity), null, false)
            binding.footerText.text = getString(R.string.data_diary_footer)
            footerView = binding.root
        }
        return footerView
    }

    /**
     * Resource id 0 is passed because getView builds DataDiaryItem views itself instead of
     * inflating a layout. ArrayAdapter keeps the given list as its backing list, so add on the
     * adapter also grows items.
     */
    inner class DataDiaryListAdapter(context: Context, mDataInfo: MutableList<DataDiaryInfo>) : ArrayAdapter<DataDiaryInfo>(context, 0, mDataInfo) {

        private val items: MutableList<DataDiaryInfo>
        /**
         * Maps a phone number to its contact name; null results are stored too, so a number with
         * no contact is looked up only once per adapter.
         */
        private val nameCache: HashMap<String, String?> = HashMap()

        init {
            items = mDataInfo
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val info = items[position]
            var pairDisplayName: String? = null

            // Only coupon charges with fromType "2" and both gift types have another party; plain
            // charges and data charge cards get no name. The casts depend on entries of those
            // types being ChargeHistory or GiftHistory objects.
            val number: String? = when (info.type) {
                DataDiaryInfo.TYPE.COUPON_CHARGE -> {
                    val chargeInfo = info as ChargeHistoryResponse.ChargeHistory
                    if (TextUtils.equals(chargeInfo.fromType, "2")) {
                        chargeInfo.fromPhoneNo
                    } else {
                        null
                    }
                }
                DataDiaryInfo.TYPE.GIFT_SEND -> {
                    val giftInfo = info as GiftHistoryResponse.GiftHistory
                    giftInfo.toPhone
                }
                DataDiaryInfo.TYPE.GIFT_RECEIVE -> {
                    val giftInfo = info as GiftHistoryResponse.GiftHistory
                    giftInfo.fromPhone
                }
                else -> null
            }

            if (!number.isNullOrEmpty()) {
                // Checks keys rather than testing the value for null, so cached null names count
                // as hits.
                if (nameCache.keys.contains(number)) {
                    pairDisplayName = nameCache[number]
                } else {
                    pairDisplayName = ContactsUtil.lookupContactName(context, number)
                    nameCache[number] = pairDisplayName
                }
            }

            @Suppress("NAME_SHADOWING")
            val convertView: DataDiaryItem =
                    (convertView as DataDiaryItem?) ?: DataDiaryItem(activity)
            convertView.bindInfo(info, pairDisplayName)
            return convertView
        }
    }

    /**
     * Compares the second date to the first, so sorting puts the newest first: an entry of 5 May
     * sorts before one of 2 May. Entries with a missing date compare as equal.
     */
    private fun compareByDate(info: DataDiaryInfo?, info2: DataDiaryInfo?): Int {
        LogUtil.logDebug("DataDiaryFragment", " DataDiaryInfo=$info:DataDiaryInfo2$info2")
        if (info != null && info2 != null && info.date != null && info2.date != null) {
            return info2.date!!.compareTo(info.date!!)
        }
        return 0
    }

    private fun onChargeHistoryResponse(fragment: DataDiaryFragment, cpsResponse: CpsResponse?) {
        // The request may finish after onDestroyView; the result is then dropped.
        if (fragment._binding == null) {
            return
        }
        if (cpsResponse is ChargeHistoryResponse && cpsResponse.isSuccess) {
            for (history in cpsResponse.histories) {
                fragment.dataList.add(history)
            }
            // Charge entries stay in dataList and the gift response adds to them; nothing is shown
            // until that second response.
            requestGiftHistory()
        } else if (cpsResponse is CpsErrorResponse) {
            // Both failure branches reset the host state before handing off, and the gift request
            // is not sent.
            applyHostState(false)
            handleCpsError(cpsResponse, null, this, "chargeHistoryErrs")
        } else {
            applyHostState(false)
            openHostScreenSimple(2, 2, null, this)
        }
    }

    private fun onGiftHistoryResponse(fragment: DataDiaryFragment, cpsResponse: CpsResponse?) {
        if (fragment._binding == null) {
            return
        }
        if (cpsResponse is GiftHistoryResponse && cpsResponse.isSuccess) {
            applyHostState(false)
            binding.root.visibility = View.VISIBLE
            for (history in cpsResponse.sendList) {
                fragment.dataList.add(history)
            }
            for (history in cpsResponse.receiveList) {
                fragment.dataList.add(history)
            }
            // Sorting all entries together puts charges and gifts into one newest-first order,
            // which each adapter keeps because entries are added in this order.
            Collections.sort(fragment.dataList) { a, b -> compareByDate(a, b) }
            for (diaryInfo in fragment.dataList) {
                // Entries older than the threshold are skipped; an entry within it whose month
                // matches none of the three fields is also left out, for example one of 15
                // December when today is 10 March.
                if (diaryInfo.getRecentMonth() == 0) {
                    continue
                }
                when {
                    diaryInfo.getRecentMonth() == thisMonth -> thisMonthAdapter?.add(diaryInfo)
                    diaryInfo.getRecentMonth() == lastMonth -> lastMonthAdapter?.add(diaryInfo)
                    diaryInfo.getRecentMonth() == twoMonthsAgo -> twoMonthsAgoAdapter?.add(diaryInfo)
                }
            }
        } else if (cpsResponse is CpsErrorResponse) {
            applyHostState(false)
            handleCpsError(cpsResponse, null, this, "giftHistoryErrs")
        } else {
            applyHostState(false)
            openHostScreenSimple(2, 2, null, this)
        }
    }

    private fun onThisMonthClick(v: View) {
        selectThisMonthTab()
    }

    private fun onLastMonthClick(v: View) {
        selectLastMonthTab()
    }

    private fun onTwoMonthsAgoClick(v: View) {
        selectTwoMonthsAgoTab()
    }

    private fun selectThisMonthTab() {
        // The guard skips reattaching the adapter when this tab is already selected; each select
        // method marks one button and clears the other two.
        if (!binding.buttonLeft.isSelected) {
            binding.buttonLeft.isSelected = true
            binding.buttonCenter.isSelected = false
            binding.buttonRight.isSelected = false
            binding.dataDiaryList.adapter = thisMonthAdapter
        }
    }

    private fun selectLastMonthTab() {
        if (!binding.buttonCenter.isSelected) {
            binding.buttonLeft.isSelected = false
            binding.buttonCenter.isSelected = true
            binding.buttonRight.isSelected = false
            binding.dataDiaryList.adapter = lastMonthAdapter
        }
    }

    private fun selectTwoMonthsAgoTab() {
        if (!binding.buttonRight.isSelected) {
            binding.buttonLeft.isSelected = false
            binding.buttonCenter.isSelected = false
            binding.buttonRight.isSelected = true
            binding.dataDiaryList.adapter = twoMonthsAgoAdapter
        }
    }

    private fun updateMonthLabels() {
        val calendar = Calendar.getInstance()

        // Calendar.add rolls the year back as needed, so in January the months come out as 1, 12
        // and 11.
        thisMonth = calendar[Calendar.MONTH] + 1
        calendar.add(Calendar.MONTH, -1)
        lastMonth = calendar[Calendar.MONTH] + 1
        calendar.add(Calendar.MONTH, -1)
        twoMonthsAgo = calendar[Calendar.MONTH] + 1

        binding.buttonLeft.text = "${thisMonth}月"
        binding.buttonCenter.text = "${lastMonth}月"
        binding.buttonRight.text = "${twoMonthsAgo}月"
    }

    companion object {
    }
}
