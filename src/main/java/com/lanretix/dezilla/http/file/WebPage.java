/*
 * Manages the local copy of the HTML pages shown in the web view. The pages live in one of two
 * folders under the files directory, web_page_01 or web_page_02, and a preference names the active
 * one. Each update is built in the inactive folder, then switchWebPagePath flips the preference
 * and the old folder is deleted, so pages in use are not written over while a new set is built.
 * Three background tasks do the work: extractAssetsWebPage copies bundled assets, downloadWebPage
 * fetches a zip into web_zip, and extractDownloadedWebPage builds a folder from assets plus the
 * unzipped content. The is... checks compare the stored page version with the bundled, downloaded
 * and offered versions.
 */
package com.lanretix.dezilla.http.file;

import android.content.Context;
import android.text.TextUtils;

import com.lanretix.dezilla.DezillaApplication;
import com.lanretix.dezilla.common.FileUtil;
import com.lanretix.dezilla.common.LogUtil;
import com.lanretix.dezilla.common.PreferenceUtil;
import com.lanretix.dezilla.http.html.UpdateResponse;
import com.lanretix.dezilla.http.kompas.VersionResponse;
import com.lanretix.dezilla.view.JsLinkWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import net.lingala.zip4j.ZipFile;

public abstract class WebPage {

    /**
     * onResult runs on the worker thread the task started, not on the caller's thread.
     */
    public interface Listener {
        public void onResult(int result);
    }

    /**
     * Means no downloaded zip was found. At -1 it is below any version parsed from digits, so
     * comparisons treat it as older than everything.
     */
    public static int VERSION_NONE = -1;

    public static int RESULT_OK = 0;
    public static int RESULT_ASSET_ERROR = 1;
    public static int RESULT_DOWNLOAD_ERROR = 2;
    public static int RESULT_IO_ERROR = 3;
    public static int RESULT_MOVE_ERROR = 4;

    /**
     * Returns the folder not in use: web_page_01 gives web_page_02, and anything else, including
     * the default web_page_02, gives web_page_01.
     */
    public static String getSwitchedFolderName(Context context) {
        String current = getCurrentFolderName(context);
        if (current.equals("web_page_01")) {
            return "web_page_02";
        }

        return "web_page_01";
    }

    /**
     * With no saved preference, web_page_02 counts as current, so the first build goes into
     * web_page_01.
     */
    public static String getCurrentFolderName(Context context) {
        String folder = PreferenceUtil.getWebPagePath(context);

        if (TextUtils.isEmpty(folder)) {
            return "web_page_02";
        }

        return folder;
    }


    public static int getDownloadedVersion(Context context) {

        // Takes the highest number among files in web_zip whose names start with "web_". For
        // example, web_74.zip and web_80.zip give 80, and an empty folder gives VERSION_NONE.
        int ret = VERSION_NONE;

        File directory = getZipDirectory(context);

        // 未生成、または、ディレクトリでない場合は失敗
        if (!directory.exists()) {
            return ret;
        }
        if (!directory.isDirectory()) {
            return ret;
        }

        for (File file : directory.listFiles()) {
            if (file.getName().startsWith("web_")) {
                // Removes every non-digit, so "web_80.zip" becomes "80". The name must hold only
                // one run of digits, or the runs are joined.
                String version = file.getName().replaceAll("[^0-9]", ""); // 数値以外削除

                if (!TextUtils.isEmpty(version)) {
                    int numVersion = Integer.parseInt(version);

                    if (numVersion > ret) {
                        ret = numVersion;
                    }
                }
            }
        }

        return ret;
    }

    // <><><> WebPageの選択 <><><>

    public static String getWebPageUrl(Context context, JsLinkWebView.WEB_PAGE page) {
        // Always uses the active folder, never the one being prepared.
        return "file:///" + getCurrentFolderPath(context) + page.path;
    }

