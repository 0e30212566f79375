package com.lanretix.dezilla.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanretix.dezilla.DezillaApplication;
import com.lanretix.dezilla.activity.ticket.TicketBaseFragment;
import com.lanretix.dezilla.activity.ticket.TicketResultFragment;
import com.lanretix.dezilla.http.cps.CpsErrorResponse;
import com.lanretix.dezilla.http.html.MainResponse;
import com.lanretix.dezilla.http.ticket.ErrorResponse;
import com.lanretix.dezilla.view.JsLinkWebView;
import com.lanretix.povodata.R;

import org.json.JSONObject;

/**
 * Common base for screens; nearly every helper only forwards to MainActivity and does nothing, or
 * returns false or null, under any other host.
 */
public abstract class BaseFragment extends Fragment {
    private boolean ready = false;

    /**
     * Subclasses override these hooks to set how the host shows them; onResume and
     * onActivityCreated read them.
     */
    protected boolean isUpdateEnabled()  { return true; }
    protected boolean shouldUpdateOnCreate()    { return true; }
    protected boolean isNavigationEnabled() { return true; }
    protected boolean isBottomNavVisible() { return true; }
    protected boolean handleBackPressed() { return false; }
    protected boolean handlesHomePress() { return false; }
    /**
     * Returns null when not hosted by MainActivity.
     */
    protected String getHostString(String key) {
        String selectedLine = null;
        if (getActivity() instanceof MainActivity) {
            selectedLine = ((MainActivity)getActivity()).consumePendingPath(key);
        }
        return selectedLine;
    }

    protected final boolean isHostRefreshScheduled() {
        boolean result = false;
        if (getActivity() instanceof MainActivity) {
            result = ((MainActivity)getActivity()).isRefreshScheduled();
        }
        return result;
    }

