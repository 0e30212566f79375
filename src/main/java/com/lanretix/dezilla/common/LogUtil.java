/*
 * Wraps logcat behind level checks and also appends error, info and warning messages to a log file
 * once one is set. Logcat output depends on logLevel, while file lines depend only on logFile.
 */
package com.lanretix.dezilla.common;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class LogUtil {

    /**
     * This value is above every android.util.Log priority, which run from VERBOSE 2 to ASSERT 7,
     * so every level check fails and nothing reaches logcat. Setting it to Log.INFO would let
     * info, warn and error through.
     */
    private static int logLevel = 1000;

    /** The file the log check screen shows; DezillaApplication.onCreate hands it in. */
    private static File logFile;

    /**
     * Until this is called, recordLog returns at once and nothing is written to the file.
     */
    public static void setLogFile(File file) {
        logFile = file;
    }

    public static final void logDebug(String tag, String message) {
        if (logLevel <= Log.DEBUG) {
            Log.d(tag, message);
        }
    }

    public static final void logDebugWithError(String tag, String message, Throwable e) {
        if (logLevel <= Log.ERROR) {
            Log.d(tag, message, e);
        }
    }

    public static final void logError(String tag, String message) {
        recordLog(tag, message, null);
        if (logLevel <= Log.ERROR) {
            Log.e(tag, message);
        }
    }

    public static final void logErrorWithError(String tag, String message, Throwable e) {
        recordLog(tag, message, e);
        if (logLevel <= Log.ERROR) {
            Log.e(tag, message, e);
        }
    }

    public static final void logInfo(String tag, String message) {
        recordLog(tag, message, null);
        if (logLevel <= Log.INFO) {
            Log.i(tag, message);
        }
    }

    /**
     * Splits the text into 1000-character pieces for logcat. A 2500-character message logs 1000,
     * 1000 and 500 characters, and an exact multiple of 1000 ends with an empty piece.
     */
    public static final void logDebugLong(String tag, String message) {
        if (logLevel <= Log.DEBUG) {
            int maxLogSize = 1000;
            for (int i = 0; i <= message.length() / maxLogSize; i++) {
                String substr = (i != message.length() / maxLogSize) ? message.substring(i * maxLogSize, (i + 1) * maxLogSize) : message.substring(i * maxLogSize);
                Log.d(tag, substr);
            }
        }
    }

    /**
     * Called by the error, info and warn methods regardless of logLevel; appends one line (time,
     * tag, message and the throwable's text) to the log file.
     */
    private static synchronized void recordLog(String tag, String message, Throwable e) {
        // The method is synchronized so concurrent callers append whole lines one after another.
        if (logFile == null) {
            return;
        }
        // The parent folder is created on each call, so it comes back if it was deleted.
        logFile.getParentFile().mkdirs();
        // UTF-8, as LogCheckFragment reads it.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(logFile, true), "UTF-8")) {
            // Each entry is one line of local time, tag, message and the throwable's toString, so
            // stack traces are not written. Write errors are dropped.
            writer.write(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()) + " " + tag + " "
                    + message + (e != null ? " " + e : "") + "\n");
        } catch (IOException ignored) {
        }
    }

    public static final void logVerbose(String tag, String message) {
        if (logLevel <= Log.VERBOSE) {
            Log.v(tag, message);
        }
    }

    public static final void logWarn(String tag, String message) {
        recordLog(tag, message, null);
        if (logLevel <= Log.WARN) {
            Log.w(tag, message);
        }
    }
    public static final void logWarnWithError(String tag, String message, Throwable e) {
        recordLog(tag, message, e);
        if (logLevel <= Log.WARN) {
            Log.w(tag, message, e);
        }
    }

    /**
     * Unlike the other warn methods, this one writes nothing to the log file.
     */
    public static final void logWarnThrowable(String tag, Throwable e) {
        if (logLevel <= Log.WARN) {
            Log.w(tag, e);
        }
    }
}
