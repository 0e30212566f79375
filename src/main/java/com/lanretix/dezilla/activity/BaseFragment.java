/*
 * Base for the app's fragments: a bridge to MainActivity plus helpers for screen-scaled sizes.
 * Each host-facing method checks that the activity is a MainActivity and forwards the call. Under
 * any other host, actions do nothing and queries return false or null. Subclasses override the
 * flag methods for buttons, side bar, action bar and title, and onResume pushes all of them to the
 * host on every resume. The error helpers turn ticket and CPS error responses into host error
 * screens chosen by code.
 */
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

public abstract class BaseFragment extends Fragment {
    /**
     * Set by markReplaced and read back only through isReplaced; nothing in this class resets it.
     */
    private boolean replaced = false;

    /**
     * Passed to MainActivity.setAuthCheckEnabled in onActivityCreated, but only when
     * shouldUpdateOnCreate returns true.
     */
    protected boolean isUpdateEnabled()  { return true; }
    protected boolean shouldUpdateOnCreate()    { return true; }
    /**
     * Sent to updateSideBarLoginStatus on each resume.
     */
    protected boolean isSideBarLoggedIn() { return true; }
    /**
     * Sent to setActionBarVisible on each resume; true by default, unlike the shows* flags.
     */
    protected boolean isActionBarVisible() { return true; }
    protected boolean handleBackPressed() { return false; }
    protected boolean handlesCloseButton() { return false; }
    /**
     * Returns MainActivity.consumePendingPath's result for targetUri, or null under any other
     * host.
     */
    protected String consumeHostPendingPath(String targetUri) {
        String path = null;
        if (getActivity() instanceof MainActivity) {
            path = ((MainActivity)getActivity()).consumePendingPath(targetUri);
        }
        return path;
    }

    protected final boolean isHostRefreshScheduled() {
        boolean result = false;
        if (getActivity() instanceof MainActivity) {
            result = ((MainActivity)getActivity()).isRefreshScheduled();
        }
        return result;
    }