    protected void sendHostTitle(String title) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).openWebView(title);
        }
    }

    protected boolean isHostDialogShowing() {
        boolean result = false;
        if (getActivity() instanceof MainActivity) {
            result = ((MainActivity)getActivity()).isAnyDialogShowing();
        }
        return result;
    }

    protected void sendHostMessage(String title, int minimum, Object dialog) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).openWebViewWithFlag(title, minimum, dialog);
        }
    }

    protected final boolean isHostBackEnabled() {
        boolean result = false;
        if (getActivity() instanceof MainActivity) {
            result = ((MainActivity)getActivity()).isBackEnabled();
        }
        return result;
    }

    protected final void requestHostRefresh() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).scheduleRefresh();
        }
    }

    protected final boolean isHostAuthPending() {
        boolean result = false;
        if (getActivity() instanceof MainActivity) {
            result = ((MainActivity)getActivity()).isAuthPending();
        }
        return result;
    }

    /**
     * Help and back buttons are hidden while progress is shown, even if the fragment asks for
     * them.
     */
    protected final void applyHostState(boolean progress) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).updateProgress(progress);
            ((MainActivity)getActivity()).setHelpButtonVisible(showsHelpButton() && !progress);
            ((MainActivity)getActivity()).setBackButtonVisible(showsBackButton() && !progress);
        }
    }

    boolean isHostTermsPending() {
        boolean result = false;
        if (getActivity() instanceof MainActivity) {
            result = ((MainActivity)getActivity()).isTermsPending();
        }
        return result;
    }

    protected final boolean isHostSessionExpired() {
        boolean result = false;
        if (getActivity() instanceof MainActivity) {
            result = ((MainActivity)getActivity()).isSessionExpired();
        }
        return result;
    }

    protected final void closeHostDrawer() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).goBack();
        }
    }

    protected boolean showsBackButton() {
        return false;
    }

    protected boolean showsCloseButton() {
        return false;
    }

    protected boolean showsHelpButton() {
        return false;
    }

    protected boolean showsSideBar() {
        return false;
    }

    protected boolean showsUpdateButton() {
        return false;
    }

    public String getHostTitle() {
        String title = null;
        if (getActivity() instanceof MainActivity) {
            title = ((MainActivity)getActivity()).getLineNumberDigits();
        }
        return title;
    }

    public String getHostUrl() {
        String title = null;
        if (getActivity() instanceof MainActivity) {
            title = ((MainActivity)getActivity()).getSelectedLine();
        }
        return title;
    }

    protected final boolean launchHostBrowser(String url) {
        boolean result = false;
        if (getActivity() instanceof MainActivity) {
            result = ((MainActivity)getActivity()).launchBrowser(url);
        }
        return result;
    }

    protected void launchInternalUrl(String url) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).launchInternal(url);
        }
    }

    protected void sendHostState(boolean focus, boolean update, boolean initOpen) {
        sendHostStateFull(focus, update, initOpen, false);
    }

    protected void sendHostStateFull(boolean focus, boolean update, boolean initOpen, boolean skipCheck) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).startAuthActivity(focus, update, initOpen, skipCheck);
        }
    }

    protected void setHostLoading(boolean loading) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).startAuthWithUpdate(loading, false);
        }
    }

    protected void setHostProgress(boolean progress) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).setAuthPending(progress);
        }
    }

    protected void requestHostUpdate() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).logout();
        }
    }

    protected void onHostReady() {}

    /**
     * The flag is only set, never reset, by the code here.
     */
    public final void markReady() {
        ready = true;
    }

    protected boolean isReady() {
        return ready;
    }

    protected void onFirstShow() {}

    protected void onHostHidden() {}

    protected final void finishHost() {
        if (getActivity() instanceof MainActivity) {
            getActivity().finish();
        }
    }

    protected final void clearHostBackStack() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).openSideBar();
        }
    }

    protected final void setHostBackEnabled(boolean shown) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).showActionBar(shown);
        }
    }

    protected void clearHostContent() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).setPendingUri(null);
        }
    }

    protected void pushHostFragment(BaseFragment mainFragment, boolean transition) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).showFragment(mainFragment, transition);
        }
    }

    protected final void setHostFragment(BaseFragment fragment) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).showAuthError(fragment);
        }
    }

    protected final void addHostFragment(BaseFragment fragment) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).showCpsMaintenance(fragment);
        }
    }

    protected void replaceHostFragment(BaseFragment targetFragment, boolean keepRestore, boolean animation) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).showFragmentNoRestore(targetFragment, keepRestore, animation);
        }
    }

    protected void openHostScreen(int screenType, int errorTitle, int startPosition, Bundle assetPath, BaseFragment fragment, String subTitle, String errorMessage) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).showErrorWithBundle(screenType, errorTitle, startPosition, assetPath, fragment, subTitle, errorMessage);
        }
    }

    protected void openHostScreenSimple(int errorContent, int errorMessage, Bundle assetPath, BaseFragment fragment) {
        openHostScreenFull(errorContent, errorMessage, assetPath, fragment, null, null, false);
    }

    protected void openHostScreenWithTag(int errorContent, int errorMessage, Bundle assetPath, BaseFragment fragment, String tag, String errorCode) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).showErrorWithSubtitle(errorContent, errorMessage, assetPath, fragment, tag, errorCode);
        }
    }

    protected void openHostScreenFull(int errorContent, int errorMessage, Bundle assetPath, BaseFragment fragment, String title, String errorCode, boolean disableBack) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).showErrorFull(errorContent, errorMessage, assetPath, fragment, title, errorCode, disableBack);
        }
    }

    protected void showHostFragmentType(MainActivity.FRAGMENT_TYPE tabId, boolean disableTransition) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).navigateToTypeNoBack(tabId, disableTransition);
        }
    }

    protected final void openHostMenu() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).popCurrentFragment();
        }
    }

    protected final void hideHostProgress() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).disableBack();
        }
    }

    protected final void setHostToolbar(boolean enabled) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).setTermsPending(enabled);
        }
    }

    protected final void openHostUrl(String url) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).setInternalUrlIntent(url);
        }
    }

    protected final void setHostAfterAction(boolean isDark, TicketBaseFragment.AfterAction afterAction) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).refreshTicketUser(isDark, afterAction);
        }
    }

    protected final String getHostPair(String key, String fallback) {
        String value = null;
        if (getActivity() instanceof MainActivity) {
            value = ((MainActivity)getActivity()).getTicketValue(key, fallback);
        }
        return value;
    }

    protected final void handleCpsError(CpsErrorResponse error, Bundle assetPath, BaseFragment fragment, String subTitle) {
        handleCpsErrorFull(null, error, assetPath, fragment, false, subTitle);
    }

    protected final void handleCpsErrorFull(String prefix, CpsErrorResponse error, Bundle assetPath, BaseFragment fragment, boolean disableBack, String subTitle) {
        // A nonzero result code is handled by the host; zero falls back to error screen type 9
        // with the code string.
        if (error.resultCode != 0) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity)getActivity()).showCpsError(prefix, error, assetPath, fragment, disableBack, subTitle);
            }
        } else {
            openHostScreenWithTag(9, 3, assetPath, fragment, subTitle, error.getCodeString());
        }
    }

    protected void setHostTitleRes(int bottomMargin) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).setCloseButtonMargin(bottomMargin);
        }
    }

    protected final void showHostDialog(String tag, boolean inclusive) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).popBackStackTo(tag, inclusive);
        }
    }

    protected final void setHostSidebar(boolean enabled) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).setSkipAuthCheck(enabled);
        }
    }

    protected final void setScaledTextSize(TextView textView, int originalSize) {
        if (textView != null) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DezillaApplication.scaleSp(originalSize));
        }
    }

    protected final void setViewPadding(View view, int left, int top, int right, int bottom) {
        if (view != null) {
            view.setPadding(scalePx(left), scalePx(top), scalePx(right), scalePx(bottom));
        }
    }

    /**
     * Margins change only when the view's parameters support them; the view must not be null.
     */
    protected final void setViewMargins(View view, int left, int top, int right, int bottom) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams)params).setMargins(scalePx(left), scalePx(top), scalePx(right), scalePx(bottom));
        }
    }

    /**
     * Both sizes use the halved scale, so callers pass doubled reference values; no requestLayout
     * is made here.
     */
    protected final void setViewSize(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            params.width = scaleHalfPx(width);
            params.height = scaleHalfPx(height);
        }
    }

    protected final int scalePx(int dp) {
        return DezillaApplication.scale(dp);
    }

    protected final int scaleHalfPx(int i) {
        return DezillaApplication.scaleHalf(i);
    }

    /**
     * A null error shows a default error screen with back disabled.
     */
    public void handleTicketError(int retry, Bundle assetPath, BaseFragment fragment, String subTitle, ErrorResponse error) {
        if (error == null) {
            openHostScreenFull(5, 3, assetPath, fragment, getString(R.string.error_title_default), null, true);
            return;
        }
        int errorCode = error.getCode();
        // Codes 520 and 521 go to a separate host screen rather than an error screen.
        if (errorCode == 520 || errorCode == 521) {
            setHostFragment(fragment);
        } else {
            // Only a type picked here from these codes is shown with the app icon.
            boolean isRetryable = false;
            // A caller-supplied retry value is kept as is, and then the default image is always
            // used.
            if (retry == 0) {
                int[] retryCodes = {530, 531, 544, 545, 547};
                for (int code : retryCodes) {
                    if (code == errorCode) {
                        isRetryable = true;
                        break;
                    }
                }
                // Listed codes get type 6 and the app icon, any other code type 3.
                retry = isRetryable ? 6 : 3;
            }
            int imageResource = isRetryable ? R.drawable.icon : R.drawable.error_dejira;
            // The code is passed as text for display.
            openHostScreen(11, retry, imageResource, assetPath, fragment, subTitle, String.valueOf(error.getCode()));
        }
    }

    protected void showHostAlert(AlertDialog dialog) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).showAlertDialog(dialog);
        }
    }

    public void openTicketResult(JsLinkWebView.WEB_PAGE oldUrl, JSONObject data, String statId, boolean disableTransition) {
        replaceHostFragment(TicketResultFragment.newInstance(oldUrl, data, statId, null, disableTransition), false, false);
    }

    protected final MainResponse getHostResponse() {
        // Null when not hosted by MainActivity, so callers must check.
        if (getActivity() instanceof MainActivity) {
            return ((MainActivity)getActivity()).getResponse();
        }
        return null;
    }

    protected int getHostTitleId() {
        return 0;
    }

    /**
     * Lets a screen tell the host whether to skip the auth check, unless it opts out through
     * shouldUpdateOnCreate.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() instanceof MainActivity && shouldUpdateOnCreate()) {
            ((MainActivity)getActivity()).setSkipAuthCheck(isUpdateEnabled());
        }
    }

    /**
     * Reapplies the host chrome on every resume so it matches the screen now shown; the sidebar is
     * closed and the title reset, and 0 is the default title id.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).setActionBarVisible(isBottomNavVisible());
            ((MainActivity)getActivity()).setCloseButtonVisible(showsCloseButton());
            ((MainActivity)getActivity()).setUpdateButtonVisible(showsUpdateButton());
            ((MainActivity)getActivity()).setHelpButtonVisible(showsHelpButton());
            ((MainActivity)getActivity()).setBackButtonVisible(showsBackButton());
            ((MainActivity)getActivity()).updateSideBarLoginStatus(isNavigationEnabled());
            ((MainActivity)getActivity()).setSideBarShown(showsSideBar());
            ((MainActivity)getActivity()).onSideBarClosed();
            ((MainActivity)getActivity()).setTitle(getHostTitleId());
        }
    }

    protected final void setSideBarListener(MainActivity.SideBarUpdateListener listener) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).setSideBarUpdateListener(listener);
        }
    }
}
