/*
 * Settings screen for the ID with three entries. The first opens a help page and the second opens
 * the login page, both in the external browser. The third asks MainActivity to show its logout
 * dialog. The logout entry is hidden when isLogin2 returns false. binding exists only between
 * onCreateView and onDestroyView.
 */
package com.lanretix.dezilla.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lanretix.dezilla.common.LogUtil
import com.lanretix.dezilla.common.PreferenceUtil
import com.lanretix.dezilla.databinding.FragmentSettingAuIdBinding

class SettingAuIdFragment : BaseFragment() {

    private var binding: FragmentSettingAuIdBinding? = null

    override fun showsBackButton(): Boolean = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        LogUtil.logDebug("SettingAuIdFragment", "onCreateView: savedInstanceState=$savedInstanceState")

        binding = FragmentSettingAuIdBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The logout entry is hidden when isLogin2 is false, so confirmLogout cannot be reached
        // by a click in that case.
        if (!PreferenceUtil.isLogin2(activity!!.applicationContext)) {
            binding!!.settingAuIdLogout.visibility = View.GONE
        }
        binding!!.settingAuIdTerminate.setOnClickListener { openHelpPage() }
        binding!!.settingAuIdChange.setOnClickListener { openLoginPage() }
        binding!!.settingAuIdLogout.setOnClickListener { confirmLogout() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    private fun openLoginPage() {
        // The login page receives its return target as a percent-encoded query parameter.
        launchHostBrowser("https://connect.portal.example/net/vwc/cca_lg_eu_nets/login?svc=charge&targeturl=https%3A%2F%2Fid.portal.example%2Fid%2Fuserinfo%2Findex.html")
    }

    private fun confirmLogout() {
        // The cast throws if this fragment is hosted by any activity other than MainActivity.
        val mainActivity = activity as MainActivity
        mainActivity.showLogoutDialog()
    }

    private fun openHelpPage() {
        launchHostBrowser("https://id.portal.example/id/pc/help/setting/9.html")
    }

    companion object
}