    public static void extractAssetsWebPage(
            final Context context,
            final Listener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // On success this 75 is stored as the page version. The same literal appears in
                // isAssetUpdateNeeded and isWebPageUpdateAvailable, so the three must change
                // together.
                int version = 75;
                int result = RESULT_ASSET_ERROR;

                LogUtil.logDebug("WebPage", "extractAssetsWebPage#run :version=" + version);

                // The target is the inactive folder. It is cleared first so leftovers from an
                // earlier build do not mix with the copied assets.
                File webPageDir = new File(getWebPagePath(context));

                if (webPageDir.exists()) {
                    FileUtil.deleteRecursively(webPageDir);
                }

                // assetsフォルダからの配備を行う
                if (FileUtil.copyAssetsRecursively(context, "web_page", getWebPagePath(context))) {
                    // The order matters: after the switch, getWebPagePath names the previously
                    // active folder, so the next line deletes the old pages and not the new ones.
                    WebPage.switchWebPagePath(context);
                    FileUtil.deleteRecursively(new File(getWebPagePath(context)));
                    PreferenceUtil.setWebPageVersion(context, version);
                    PreferenceUtil.setWebPageNeedReload(context, true);

                    result = RESULT_OK;
                }

                // This is logged whether or not the copy worked; result carries the real outcome.
                LogUtil.logDebug("WebPage", "extractAssetsWebPage#run : extract success");
                if (listener != null) {
                    listener.onResult(result);
                }
            }
        }).start();
    }

    public static void downloadWebPage(final Context context, final Listener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only the version comes from the stored version response; the download URL is
                // fixed. With no response or no downloadZipFile, the listener gets
                // RESULT_DOWNLOAD_ERROR.
                VersionResponse response = PreferenceUtil.getDuplicateVersionResponse(context);
                if (response != null
                        && response.downloadZipFile != null) {

                    int version = response.downloadZipFile.zipVersion;

                    String strFilePath = "https://content.example/app/webpagedata/web.zip";

                    LogUtil.logDebug("WebPage", "getWebPage#run file path=" + strFilePath + " version=" + version);

                    int result = RESULT_OK;

                    File directory = getZipDirectory(context);
                    if (!directory.exists()) {
                        directory.mkdirs();
                    }

                    // The file is named web_<version>.zip so that getDownloadedVersion can recover
                    // the version from the name.
                    File file = new File(directory, getZipFileName(context, version));

                    HttpURLConnection httpURLConnection = null;
                    try {
                        URL url = new URL(strFilePath);

                        String userAgent = DezillaApplication.getUserAgent(context, null);

                        httpURLConnection = (HttpURLConnection) url.openConnection();
                        httpURLConnection.addRequestProperty("User-Agent", userAgent);
                        // The connect timeout is 32 seconds (32 * 1000 ms).
                        httpURLConnection.setConnectTimeout(32 * 1000);
                        httpURLConnection.setRequestMethod("GET");
                        httpURLConnection.connect();

                        // ダウンロード

                        if (file.exists()) {
                            // 既にファイルが存在していた場合削除する
                            file.delete();
                        }

                        // ファイルを作成する
                        file.createNewFile();
                        // The inner catch covers the transfer itself. The partial file is deleted
                        // so that getDownloadedVersion will not later find a truncated zip.
                        try (FileOutputStream fos = new FileOutputStream(file)) {
                            try (InputStream is = httpURLConnection.getInputStream();) {

                                // ダウンロード実行
                                byte[] buffer = new byte[4096];
                                int size;
                                // Copies 4096 bytes at a time until read returns -1 at end of
                                // stream.
                                while ((size = is.read(buffer)) > 0) {
                                    fos.write(buffer, 0, size);
                                }
                                LogUtil.logDebug("WebPage", "getWebPage#run : download success");
                            }
                        }
                        catch (IOException e) {
                            //  IOExceptionの対応
                            LogUtil.logErrorWithError("WebPage", "getWebPage#run : ", e);
                            file.delete();
                            result = RESULT_DOWNLOAD_ERROR;
                        }
                    }
                    catch (IOException e) {
                        // IOExceptionの対応
                        LogUtil.logErrorWithError("WebPage", "getWebPage#run : ", e);
                        // The outer catch covers URL, connection and file creation failures. It
                        // also deletes any file so that no stale zip remains.
                        file.delete();
                        result = RESULT_DOWNLOAD_ERROR;
                    }
                    finally {
                        if (httpURLConnection != null) {
                            httpURLConnection.disconnect();
                        }
                    }

                    // The return skips the no-response branch below, so the listener is called
                    // exactly once.
                    if (listener != null) {
                        listener.onResult(result);
                    }
                    return;
                }

                if (listener != null) {
                    listener.onResult(RESULT_DOWNLOAD_ERROR);
                }
            }
        }).start();
    }

    public static void extractDownloadedWebPage(final Context context, final Listener listener) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                int result = RESULT_OK;

                // Extracts the highest version found in web_zip. If none is found, the listener
                // gets RESULT_IO_ERROR and nothing changes on disk.
                int version = getDownloadedVersion(context);

                // ダウンロード済みのzipがない場合
                if (version == VERSION_NONE) {
                    if (listener != null) {
                        listener.onResult(RESULT_IO_ERROR);
                    }
                    return;
                }

                File zipFile = new File(getZipDirectory(context), getZipFileName(context, version));
                File tmpFolder = new File(context.getCacheDir(), "web_page_temp");
                // oldFolder is captured before the switch, so it still points at the pages being
                // replaced.
                File oldFolder = new File(getCurrentFolderPath(context));
                File newFolder = new File(getWebPagePath(context));

                LogUtil.logDebug("WebPage", "extractDownloadedWebPage#run : zip file path=" + zipFile.getPath() + " version=" + version);
                try {
                    // The new folder is rebuilt from scratch: it is cleared and filled with the
                    // bundled assets first, and only then are the zip contents copied into it.
                    if (newFolder.exists()) {
                        FileUtil.deleteRecursively(newFolder);
                    }
                    newFolder.mkdirs();

                    // assetsフォルダからの配備を行う
                    if (!FileUtil.copyAssetsRecursively(context, "web_page", getWebPagePath(context))) {
                        result = RESULT_ASSET_ERROR;
                    }
                    else {
                        // 解凍
                        ZipFile zip = new ZipFile(zipFile.getPath());

                        // The password is the stored zipPhrase when there is one. Without it,
                        // extractAll on an encrypted zip throws, and the catch below reports
                        // RESULT_IO_ERROR.
                        if (zip.isEncrypted()) {
                            VersionResponse response = PreferenceUtil.getDuplicateVersionResponse(context);
                            if (response != null
                                    && response.downloadZipFile != null
                                    && !TextUtils.isEmpty(response.downloadZipFile.zipPhrase)
                            ) {
                                zip.setPassword(response.downloadZipFile.zipPhrase.toCharArray());
                            }
                        }

                        zip.extractAll(tmpFolder.getPath());


                        // フォルダのコピー
                        if (FileUtil.copyFilesRecursively(tmpFolder, newFolder)) {
                            // Same switch-then-delete order as in extractAssetsWebPage. After
                            // this, web_zip is removed so the same zip is not extracted again.
                            WebPage.switchWebPagePath(context);
                            FileUtil.deleteRecursively(oldFolder);
                            PreferenceUtil.setWebPageVersion(context, version);
                            PreferenceUtil.setWebPageNeedReload(context, true);

                            // zipファイルを削除する
                            FileUtil.deleteRecursively(getZipDirectory(context));
                        }
                        else {
                            result = RESULT_MOVE_ERROR;
                        }
                    }
                }
                catch (IOException e) {
                    LogUtil.logErrorWithError("WebPage", "extractDownloadedWebPage#run : ", e);
                    result = RESULT_IO_ERROR;
                }
                finally {
                    // The temp folder is always removed. On any failure the half-built inactive
                    // folder is removed too, which leaves the active folder and the preference as
                    // they were.
                    FileUtil.deleteRecursively(tmpFolder);
                    if (result != RESULT_OK) {
                        FileUtil.deleteRecursively(newFolder);
                    }

                    // This is logged on failure as well; result holds the outcome.
                    LogUtil.logDebug("WebPage", "extractDownloadedWebPage#run : extract success");
                }

                if (listener != null) {
                    listener.onResult(result);
                }
            }
        }).start();
    }

    // <><><> 共通処理 <><><>

    public static String getZipFileName(Context context, int version) {
        // context is not used. Locale.US keeps the digits ASCII so the name matches the digit scan
        // in getDownloadedVersion.
        return String.format(Locale.US, "web_%d.zip", version);
    }

    public static File getZipDirectory(Context context) {
        return new File(context.getFilesDir(), "web_zip");
    }

    /**
     * Names the inactive folder, the target of the next build. After a switch it names the folder
     * just retired.
     */
    public static String getWebPagePath(Context context) {
        String path = getSwitchedFolderName(context);

        return context.getFilesDir() + "/" + path;
    }

    public static String getCurrentFolderPath(Context context) {
        String path = getCurrentFolderName(context);

        return context.getFilesDir() + "/" + path;
    }

    /**
     * Each call flips the preference to the other folder, so calling it twice restores the
     * original.
     */
    public static void switchWebPagePath(Context context) {
        String path = getSwitchedFolderName(context);

        PreferenceUtil.setWebPagePath(context, path);

        LogUtil.logDebug("WebPage",
                "switchWebPagePath : new folder=" + getCurrentFolderName(context)
        );
    }

    public static boolean isAssetUpdateNeeded(Context context) {
        int preInstalledWebPageVersion = 75;
        int currentVersion = PreferenceUtil.getWebPageVersion(context);

        // For example, a stored version of 74 gives true and 75 gives false.
        return currentVersion < preInstalledWebPageVersion;
    }

    /**
     * ダウンロードでのWebPage更新実行が必要か否かを調べる
     */
    public static boolean isDownloadedUpdateReady(Context context) {
        // Returns true when the downloaded zip is newer than the stored version. Otherwise it
        // deletes any leftover zip, so this check has a side effect.
        int currentVersion = PreferenceUtil.getWebPageVersion(context);
        int downloadedVersion = getDownloadedVersion(context);

        if (currentVersion < downloadedVersion) {
            return true;
        }

        // ダウンロード済みフォルダが存在するのに展開されていない場合削除
        if (downloadedVersion != VERSION_NONE) {
            FileUtil.deleteRecursively(getZipDirectory(context));
        }

        return false;
    }

    /**
     * Returns true only when the stored response allows this app build and offers a zipVersion
     * greater than the stored version, the bundled 75 and any zip already downloaded. For example,
     * stored 75, offered 80 and nothing downloaded (-1) gives true; if web_80.zip is already
     * present, it gives false.
     */
    public static boolean isWebPageUpdateAvailable(Context context) {

        VersionResponse response = PreferenceUtil.getDuplicateVersionResponse(context);
        if (response != null
                && response.downloadZipFile != null) {
            final int minimumApplicationVersionAU = response.downloadZipFile.appVersionAndroidAU;

            // 範囲外のアプリバージョンの場合は更新しない
            if (minimumApplicationVersionAU > UpdateResponse.APP_VERSION_CODE) {
                return false;
            }

            if (minimumApplicationVersionAU < 0) {
                return false;
            }

            int afterVersion = response.downloadZipFile.zipVersion;
            int beforeVersion = PreferenceUtil.getWebPageVersion(context);
            int downloadedVersion = getDownloadedVersion(context);

            if (beforeVersion < afterVersion
                    && 75 < afterVersion
                    && downloadedVersion < afterVersion) {
                return true;
            }
        }
        return false;
    }
}
