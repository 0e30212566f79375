/*
 * Hosts a single content container, R.id.main_content, and swaps BaseFragment screens into it,
 * while also driving the side drawer, the custom action bar buttons, error screens and the round
 * trips to AuthActivity and CheckPermissionActivity. Startup runs onCreate, a LOLa state check and
 * then initActivity, which installs a LaunchFragment. AuthActivity answers with request code 100,
 * and handleAuthResult stores the MainResponse and routes to the privacy policy, the terms, the
 * not-available screen or showMain. showMain, launchInternal and onLineSelected consume the
 * activity's intent for internal actions and app-scheme links, setting it to null once handled so
 * a link is not replayed. Shared flags such as authStarted, authCheckEnabled, authPending and
 * refreshPending gate re-entry, re-authentication and the update button.
 */
package com.lanretix.dezilla.activity

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.app.Fragment
import android.app.FragmentManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.window.OnBackInvokedDispatcher

import androidx.drawerlayout.widget.DrawerLayout

import butterknife.BindView
import butterknife.ButterKnife
import butterknife.OnClick

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.lanretix.dezilla.DezillaApplication
import com.lanretix.dezilla.activity.ticket.TicketBaseFragment
import com.lanretix.dezilla.activity.ticket.TicketTopFragment
import com.lanretix.dezilla.common.CookieUtils
import com.lanretix.dezilla.common.LOLaErrorUtil
import com.lanretix.dezilla.common.LOLaKppHelper
import com.lanretix.dezilla.common.LogUtil
import com.lanretix.dezilla.common.PackageManagerUtil
import com.lanretix.dezilla.common.PreferenceUtil
import com.lanretix.dezilla.common.SchemeUtil
import com.lanretix.dezilla.dialog.LineSelectDialogFragment
import com.lanretix.dezilla.http.base.WebkitCookieManagerProxy
import com.lanretix.dezilla.http.cps.CpsErrorResponse
import com.lanretix.dezilla.http.file.WebPage
import com.lanretix.dezilla.http.html.MainResponse
import com.lanretix.dezilla.http.kompas.VersionResponse
import com.lanretix.dezilla.http.ticket.TicketUserResponse
import com.lanretix.dezilla.sidebar.SideBarView
import com.lanretix.dezilla.view.JsLinkWebView
import com.lanretix.povodata.R

import java.net.CookieHandler
import java.net.CookiePolicy

/**
 * メインアクティビティ。
 * 複数のFragmentを切り替えて表示する。
 */
class MainActivity : BaseActivity(), SideBarView.OnClickListener, LineSelectDialogFragment.OnSelectListener {

    companion object {
        // バッジの数字画像(0〜9)
        @JvmField
        var BADGE_NUM_DRAWABLES = intArrayOf(
            R.drawable.badge_num_0, R.drawable.badge_num_1, R.drawable.badge_num_2,
            R.drawable.badge_num_3, R.drawable.badge_num_4, R.drawable.badge_num_5, R.drawable.badge_num_6,
            R.drawable.badge_num_7, R.drawable.badge_num_8, R.drawable.badge_num_9
        )
    }

    /**
     * Fragment種別
     */
    enum class FRAGMENT_TYPE {
        /**
         * Each constant's name is also the back-stack entry name when createAndShowFragment pushes
         * a screen. Renaming a constant therefore changes which entries
         * popBackStackImmediate("MAIN", ...) or popBackStackTo can find.
         */
        LAUNCH,
        LOGOUT,
        MAIN,
        PRIVACY_POLICY,
        TERMS,
        /**
         * COUPON_CHARGE has no branch in createAndShowFragment, so requesting it yields a null
         * fragment, and replaceFragment then returns without changing the screen.
         */
        COUPON_CHARGE,
        SETTINGS,
        REMAIN_CAPACITY,
        DATA_DIARY,
        CHARGE,
        VERSION_INFO,

        /**
         * UNLIMITED is mapped to MonthCapacityFragment in createAndShowFragment, not to a fragment
         * of the same name.
         */
        UNLIMITED,
        TICKET,
        SETTINGS_AU_ID
    }

    /**
     * 定期更新の対象となるFragment
     */
    interface RefreshButtonListener {
        /**
         * Called on the fragment in main_content when the scheduleRefresh timer fires 60 seconds
         * later, and only if that fragment implements this interface at that moment.
         */
        fun onRefresh()
    }

    interface SideBarUpdateListener {

        /**
         * open says whether the drawer is open. idle is true only when the drawer has settled
         * while the side bar is enabled. It is false while dragging or settling, and false when a
         * disabled bar is being forced shut.
         */
        fun onSideBarStateChanged(open: Boolean, idle: Boolean)
    }

    /**
     * Set by startAuthActivity and cleared only when request 100 returns. While it is true,
     * further startAuthActivity calls are dropped and onNewIntent only stores the incoming intent.
     */
    private var authStarted = false
    /**
     * Mirrors the last setSideBarShown argument. The drawer listener reads it when the drawer goes
     * idle to decide whether an open drawer may stay open.
     */
    private var sideBarEnabled = true
    /**
     * Starts true and is cleared only by endFirstLaunch; callers read it through isFirstLaunch.
     */
    private var firstLaunch = true

    /**
     * Becomes true on the first initActivity call. The permission result (request 401) uses it to
     * choose between running initActivity and starting authentication or showing the logout
     * screen.
     */
    private var initialized = false

    /**
     * While true, setUpdateButtonVisible ignores every request. startUpdateTimer sets it, and the
     * task that timer posts clears it.
     */
    private var refreshPending = false // 更新後60秒間は更新ボタンを表示しない

    /**
     * Looked up on every read. After a commitAllowingStateLoss that has not executed yet, it still
     * returns the outgoing fragment. It is null when the container is empty or holds a fragment
     * that is not a BaseFragment.
     */
    private val currentFragment: BaseFragment?
        get() = fragmentManager.findFragmentById(R.id.main_content) as? BaseFragment

    /**
     * Handed to the activity's managed-dialog mechanism by onCreateDialog(0). showAlertDialog
     * replaces it after removeDialog(0) drops the cached previous one.
     */
    private var dialog: AlertDialog? = null // 表示するダイアログ
    /**
     * Carries only the update-button timer. startUpdateTimer, logout and onDestroy remove all of
     * its callbacks, which cancels a pending timer.
     */
    private val mainHandler = Handler(Looper.getMainLooper()) // MainActivity用Handler

    /**
     * Keeps the side bar close button and the SideBarUpdateListener in step with the drawer.
     * onDrawerStateChanged carries the logic; the other callbacks only log or do nothing.
     */
    private val drawerListener = object : DrawerLayout.DrawerListener {

        override fun onDrawerClosed(view: View) {
            LogUtil.logVerbose("MainActivity", "onDrawerClosed")
            onSideBarClosed()
        }

        override fun onDrawerOpened(view: View) {
            LogUtil.logVerbose("MainActivity", "onDrawerOpened")
        }

        override fun onDrawerSlide(view: View, offset: Float) {
        }

        // A non-idle state (dragging or settling) reports idle=false and hides the close button.
        // Once idle, an enabled side bar shows the close button only if the drawer ended open,
        // while a disabled side bar is reported as not idle and then closed.
        override fun onDrawerStateChanged(newState: Int) {
            LogUtil.logVerbose("MainActivity", "onDrawerStateChanged: newState=$newState")
            if (newState != DrawerLayout.STATE_IDLE) {
                val drawer = mDrawerLayout
                if (drawer != null) {
                    val sideBar = mSideBar
                    if (sideBar != null) {
                        sideBarListener?.onSideBarStateChanged(drawer.isDrawerOpen(sideBar), false)
                    }
                }
                mCloseSideBar?.visibility = View.INVISIBLE
            } else if (sideBarEnabled) {
                // サイドバー有効時
                val drawer = mDrawerLayout
                if (drawer != null) {
                    val sideBar: SideBarView? = mSideBar
                    if (sideBar != null) {
                        sideBarListener?.onSideBarStateChanged(drawer.isDrawerOpen(sideBar), true)
                        // For example, a swipe that ends with the drawer open gives
                        // onSideBarStateChanged(true, true) and a visible close button; a swipe
                        // that ends closed gives (false, true) and an invisible button.
                        mCloseSideBar?.visibility =
                            if (drawer.isDrawerOpen(sideBar)) View.VISIBLE else View.INVISIBLE
                    }
                }
            } else {
                // サイドバー無効時は開いたドロワーを閉じる
                val drawer = mDrawerLayout
                if (drawer != null) {
                    val sideBar: SideBarView? = mSideBar
                    if (sideBar != null) {
                        sideBarListener?.onSideBarStateChanged(drawer.isDrawerOpen(sideBar), false)
                        mCloseSideBar?.visibility = View.INVISIBLE
                        // The close is posted rather than done inside the state callback, so it
                        // runs after DrawerLayout has finished dispatching the current state
                        // change.
                        Handler(Looper.getMainLooper()).post { drawer.closeDrawer(sideBar) }
                    }
                }
            }
        }
    }

    /**
     * Recorded in onWindowFocusChanged from the custom action bar view's height; it stays 0 until
     * then.
     */
    private var actionBarHeight = 0

