package com.lanretix.dezilla.support;

import com.lanretix.dezilla.common.LogUtil;

/**
 * Stands where WebViewFragment once cast its listener for the coupon charge and gift result pages.
 * The app has no coupon listener type, so the listener is only logged and the page stays shown.
 */
public final class CastCheck {

    private CastCheck() {
    }

    /**
     * Only logs. A null listener is printed as "null" by string concatenation.
     */
    public static void check(Object listener) {
        LogUtil.logDebug("CastCheck", "coupon result for listener " + listener);
    }
}
