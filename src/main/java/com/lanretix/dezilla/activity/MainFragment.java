/*
 * Runs the main screen, a page in a JsLinkWebView that the app feeds with account and usage data.
 * onResume calls refreshView, which either starts the host's login flow or loads the page. When a
 * page finishes loading, reloadTicketInfo fetches ticket user info and onUserInfoLoaded pushes
 * values into the page and redraws it. The needsInitialLoad flag and the web view's update hold
 * are shared between these steps: the flag decides whether one-time values are sent again, and the
 * hold keeps the page from redrawing until data is in place. Taps in the page come back through
 * onButtonTap as comma-separated commands that are dispatched on the fragment's handler.
 */
package com.lanretix.dezilla.activity;

import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.lanretix.dezilla.activity.MainActivity.FRAGMENT_TYPE;
import com.lanretix.dezilla.activity.ticket.TicketBaseFragment;
import com.lanretix.dezilla.activity.ticket.TicketTopFragment;
import com.lanretix.dezilla.common.LogUtil;
import com.lanretix.dezilla.common.PackageManagerUtil;
import com.lanretix.dezilla.common.PreferenceUtil;
import com.lanretix.dezilla.dialog.ChargeImpossibleDialogFragment;
import com.lanretix.dezilla.http.file.WebPage;
import com.lanretix.dezilla.http.ticket.BaseResponse;
import com.lanretix.dezilla.http.ticket.GetUserInfoResponse;
import com.lanretix.dezilla.view.JsLinkWebView;
import com.lanretix.dezilla.view.JsLinkWebView.KEY_NAME;
import com.lanretix.dezilla.view.JsLinkWebView.WEB_PAGE;
import com.lanretix.povodata.R;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends BaseFragment
		implements ErrorFragment.Listener, MainActivity.SideBarUpdateListener, AuthErrorFragment.Listener {

	final String TAG = "MainFragment";
	/**
	 * Kept so that onBeforeReplace can dismiss the dialog; it stays null until
	 * showChargeImpossibleDialog first runs.
	 */
	DialogFragment chargeDialog;
	private Unbinder unbinder;

	/**
	 * Both flags are stored in the arguments bundle under string keys. onUserInfoLoaded later
	 * resets the is-through-main flag, so it takes effect for only one data push.
	 */
	static MainFragment newInstance(boolean startTutorial, boolean isThroughMain) {
		LogUtil.logDebug("MainFragment", "getInstance: startTutorial=" + startTutorial
				+ " : isThroughMain=" + isThroughMain);
		final Bundle args = new Bundle();
		args.putBoolean("extra_key_start_tutorial", startTutorial);
		args.putBoolean("extra_key_is_through_main", isThroughMain);
		final MainFragment fragment = new MainFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@BindView(R.id.layout_main)
	View mLayoutMain;

	@BindView(R.id.web_view)
	JsLinkWebView mJsLinkWebView;

	@BindView(R.id.open_side_bar)
	View mOpenSideBar;

	@BindView(R.id.badge_one)
	View mSideBarBadgeOne;

	@BindView(R.id.badge_double)
	View mSideBarBadgeDouble;

	@BindView(R.id.image_badge_one)
	ImageView mImageBadgeOne;

	@BindView(R.id.image_badge_double_left)
	ImageView mImageBadgeDoubleLeft;

	@BindView(R.id.image_badge_double_right)
	ImageView mImageBadgeDoubleRight;

	@BindView(R.id.image_open_side_bar)
	View mImageOpenSideBar;

	@BindView(R.id.dcop_side_bar)
	View mDcopSideBar;

	/**
	 * Cached across view destruction, so a later onCreateView reuses the same inflated layout and
	 * WebView, with its loaded page, instead of inflating again.
	 */
	private View rootView = null;
	/**
	 * Bound to the looper of the thread that constructs the fragment. onButtonTap posts its work
	 * here so that commands run on that thread rather than the caller's.
	 */
	private Handler handler = new Handler();

	/**
	 * While true, the next refresh reloads the page, and the next onUserInfoLoaded also sends the
	 * one-time values. It is set by the login path, OP-UPDATE, onPageFinished and the setter, and
	 * cleared in onUserInfoLoaded.
	 */
	private boolean needsInitialLoad = true;
	private long lastTickTime = 0;

	/**
	 * Matches the exact domain or any subdomain. For example, "a.data.portal.example" matches
	 * "data.portal.example", but "xdata.portal.example" does not, because the leading dot is
	 * required.
	 */
	private static boolean matchesHost(String host, String domain) {
		return host.equals(domain) || host.endsWith("." + domain);
	}

	/**
	 * A URL with no host gives false and so is opened externally. The host is lowercased with
	 * Locale.ROOT so that locale case rules cannot change the comparison against the nine fixed
	 * domains.
	 */
	private boolean isInternalHost(String url) {
		String host = Uri.parse(url).getHost();
		if (host == null) {
			return false;
		}
		host = host.toLowerCase(java.util.Locale.ROOT);
		//noinspection SimplifiableIfStatement
		if (matchesHost(host, "recommend.portal.example")) {
			return true;
		}
		if (matchesHost(host, "data.portal.example")) {
			return true;
		}
		if (matchesHost(host, "recommend-stage.portal.example")) {
			return true;
		}
		if (matchesHost(host, "data-stage.portal.example")) {
			return true;
		}
		if (matchesHost(host, "recommend-test.portal.example")) {
			return true;
		}
		if (matchesHost(host, "login.portal.example")) {
			return true;
		}
		if (matchesHost(host, "login.carrier.example")) {
			return true;
		}
		if (matchesHost(host, "charge.portal.example")) {
			return true;
		}

		if (matchesHost(host, "controller.portal.example")) {
			return true;
		}
		return false;
	}

	private boolean needsLogin() {
		// A pending terms step overrides both login triggers and suppresses login.
		return (isHostSessionExpired() || isHostAuthPending()) && !isHostTermsPending();
	}

	// 本日分のmainのAA送信が未実施かつログイン不要なら送信日時を記録してtrue
	private boolean isFirstLaunch() {
		final boolean isMainAASendDateNotToday =
				PreferenceUtil.isMainAASendDateNotToday(getActivity());

		if (!isMainAASendDateNotToday || needsLogin()) {
			return false;
		}

		// The date is recorded only after the login check passes, so a day on which login is
		// needed does not use up that day's single true result.
		PreferenceUtil.setMainAASendDate(getActivity(), System.currentTimeMillis());
		return true;
	}

	/**
	 * Pushes everything the web page needs and then triggers its redraw. userInfo is null on
	 * failure, and it is only dereferenced when hasAccountTicket() is true.
	 */
	private void onUserInfoLoaded(GetUserInfoResponse userInfo) {
		JSONObject json;
		try {
			if (mJsLinkWebView == null) {
				return;
			}
			final String url = getHostSelectedLine();
			// The main response is sent on every call, not only on the initial load.
			mJsLinkWebView.putMainResponse(getHostResponse(), url);
			if (needsInitialLoad) {
				mJsLinkWebView.putBase64String(KEY_NAME.DUPLICATE_INFO.key,
						PreferenceUtil.getDuplicateVersionResponseXml(getActivity()));
				mJsLinkWebView.setAuApp(((MainActivity) getActivity()).getCurrentUrl());
				mJsLinkWebView.putBoolean(KEY_NAME.INCREASE.key, getHostResponse().hasPlanCodeFromPrefs(getActivity()));
				mJsLinkWebView.putBoolean(KEY_NAME.RESERVE.key, getHostResponse().hasUsageInfo(url));
				mJsLinkWebView.putProduction();
			}
			// Cleared after the one-time block, so later ticket reloads send only the values that
			// change from call to call.
			needsInitialLoad = false;
			mJsLinkWebView.putBackgroundHour();
			if (isHostFirstLaunch()) {
				mJsLinkWebView.putBoolean(KEY_NAME.FIRST_LAUNCH.key, true);
				// Consumed here, so only the first push after a first launch reports true.
				endHostFirstLaunch();
			} else {
				mJsLinkWebView.putBoolean(KEY_NAME.FIRST_LAUNCH.key, false);
			}
			mJsLinkWebView.putBoolean(KEY_NAME.TICKET_USE.key, ((MainActivity) getActivity()).hasAccountTicket());
			if (((MainActivity) getActivity()).hasAccountTicket()) {
				json = new JSONObject(userInfo.json.toString());
				mJsLinkWebView.setTicketUserInfo(json);
				mJsLinkWebView.putString(KEY_NAME.FSC_TIMESTAMP.key, userInfo.message);
			}

			if (getArguments() != null &&
					getArguments().getBoolean("extra_key_is_through_main", false)) {
				// The flag is cleared in the persistent arguments bundle, so a later push does not
				// see it again.
				getArguments().putBoolean("extra_key_is_through_main", false);
			}
			// The hold must be released before updateScreen, because refreshView sets it to stop
			// redraws while data is still loading.
			mJsLinkWebView.setHoldUpdateScreen(false);
			// isFirstLaunch is evaluated here and also records today's send date. The page-path
			// call receives a fallback path as its argument.
			mJsLinkWebView.updateScreen(getActivity(), WEB_PAGE.APP_TOP.key, isFirstLaunch(),
					consumeHostPendingPath("povodata://main"));
			mJsLinkWebView.setProgressVisible(false);
		}
		catch (JSONException e) {
			// Raised when userInfo's JSON is copied. The screen opened here reports back to
			// onResult, which finishes the activity for result type 2.
			LogUtil.logErrorWithError(TAG, e.toString(), e.fillInStackTrace());
			openHostScreenSimple(2, 2, null,
					MainFragment.this);
		}
	}

	@Override
	protected boolean shouldUpdateOnCreate() {
		return false;
	}

	@Override
	protected boolean isActionBarVisible() {
		// onActivityCreated sets the DCOP bar to GONE, so this returns false from then on unless
		// something shows the bar again.
		return mDcopSideBar.getVisibility() == View.VISIBLE;
	}

	// The main screen opens the side bar with its own button (open_side_bar); it is locked only while the DCOP bar shows.
	@Override
	protected boolean showsSideBar() {
		return mDcopSideBar.getVisibility() != View.VISIBLE;
	}

	void showChargeScreen() {
		if (!PackageManagerUtil.isSupportedBrowser(getActivity())) {
			showChargeImpossibleDialog();
		}
		else {
			showHostFragmentType(FRAGMENT_TYPE.CHARGE, true);
			Set<String> clickChargeNumbers = PreferenceUtil.getClickChargeNumbers(getActivity());
			// Set.add returns false for a line hash that is already recorded, so preferences are
			// written only when a new line is added.
			if (clickChargeNumbers.add(PreferenceUtil.getSelectedLineHash(getActivity()))) {
				PreferenceUtil.setClickChargeNumbers(getActivity(), clickChargeNumbers);
			}
		}
	}

	/**
	 * Takes one of three paths. If login is needed, it starts authentication and holds the screen.
	 * If a host response exists, it holds the screen, then reloads the page when forced or on the
	 * initial load, or only refetches ticket info when the page has already loaded. Otherwise it
	 * does nothing.
	 */
	public void refreshView(boolean isForceRefreshView) {
		LogUtil.logDebug("MainFragment", "refreshView: isForceRefreshView=" + isForceRefreshView);

		if (needsLogin()) {
			LogUtil.logDebug("MainFragment", "refreshView: call login");

			// Read before startHostAuth runs, so the flag passed to the login reflects the expired
			// state that triggered it.
			boolean changeHeader = isHostSessionExpired();
			setHostAuthPending(false);
			setHostAuthCheckEnabled(false);
			startHostAuth(true, changeHeader, true);

			// Marked so that the page loaded after login receives the one-time values.
			needsInitialLoad = true;
			if (mJsLinkWebView != null) {
				mJsLinkWebView.setHoldUpdateScreen(true);
			}
			applyHostState(true);
		}
		else if (getHostResponse() != null) {
			if (mJsLinkWebView != null) {
				mJsLinkWebView.setHoldUpdateScreen(true);
			}

			if (isForceRefreshView || needsInitialLoad) {
				showWebScreen();
			}
			else if (mJsLinkWebView.isLoadedHtml()) {
				reloadTicketInfo();
			}
			// Authentication checking is turned back on only while the push receiver is
			// unregistered and the fragment is still in place.
			if (!getHostResponse().isPushReceiverRegistered) {
				LogUtil.logDebug("MainFragment", "refreshView: registerReceivePushReceiver");
				if (!this.isReplaced())
					setHostAuthCheckEnabled(true);
			}
		}
	}

	public void setNeedsInitialLoad(boolean needsInitialLoad) {
		this.needsInitialLoad = needsInitialLoad;
	}

	/**
	 * Installs the JavaScript bridge callbacks and the navigation client. onCreateView calls this
	 * only on first inflation, so the callbacks are set once per cached view.
	 */
	void setupWebView() {
		if (mJsLinkWebView == null) {
			return;
		}

		mJsLinkWebView.initSettings(new JsLinkWebView.JsInterFace.JsFunction() {
			@Override
			public void onPaymentOfDataCharge(String string) {
			}

			@Override
			public void onButtonTap(final String str) {
				if (TextUtils.isEmpty(str)) {
					return;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The first token is the command. For "SB-3", the prefix is "SB" and
						// substring(3) gives "3", so menu 3 is opened. A parse failure is logged
						// and ignored, and the return keeps "SB" commands out of the second
						// switch.
						String[] strings = str.split(",");
						String button = strings[0].trim();

						switch (button.substring(0, 2)) {
							case "SB":
								try {
									int menuNo = Integer.parseInt(button.substring(3));
									((MainActivity) getActivity()).onElementClick(menuNo);
								} catch (Exception e) {
									LogUtil.logDebug("MainFragment", e.toString());
								}
								return;
						}
						// Commands that match no case are ignored.
						switch (button) {
							case "OP-CLOSE":
								finishHost();
								break;
							case "OP-REOPEN":
								if (mJsLinkWebView != null) {
									String url = WebPage.getWebPageUrl(getActivity(), WEB_PAGE.APP_TOP);
									mJsLinkWebView.loadUrl(url);
								}
								break;
							case "OP-SCREEN":
								// ex) button = "OP-SCREEN,<page key>"
								if (strings.length < 2) {
									break;
								}
								String which = strings[1].trim();
								if (which.equals(WEB_PAGE.DATA_CHARGE_TOP.key)) {
									showChargeScreen();
								}
								else if (which.equals(WEB_PAGE.TICKET_TOP.key)) {
									pushHostFragment(TicketTopFragment.newInstance(), true);
								}
								else if (which.equals(WEB_PAGE.PRESENT.key)) {
									String url = PreferenceUtil.getUpdateXmlUrlRecommend(getActivity());
									openHostWebView(url);
								}
								break;
							case "OP-UPDATE":
								// With auth pending, needsLogin becomes true unless terms are
								// pending, so refreshView(true) takes the login path.
								setHostAuthPending(true);
								((MainActivity) getActivity()).resetTicketUser();
								needsInitialLoad = true;
								refreshView(true);
								break;
							case "OP-BROWSER":
								if (strings.length < 2) {
									break;
								}
								// The second token is the address handed to the host's browser.
								launchHostBrowser(strings[1].trim());
								break;
							case "TP-CAPACITY":
								showHostFragmentType(FRAGMENT_TYPE.REMAIN_CAPACITY, true);
								break;
						}
					}
				});
			}

			@Override
			public void onContentsView(String str) {
			}
		});
		mJsLinkWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				LogUtil.logDebug(TAG, TAG + "#onPageFinished url=" + url);
				if (mJsLinkWebView == null) {
					return;
				}
				try {
					// Marks the page as loaded so refreshView can take the lighter ticket-only
					// path. Setting needsInitialLoad makes the following onUserInfoLoaded send the
					// one-time values to the freshly loaded page.
					mJsLinkWebView.setLoadedHtml(true);
					needsInitialLoad = true;
					PreferenceUtil.setWebPageNeedReload(getActivity(), false);
					reloadTicketInfo();
				}
				catch (Exception e) {
					LogUtil.logErrorWithError(TAG, "json", e);
					openHostScreenSimple(2, 2,
							null, MainFragment.this);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load internal hosts itself. Any other URL is
				// sent to an external ACTION_VIEW activity, and returning true stops the WebView
				// from loading it.
				if (isInternalHost(url)) {
					return false;
				}
				else {
					// startActivity needs an attached fragment, so a detached fragment just blocks
					// the navigation.
					if (!isAdded()) {
						return true;
					}
					try {
						startActivity(
								new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (IllegalStateException e) {

					} catch (Exception e) {
						// If no activity can handle the URL, the two app schemes below redirect to
						// a store page for their app, and anything else is only logged.
						Uri uri = Uri.parse(url);
						if (uri != null && uri.getScheme().equals("tverapp")) {//tverapp
							if (isAdded()) {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=jp.hamitv.hamiand1")));
							}
						} else if (uri != null && uri.getScheme().equals("vnd.youtube")) {//vnd.youtube
							if (isAdded()) {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.youtube")));
							}
						} else {
							LogUtil.logDebug(TAG, e.toString());
						}
					}
					return true;
				}
			}
		});
	}

	void showChargeImpossibleDialog() {
		chargeDialog = ChargeImpossibleDialogFragment.newInstance();
		// Shown with a null tag, so there is no lookup by tag. The field reference is what allows
		// it to be dismissed later.
		chargeDialog.show(getFragmentManager(), null);
	}

	public void showWebScreen() {
		LogUtil.logDebug("MainFragment", "showWebScreen");
		String url = WebPage.getWebPageUrl(getActivity(), WEB_PAGE.APP_TOP);
		// Loading the page leads to onPageFinished, which starts reloadTicketInfo.
		mJsLinkWebView.loadUrl(url);
	}

	public void reloadTicketInfo() {
		applyHostState(true);
		// Success and error both end in onUserInfoLoaded; the error path passes null.
		refreshHostTicketUser(false, new TicketBaseFragment.AfterAction() {
			@Override
			public void onSuccess(BaseResponse response) {
				onUserInfoLoaded((GetUserInfoResponse) response);
			}

			@Override
			public void onError(BaseResponse response) {
				onUserInfoLoaded(null);
			}
		});
	}

	@Override
	protected boolean handleBackPressed() {
		// Back is forwarded to the page, and returning true consumes it, so the fragment never
		// pops itself here.
		mJsLinkWebView.sendPushedKey();
		return true;
	}

	@Override
	protected void onBeforeReplace() {
		if (chargeDialog != null)
			chargeDialog.dismissAllowingStateLoss();
	}

	@Override
	public void onSideBarStateChanged(boolean open, boolean idle) {
		// The open button shows only when the side bar is idle and closed. It is hidden while the
		// bar moves or stays open.
		if (!idle) {
			mOpenSideBar.setVisibility(View.INVISIBLE);
		}
		else if (open) {
			mOpenSideBar.setVisibility(View.INVISIBLE);
		}
		else {
			mOpenSideBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onResult(int type, int resultType, Bundle userData) {
		LogUtil.logError(TAG, "userInfo=" + userData);
		// Only result type 2 finishes the activity; other results are just logged.
		if (resultType == 2) {
			getActivity().finish();
		}
	}

	@Override
	public void onButton1Clicked() {
		// Button 1 restarts authentication and button 2 finishes the host.
		startHostAuth(false, false, true);
	}

	@Override
	public void onButton2Clicked() {
		finishHost();
	}

	//====================================================================================
	// Overrides
	//====================================================================================

	@OnClick(R.id.open_side_bar)
	void onClickOpenSidebar(View v) {
		openHostSideBar();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		((MainActivity) getActivity()).setFromAuth(false);

		// Hiding the DCOP bar makes showsSideBar true and isActionBarVisible false.
		mDcopSideBar.setVisibility(View.GONE);
		mLayoutMain.setVisibility(View.VISIBLE);

		LogUtil.logDebug(TAG, "onActivityCreated: savedInstanceState=" + savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both auth flags start cleared, so only refreshView's conditions re-enable them.
		setHostAuthPending(false);
		setHostAuthCheckEnabled(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogUtil.logDebug(TAG, "onCreateView: savedInstanceState=" + savedInstanceState);

		// A null container means there is no parent, so no view is created.
		if (container == null) {
			return null;
		}

		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_main, container, false);
			unbinder = ButterKnife.bind(this, rootView);
			setupWebView();
		}
		else {
			// onDestroyView unbinds, which nulls every bound field, so the cached view must be
			// bound again.
			unbinder = ButterKnife.bind(this, rootView);
		}

		// Registered here and removed in onDestroyView, so side bar events reach only a live view.
		setSideBarListener(this);

		return rootView;
	}

	@Override
	public void onDestroyView() {
		LogUtil.logDebug(TAG, "onDestroyView");

		super.onDestroyView();
		setSideBarListener(null);
		// Unbinding nulls the bound views, which is why callbacks check mJsLinkWebView for null.
		unbinder.unbind();
	}

	@Override
	public void onPause() {
		LogUtil.logVerbose(TAG, "onPause");
		super.onPause();
	}

	@Override
	public void onResume() {
		LogUtil.logVerbose(TAG, "onResume");

		super.onResume();

		// Each resume re-evaluates login and data, without forcing a page reload.
		refreshView(false);
	}
}
