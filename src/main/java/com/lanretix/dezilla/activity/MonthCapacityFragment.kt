/*
 * Fetches the month capacity for the selected line with one CPS request and appends a
 * MonthCapacityView built from the reply to the content layout. onActivityCreated wires the back
 * button and calls loadData. loadData needs both a network and hostResponse, and otherwise opens a
 * host error screen with this fragment as its listener. onResult then either retries loadData,
 * returns to main or finishes the activity. The loading flag is set by loadData and cleared by the
 * request callback, and handleBackPressed reads it. binding exists only between onCreateView and
 * onDestroyView.
 */
package com.lanretix.dezilla.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lanretix.dezilla.common.NetworkUtils
import com.lanretix.dezilla.common.PreferenceUtil
import com.lanretix.dezilla.databinding.FragmentMonthCapacityBinding
import com.lanretix.dezilla.dialog.HelpDialogFragment
import com.lanretix.dezilla.http.base.JsoupHelper
import com.lanretix.dezilla.http.cps.CpsErrorResponse
import com.lanretix.dezilla.http.cps.GetMonthCapacityRequest
import com.lanretix.dezilla.http.cps.GetMonthCapacityResponse
import com.lanretix.dezilla.view.MonthCapacityView
import com.lanretix.povodata.R

class MonthCapacityFragment : BaseFragment(),
    ErrorFragment.Listener,
    HelpDialogFragment.OnClickButtonListener {

    /**
     * Set in onCreateView and cleared in onDestroyView; the response callback reaches it only
     * through addCapacityView's safe call.
     */
    private var binding: FragmentMonthCapacityBinding? = null
    /**
     * The root view, used only as the parent for layout params when inflating the capacity view.
     */
    private var myContainer: ViewGroup? = null
    private var loading = false

    private fun loadData() {
        // Returns without showing any screen, so nothing is loaded when the activity is gone or
        // finishing.
        if(activity == null || activity!!.isFinishing) return

        if(NetworkUtils.isNetworkAvailable(activity!!)){
            // hostResponse is needed to turn the stored line hash into a phone number, so the
            // error screen is shown instead of sending a request.
            if(hostResponse == null) {
                openHostScreenSimple(2, 2, null, this)
                return
            }
            // While a request is in flight, loading makes handleBackPressed report true. The callback
            // clears it again.
            loading = true
            applyHostState(true)

            // The preference holds only a hash of the line; findTelByMd5 maps it back to the
            // number that is sent.
            val selectedLine = PreferenceUtil.getSelectedLineHash(activity!!)
            val phoneNo = hostResponse!!.findTelByMd5(selectedLine)
            // Computed before the request and captured by the callback, so the value reflects
            // hostResponse at send time.
            val isMain = hostResponse!!.hasLine(phoneNo)
            val request = GetMonthCapacityRequest(phoneNo)
            JsoupHelper.getInstance().sendCpsRequest(activity!!, request) { response ->
                if (activity == null || activity!!.isFinishing) return@sendCpsRequest

                // Result codes 200 and 201 are both treated as success
                if (response is GetMonthCapacityResponse && (response.resultCode == 200 || response.resultCode == 201)) {
                    addCapacityView(response, isMain)
                } else if (response is CpsErrorResponse) {
                    handleCpsError(response, null, this, "getMonthCapacityErrs")
                } else {
                    // Reached by any reply that is neither a success code nor a CpsErrorResponse,
                    // for example a GetMonthCapacityResponse with code 500.
                    openHostScreenSimple(2, 2, null, this)
                }

                // Runs after every branch, so the host state and loading are reset even when an
                // error screen has just been opened.
                applyHostState(false)
                loading = false
            }

        }else{
            openHostScreenSimple(1, 1, null, this)
        }
    }

    /**
     * Inflates with attachToRoot false and then adds the view to layoutUnlimitedInfoContent
     * itself. Each successful load appends one more view, and nothing here removes earlier ones.
     */
    private fun addCapacityView(info: GetMonthCapacityResponse, main: Boolean) {
        val inflater = LayoutInflater.from(activity)
        val visual = inflater
                .inflate(R.layout.view_month_capacity, myContainer, false) as MonthCapacityView
        visual.updateFromResponse(info, main)
        // The safe call makes this a no-op when the view was destroyed before the reply arrived.
        binding?.layoutUnlimitedInfoContent?.addView(visual)
    }

    override fun showsBackButton(): Boolean = true

    override fun showsHelpButton(): Boolean = true

    override fun handleBackPressed(): Boolean {
        // Returning true consumes the back press, so the user cannot leave while the request is
        // pending.
        return if(loading) true else super.handleBackPressed()
    }

    override fun isUpdateEnabled(): Boolean = false

    override fun onHelpClicked() {
        val helpDialog = HelpDialogFragment.newInstanceWithOptions(
                this, R.string.month_capacity_title, R.string.help_month_info, null, true)
        helpDialog.show(fragmentManager, null)
    }

    /**
     * Result 1 reloads, result 3 returns to main, and any other finishes the activity.
     */
    override fun onResult(requestCode: Int, resultCode: Int, userInfo: Bundle?) {
        if (resultCode == 1) {
            loadData()
        } else if (resultCode == 3) {
            returnHostToMain()
        } else {
            activity!!.finish()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The on-screen button calls goHostBack directly rather than going through
        // handleBackPressed.
        binding!!.buttonBack.setOnClickListener {
            goHostBack()
        }
        loadData()
    }

    override fun onHelpButtonClicked() {
        // Called from the help dialog's button; it opens the FAQ page in the external browser.
        launchHostBrowser("https://www.carrier.example/support/faq/view.k1651633839/")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentMonthCapacityBinding.inflate(inflater, container, false)
        myContainer = binding!!.root
        // Without hostResponse the error screen opens at once, and the title, back button and
        // arrow keep their layout defaults.
        if (hostResponse == null) {
            openHostScreenSimple(2, 2, null, this)
        } else {
            binding!!.textMonthCapacityTitle.setText(R.string.month_capacity_title)
            binding!!.buttonBack.visibility = View.VISIBLE
            binding!!.arrow.visibility = View.VISIBLE
        }

        return myContainer
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    companion object {
        fun newInstance(): MonthCapacityFragment = MonthCapacityFragment()
    }
}
