/*
 * Copies asset trees and file trees recursively, deletes file trees, and loads the shared error
 * XML on a background thread. Each recursive copy returns false on its first failure, which stops
 * the walk and leaves entries already copied in place.
 */
package com.lanretix.dezilla.common;

import android.content.Context;

import com.lanretix.dezilla.http.file.WebPage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;

/**
 * Utility class for files.
 */
public abstract class FileUtil {

    /**
     * assetsのファイル・フォルダを再帰的にコピー
     */
    public static boolean copyAssetsRecursively(Context context, String fromPath, String toPath) {

        try {
            File outFile = new File(toPath);
            // Any path containing a dot is copied as a single file; every other path is listed as
            // an asset directory.
            if (fromPath.indexOf('.') >= 0) {
                // Parent directories are created first so the output stream can open.
                outFile.getParentFile().mkdirs();
                try (InputStream is = context.getAssets().open(fromPath);
                        FileOutputStream fos = new FileOutputStream(outFile)) {

                    byte[] buffer = new byte[1024];
                    int byteCount;
                    // read returns -1 at the end of the asset, which ends the loop, and each chunk
                    // is written with its actual length.
                    while ((byteCount = is.read(buffer)) > 0) {
                        fos.write(buffer, 0, byteCount);
                    }
                }
                return true;
            }
            // ディレクトリ配下のファイルを取得
            String files[] = context.getAssets().list(fromPath);
            // An empty or null listing creates no folder and copies nothing, yet the method still
            // returns true.
            if (files != null && files.length > 0) {
                // フォルダを作成
                outFile.mkdirs();
                for (String file : files) {
                    // ファイルをコピー(再帰処理)
                    if (!copyAssetsRecursively(context, fromPath + "/" + file,
                            toPath + "/" + file))
                        return false;
                }
            }
        } catch (IOException e) {
            LogUtil.logErrorWithError("FileUtil", "copyAssetsFiles: ", e);
            return false;
        }
        return true;
    }

    /**
     * ディレクトリ内のファイルを再帰的にコピー
     */
    public static boolean copyFilesRecursively(File fromFile, File toFile) {
        // A missing source makes the copy fail at that point.
        if (!fromFile.exists())
            return false;

        if (fromFile.isDirectory()) {
            // ディレクトリだった場合はコピー先ディレクトリを作成
            if (!toFile.exists())
                toFile.mkdirs();

            //再帰コピー
            for (File item : fromFile.listFiles()) {
                // Each child keeps its name under the target folder, and the first child that
                // fails stops the remaining ones.
                if (!copyFilesRecursively(item, new File(toFile, item.getName())))
                    return false;
            }
        } else {
            // ファイルだった場合はInputStream
            try (FileInputStream fis = new FileInputStream(fromFile);
                    FileOutputStream fos = new FileOutputStream(toFile)) {

                //指定されたフォルダ以下にコピー
                byte[] buffer = new byte[1024];
                int byteCount;
                while ((byteCount = fis.read(buffer)) > 0) {
                    fos.write(buffer, 0, byteCount);
                }
            } catch (IOException e) {
                LogUtil.logErrorWithError("FileUtil", "copyAssetsFiles: ", e);
                return false;
            }
        }
        return true;
    }

    /**
     * フォルダごと削除
     */
    public static void deleteRecursively(File targetFile) {

        // Missing paths are ignored, so calling this twice on the same path does nothing the
        // second time.
        if (!targetFile.exists())
            return;

        // フォルダの場合は中身を削除
        if (targetFile.isDirectory()) {
            // Children go first because File.delete removes only empty directories. Delete results
            // are not checked.
            for (File childFile : targetFile.listFiles()) {
                deleteRecursively(childFile); // 再帰処理
            }
        }

        // ファイルを削除
        targetFile.delete();
    }

    /**
     * 「common/error.xml」を別スレッドで読み込み、結果をリスナーに通知する
     */
    public static void loadErrorXmlAsync(Context context, Listener listener) {
        // The file is read on a new thread, so the caller is not blocked and the listener runs on
        // that thread rather than the caller's.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                Document document = null;
                // The path is resolved from WebPage's current folder for the given context.
                String path = WebPage.getCurrentFolderPath(context) + "/common/error.xml";

                try (FileInputStream fis = new FileInputStream(path)) {
                    document = Jsoup.parse(fis, "UTF-8", "", Parser.xmlParser());
                } catch (IOException e) {
                    LogUtil.logError("FileUtil", e.getMessage());

                } finally {
                    // This runs in finally, so the listener is told even on failure and receives
                    // null when the file could not be opened or parsed.
                    if (listener != null) {
                        listener.onDocumentLoaded(document);
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Receives the parsed error XML document, or null.
     */
    public interface Listener {

        public void onDocumentLoaded(Document document);
    }

}
