/*
 * Checks the life cycle of the downloaded web page zip. The stored version table decides whether a
 * download is due, and the table's phrase unpacks an AES-encrypted zip. A last test checks the
 * main thread's user agent call while a download runs. storeVersionTable writes the table to
 * preferences, downloadZip packs a folder into the zip directory under the file name WebPage gives
 * for a version, and extract runs the asynchronous extraction and blocks on a latch for its result
 * code. The extraction tests compare the version preference, the current folder name and the zip
 * directory before and after. A success shows as a switch to the other folder with the zip
 * removed, a failure as nothing changed.
 */
package com.lanretix.dezilla.http.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import com.lanretix.dezilla.DezillaApplication;
import com.lanretix.dezilla.common.FileUtil;
import com.lanretix.dezilla.common.PreferenceUtil;
import com.lanretix.dezilla.http.kompas.VersionResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.StandInServer;

/** The downloaded web page zip: when it is due, and unpacking it with the phrase from the version table. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    /**
     * The table goes through VersionResponse and jsoup's XML parser, so preferences hold the same
     * form as a parsed server answer; only the zip version, phrase and required app version vary
     * between calls.
     */
    private static void storeVersionTable(Context context, String zipVersion, String phrase, String appVersion) {
        PreferenceUtil.setDuplicateVersionResponse(context, new VersionResponse(Jsoup.parse(
                "<versions><downloadZipFile><zipVersion>" + zipVersion + "</zipVersion><zipPhrase>" + phrase
                        + "</zipPhrase><appVersionAndroidAU>" + appVersion + "</appVersionAndroidAU></downloadZipFile>"
                        + "<povoPlanCode>P1</povoPlanCode></versions>", "", Parser.xmlParser())));
    }

    @Test
    public void downloadIsDueOnlyForANewerZipThisAppMayUse() {
        Context context = RuntimeEnvironment.getApplication();
        // Installed pages at version 75 are the baseline that every zip version here is compared
        // with.
        PreferenceUtil.setWebPageVersion(context, 75);

        // Zip 80 is newer than the installed 75, and its required app version 170000 is not above
        // this app's 171000, so both conditions hold and a download is due.
        storeVersionTable(context, "80", "secret", "170000");
        assertTrue(WebPage.isWebPageUpdateAvailable(context));

        // the zip needs a newer app than 171000
        storeVersionTable(context, "80", "secret", "171001");
        assertFalse(WebPage.isWebPageUpdateAvailable(context));

        // missing app version reads as -1
        storeVersionTable(context, "80", "secret", "");
        assertFalse(WebPage.isWebPageUpdateAvailable(context));

        // not newer than the installed pages
        storeVersionTable(context, "75", "secret", "170000");
        assertFalse(WebPage.isWebPageUpdateAvailable(context));
    }

    @Test
    public void encryptedZipIsUnpackedIntoTheOtherFolderAndErrorTextsLoad() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceUtil.setWebPageVersion(context, 75);
        storeVersionTable(context, "80", "secret", "170000");
        // The folder name is kept so a success can be shown to move to the other folder, not to
        // overwrite the current one.
        String before = WebPage.getCurrentFolderName(context);

        // zip4j's addFolder packs a folder under its own name, so the zip holds common/error.xml,
        // the path the error texts are later read from.
        File source = new File(context.getCacheDir(), "zip-src/common");
        assertTrue(source.mkdirs());
        try (FileOutputStream out = new FileOutputStream(new File(source, "error.xml"))) {
            out.write(("<errItems><cpsErrs><verifyErrs><resultErrs><code>maintenance</code><title>T</title>"
                    + "<message>M</message></resultErrs></verifyErrs></cpsErrs></errItems>").getBytes(StandardCharsets.UTF_8));
        }
        // The zip carries version 80, the version the stored table names, so it counts as a
        // downloaded update that is ready.
        File zipDir = downloadZip(context, source, 80);

        assertTrue(WebPage.isDownloadedUpdateReady(context));
        int result = extract(context);

        assertEquals(WebPage.RESULT_OK, result);
        assertEquals(80, PreferenceUtil.getWebPageVersion(context));
        assertFalse(before.equals(WebPage.getCurrentFolderName(context)));
        // A successful extraction deletes the whole zip directory, which is why the ready check
        // turns false on the next line.
        assertFalse(zipDir.exists());
        assertFalse(WebPage.isDownloadedUpdateReady(context));

        AtomicReference<Document> loaded = new AtomicReference<>();
        CountDownLatch read = new CountDownLatch(1);
        // The callback may arrive later, so the latch holds the test until the document comes or
        // 20 seconds pass.
        FileUtil.loadErrorXmlAsync(context, document -> {
            loaded.set(document);
            read.countDown();
        });
        assertTrue(read.await(20, TimeUnit.SECONDS));
        assertNotNull(loaded.get());
        ErrorTextFile texts = new ErrorTextFile(loaded.get());
        // verifyErrs exists only in the file just unpacked, so finding it shows the texts come
        // from the new folder.
        assertTrue(texts.resultErrors.containsKey("verifyErrs"));
    }

    @Test
    public void wrongPhraseLeavesTheInstalledPagesInPlace() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceUtil.setWebPageVersion(context, 75);
        // The table's phrase differs from the one downloadZip encrypts with, so decryption fails.
        storeVersionTable(context, "81", "other", "170000");
        String before = WebPage.getCurrentFolderName(context);

        File source = new File(context.getCacheDir(), "zip-src2");
        assertTrue(source.mkdirs());
        try (FileOutputStream out = new FileOutputStream(new File(source, "index.html"))) {
            out.write("<html></html>".getBytes(StandardCharsets.UTF_8));
        }
        downloadZip(context, source, 81);

        int result = extract(context);

        // The failure comes back as RESULT_IO_ERROR, and both the version preference and the
        // current folder stay as they were.
        assertEquals(WebPage.RESULT_IO_ERROR, result);
        assertEquals(75, PreferenceUtil.getWebPageVersion(context));
        assertEquals(before, WebPage.getCurrentFolderName(context));
    }

    @Test
    public void mainThreadAskingForTheUserAgentWhileTheDownloadWaitsForItIsNotHeldUp() throws Exception {
        StandInServer.start();
        Context context = RuntimeEnvironment.getApplication();
        storeVersionTable(context, "80", "secret", "170000");
        // a first WebView loads its classes, which takes a while under Robolectric
        new WebView(context).destroy();
        ShadowLooper.idleMainLooper();
        // -99 is not a result code, so the later assertion can tell a missing callback from a real
        // result.
        AtomicInteger result = new AtomicInteger(-99);
        CountDownLatch done = new CountDownLatch(1);
        WebPage.downloadWebPage(context, r -> {
            result.set(r);
            done.countDown();
        });
        // the download thread has asked the main thread to build the user agent
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);

        // Robolectric runs the test on the main looper thread, so this call happens while the
        // download's queued task is still waiting; it must still return a value within 4000 ms.
        long start = System.currentTimeMillis();
        assertNotNull(DezillaApplication.getUserAgent(context, null));
        assertTrue(System.currentTimeMillis() - start < 4000);

        // Running the queued main-thread task lets the download go on and report RESULT_OK.
        ShadowLooper.idleMainLooper();
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertEquals(WebPage.RESULT_OK, result.get());
    }

    /** The web zip as downloaded for the version: the folder packed and encrypted with the phrase "secret". */
    private static File downloadZip(Context context, File source, int version) throws Exception {
        // mkdirs must create the directory, so it must not exist before; a leftover zip directory
        // fails this assertion.
        File zipDir = WebPage.getZipDirectory(context);
        assertTrue(zipDir.mkdirs());
        ZipParameters parameters = new ZipParameters();
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(EncryptionMethod.AES);
        // The file name comes from getZipFileName for the version so extraction finds it, and the
        // password is the phrase the passing test stores in the table.
        new ZipFile(new File(zipDir, WebPage.getZipFileName(context, version)), "secret".toCharArray())
                .addFolder(source, parameters);
        return zipDir;
    }

    private static int extract(Context context) throws InterruptedException {
        AtomicInteger result = new AtomicInteger(-99);
        CountDownLatch done = new CountDownLatch(1);
        // The result arrives through a callback, so a latch with a 20 second limit turns it into a
        // return value.
        WebPage.extractDownloadedWebPage(context, r -> {
            result.set(r);
            done.countDown();
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return result.get();
    }
}
