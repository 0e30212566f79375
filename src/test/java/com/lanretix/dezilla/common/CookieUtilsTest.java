/*
 * Sets three cookies on one host in the platform CookieManager, then checks that CookieUtils
 * returns the two session values by name, and null for both once clearCookies has run.
 */
package com.lanretix.dezilla.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CookieUtilsTest {
    @Test
    public void readsThePortalSessionCookiesUntilCleared() {
        CookieManager cm = CookieManager.getInstance();
        cm.setCookie("https://portal.example/", "CCADAST=ccadast-1");
        cm.setCookie("https://portal.example/", "VTKT=vtkt-1");
        // A value that itself contains '=' sits beside the named cookies; the getters still return
        // only their own values.
        cm.setCookie("https://portal.example/", "OTHER=a=b");

        assertEquals("ccadast-1", CookieUtils.getCcadastCookie());
        assertEquals("vtkt-1", CookieUtils.getVtktCookie());

        CookieUtils.clearCookies(RuntimeEnvironment.getApplication());
        assertNull(CookieUtils.getCcadastCookie());
        assertNull(CookieUtils.getVtktCookie());
    }
}
