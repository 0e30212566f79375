/*
 * Keeps process-wide state: scale factors that turn design units into pixels, a WebView user-agent
 * string built once on demand, and a list of weakly held resumed activities. onCreate sets the log
 * file and then computes the ratios. Until initRatio has run, ratio and spRatio are 0, so the
 * static scale methods return 0. getUserAgent builds the user agent on the main thread and blocks
 * other threads for up to five seconds. BaseActivity calls resumeActivity and pauseActivity from
 * its lifecycle callbacks.
 */
package com.lanretix.dezilla;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.lanretix.dezilla.activity.LogCheckFragment;
import com.lanretix.dezilla.common.DeprecatedUtil;
import com.lanretix.dezilla.common.LogUtil;
import com.lanretix.povodata.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DezillaApplication extends Application {
    private static final String TAG = "DezillaApplication";

    /**
     * Weak references let a finished activity be collected even if it never paused; pauseActivity
     * prunes cleared entries.
     */
    private ArrayList<WeakReference<Activity>> activities = new ArrayList<>();

    private static double ratio;
    private static double ratioHeight;
    private static double spRatio;

    /**
     * volatile so the unsynchronized null check in getUserAgent, on any thread, sees the value
     * written on the main thread.
     */
    private static volatile String userAgent;

    /**
     * Converts design units to pixels; on a 720-pixel-wide screen ratio is 2.25, so scale(10) =
     * round(22.5) = 23.
     */
    public static int scale(int dp) {
        return (int) Math.round(ratio * dp);
    }

    /**
     * Halves after scaling, for sizes given in double units: at ratio 2.25, scaleHalf(380) =
     * round(427.5) = 428.
     */
    public static int scaleHalf(int dp) {
        return (int) Math.round(ratio * dp / 2);
    }

    /**
     * spRatio already divides out density, so callers pass the result as an SP size: at ratio 2.25
     * and density 2, scaleSp(18) = round(20.25) = 20.
     */
    public static int scaleSp(int sp) {
        return (int) Math.round(spRatio * sp);
    }

    /**
     * Built once and cached. Not synchronized: a caller off the main thread waits for the main
     * thread, which must not wait for that caller in turn; the build runs on the main thread, so
     * concurrent callers still do not each create a WebView.
     */
    public static String getUserAgent(Context context, WebView targetWebView) {
        if (userAgent == null) {
            initUserAgent(context, targetWebView);
        }
        return userAgent;
    }

    private static void initUserAgent(final Context context, final WebView targetWebView) {
        final CountDownLatch latch = new CountDownLatch(1);
        final Runnable initUserAgentRunnable = new Runnable() {
            @Override
            public void run() {
                // An earlier call may have built it while this one waited in the main thread's queue.
                if (userAgent != null) {
                    latch.countDown();
                    return;
                }
                WebView webView;
                if (targetWebView != null) {
                    webView = targetWebView;
                } else {
                    webView = new WebView(context);
                }
                // The WebView's default user agent, then a string resource and a fixed suffix,
                // joined by spaces.
                userAgent = webView.getSettings().getUserAgentString() + " " + context.getString(R.string.user_agent) + " 17.10.00";
                // Only a WebView created here is destroyed; a caller's WebView is left as it was.
                if (targetWebView == null) {
                    webView.destroy();
                }
                latch.countDown();
            }
        };

        // The WebView has to be used on the main thread; other threads wait for it up to 5 seconds.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            initUserAgentRunnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(initUserAgentRunnable);
            try {
                // On timeout or interrupt, userAgent may still be null and getUserAgent returns
                // null; the posted runnable still runs later and sets it.
                if (!latch.await(5, TimeUnit.SECONDS)) {
                    LogUtil.logWarn(TAG, "initUserAgent: timeout!");
                }
            } catch (InterruptedException e) {
                LogUtil.logErrorWithError(TAG, "initUserAgent", e);
            }
        }
        LogUtil.logVerbose(TAG, "initUserAgent: sUserAgent=" + userAgent);
    }

    public void initRatio() {
        Point point = DeprecatedUtil.getScreenSize(this);
        int width = point.x;
        int height = point.y;
        // Makes width the shorter side, so the ratios are the same in portrait and landscape.
        if (width > height) {
            int temp = width;
            width = height;
            height = temp;
        }
        // Ratios against a 320 x 550 portrait reference screen.
        ratio = width / 320.0d;
        ratioHeight = height / 550.0d;
        LogUtil.logVerbose(TAG, "sRatio=" + ratio + ", sRatioH=" + ratioHeight);

        float density = getResources().getDisplayMetrics().density;
        // At ratio 2.25 and density 2, spRatio is 1.125.
        spRatio = ratio / density;
        LogUtil.logVerbose(TAG, "onCreate: sSpRatio=" + spRatio);
    }

    public void pauseActivity(Activity activity) {
        LogUtil.logDebug(TAG, "pauseActivity: activity=" + activity);
        // Drops collected entries it passes and stops at the first entry for this activity; later
        // entries are not scanned.
        for (Iterator<WeakReference<Activity>> iterator = activities.iterator(); iterator.hasNext(); ) {
            WeakReference<Activity> weakReference = iterator.next();
            Activity target = weakReference.get();
            if (target != null && target.equals(activity)) {
                // The list is changed outside the iterator, so the loop must return at once; going
                // on would throw ConcurrentModificationException.
                activities.remove(weakReference);
                return;
            } else if (target == null) {
                iterator.remove();
            }
        }
    }

    public void resumeActivity(Activity activity) {
        LogUtil.logDebug(TAG, "resumeActivity: activity=" + activity);
        WeakReference<Activity> weakReference = new WeakReference<Activity>(activity);
        // No duplicate check: each resume adds an entry, and each pause removes one matching
        // entry.
        activities.add(weakReference);
    }

    @Override
    public void onCreate() {
        LogUtil.logVerbose(TAG, "onCreate");
        super.onCreate();
        LogUtil.setLogFile(LogCheckFragment.getLogFile(this));
        initRatio();
    }
}
