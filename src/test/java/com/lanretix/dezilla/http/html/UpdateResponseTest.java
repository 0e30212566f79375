/*
 * Parses update XML with jsoup's XML parser into UpdateResponse and checks when the update dialog
 * is shown and what values are read. version() wraps the given inner elements in a fixed version
 * block, so each test varies only the forced ranges or the download way. The fixed block has the
 * id, version codes, message, URLs, time, charge cap, selective message and nsv error items. The
 * forced ranges are placed around this app's version 171000, and the stored last id decides
 * whether a selective update repeats.
 */
package com.lanretix.dezilla.http.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanretix.dezilla.common.PreferenceUtil;

import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The update XML (this app is version 171000) as LaunchFragment and UpdateXmlWorker read it. */
@RunWith(RobolectricTestRunner.class)
public class UpdateResponseTest {

    private static Document xml(String body) {
        // The XML declaration is put in front so every body is parsed as a full XML document.
        return Jsoup.parse("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body, "", Parser.xmlParser());
    }

    private static String version(String inner) {
        return "<version><id>v-42</id><versioncode>171100</versioncode><versioncode_forGP>171200</versioncode_forGP>"
                + "<message>hello</message><url>https://dl.example/app</url><url_forGP>https://store.example/app</url_forGP>"
                + "<time>3600</time><chargeCap>x</chargeCap>"
                + "<selectivemessage>new\\nversion</selectivemessage>" + inner
                + "<nsvItems><latestVersionCode>171300</latestVersionCode><nsvHttpErrs><actionErrs>"
                + "<httpErr>500</httpErr><title>T500</title><message>M500</message>"
                + "<httpErr>503</httpErr><title>T503</title><message>M503</message>"
                + "</actionErrs></nsvHttpErrs></nsvItems></version>";
    }

    @Test
    public void selectiveUpdateShowsOncePerVersionId() {
        Context context = RuntimeEnvironment.getApplication();
        // a forced range that does not contain 171000
        UpdateResponse r = new UpdateResponse(xml(version(
                "<forceversionup><max>170999</max><min>160000</min><launchShow>1</launchShow></forceversionup>")));

        // With 171000 outside the forced range there is no force, but the selective update shows
        // because this id has not been stored.
        assertFalse(r.hasForceRange(false));
        assertTrue(r.shouldShowUpdate(context, false));
        // The XML holds a backslash followed by n, which is read back as a real newline.
        assertEquals("new\nversion", r.selectiveMessage);
        PreferenceUtil.setUpdateXmlLastId(context, r.versionId);
        // Once versionId is stored as the last id, the same selective update is not shown again.
        assertFalse(r.shouldShowUpdate(context, false));

        // The time is given in seconds: 3600 × 1000 = 3,600,000 ms.
        assertEquals(3_600_000L, r.getTimeMillis());
        // The chargeCap element holds the non-numeric x, and the value read back is "15".
        assertEquals("15", r.getChargeCap());
        assertEquals(171300, r.getLatestVersionCode());
        assertEquals("hello", r.message);
        assertEquals("https://dl.example/app", r.getUrl(false));
    }

    @Test
    public void forcedRangeContainingThisVersionDependsOnLaunchShow() {
        Context context = RuntimeEnvironment.getApplication();
        UpdateResponse shown = new UpdateResponse(xml(version(
                "<forceversionup><max>oops</max><min>1</min></forceversionup>"
                        + "<forceversionup><max>171000</max><min>170000</min><launchShow>1</launchShow></forceversionup>")));
        // The first range's max cannot be read as a number and is passed over; the second range
        // covers 171000, so a force range is found.
        assertTrue(shown.hasForceRange(false));
        PreferenceUtil.setUpdateXmlLastId(context, shown.versionId);
        // With launchShow 1 the forced update shows even after its id has been stored.
        assertTrue(shown.shouldShowUpdate(context, false));

        UpdateResponse silent = new UpdateResponse(xml(version(
                "<forceversionup><max>171000</max><min>170000</min></forceversionup>")));
        assertTrue(silent.hasForceRange(false));
        // Without launchShow the range still matches, yet nothing is shown.
        assertFalse(silent.shouldShowUpdate(context, false));
    }

    @Test
    public void storeDownloadWayAlwaysUsesTheStoreUrl() {
        UpdateResponse r = new UpdateResponse(xml(version("<AppDlWay>2</AppDlWay>")));
        // AppDlWay 2 gives the store URL even though getUrl is called with false.
        assertEquals("https://store.example/app", r.getUrl(false));
    }

    @Test
    public void nsvErrorsSurviveThePreferenceRoundTrip() {
        Context context = RuntimeEnvironment.getApplication();
        UpdateResponse r = new UpdateResponse(xml(version("")));

        // The errors are kept per action element; after the round trip actionErrs still lists 500
        // then 503 in document order, so index 1 is 503.
        PreferenceUtil.setNsError(context, r.nsvErrorsByAction);
        Map stored = PreferenceUtil.getNsError(context);
        List errors = (List) stored.get("actionErrs");
        assertEquals(2, errors.size());
        UpdateResponse.NsErrorInfo second = (UpdateResponse.NsErrorInfo) errors.get(1);
        assertEquals("503", second.httpErr);
        assertEquals("T503", second.title);
        assertEquals("M503", second.message);
    }

    @Test
    public void maintenanceMarkerIsFound() {
        UpdateResponse r = new UpdateResponse(xml("<html><div id=\"maintenance\">now</div></html>"));
        // The maintenance div is found even in a document parsed as XML.
        assertTrue(r.maintenance);
        assertFalse(r.sorry);
    }
}
