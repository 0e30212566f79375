/*
 * Parses ticket verify pages with jsoup and checks the flags set from the body text. The text is
 * trimmed, so " 200 " is ok and "503" is unavailable, while other text such as "2000" is neither
 * and is kept in bodyText. A page with a maintenance div sets maintenance and is not ok.
 */
package com.lanretix.dezilla.http.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ticket verify page: its whole body text is the status. */
@RunWith(RobolectricTestRunner.class)
public class VerifyResponseTest {

    @Test
    public void bodyTextDecidesOkOrUnavailable() {
        VerifyResponse ok = new VerifyResponse(Jsoup.parse("<html><body> 200 </body></html>"));
        assertTrue(ok.ok);
        assertFalse(ok.unavailable);

        VerifyResponse gone = new VerifyResponse(Jsoup.parse("<html><body>503</body></html>"));
        assertFalse(gone.ok);
        assertTrue(gone.unavailable);

        // "2000" begins with "200" yet is not ok, so the whole text is compared, not a prefix.
        VerifyResponse other = new VerifyResponse(Jsoup.parse("<html><body>2000</body></html>"));
        assertFalse(other.ok);
        assertFalse(other.unavailable);
        assertEquals("2000", other.bodyText);
    }

    @Test
    public void maintenancePageIsNotOk() {
        VerifyResponse r = new VerifyResponse(Jsoup.parse("<html><body><div id='maintenance'>maintenance</div></body></html>"));
        assertTrue(r.maintenance);
        assertFalse(r.sorry);
        assertFalse(r.ok);
    }
}