    // 省電力モードの変化を受け取るReceiver
    private val powerSaveReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Only logs the action. The receiver is registered in onCreate and unregistered in
        // onDestroy.
        override fun onReceive(context: Context, intent: Intent) {
            LogUtil.logDebug("MainActivity", "onReceive: action=" + intent.action)
        }
    }

    /**
     * Bound by ButterKnife.bind in onCreate right after setContentView. These view fields are null
     * before then, which is why each use goes through a null check.
     */
    @JvmField
    @BindView(R.id.badge_one_close)
    var mSideBarBadgeOneClose: View? = null

    /**
     * Sized 60x48 in setupViewSizes versus 48x48 for the single-badge container, with the same
     * scaled margins.
     */
    @JvmField
    @BindView(R.id.badge_double_close)
    var mSideBarBadgeDoubleClose: View? = null

    // サイドメニュー閉じるボタン
    @JvmField
    @BindView(R.id.close_side_bar)
    var mCloseSideBar: View? = null

    // サイドメニュー閉じるボタン画像
    @JvmField
    @BindView(R.id.image_close_side_bar)
    var mImageCloseSideBar: View? = null

    /**
     * The three badge image views below are each sized 18x24 before scaling in setupViewSizes.
     */
    @JvmField
    @BindView(R.id.image_badge_one_close)
    var mImageBadgeOneClose: ImageView? = null

    @JvmField
    @BindView(R.id.image_badge_double_left_close)
    var mImageBadgeDoubleLeftClose: ImageView? = null

    @JvmField
    @BindView(R.id.image_badge_double_right_close)
    var mImageBadgeDoubleRightClose: ImageView? = null

    /**
     * setupDrawer attaches drawerListener to it, and setSideBarShown switches its lock mode for
     * the side bar.
     */
    @JvmField
    @BindView(R.id.layout_drawer)
    var mDrawerLayout: DrawerLayout? = null

    /**
     * Initialized with this activity as both context and listener in setupDrawer, and again after
     * each successful authentication in handleAuthResult.
     */
    @JvmField
    @BindView(R.id.side_bar)
    var mSideBar: SideBarView? = null

    /**
     * プログレス表示View
     */
    @JvmField
    @BindView(R.id.main_progress)
    var mProgressView: View? = null

    /**
     * Set only through setMainResponse. It is null before the first successful authentication and
     * after logout, and showMain treats null as a reason to authenticate again.
     */
    private var mainResponse: MainResponse? = null

    /**
     * The action bar buttons are looked up from the action bar's custom view in onCreate, and they
     * stay null when there is no action bar.
     */
    private var buttonClose: ImageButton? = null // 閉じるボタン

    private var buttonUpdate: ImageButton? = null // 更新ボタン

    private var buttonHelp: ImageButton? = null // ヘルプボタン

    private var buttonBack: ImageButton? = null // 戻るボタン

    /**
     * Holds at most one listener. setSideBarUpdateListener replaces it, and null stops drawer
     * state changes from being forwarded.
     */
    private var sideBarListener: SideBarUpdateListener? = null

    /**
     * Created lazily by the first refreshTicketUser with the fetch interval, then reused.
     * resetTicketUser invalidates it without discarding it.
     */
    private var ticketUserResponse: TicketUserResponse? = null

    /**
     * Feeds isSessionExpired. It is cleared before some entries leave for an external browser, on
     * non-stacked replacements and whenever request 100 returns. It is set true only through
     * setAuthCheckEnabled.
     */
    private var authCheckEnabled = false

    private var authPending = false

    private var pendingSelection = false

    /**
     * When true, moveToMainFragment always creates a new MainFragment instead of reusing what is
     * on the back stack.
     */
    private var fromAuth = false

    /**
     * pendingUriBase holds scheme + "://" + host of a link that carried a source parameter, and
     * pendingUriPath holds that parameter. consumePendingPath hands the path out once and then
     * clears both.
     */
    private var pendingUriBase: String? = null

    private var pendingUriPath: String? = null

    private var termsPending = false

    /**
     * The last line-selection dialog shown. It is kept so onNewIntent can dismiss it and
     * isAnyDialogShowing can report it.
     */
    private var dialogFragment: DialogFragment? = null

    /**
     * Non-null exactly while a scheduleRefresh task is waiting. The task sets it back to null
     * after running, and isRefreshScheduled reads it.
     */
    private var refreshHandler: Handler? = null

    /**
     * True when either the managed AlertDialog or the line-select dialog is on screen. A null
     * dialog or fragment, or a fragment whose dialog is not created yet, counts as not showing.
     */
    fun isAnyDialogShowing(): Boolean {
        val isShowing = dialog?.isShowing ?: false
        val isFragmentShowing = dialogFragment?.dialog?.isShowing ?: false
        return isShowing || isFragmentShowing
    }

    /**
     * Searches for an action_bar_container view, first under the app's package and then under the
     * framework's ids. When found, only that container's visibility changes, and GONE lets the
     * content take the bar's space.
     */
    fun setActionBarVisible(visible: Boolean) {
        val decorView = window.decorView
        var actionBarView: View? =
            decorView.findViewById(resources.getIdentifier("action_bar_container", "id", packageName))
        if (actionBarView == null) {
            actionBarView = decorView.findViewById(resources.getIdentifier("action_bar_container", "id", "android"))
        }
        if (actionBarView != null) {
            actionBarView.visibility = if (visible) View.VISIBLE else View.GONE
            return
        }
        // 上記のidが取得できない場合はAndroid標準のActionBarに切り替える
        val ab = actionBar
        if (ab != null) {
            if (visible) {
                ab.show()
            } else {
                ab.hide()
            }
        }
    }

    /**
     * サイドバーの状態を設定する。
     * @param visible サイドバー表示フラグ
     */
    fun setSideBarShown(visible: Boolean) {
        LogUtil.logDebug("MainActivity", "showSideBar: show=$visible")
        // The flag is stored even when the views are not bound yet, so a later idle event in
        // drawerListener still honors it. The lock mode and close button change only when all
        // three views exist.
        sideBarEnabled = visible
        val drawer = mDrawerLayout
        val sideBar = mSideBar
        val closeButton = mCloseSideBar
        if (drawer != null && sideBar != null && closeButton != null) {
            // Unlocked lets the user swipe the drawer open. LOCK_MODE_LOCKED_CLOSED blocks that
            // swipe, and drawerListener closes a drawer that ends up open while the bar is
            // disabled.
            if (visible) {
                // サイドバー有効化
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, sideBar)
                closeButton.visibility = if (drawer.isDrawerOpen(sideBar)) View.VISIBLE else View.INVISIBLE
            } else {
                // サイドバー無効化
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, sideBar)
                closeButton.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * サイドバーを開く。
     */
    fun openSideBar() {
        val drawer = mDrawerLayout
        if (drawer != null) {
            val sideBar = mSideBar
            // An already open drawer is left alone, so no extra state change reaches
            // drawerListener.
            if (sideBar != null && !drawer.isDrawerOpen(sideBar)) {
                drawer.openDrawer(sideBar)
            }
        }
    }

    /**
     * ターゲットのFragmentを表示する。
     * @param addToBackStack バックスタックに追加するかどうか
     */
    fun createAndShowFragment(type: FRAGMENT_TYPE, addToBackStack: Boolean, clearBackStack: Boolean = false) {
        // TERMS and PRIVACY_POLICY receive !addToBackStack, which is true exactly when the screen
        // replaces the content instead of being pushed. Types without a branch give null, which
        // replaceFragment ignores. clearBackStack defaults to false here, while replaceFragment's
        // own default is true, and the type name becomes the back-stack key.
        val fragment: BaseFragment? = when (type) {
            FRAGMENT_TYPE.LAUNCH -> LaunchFragment.newInstance(false)
            FRAGMENT_TYPE.LOGOUT -> LogoutFragment.newInstance(true)
            FRAGMENT_TYPE.MAIN -> MainFragment.newInstance(false, false)
            FRAGMENT_TYPE.TERMS -> TermsFragment.newInstance(!addToBackStack)
            FRAGMENT_TYPE.PRIVACY_POLICY -> PrivacyPolicyFragment.newInstance(!addToBackStack)
            FRAGMENT_TYPE.SETTINGS -> SettingsFragment()
            FRAGMENT_TYPE.REMAIN_CAPACITY -> RemainCapacityFragment.newInstance()
            FRAGMENT_TYPE.UNLIMITED -> MonthCapacityFragment.newInstance()
            FRAGMENT_TYPE.DATA_DIARY -> DataDiaryFragment()
            FRAGMENT_TYPE.CHARGE -> ChargeCapacityFragment()
            FRAGMENT_TYPE.VERSION_INFO -> VersionInfoFragment()
            FRAGMENT_TYPE.TICKET -> TicketTopFragment()
            FRAGMENT_TYPE.SETTINGS_AU_ID -> SettingAuIdFragment()
            else -> null
        }
        replaceFragment(fragment, addToBackStack, clearBackStack, type.name)
    }

    /**
     * 現在選択されている回線の番号を数字のみで取得する。
     */
    val lineNumberDigits: String
        get() {
            // Strips every non-digit character. For example "(01) 23-45" becomes "012345", and an
            // empty selection is returned unchanged as "".
            val line = selectedLine
            if (line.length > 0) {
                val selectedLineNumber = Regex("[^0-9]").replace(line, "")
                return selectedLineNumber
            }
            return line
        }

    /**
     * 現在選択されている回線を取得する。
     * @return 回線、未選択の場合は空文字列
     */
    val selectedLine: String
        get() {
            // Maps the stored hash back to a number through mainResponse.findTelByMd5. It returns
            // "" when no hash is stored, when mainResponse is not set yet, or when the hash
            // matches no line.
            val lineHash = PreferenceUtil.getSelectedLineHash(applicationContext)
            if (!lineHash.isNullOrEmpty()) {
                val line = mainResponse?.findTelByMd5(lineHash)
                if (line != null) {
                    return line
                }
            }
            return ""
        }

    fun getResponse(): MainResponse? {
        return mainResponse
    }

    /**
     * Null when refreshTicketUser has never run, because ticketUserResponse is only created there.
     */
    fun getTicketValue(phoneNumber: String?, ticketCode: String?): String? {
        return ticketUserResponse?.findTicketCode(phoneNumber, ticketCode)
    }

    fun refreshTicketUser(useAnim: Boolean, afterAction: TicketBaseFragment.AfterAction?) {
        // The configured interval is read as seconds, so "30" gives 30000 ms. A missing, empty or
        // unparsable value keeps the 60000 ms default, and the interval is fixed when the object
        // is first created.
        if (ticketUserResponse == null) {
            val versionResponse: VersionResponse? = PreferenceUtil.getDuplicateVersionResponse(applicationContext)
            var updateTicketInterval = 60000L
            val interval = versionResponse?.userInfoAcquisitionInterval
            if (interval != null && interval.length != 0) {
                try {
                    updateTicketInterval = 1000 * interval.toString().toLong()
                } catch (e: Exception) {
                    // 解析できない場合は既定値を使う
                }
            }
            ticketUserResponse = TicketUserResponse(updateTicketInterval)
        }
        val lineNumberDigits = lineNumberDigits
        // Without a selected line the fetch is skipped, but the TicketUserResponse created above
        // remains, so hasAccountTicket can still be asked later.
        if (lineNumberDigits.length == 0) {
            // 回線選択していない場合は処理しない
            return
        }
        ticketUserResponse?.fetchUserInfo(applicationContext, lineNumberDigits, useAnim, afterAction)
    }

    fun hasAccountTicket(): Boolean {
        // False until refreshTicketUser has created the ticket state. After that it asks for the
        // current line's digits, which are "" when no line is selected.
        if (ticketUserResponse == null) {
            return false
        }
        val lineNumberDigits = lineNumberDigits
        return ticketUserResponse?.hasAccountTicket(lineNumberDigits) ?: false
    }

    var currentUrl: String? = null
        private set

    /**
     * True only while auth checking is enabled and more than the configured refresh time has
     * passed since lastAuthTime. For example, a 600000 ms setting expires 10 minutes after the
     * last authentication that returned data. lastAuthTime starts at 0, so with checking on and no
     * authentication yet, any positive setting reads as expired.
     */
    val isSessionExpired: Boolean
        get() = authCheckEnabled && System.currentTimeMillis() - lastAuthTime > PreferenceUtil.getUpdateXmlMainRefreshTimeMillis(
            applicationContext
        )

    private var lastAuthTime: Long = 0

    /**
     * Uses managed dialog id 0. removeDialog drops the cached previous dialog, so showDialog calls
     * onCreateDialog again and picks up the new one. Passing null only removes the current dialog.
     */
    fun showAlertDialog(alertDialog: AlertDialog?) {
        removeDialog(0)
        if (alertDialog != null) {
            dialog = alertDialog
            showDialog(0)
        }
    }

    /**
     * ログアウト確認ダイアログを表示する。
     */
    fun showLogoutDialog() {
        // logout is posted to the main looper instead of running inside the click callback, so it
        // runs after the dialog's click handling returns.
        showAlertDialog(
            AlertDialog.Builder(this).setMessage(R.string.message_logout)
                .setPositiveButton(R.string.button_ok) { _, _ ->
                    Handler(Looper.getMainLooper()).postDelayed({ logout() }, 0)
                }
                .setNegativeButton(R.string.button_cancel, null).create()
        )
    }

    /**
     * 外部ブラウザ等でURLを開く。
     * @return 起動できた場合はtrue
     */
    fun launchBrowser(url: String): Boolean {
        // intent: URIs are parsed into the intent they describe, and other URIs open with
        // ACTION_VIEW in a new task. A parse failure or a missing handler both end in the catch,
        // which logs and returns false.
        try {
            val uri = Uri.parse(url)
            val intent: Intent = if ("intent" == uri.scheme) {
                Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            } else {
                Intent(Intent.ACTION_VIEW, uri)
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            return true
        } catch (e: Exception) {
            LogUtil.logWarnWithError("MainActivity", "launchBrowser: url=$url", e)
            return false
        }
    }

    /**
     * Routes an app-scheme link. Without a selected line, it opens the line-select dialog and
     * passes the link along so onLineSelected can resume it. If MainFragment is not showing and
     * mainResponse exists, it installs a MainFragment with the stack cleared and reposts itself.
     * The second pass then dispatches on the link's scheme and host. With no mainResponse and no
     * MainFragment, nothing happens.
     */
    fun launchInternal(scheme: String?) {
        LogUtil.logInfo("MainActivity", "launchInternal: scheme=$scheme")
        val lineHash = PreferenceUtil.getSelectedLineHash(this)
        if (lineHash.isNullOrEmpty()) {
            // 回線未選択の場合は回線選択ダイアログ表示
            showLineSelectDialog(false, scheme)
            return
        }
        val uri: Uri? = if (scheme != null) Uri.parse(scheme) else null
        var uriBase: String? = null
        if (uri != null) {
            uriBase = uri.scheme + "://" + uri.host
        }
        val selectedLine = mainResponse?.findTelByMd5(lineHash)
        val unlimited = selectedLine != null && mainResponse?.isUnlimited(selectedLine) == true
        // withScheme tells the new MainFragment that a link follows. The main link itself is
        // excluded because it needs no follow-up screen.
        if (currentFragment !is MainFragment) {
            // メイン画面を表示してから改めて処理する
            val withScheme = SchemeUtil.isAppSchemeUrlWithContext(this, uriBase, unlimited) &&
                    uriBase != "povodata://main"
            if (mainResponse != null) {
                val fragment = MainFragment.newInstance(false, withScheme)
                replaceFragment(fragment, false, true, "MAIN")
                // The retry is posted after the commit, so it normally runs once the queued
                // transaction has executed and currentFragment returns the new MainFragment.
                Handler().postDelayed({ launchInternal(scheme) }, 0)
                return
            }
        } else if (!scheme.isNullOrEmpty() && uriBase != null) {
            // Only scheme and host pick the screen. The charge screen receives the full link, and
            // unknown hosts are ignored.
            when (uriBase) {
                "povodata://main" -> {
                    // メイン画面表示中のため何もしない
                }
                "povodata://ticket" -> createAndShowFragment(FRAGMENT_TYPE.TICKET, true)
                "povodata://charge" -> {
                    // Without a supported browser the charge screen is not opened. MainFragment
                    // shows its own dialog; any other fragment only causes an error log.
                    if (!PackageManagerUtil.isSupportedBrowser(this)) {
                        val fragment = currentFragment
                        if (fragment is MainFragment) {
                            fragment.showChargeImpossibleDialog()
                            return
                        }
                        LogUtil.logError("MainActivity", "launchInternal failed! $uriBase")
                        return
                    }
                    replaceFragment(ChargeCapacityFragment.newInstance(scheme), true)
                }
            }
        }
    }

    /**
     * 回線番号選択ダイアログを表示する。
     * @param cancelable ダイアログがキャンセル出来るかどうか
     */
    private fun showLineSelectDialog(cancelable: Boolean, uriParam: String?) {
        // Preselects the current line's index, or index 0 when none matches. Nothing happens when
        // mainResponse is null. When auId is null or the no-line warning is set, no dialog appears
        // and the MAIN handling below runs instead.
        val response = mainResponse
        if (response != null) {
            if (response.auId != null && !response.noLineWarning) {
                // 選択中の回線を取得
                val selectedLine = selectedLine
                val allLines = response.getAllLines()
                var selectIndex = 0
                for (i in 0 until allLines.size) {
                    if (selectedLine == allLines[i].tel) {
                        selectIndex = i
                        break
                    }
                }
                dialogFragment = LineSelectDialogFragment.newInstance(selectIndex, response, uriParam)
                dialogFragment?.isCancelable = cancelable
                dialogFragment?.show(fragmentManager, null)
                return
            }
            // Pops a MAIN entry from the back stack. A new MAIN screen is created only when
            // nothing was popped and a MainFragment is already showing.
            if (!fragmentManager.popBackStackImmediate("MAIN", FragmentManager.POP_BACK_STACK_INCLUSIVE)
                && currentFragment is MainFragment
            ) {
                createAndShowFragment(FRAGMENT_TYPE.MAIN, false)
            }
        }
    }

    // 回線選択時
    override fun onLineSelected(lineHash: String?, deferredScheme: String?) {
        // A null or blank hash means no line was chosen and leads to the logout screen. Otherwise
        // the hash is stored, the previous line and its remaining data are recorded, and ticket
        // state is invalidated. Then either the deferred link resumes through launchInternal, or a
        // fresh MainFragment replaces the back stack.
        setAuthPending(true)
        if (lineHash == null || lineHash.isBlank()) {
            createAndShowFragment(FRAGMENT_TYPE.LOGOUT, false)
            return
        }
        // 選択済みの回線の場合は何もしない
        if (selectedLine == lineHash) return
        // 選択した回線情報を保存
        PreferenceUtil.setSelectedLineHash(applicationContext, lineHash)

        val selectedLineHash = PreferenceUtil.getSelectedLineHash(applicationContext)
        val response = mainResponse
        if (response != null) {
            PreferenceUtil.setPreviousLineAndCapacity(this, selectedLineHash, response.getRemainingData(lineHash, false))
        }
        resetTicketUser()
        setAuthPending(true)
        if (!deferredScheme.isNullOrEmpty()) {
            launchInternal(deferredScheme)
            // Clearing the intent keeps showMain from replaying the same link later.
            intent = null
            return
        }
        createAndShowFragment(FRAGMENT_TYPE.MAIN, false, true)
    }

    /**
     * Goes through showMain(true), so a missing response or line can still redirect to
     * authentication or line selection.
     */
    override fun onClose() {
        showMain(true)
    }

    /**
     * The drawer is closed before any id is handled, including ids without a branch such as 14 or
     * 18, which only close it.
     */
    override fun onElementClick(id: Int) {
        LogUtil.logDebug("MainActivity", "onChildClick: id=$id")
        val drawer = mDrawerLayout
        if (drawer != null) {
            val sideBar = mSideBar
            if (sideBar != null && drawer.isDrawerOpen(sideBar)) {
                drawer.closeDrawer(sideBar)
            }
        }
        when (id) {
            1 -> createAndShowFragment(FRAGMENT_TYPE.UNLIMITED, true)
            2 -> createAndShowFragment(FRAGMENT_TYPE.REMAIN_CAPACITY, true)
            3 -> showLineSelectDialog(true, null)
            4 -> {
                val fragment = currentFragment
                if (fragment is MainFragment) {
                    // Acts only while MainFragment is showing: it loads the how-to page into that
                    // fragment's web view instead of opening a new screen.
                    fragment.mJsLinkWebView.loadUrl(WebPage.getWebPageUrl(applicationContext, JsLinkWebView.WEB_PAGE.HOW_TO_USE))
                }
            }
            5 -> createAndShowFragment(FRAGMENT_TYPE.SETTINGS, true)
            6 -> createAndShowFragment(FRAGMENT_TYPE.SETTINGS_AU_ID, true)
            7 -> {
                setAuthCheckEnabled(false)
                // These entries clear authCheckEnabled before leaving for the browser. The entries
                // without that call leave it unchanged.
                launchBrowser("http://short-link.example/HAK")
            }
            8 -> {
                setAuthCheckEnabled(false)
                launchBrowser("http://short-link.example/Xsl")
            }
            9 -> createAndShowFragment(FRAGMENT_TYPE.TERMS, true)
            // The DCOP terms, line choice and join; the main page's "SB-10" reaches it.
            10 -> showFragment(DcopTermsFragment(), true)
            11 -> createAndShowFragment(FRAGMENT_TYPE.PRIVACY_POLICY, true)
            12 -> {
                setAuthCheckEnabled(false)
                openWebView("https://recommend.portal.example/app/law/law.html")
            }
            13 -> createAndShowFragment(FRAGMENT_TYPE.VERSION_INFO, true)
            15 -> openWebView("https://dc.portal.example/main/MainPage")
            16 -> {
                setAuthCheckEnabled(false)
                launchBrowser("http://www.carrier.example/mobile/charge/data-option/data-charge/")
            }
            17 -> launchBrowser("https://www.carrier-global.example/mobile/service/global/world-service/sekai-app/")
            19 -> {
                setAuthCheckEnabled(false)
                launchBrowser("http://www.carrier.example/mobile/charge/data-option/data-gift/")
            }
            20 -> launchBrowser("https://my.carrier-global.example/rd/datausage")
            30 -> {
                setAuthCheckEnabled(false)
                launchBrowser("http://short-link.example/y50")
            }
            31 -> {
                setAuthCheckEnabled(false)
                launchBrowser("http://short-link.example/LRr")
            }
            32 -> {
                setAuthCheckEnabled(false)
                launchBrowser("http://short-link.example/i1C")
            }
            // The login asks for the mobile network; CheckPermissionActivity answers 401, whose OK starts the login.
            100 -> startActivityForResult(Intent(this, CheckPermissionActivity::class.java)
                .putExtra("check_permission", android.Manifest.permission.CHANGE_NETWORK_STATE), 401)
        }
    }

    /**
     * Opens the page externally and, unlike several side bar entries, leaves authCheckEnabled as
     * it is.
     */
    override fun onHowToChargeClicked() {
        launchBrowser("https://www.carrier-global.example/mobile/service/dejira/usage/")
    }

    /**
     * resId 0 hides the text and shows the logo image, and any other id shows its string instead.
     * Nothing happens when there is no action bar or no custom view.
     */
    override fun setTitle(resId: Int) {
        val supAct = actionBar
        if (supAct != null) {
            val customView = supAct.customView
            if (customView != null) {
                val textView = customView.findViewById<TextView>(R.id.text_title)!!
                val logoView = customView.findViewById<ImageView>(R.id.image_title)!!

                if (resId != 0) {
                    textView.text = customView.context.getString(resId)
                    textView.visibility = View.VISIBLE
                    logoView.visibility = View.GONE
                } else {
                    textView.text = null
                    textView.visibility = View.GONE
                    logoView.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Unlike setActionBarVisible, this always uses the framework ActionBar's show and hide.
     */
    fun showActionBar(show: Boolean) {
        val ab = actionBar
        if (ab != null) {
            if (show) {
                ab.show()
            } else {
                ab.hide()
            }
        }
    }

    /**
     * INVISIBLE keeps the button's space in the bar, while the help and back buttons use GONE.
     */
    fun setCloseButtonVisible(visible: Boolean) {
        buttonClose?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Changes the side bar close button (mCloseSideBar), not the action bar close button. It has
     * an effect only when the layout params are RelativeLayout params, and the value is taken as
     * pixels.
     */
    fun setCloseButtonMargin(bottomMargin: Int) {
        val layoutParams = mCloseSideBar?.layoutParams
        val rlayoutParams = layoutParams as? RelativeLayout.LayoutParams
        rlayoutParams?.bottomMargin = bottomMargin
    }

    fun setSideBarUpdateListener(listener: SideBarUpdateListener?) {
        sideBarListener = listener
    }

    /**
     * Ignored while refreshPending is set, so fragments cannot bring the button back during the
     * 60-second wait. The timer's task shows it afterwards if the fragment asks for it.
     */
    fun setUpdateButtonVisible(visible: Boolean) {
        if (refreshPending) return
        buttonUpdate?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Hiding always applies, but showing is skipped while the full-screen progress view is
     * visible. The back button below follows the same rule.
     */
    fun setHelpButtonVisible(visible: Boolean) {
        // プログレス表示中は表示しない
        if (mProgressView == null || mProgressView!!.visibility != View.VISIBLE || !visible) {
            buttonHelp?.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    fun setBackButtonVisible(visible: Boolean) {
        // プログレス表示中は表示しない
        if (mProgressView == null || mProgressView!!.visibility != View.VISIBLE || !visible) {
            buttonBack?.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    /**
     * 指定されたFragmentを表示する。
     * @param frg            Fragment
     * @param addToBackStack      バックスタックに追加するかどうか
     * @param clearBackStack 表示前にバックスタックを空にするかどうか
     * @param backKey        バックスタックの名前
     */
    fun replaceFragment(frg: BaseFragment?, addToBackStack: Boolean, clearBackStack: Boolean = true, backKey: String? = null) {
        // A non-stacked replace clears authCheckEnabled and authPending. A stacked replace clears
        // them only when it also empties a non-empty stack. Emptying pops down to and including
        // the bottom entry before the new transaction is queued.
        if (frg == null) return
        val current = currentFragment
        // onBeforeReplace() is called on the outgoing fragment before the replace.
        current?.onBeforeReplace()
        if (!addToBackStack) {
            setAuthCheckEnabled(false)
            setAuthPending(false)
        }

        // popBackStackImmediate throws IllegalStateException once state has been saved. The catch
        // logs it, and the replacement below is still committed.
        if (clearBackStack && fragmentManager.backStackEntryCount > 0) {
            if (addToBackStack) {
                setAuthCheckEnabled(false)
                setAuthPending(false)
            }
            try {
                fragmentManager.popBackStackImmediate(0, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            } catch (e: IllegalStateException) {
                LogUtil.logErrorWithError("MainActivity", "selectFragment", e)
            }
        }
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(R.id.main_content, frg)
        // When addToBackStack is true, the transaction is pushed under backKey, and
        // popBackStackImmediate("MAIN", ...) later depends on that name. createAndShowFragment
        // passes the enum name.
        if (addToBackStack) {
            transaction.addToBackStack(backKey)
        } else {
            // markReplaced reaches the fragment still on screen, since the transaction above has
            // not executed yet.
            currentFragment?.markReplaced()
        }
        // commitAllowingStateLoss lets the change go through even after onSaveInstanceState, at
        // the cost of it not being saved in that state.
        transaction.commitAllowingStateLoss()
    }

    /**
     * Fragmentの表示を切り替える。
     * @param frg Fragment
     * @param addToBackStack バックスタックに追加するかどうか
     */
    fun showFragmentNoRestore(frg: BaseFragment?, addToBackStack: Boolean, clearBackStack: Boolean) {
        replaceFragment(frg, addToBackStack, clearBackStack)
    }

    /**
     * Fragmentの表示を切り替える(バックスタックは空にする)。
     * @param frg           Fragment
     * @param addToBackStack     バックスタックに追加するかどうか
     */
    fun showFragment(frg: BaseFragment?, addToBackStack: Boolean) {
        // Uses replaceFragment's default clearBackStack=true, so even a stacked screen is pushed
        // onto an emptied stack.
        replaceFragment(frg, addToBackStack)
    }

    fun updateProgress(visible: Boolean) {
        LogUtil.logDebug("MainActivity", "updateProgress: show=$visible")
        LogUtil.logDebug("MainActivity", "updateProgress: mProgressView=$mProgressView")
        // Fragments with their own web view (MainFragment, ChargeCapacityFragment,
        // TicketBaseFragment) show progress inside it through setWebPageFlag, and the full-screen
        // view is hidden. Other fragments use the full-screen view.
        val progressView = mProgressView ?: return
        if (setWebPageFlag(visible)) {
            progressView.visibility = View.GONE
            return
        }
        if (visible) {
            val frg = currentFragment
            if (frg !is MainFragment && frg !is TicketBaseFragment && frg !is ChargeCapacityFragment) {
                progressView.visibility = View.VISIBLE
            } else {
                progressView.visibility = View.GONE
            }
        } else {
            progressView.visibility = View.GONE
        }
    }

    fun startAuthWithUpdate(getOnly: Boolean, getUpdateXml: Boolean) {
        // commonRefresh is always false on this path.
        startAuthActivity(getOnly, false, getUpdateXml)
    }

    /**
     * バックスタックを一つ戻す。
     */
    fun goBack() {
        // Pops one entry asynchronously; with an empty stack nothing happens.
        popBackStackTo()
    }

    fun endFirstLaunch() {
        firstLaunch = false
    }

    /**
     * 戻るボタンが押下されたとき。
     */
    override fun onBackPressed() {
        // Order: an open drawer is closed first, then the fragment may consume the press, and only
        // then does the default back handling run.
        val drawer = mDrawerLayout
        if (drawer != null) {
            val sideBar = mSideBar
            if (sideBar != null && drawer.isDrawerOpen(sideBar)) {
                drawer.closeDrawer(sideBar)
                return
            }
        }
        val fragment = currentFragment
        if (fragment != null && fragment.handleBackPressed()) return
        super.onBackPressed()
    }

    /**
     * 戻る操作(API 33以降)。
     */
    private fun handleBackInvoked() {
        // Registered for API 33+ in onCreate and also used there by the action bar back button.
        // When neither the drawer, the fragment nor the back stack handles it, the activity
        // finishes.
        val drawer = mDrawerLayout
        if (drawer != null) {
            val sideBar = mSideBar
            if (sideBar != null && drawer.isDrawerOpen(sideBar)) {
                drawer.closeDrawer(sideBar)
                return
            }
        }
        val fragment = currentFragment
        if ((fragment == null || !fragment.handleBackPressed()) && !fragmentManager.popBackStackImmediate()) {
            finish()
        }
    }

    fun returnToMain() {
        // With an empty stack a new MAIN is created. Otherwise the shown fragment is removed and
        // the whole stack popped. If a MainFragment is left and login is recorded, MAIN is created
        // again so it starts fresh.
        if (fragmentManager.backStackEntryCount == 0) {
            createAndShowFragment(FRAGMENT_TYPE.MAIN, false)
        } else {
            try {
                val frg = currentFragment
                fragmentManager
                    .beginTransaction()
                    .remove(frg)
                    .commit()
                // popBackStackImmediate runs pending transactions first, so the removal above is
                // applied before the pop.
                fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)

                val frg1 = currentFragment
                if (PreferenceUtil.isLogin2(this) &&
                    frg1 is MainFragment
                ) {
                    createAndShowFragment(FRAGMENT_TYPE.MAIN, false)
                }
            } catch (e: IllegalStateException) {
                LogUtil.logErrorWithError("MainActivity", "onCloseButton", e)
            }
        }
    }

    /**
     * back stackを指定FragmentTagまで戻す。
     * @param fragmentTag back stackのFragment Tag
     */
    fun popBackStackTo(fragmentTag: String? = null, inclusive: Boolean = false) {
        // With a tag, pops back to the newest entry of that name, keeping it unless inclusive is
        // set. Without a tag, only the top entry is popped. Both calls are asynchronous.
        try {
            if (!fragmentTag.isNullOrEmpty()) {
                fragmentManager.popBackStack(
                    fragmentTag,
                    if (inclusive) FragmentManager.POP_BACK_STACK_INCLUSIVE
                    else 0
                )
            } else {
                fragmentManager.popBackStack()
            }
        } catch (e: IllegalStateException) {
            LogUtil.logErrorWithError("MainActivity", "backView", e)
        }
    }

    fun openWebView(url: String?) {
        // A WebViewFragment already on screen is reused by loading the new URL into it, so
        // repeated calls do not stack web views. Otherwise a new one is pushed without going
        // through replaceFragment, which leaves the auth flags unchanged.
        if (currentFragment is WebViewFragment) {
            val webView = currentFragment as? WebViewFragment
            webView?.loadUrl(url)
        } else {
            val webView = WebViewFragment.newInstance(url, 0, false)
            val transaction = fragmentManager.beginTransaction()
            transaction.replace(R.id.main_content, webView)
            transaction.addToBackStack(null)
            transaction.commitAllowingStateLoss()
        }
    }

    fun openWebViewWithListener(url: String?, titleRes: Int, listener: Any?) {
        // Same as openWebView, but the title and listener apply only to a newly created fragment;
        // a reused one only gets the URL.
        if (currentFragment is WebViewFragment) {
            val webView = currentFragment as? WebViewFragment
            webView?.loadUrl(url)
        } else {
            val webView = WebViewFragment.newInstance(url, titleRes, true)
            webView.setListener(listener)
            val transaction = fragmentManager.beginTransaction()
            transaction.replace(R.id.main_content, webView)
            transaction.addToBackStack(null)
            transaction.commitAllowingStateLoss()
        }
    }

    fun showErrorDefault(errorType: Int, buttonType: Int, bundle: Bundle?, targetFragment: BaseFragment?) {
        showErrorFull(errorType, buttonType, bundle, targetFragment, null, null, false)
    }

    fun showCpsError(
        errorTitle: String?,
        cr: CpsErrorResponse?,
        bundle: Bundle?,
        targetFragment: BaseFragment?,
        updateMainHtml: Boolean,
        errorKind: String?
    ) {
        // A null response raises IllegalArgumentException. 402 shows error type 2, and 403
        // restarts authentication with the update XML requested. Every other code, including 404
        // and 500, shows type 5 with the response's message, using the given title or the default
        // title when it is null or empty.
        if (cr == null) throw IllegalArgumentException("response is null")
        when (cr.resultCode) {
            // 401 shows the error screen that looks up its text by error kind and result
            // code.
            401 -> showErrorWithKind(
                10,
                2,
                bundle,
                targetFragment,
                errorKind,
                cr.resultCodeString
            )

            402 -> showErrorDefault(2, 3, bundle, targetFragment)
            403 -> startAuthActivity(false, false, true)

            404, 500 -> showErrorFull(
                5,
                3,
                bundle,
                targetFragment,
                if (errorTitle == null || errorTitle.isEmpty()) getString(R.string.error_title_default) else errorTitle,
                cr.errorMessageCps,
                updateMainHtml
            )

            else -> showErrorFull(
                5,
                3,
                bundle,
                targetFragment,
                if (errorTitle == null || errorTitle.isEmpty()) getString(R.string.error_title_default) else errorTitle,
                cr.errorMessageCps,
                updateMainHtml
            )
        }
    }

    fun showErrorFull(
        errorType: Int,
        buttonType: Int,
        bundle: Bundle?,
        targetFragment: BaseFragment?,
        errorTitle: String?,
        errorMessage: String?,
        updateMainHtml: Boolean
    ) {
        // The given fragment becomes the error screen's target with request code 0. The error
        // screen is pushed, so back returns to the screen below it. The two methods that follow
        // work the same way with other factories.
        val fragment: Fragment = ErrorFragment.newInstanceWithMessage(
            errorType,
            buttonType,
            bundle,
            errorTitle,
            errorMessage,
            updateMainHtml
        )
        fragment.setTargetFragment(targetFragment, 0)
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(R.id.main_content, fragment)
        transaction.addToBackStack(null)
        transaction.commitAllowingStateLoss()
    }

    fun showErrorWithKind(
        errorType: Int,
        buttonType: Int,
        bundle: Bundle?,
        targetFragment: BaseFragment?,
        errorKind: String?,
        responseCode: String?
    ) {
        val fragment: Fragment = ErrorFragment.newInstanceWithError(
            errorType,
            buttonType,
            bundle,
            errorKind,
            responseCode
        )
        fragment.setTargetFragment(targetFragment, 0)
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(R.id.main_content, fragment)
        transaction.addToBackStack(null)
        transaction.commitAllowingStateLoss()
    }

    fun showErrorWithIcon(
        errorType: Int,
        buttonType: Int,
        iconRes: Int,
        bundle: Bundle?,
        targetFragment: BaseFragment?,
        errorKind: String?,
        responseCode: String?
    ) {
        val fragment: Fragment = ErrorFragment.newInstanceWithIcon(
            errorType,
            buttonType,
            iconRes,
            bundle,
            errorKind,
            responseCode
        )
        fragment.setTargetFragment(targetFragment, 0)
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(R.id.main_content, fragment)
        transaction.addToBackStack(null)
        transaction.commitAllowingStateLoss()
    }

    /**
     * bundle is an Int passed straight to LolaErrorFragment; onCreate passes 4.
     */
    private fun showLolaError(targetFragment: BaseFragment?, errorUtil: LOLaErrorUtil, bundle: Int) {
        // LOLaエラー画面へ遷移
        val fragment: Fragment = LolaErrorFragment.newInstance(errorUtil, bundle)
        fragment.setTargetFragment(targetFragment, 0)
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(R.id.main_content, fragment)
        transaction.addToBackStack(null)
        transaction.commitAllowingStateLoss()
    }

    fun showCpsMaintenance(targetFragment: BaseFragment?) {
        val fragment: Fragment = CpsMaintenanceFragment()
        fragment.setTargetFragment(targetFragment, 0)
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(R.id.main_content, fragment)
        transaction.addToBackStack(null)
        transaction.commitAllowingStateLoss()
    }

    fun showAuthError(targetFragment: BaseFragment?) {
        // The target is passed to the fragment's factory here rather than set with
        // setTargetFragment.
        val fragment = AuthErrorFragment.newInstanceWithTarget(targetFragment)
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(R.id.main_content, fragment)
        transaction.addToBackStack(null)
        transaction.commitAllowingStateLoss()
    }

    /**
     * Always returns false. A non-null response restarts the update-button timer, while null only
     * clears the field and leaves a running timer in place.
     */
    fun setMainResponse(response: MainResponse?): Boolean {
        LogUtil.logDebug("MainActivity", "response=$response")
        mainResponse = response
        if (response != null) {
            // 更新ボタンを一定時間非表示にする
            startUpdateTimer()
        }
        return false
    }

    fun startUpdateTimer() {
        // Removing every callback first makes repeated calls restart the window instead of running
        // parallel timers. For example, calls at 0 s and 20 s show the button at 80 s, and only if
        // the fragment then on screen answers showsUpdateButton with true.
        refreshPending = true
        mainHandler.removeCallbacksAndMessages(null)
        buttonUpdate?.visibility = View.GONE
        mainHandler.postDelayed({
            refreshPending = false
            val fragment = currentFragment
            if (fragment != null && fragment.showsUpdateButton()) {
                buttonUpdate?.visibility = View.VISIBLE
            }
        }, 60000L)
    }

    fun setAuthCheckEnabled(status: Boolean) {
        authCheckEnabled = status
    }

    fun setAuthPending(status: Boolean) {
        // Setting true also clears termsPending, so a pending terms step is dropped whenever
        // authentication is marked pending.
        authPending = status
        if (status) termsPending = false
    }

    fun setTermsPending(status: Boolean) {
        termsPending = status
    }

    fun isTermsPending(): Boolean {
        return termsPending
    }

    fun isAuthPending(): Boolean {
        return authPending
    }

    val isFromAuth: Boolean
        get() = fromAuth

    fun setFromAuth(status: Boolean) {
        fromAuth = status
    }

    fun setPendingSelection(status: Boolean) {
        pendingSelection = status
    }

    fun setInternalUrlIntent(url: String?) {
        // Replaces the activity's intent with an internal-launch action. showMain later reads
        // extra_internal_url from it and consumes it, and onNewIntent ignores new links while this
        // action is the current intent.
        val intent = Intent("com.lanretix.datacharge.action.launch_internal")
        intent.putExtra("extra_internal_url", url)
        setIntent(intent)
    }

    fun setPendingUri(uri: Uri?) {
        if (uri != null) {
            pendingUriBase = uri.scheme + "://" + uri.host
            pendingUriPath = SchemeUtil.getSourceParameter(uri)
        } else {
            pendingUriBase = null
            pendingUriPath = null
        }
    }

    /**
     * Only links with a source parameter overwrite the pending values. Other links leave an
     * earlier pending link in place.
     */
    private fun handleIntentUri(intent: Intent?) {
        if (intent == null) return
        val uri = intent.data
        if (uri != null && SchemeUtil.hasSourceParameter(uri)) {
            setPendingUri(uri)
        }
    }

    /**
     * Returns the stored path once and clears it when the target equals the stored base or is the
     * main link. It returns null when nothing is pending or the target differs, and in that case
     * the pending value is kept.
     */
    fun consumePendingPath(targetUri: String?): String? {
        val base = pendingUriBase
        if (base == null || base.isEmpty()) return null
        if (targetUri == pendingUriBase || targetUri == "povodata://main") {
            val path = pendingUriPath
            setPendingUri(null)
            return path
        }
        return null
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        LogUtil.logDebug("MainActivity", "onNewIntent")
        // During authentication, or while LaunchFragment is showing, the intent is only stored for
        // the startup flow to pick up.
        if (authStarted || currentFragment is LaunchFragment) {
            LogUtil.logDebug("MainActivity", "onNewIntent: authenticating...")
            setIntent(intent)
            return
        }
        LogUtil.logDebug("MainActivity", "onNewIntent aST confirm")
        // An internal-launch intent that has not been consumed yet blocks every new intent.
        if (getIntent() != null && getIntent().action == "com.lanretix.datacharge.action.launch_internal") {
            return
        }
        val action = intent?.action
        LogUtil.logDebug("MainActivity", "onNewIntent action =$action")
        if (action == "com.lanretix.datacharge.action.launch_internal" ||
            SchemeUtil.isAppSchemeUrlWithContext(this, intent?.dataString, false)
        ) {
            // Internal actions and app-scheme links close open dialogs and record any source
            // parameter. When already logged in with a response, they go to showMain, or
            // re-authenticate first for charge targets. Otherwise they start full authentication.
            setIntent(intent)
            removeDialog(0)

            val currentDialogFragment = dialogFragment
            if (currentDialogFragment != null && currentDialogFragment.dialog != null &&
                currentDialogFragment.dialog.isShowing
            ) {
                currentDialogFragment.dismissAllowingStateLoss()
            }
            handleIntentUri(intent)

            // Login counts only when the preference flag is set and CookieUtils returns a
            // non-empty cookie. The result is also written into the intent as
            // extra_information_already_login.
            val isAlreadyLogin = PreferenceUtil.isLogin2(this) &&
                    !CookieUtils.getCcadastCookie().isNullOrEmpty()
            intent?.putExtra("extra_information_already_login", isAlreadyLogin)
            if (isAlreadyLogin && mainResponse != null) {
                if (SchemeUtil.isChargeTarget(intent?.data)) {
                    // For charge targets the earlier authPending value is passed on as
                    // commonRefresh before it is cleared.
                    val oldAuthPending = isAuthPending()
                    setAuthPending(false)
                    setAuthCheckEnabled(false)
                    startAuthActivity(true, oldAuthPending, false)
                } else {
                    setAuthPending(false)
                    setAuthCheckEnabled(false)
                    showMain(true)
                }
            } else {
                startAuthActivity(false, false, false)
            }
        }
    }

    private fun handleAuthResult(resultCode: Int, data: Intent?) {
        // Marks login and re-initializes the side bar. It then checks in order: unset
        // external-sending display leads to the privacy policy, unset terms display to the terms,
        // the no-line warning to the not-available screen. A stored plan code leads to showMain
        // after dropping a selected line that is unknown or matches isUq, and anything else to the
        // not-available screen.
        PreferenceUtil.setIsLogin2(this, true)
        mSideBar?.initialize(this, this)
        if (data != null) {
            setMainResponse(data.getParcelableExtra<MainResponse>("extra_response"))
            // lastAuthTime is only updated when the result carries data; a result without data
            // keeps the old time.
            lastAuthTime = System.currentTimeMillis()
            // An error flag in the result drops the pending link, so it is not handed out after
            // the error.
            if (data.getBooleanExtra("extra_is_show_error", false)) {
                setPendingUri(null)
            }
        }

        if (PreferenceUtil.isExternalSendingDispUnset(this)) {
            createAndShowFragment(FRAGMENT_TYPE.PRIVACY_POLICY, false)
        } else if (PreferenceUtil.isTosDispVersionLater15Unset(this)) {
            createAndShowFragment(FRAGMENT_TYPE.TERMS, false)
        } else {
            val response = mainResponse
            if (response != null && response.noLineWarning) {
                showNotAvailablePlan()
            } else if (response != null && response.hasPlanCodeFromPrefs(this)) {
                val currentResponse = mainResponse
                if (currentResponse != null) {
                    val line = selectedLine
                    if (line.length > 0 &&
                        (!currentResponse.isLineInPrefs(applicationContext, line) || currentResponse.isUq(line))
                    ) {
                        // 利用できない回線の選択を解除する
                        PreferenceUtil.setSelectedLineHash(this, null)
                    }
                }

                showMain(true)
            } else {
                showNotAvailablePlan()
            }
        }
    }

    private fun moveToMainFragment(reloadIfMain: Boolean) {
        // A missing fragment or isFromAuth forces a fresh MAIN. When another screen is showing,
        // the whole stack is popped, and if nothing was popped a fresh MAIN is created. A
        // MainFragment already showing is only flagged for initial load when reloadIfMain is set.
        LogUtil.logDebug("MainActivity", "moveToMainFragment")
        val fragment = currentFragment
        if (fragment == null || isFromAuth) {
            createAndShowFragment(FRAGMENT_TYPE.MAIN, false)
        } else {
            val isMainFragment = fragment is MainFragment
            if (!isMainFragment && !fragmentManager.popBackStackImmediate(
                    0,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE
                )
            ) {
                createAndShowFragment(FRAGMENT_TYPE.MAIN, false)
                return
            }

            if (reloadIfMain && isMainFragment) {
                (fragment as MainFragment).setNeedsInitialLoad(true)
            }
        }
    }

    /**
     * WebViewを持つFragmentの場合、そのWebView上のプログレス表示を切り替える。
     * @param visibility false=非表示 / true=表示
     * @return true=WebView側で処理した場合
     */
    private fun setWebPageFlag(visibility: Boolean): Boolean {
        val fragment = currentFragment
        if (fragment != null) {
            if (fragment is MainFragment) {
                fragment.mJsLinkWebView.setProgressVisible(visibility)
                return true
            } else if (fragment is ChargeCapacityFragment) {
                // Returns true even when the charge screen's web view is null, so the full-screen
                // progress view stays hidden in that case too.
                fragment.getWebView()?.setProgressVisible(visibility)
                return true
            } else if (fragment is TicketBaseFragment) {
                fragment.mJsLinkWebView.setProgressVisible(visibility)
                return true
            }
        }
        return false
    }

    // 60秒後に表示中Fragmentの更新を行う
    fun scheduleRefresh() {
        // A call while one is pending is ignored, so at most one refresh is queued. The fragment
        // is checked when the timer fires, not when it is scheduled.
        if (refreshHandler != null) return
        val handler = Handler(Looper.getMainLooper())
        refreshHandler = handler
        handler.postDelayed({
            if (currentFragment is RefreshButtonListener) {
                (currentFragment as? RefreshButtonListener)?.onRefresh()
            }
            refreshHandler = null
        }, 60000L)
    }

    val isRefreshScheduled: Boolean
        get() = refreshHandler != null

    val isFirstLaunch: Boolean
        get() = firstLaunch

    fun showFragmentType(type: FRAGMENT_TYPE, addToBackStack: Boolean) {
        createAndShowFragment(type, addToBackStack)
    }

    private fun showNotAvailablePlan() {
        // Pushed with its own transaction, so the auth flags are untouched and back returns to the
        // previous screen.
        val fragment = NotAvailablePlanFragment()
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(R.id.main_content, fragment)
        transaction.addToBackStack(null)
        transaction.commitAllowingStateLoss()
    }

    fun showMain(allowInitialLoadIfAlreadyVisible: Boolean) {
        LogUtil.logDebug("MainActivity", "showMain")
        // Checks in order. No response restarts authentication; no plan code without the no-line
        // warning shows the not-available screen; no selected line opens line selection with the
        // current link. Then an internal-launch intent or app-scheme link is consumed, and only
        // otherwise does it move to MainFragment. With the no-line warning set, the intent is not
        // consulted and MainFragment is reloaded.
        val response = mainResponse
        if (response == null) {
            // 認証からやり直す
            startAuthActivity(true, false, false)
            return
        }
        if (!response.hasPlanCodeFromPrefs(this) && !response.noLineWarning) {
            showNotAvailablePlan()
            return
        }
        val line = selectedLine
        if (line.isBlank()) {
            // 回線未選択の場合
            showLineSelectDialog(false, intent?.dataString)
            return
        }
        val currentResponse = mainResponse
        if (currentResponse != null) {
            if (!currentResponse.noLineWarning) {
                val isTarget = currentResponse.isUnlimited(line)
                if (intent?.action == "com.lanretix.datacharge.action.launch_internal") {
                    val internalUrl = intent.getStringExtra("extra_internal_url")
                    if (!internalUrl.isNullOrEmpty()) {
                        launchInternal(internalUrl)
                    } else {
                        moveToMainFragment(true)
                    }
                    // Nulling the intent makes the internal launch happen only once; a later
                    // showMain falls through to moveToMainFragment.
                    intent = null
                    return
                }
                if (intent != null) {
                    if (SchemeUtil.isAppSchemeUrlWithContext(this, intent?.dataString, isTarget)) {
                        launchInternal(intent?.dataString)
                        intent = null
                        return
                    }
                }
                moveToMainFragment(allowInitialLoadIfAlreadyVisible)
                return
            }
            moveToMainFragment(true)
        }
    }

    fun startAuthActivity(
        getOnly: Boolean,
        commonRefresh: Boolean,
        getUpdateXml: Boolean,
        getAuthentication: Boolean = false
    ) {
        // 二重遷移防止
        if (authStarted) return
        // Request code 100 brings the result to onActivityResult, which clears authStarted again.
        // extra_show_progress tells AuthActivity whether MainFragment is on screen, and
        // overridePendingTransition(0, 0) removes the switch animation.
        authStarted = true
        val intent = Intent(this@MainActivity, AuthActivity::class.java)
        intent.putExtra("extra_get_only", getOnly)
        intent.putExtra("extra_refresh", commonRefresh)
        intent.putExtra("extra_get_update_xml", getUpdateXml)
        intent.putExtra("extra_show_progress", currentFragment is MainFragment)
        intent.putExtra("extra_get_authentication", getAuthentication)
        startActivityForResult(intent, 100)
        overridePendingTransition(0, 0)
    }

    /**
     * ログアウトする。
     */
    fun logout() {
        // Starts AuthActivity with request 101 and then, without waiting, clears local state. LOLa
        // data is deleted only when a fresh initialize reports no effect. Cookies, the selected
        // line and the login flag are cleared, the response dropped and the update timer
        // cancelled. The 101 result later shows the logout screen with the stack cleared.
        val intent = Intent(this@MainActivity, AuthActivity::class.java)
        intent.putExtra("extra_logout", true)
        intent.putExtra("extra_show_progress", currentFragment is MainFragment)
        startActivityForResult(intent, 101)
        overridePendingTransition(0, 0)
        val result = LOLaKppHelper.obtain(applicationContext).initialize(applicationContext)
        if (!LOLaErrorUtil(applicationContext, result).hasAnyEffect()) {
            LOLaKppHelper.obtain(applicationContext).deleteData(applicationContext)
        }
        CookieUtils.clearCookies(applicationContext)
        PreferenceUtil.setSelectedLineHash(this, null)
        PreferenceUtil.setIsLogin2(this, false)
        setMainResponse(null)
        mainHandler.removeCallbacksAndMessages(null)
    }

    /**
     * LOLaエラー画面での操作に応じた処理を行う。
     */
    fun onLolaErrorAction(action: Int, apiType: Int) {
        // Action 1 restarts authentication as a re-login with request 100, without going through
        // startAuthActivity, so authStarted is not set. Action 2 finishes this activity, and
        // action 4 kills the process; other values do nothing.
        when (action) {
            1 -> {
                val intent = Intent(this, AuthActivity::class.java)
                intent.putExtra("extra_get_only", false)
                intent.putExtra("extra_refresh", false)
                intent.putExtra("extra_re_login", true)
                intent.putExtra("extra_get_update_xml", false)
                intent.putExtra("extra_lola_api_type", apiType)
                startActivityForResult(intent, 100)
            }
            2 -> {
                LogUtil.logDebug("MainActivity", "" + fragmentManager)
                finish()
            }
            4 -> android.os.Process.killProcess(android.os.Process.myPid())
        }
    }

    fun updateSideBarLoginStatus(login: Boolean) {
        mSideBar?.updateLoginStatus(login)
    }

    /**
     * onCreate後初回に表示するFragmentを決定する。
     */
    private fun initActivity() {
        // Picks the first screen. An internal-launch action or an app-scheme link gets
        // LaunchFragment with its flag true and keeps the intent for later. Anything else gets the
        // plain LaunchFragment.
        initialized = true
        val action = intent?.action
        val flags = intent?.flags ?: 0
        val scheme = intent?.dataString
        LogUtil.logDebug("MainActivity", "initActivity: action=$action, scheme=$scheme, flags=$flags")

        // 履歴からの起動
        if ((flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            // A launch from recents carries the old intent again, so it is dropped here to avoid
            // replaying a link.
            this.intent = null
            createAndShowFragment(FRAGMENT_TYPE.LAUNCH, false)
            return
        }
        if ("com.lanretix.datacharge.action.launch_internal" == action) {
            // replaceFragment is used with its default clearBackStack=true, while
            // createAndShowFragment below does not clear the stack.
            replaceFragment(LaunchFragment.newInstance(true), false)
            return
        }
        if (SchemeUtil.isAppSchemeUrlWithContext(this, scheme, false)) {
            replaceFragment(LaunchFragment.newInstance(true), false)
            return
        }
        createAndShowFragment(FRAGMENT_TYPE.LAUNCH, false)
    }

    private fun setupDrawer() {
        // Must run after ButterKnife.bind; before that both views are null and nothing is
        // attached.
        mDrawerLayout?.setDrawerListener(drawerListener)
        mSideBar?.initialize(this, this)
    }

    fun onSideBarClosed() {
    }

    /**
     * 閉じるボタン押下時。
     */
    @OnClick(R.id.close_side_bar)
    fun onCloseSideBarButton() {
        val drawer = mDrawerLayout
        if (drawer != null) {
            val sideBar = mSideBar
            if (sideBar != null && drawer.isDrawerOpen(sideBar)) {
                drawer.closeDrawer(sideBar)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate receives null, so saved fragments of a previous instance are not restored
        // and the screen always starts from initActivity. The order is: wire the action bar
        // buttons, set up cookies, set and bind the layout, then size views, set up the drawer and
        // parse the intent. A LOLa error stops before initActivity and leaves the LOLa error
        // screen.
        super.onCreate(null)

        LogUtil.logDebug("MainActivity", "onCreate()")

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
        if (application is DezillaApplication) {
            (application as DezillaApplication).initRatio()
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT
            ) { handleBackInvoked() }
        }

        // ActionBarのButtonを処理
        val bar = actionBar
        if (bar != null) {
            // The close, update and help buttons are required in the custom view, while the back
            // button is optional and may be missing.
            val closeButton = bar.customView.findViewById<ImageButton>(R.id.button_close)!!
            closeButton.setOnClickListener {
                val fragment = currentFragment
                // Returns to main unless the fragment handles the close button itself.
                if (fragment != null && !fragment.handlesCloseButton()) {
                    returnToMain()
                }
            }
            buttonClose = closeButton

            val updateButton = bar.customView.findViewById<ImageButton>(R.id.button_update)!!
            updateButton.setOnClickListener {
                val fragment = currentFragment
                if (fragment != null) {
                    fragment.onUpdateClicked()
                    // A manual update restarts the 60-second window during which the update button
                    // stays hidden.
                    startUpdateTimer()
                }
            }
            buttonUpdate = updateButton

            val helpButton = bar.customView.findViewById<ImageButton>(R.id.button_help)!!
            helpButton.setOnClickListener {
                // プログレス表示中は処理しない
                if (mProgressView != null && mProgressView!!.visibility == View.VISIBLE) {
                    return@setOnClickListener
                }
                currentFragment?.onHelpClicked()
            }
            buttonHelp = helpButton

            val backButton: ImageButton? = bar.customView.findViewById(R.id.button_back)
            backButton?.setOnClickListener {
                // プログレス表示中は処理しない
                if (mProgressView != null && mProgressView!!.visibility == View.VISIBLE) return@setOnClickListener
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) handleBackInvoked() else onBackPressed()
            }
            buttonBack = backButton
        }

        DezillaApplication.getUserAgent(this, null)
        // WebView cookies are accepted and session cookies removed. java.net requests then use
        // WebkitCookieManagerProxy with ACCEPT_ALL as the default CookieHandler.
        CookieSyncManager.createInstance(this)
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().removeSessionCookie()
        CookieHandler.setDefault(WebkitCookieManagerProxy(null, CookiePolicy.ACCEPT_ALL))

        setContentView(R.layout.activity_main)
        ButterKnife.bind(this)

        // 初期状態
        updateProgress(false)

        setupViewSizes()
        setupDrawer()
        handleIntentUri(intent)

        // 省電力モードの状態変化を監視するReceiver登録
        registerPowerSaveReceiver()

        // LOLaの状態確認
        val helper = LOLaKppHelper.obtain(applicationContext)
        val result = helper.initialize(applicationContext)
        val error = LOLaErrorUtil(applicationContext, result)
        if (error.hasAnyEffect()) {
            showLolaError(currentFragment, error, 4)
            return
        }
        // The side bar starts disabled and shown as logged out until authentication completes.
        setSideBarShown(false)
        mSideBar?.updateLoginStatus(false)
        initActivity()

        // The launch count only grows once the privacy-policy flag is set, and not at all when a
        // LOLa error returned early.
        if (PreferenceUtil.isPrivacyPolicy(this)) {
            PreferenceUtil.setLaunchCount(this, PreferenceUtil.getLaunchCount(this) + 1L)
        }
    }

    /**
     * The values take effect at the next layout pass, which here is the first one because this
     * runs from onCreate. Both sides go through DezillaApplication.scaleHalf.
     */
    private fun setViewSize(view: View?, width: Int, height: Int) {
        val lp = view?.layoutParams
        if (lp != null) {
            lp.width = DezillaApplication.scaleHalf(width)
            lp.height = DezillaApplication.scaleHalf(height)
        }
    }

    /**
     * レイアウト内の各View領域の大きさを調整する。
     */
    private fun setupViewSizes() {
        setViewSize(mImageCloseSideBar, 130, 118)
        val margin = DezillaApplication.scale(10)
        mImageCloseSideBar?.setPadding(0, margin, margin, margin)

        setViewSize(mSideBarBadgeOneClose, 48, 48)
        setViewSize(mSideBarBadgeDoubleClose, 60, 48)
        setViewMargins(mSideBarBadgeOneClose, 0, 3, 3, 0)
        setViewMargins(mSideBarBadgeDoubleClose, 0, 3, 3, 0)

        setViewSize(mImageBadgeOneClose, 18, 24)
        setViewSize(mImageBadgeDoubleLeftClose, 18, 24)
        setViewSize(mImageBadgeDoubleRightClose, 18, 24)
    }

    /**
     * Only views whose params are MarginLayoutParams get margins, and each side goes through
     * DezillaApplication.scale.
     */
    private fun setViewMargins(v: View?, left: Int, top: Int, right: Int, bottom: Int) {
        val lp = v?.layoutParams
        if (lp is ViewGroup.MarginLayoutParams) {
            lp.setMargins(
                DezillaApplication.scale(left),
                DezillaApplication.scale(top),
                DezillaApplication.scale(right),
                DezillaApplication.scale(bottom)
            )
        }
    }

    override fun onCreateDialog(id: Int, args: Bundle?): Dialog? {
        // Id 0 is the managed slot used by showAlertDialog and removeDialog(0).
        if (id == 0) return dialog
        return super.onCreateDialog(id, args)
    }

    private var activityResultPending = false
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        LogUtil.logDebug("MainActivity", "onActivityResult: requestCode=$requestCode, resultCode=$resultCode, data=$data")
        activityResultPending = true
        // Request 100 (AuthActivity) first clears authStarted and authCheckEnabled and invalidates
        // tickets. OK then goes to handleAuthResult, canceled retries with getOnly, 101 starts
        // full authentication, 102 finishes and 103 shows the logout screen. Request 401: OK
        // starts authentication with getAuthentication, or runs initActivity before
        // initialization. Result 100 or missing data shows the logout screen unless it is already
        // showing.
        when (requestCode) {
            100 -> {
                authStarted = false
                authCheckEnabled = false
                resetTicketUser()
                when (resultCode) {
                    RESULT_OK -> handleAuthResult(resultCode, data)
                    RESULT_CANCELED -> startAuthActivity(true, false, false)
                    101 -> startAuthActivity(false, false, false)
                    102 -> finish()
                    103 -> createAndShowFragment(FRAGMENT_TYPE.LOGOUT, false)
                }
            }
            101 -> {
                // ログアウト後
                createAndShowFragment(FRAGMENT_TYPE.LOGOUT, false, true)
            }
            401 -> {
                if (data != null) {
                    data.getStringExtra("check_permission")
                    data.getBooleanExtra("check_scheme", false)
                    val deniedPermissions = data.getStringArrayListExtra("denied")
                    val notShowPermissions = data.getStringArrayListExtra("not_show")
                    LogUtil.logDebug("MainActivity", "onActivityResult: deniedPermissions=$deniedPermissions")
                    LogUtil.logDebug("MainActivity", "onActivityResult: notShowPermissions=$notShowPermissions")
                    when (resultCode) {
                        RESULT_OK -> {
                            if (!initialized) {
                                initActivity()
                            } else {
                                startAuthActivity(false, false, false, true)
                            }
                        }
                        100 -> {
                            if (!initialized) {
                                initActivity()
                            } else if (currentFragment !is LogoutFragment) {
                                createAndShowFragment(FRAGMENT_TYPE.LOGOUT, false)
                            }
                        }
                    }
                } else {
                    if (!initialized) {
                        initActivity()
                    } else if (currentFragment !is LogoutFragment) {
                        createAndShowFragment(FRAGMENT_TYPE.LOGOUT, false)
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()
        activityResultPending = false
    }

    /**
     * アクティビティ終了時。
     */
    override fun onDestroy() {
        super.onDestroy()
        // Cancels the update timer and any pending refresh, then unregisters the power-save
        // receiver. Registration happens in onCreate before the LOLa check, so the receiver exists
        // even after an early return there.
        mainHandler.removeCallbacksAndMessages(null)
        refreshHandler?.removeCallbacksAndMessages(null)
        unregisterPowerSaveReceiver()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        val bar = actionBar
        if (bar != null) {
            // The height is read here rather than in onCreate, because by the time the window
            // gains focus the custom view has been laid out.
            actionBarHeight = bar.customView.height
            LogUtil.logVerbose(
                "MainActivity",
                "onWindowFocusChanged: ActionBar height=$actionBarHeight"
            )
        }
    }

    fun resetTicketUser() {
        // Does nothing before refreshTicketUser first creates the ticket state.
        ticketUserResponse?.invalidate()
    }

    private fun registerPowerSaveReceiver() {
        val filter = IntentFilter("android.os.action.POWER_SAVE_MODE_CHANGED")
        registerReceiver(powerSaveReceiver, filter)
        LogUtil.logDebug("MainActivity", "registerPowerSaveModeBroadcastReceiver")
    }

    private fun unregisterPowerSaveReceiver() {
        unregisterReceiver(powerSaveReceiver)
        LogUtil.logDebug("MainActivity", "unregisterPowerSaveModeBroadcastReceiver")
    }
}