    protected void openHostWebView(String url) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).openWebView(url);
        }
    }

    protected boolean isHostDialogShowing() {
        boolean result = false;
        if (getActivity() instanceof MainActivity) {
            result = ((MainActivity)getActivity()).isAnyDialogShowing();
        }
        return result;
    }

    protected void openHostWebViewWithListener(String url, int titleRes, Object listener) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).openWebViewWithListener(url, titleRes, listener);
        }
    }

    protected final boolean isHostFirstLaunch() {
        boolean result = false;
        if (getActivity() instanceof MainActivity) {
            result = ((MainActivity)getActivity()).isFirstLaunch();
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
     * While progress is true, help and back are hidden even on screens that show them; when it is
     * false, each follows showsHelpButton or showsBackButton.
     */
    protected final void applyHostState(boolean progress) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).updateProgress(progress);
            ((MainActivity)getActivity()).setHelpButtonVisible(showsHelpButton() && !progress);
            ((MainActivity)getActivity()).setBackButtonVisible(showsBackButton() && !progress);
        }
    }

    /**
     * Package-private, unlike the other host queries.
     */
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

    protected final void goHostBack() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).goBack();
        }
    }

    /**
     * All shows* defaults are false, and onResume sends each to the host, so a subclass must
     * override one to show that control.
     */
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

    /**
     * Returns null when the host is not MainActivity.
     */
    public String getHostLineNumberDigits() {
        String title = null;
        if (getActivity() instanceof MainActivity) {
            title = ((MainActivity)getActivity()).getLineNumberDigits();
        }
        return title;
    }

    public String getHostSelectedLine() {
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

    /**
     * Delegates with getAuthentication false.
     */
    protected void startHostAuth(boolean getOnly, boolean commonRefresh, boolean getUpdateXml) {
        startHostAuthFull(getOnly, commonRefresh, getUpdateXml, false);
    }

    protected void startHostAuthFull(boolean getOnly, boolean commonRefresh, boolean getUpdateXml, boolean getAuthentication) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).startAuthActivity(getOnly, commonRefresh, getUpdateXml, getAuthentication);
        }
    }

    protected void startHostAuthWithUpdate(boolean getOnly) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).startAuthWithUpdate(getOnly, false);
        }
    }

    protected void setHostAuthPending(boolean pending) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).setAuthPending(pending);
        }
    }

    protected void logoutHost() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).logout();
        }
    }

    protected void onHelpClicked() {}

    /**
     * final, so a subclass cannot override how the flag is set.
     */
    public final void markReplaced() {
        replaced = true;
    }

    protected boolean isReplaced() {
        return replaced;
    }

    protected void onBeforeReplace() {}

    protected void onUpdateClicked() {}

    /**
     * Finishes only a MainActivity host; under any other activity it does nothing.
     */
    protected final void finishHost() {
        if (getActivity() instanceof MainActivity) {
            getActivity().finish();
        }
    }

    protected final void openHostSideBar() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).openSideBar();
        }
    }

    protected final void showHostActionBar(boolean shown) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).showActionBar(shown);
        }
    }

    protected void clearHostPendingUri() {
        // Passing null clears the host's pending URI.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).setPendingUri(null);
        }
    }

    protected void pushHostFragment(BaseFragment fragment, boolean addToBackStack) {
        // Uses showFragment; replaceHostFragment uses showFragmentNoRestore instead and can also
        // clear the back stack.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).showFragment(fragment, addToBackStack);
        }
    }

    protected final void showHostAuthError(BaseFragment fragment) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).showAuthError(fragment);
        }
    }

    protected final void showHostCpsMaintenance(BaseFragment fragment) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).showCpsMaintenance(fragment);
        }
    }

    protected void replaceHostFragment(BaseFragment fragment, boolean addToBackStack, boolean clearBackStack) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).showFragmentNoRestore(fragment, addToBackStack, clearBackStack);
        }
    }

    protected void openHostScreen(int type, int buttonType, int iconRes, Bundle userData, BaseFragment fragment, String errorKind, String responseCode) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).showErrorWithIcon(type, buttonType, iconRes, userData, fragment, errorKind, responseCode);
        }
    }

    protected void openHostScreenSimple(int type, int buttonType, Bundle userData, BaseFragment fragment) {
        // Delegates with no title, no message and updateMainHtml false.
        openHostScreenFull(type, buttonType, userData, fragment, null, null, false);
    }

    protected void openHostScreenWithTag(int type, int buttonType, Bundle userData, BaseFragment fragment, String errorKind, String responseCode) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).showErrorWithKind(type, buttonType, userData, fragment, errorKind, responseCode);
        }
    }

    protected void openHostScreenFull(int type, int buttonType, Bundle userData, BaseFragment fragment, String title, String message, boolean updateMainHtml) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).showErrorFull(type, buttonType, userData, fragment, title, message, updateMainHtml);
        }
    }

    protected void showHostFragmentType(MainActivity.FRAGMENT_TYPE type, boolean addToBackStack) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).showFragmentType(type, addToBackStack);
        }
    }

    protected final void returnHostToMain() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).returnToMain();
        }
    }

    protected final void endHostFirstLaunch() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).endFirstLaunch();
        }
    }

    protected final void setHostTermsPending(boolean enabled) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).setTermsPending(enabled);
        }
    }

    protected final void setHostInternalUrl(String url) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).setInternalUrlIntent(url);
        }
    }

    protected final void refreshHostTicketUser(boolean useAnim, TicketBaseFragment.AfterAction afterAction) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).refreshTicketUser(useAnim, afterAction);
        }
    }

    protected final String getHostTicketValue(String phoneNumber, String ticketCode) {
        String value = null;
        if (getActivity() instanceof MainActivity) {
            value = ((MainActivity)getActivity()).getTicketValue(phoneNumber, ticketCode);
        }
        return value;
    }

    protected final void handleCpsError(CpsErrorResponse error, Bundle userData, BaseFragment fragment, String errorKind) {
        // Delegates with no title and updateMainHtml false.
        handleCpsErrorFull(null, error, userData, fragment, false, errorKind);
    }

    protected final void handleCpsErrorFull(String errorTitle, CpsErrorResponse error, Bundle userData, BaseFragment fragment, boolean updateMainHtml, String errorKind) {
        // error must be non-null, since resultCode is read first. A nonzero resultCode goes to
        // MainActivity.showCpsError; zero opens screen type 9 with button type 3, tagged with the
        // error's code string.
        if (error.resultCode != 0) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity)getActivity()).showCpsError(errorTitle, error, userData, fragment, updateMainHtml, errorKind);
            }
        } else {
            openHostScreenWithTag(9, 3, userData, fragment, errorKind, error.getCodeString());
        }
    }

    protected void setSideBarButtonMargin(int bottomMargin) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).setCloseButtonMargin(bottomMargin);
        }
    }

    protected final void popHostBackStackTo(String tag, boolean inclusive) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).popBackStackTo(tag, inclusive);
        }
    }

    protected final void setHostAuthCheckEnabled(boolean enabled) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).setAuthCheckEnabled(enabled);
        }
    }

    /**
     * Null views are skipped. originalSize is in design units: at ratio 2.25 and density 2, 14
     * becomes 16 SP.
     */
    protected final void setScaledTextSize(TextView textView, int originalSize) {
        if (textView != null) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DezillaApplication.scaleSp(originalSize));
        }
    }

    /**
     * Each side is scaled at full ratio: at ratio 2.25, 4 becomes 9 pixels. Null views are
     * skipped.
     */
    protected final void setViewPadding(View view, int left, int top, int right, int bottom) {
        if (view != null) {
            view.setPadding(scalePx(left), scalePx(top), scalePx(right), scalePx(bottom));
        }
    }

    /**
     * Unlike the padding helper, view must be non-null. Params that are not MarginLayoutParams are
     * left as they are. The params are changed in place, so the margins apply at the view's next
     * layout.
     */
    protected final void setViewMargins(View view, int left, int top, int right, int bottom) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams)params).setMargins(scalePx(left), scalePx(top), scalePx(right), scalePx(bottom));
        }
    }

    /**
     * view must be non-null; a view without layout params keeps its size. Half units: at ratio
     * 2.25, width 380 gives 428 pixels.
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
     * A null error opens screen type 5 with button type 3, the default error title and
     * updateMainHtml true. Codes 520 and 521 open the host's auth error screen instead.
     */
    public void handleTicketError(int buttonType, Bundle userData, BaseFragment fragment, String errorKind, ErrorResponse error) {
        if (error == null) {
            openHostScreenFull(5, 3, userData, fragment, getString(R.string.error_title_default), null, true);
            return;
        }
        int errorCode = error.getCode();
        if (errorCode == 520 || errorCode == 521) {
            showHostAuthError(fragment);
        } else {
            // Only a type picked here from these codes is shown with the app icon.
            boolean isRetryable = false;
            // A caller-supplied button type is kept as is, and then the default image is always
            // used.
            if (buttonType == 0) {
                // With buttonType 0, code 544 matches, giving button type 6 and the icon image;
                // code 500 matches nothing, giving button type 3 and the error image.
                int[] retryCodes = {530, 531, 544, 545, 547};
                for (int code : retryCodes) {
                    if (code == errorCode) {
                        isRetryable = true;
                        break;
                    }
                }
                buttonType = isRetryable ? 6 : 3;
            }
            int imageResource = isRetryable ? R.drawable.icon : R.drawable.error_dejira;
            // The code is passed as its decimal string, for example "544".
            openHostScreen(11, buttonType, imageResource, userData, fragment, errorKind, String.valueOf(error.getCode()));
        }
    }

    protected void showHostAlert(AlertDialog dialog) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).showAlertDialog(dialog);
        }
    }

    public void openTicketResult(JsLinkWebView.WEB_PAGE oldUrl, JSONObject data, String statId, boolean disableTransition) {
        // Replaces the current fragment without adding to or clearing the back stack.
        replaceHostFragment(TicketResultFragment.newInstance(oldUrl, data, statId, null, disableTransition), false, false);
    }

    protected final MainResponse getHostResponse() {
        if (getActivity() instanceof MainActivity) {
            return ((MainActivity)getActivity()).getResponse();
        }
        // null when the host is not MainActivity.
        return null;
    }

    /**
     * 0 by default; onResume passes it to MainActivity.setTitle, so subclasses override it to
     * title their screen.
     */
    protected int getHostTitleId() {
        return 0;
    }

    /**
     * Lets a screen tell the host whether to check the session, unless it opts out through
     * shouldUpdateOnCreate.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() instanceof MainActivity && shouldUpdateOnCreate()) {
            ((MainActivity)getActivity()).setAuthCheckEnabled(isUpdateEnabled());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so a fragment that returns from the back stack restores its own
        // bar, button, side bar and title state in the host; onSideBarClosed is also called each
        // time.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).setActionBarVisible(isActionBarVisible());
            ((MainActivity)getActivity()).setCloseButtonVisible(showsCloseButton());
            ((MainActivity)getActivity()).setUpdateButtonVisible(showsUpdateButton());
            ((MainActivity)getActivity()).setHelpButtonVisible(showsHelpButton());
            ((MainActivity)getActivity()).setBackButtonVisible(showsBackButton());
            ((MainActivity)getActivity()).updateSideBarLoginStatus(isSideBarLoggedIn());
            ((MainActivity)getActivity()).setSideBarShown(showsSideBar());
            ((MainActivity)getActivity()).onSideBarClosed();
            ((MainActivity)getActivity()).setTitle(getHostTitleId());
        }
    }

    protected final void setSideBarListener(MainActivity.SideBarUpdateListener listener) {
        // Nothing in this class clears the listener once set.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).setSideBarUpdateListener(listener);
        }
    }
}
