/*
 * Parses a small error XML with jsoup's XML parser into ErrorTextFile, stores its HTTP and result
 * maps in preferences under the kinds "HttpError" and "ResultError", then looks texts up by group,
 * code and kind. The groups are the elements one level below cpsErrs and fscErrs, so that outer
 * level never enters the lookup. Within a group, code, title and message run as flat siblings, and
 * the 503 lookup shows that the second triple is read as well as the first.
 */
package com.lanretix.dezilla.http.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.lanretix.dezilla.common.PreferenceUtil;

import org.jsoup.Jsoup;
import org.jsoup.parser.Parser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** common/error.xml as AuthActivity stores it and the error screens look texts up. */
@RunWith(RobolectricTestRunner.class)
public class ErrorTextFileTest {

    /**
     * chargeGetPlanErrs holds both kinds of text, so one code can be asked for under the wrong
     * kind; the other two groups each hold one kind, and the last sits under fscErrs rather than
     * cpsErrs.
     */
    private static final String ERROR_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><errItems>"
            + "<cpsErrs><chargeGetPlanErrs>"
            + "<httpErrs><code>500</code><title>Server</title><message>Try later</message>"
            + "<code>503</code><title>Busy</title><message>Busy now</message></httpErrs>"
            + "<resultErrs><code>400</code><title>Bad</title><message>Bad request</message></resultErrs>"
            + "</chargeGetPlanErrs><mainHtmlErrs><resultErrs><code>systemerror</code><title>Sys</title>"
            + "<message>System error</message></resultErrs></mainHtmlErrs></cpsErrs>"
            + "<fscErrs><issueTicketErrs><httpErrs><code>409</code><title>Issued</title><message>Already</message>"
            + "</httpErrs></issueTicketErrs></fscErrs></errItems>";

    @Test
    public void storedErrorTextsAreFoundByGroupAndCode() {
        Context context = RuntimeEnvironment.getApplication();
        ErrorTextFile file = new ErrorTextFile(Jsoup.parse(ERROR_XML, "", Parser.xmlParser()));
        // Both maps are stored before any lookup, because the kind passed to findErrorInfo picks
        // which stored map is read.
        PreferenceUtil.setErrorTextMap(context, file.httpErrors, "HttpError");
        PreferenceUtil.setErrorTextMap(context, file.resultErrors, "ResultError");

        // The second code in the group is looked up, so a reader that kept only the first code
        // would fail here.
        ErrorTextFile.ErrorInfo busy = PreferenceUtil.findErrorInfo(context, "chargeGetPlanErrs", "503", "HttpError");
        assertEquals("Busy", busy.title);
        assertEquals("Busy now", busy.message);
        assertEquals("Bad request",
                PreferenceUtil.findErrorInfo(context, "chargeGetPlanErrs", "400", "ResultError").message);
        // Codes need not be numbers: the text "systemerror" is a key like any other.
        assertEquals("System error",
                PreferenceUtil.findErrorInfo(context, "mainHtmlErrs", "systemerror", "ResultError").message);
        assertEquals("Already",
                PreferenceUtil.findErrorInfo(context, "issueTicketErrs", "409", "HttpError").message);

        // a result code is not looked up among the HTTP texts, nor an unknown group
        assertNull(PreferenceUtil.findErrorInfo(context, "chargeGetPlanErrs", "400", "HttpError"));
        // 500 exists only under chargeGetPlanErrs, so an absent group gives null and no text from
        // another group.
        assertNull(PreferenceUtil.findErrorInfo(context, "giftHistoryErrs", "500", "HttpError"));
    }
}
