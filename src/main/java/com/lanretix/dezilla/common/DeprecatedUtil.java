/*
 * Returns the usable screen size in pixels. Before Android 11 it uses the display size; from
 * Android 11 on it uses window metrics minus the system bar insets.
 */
package com.lanretix.dezilla.common;

import android.content.Context;
import android.graphics.Insets;
import android.graphics.Point;
import android.os.Build;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

public abstract class DeprecatedUtil {
    public static Point getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // R is API 30. Below it getCurrentWindowMetrics does not exist, so the deprecated Display
        // call is used.
        if (android.os.Build.VERSION_CODES.R > Build.VERSION.SDK_INT) {
            //deprecated
            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);
            return size;
        } else {
            WindowMetrics windowMetrics = wm.getCurrentWindowMetrics();
            Insets insets = windowMetrics.getWindowInsets()
                    .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            // Bars are subtracted even when hidden. With 1080x2400 bounds, a 63-pixel status bar
            // and a 126-pixel navigation bar, the result is 1080x2211.
            int insetsWidth = insets.right + insets.left;
            int insetsHeight = insets.top + insets.bottom;
            return new Point(
                    windowMetrics.getBounds().width() - insetsWidth,
                    windowMetrics.getBounds().height() - insetsHeight
            );
        }
    }
}
