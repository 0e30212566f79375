/*
 * Provides static logging entry points whose bodies are all empty, so every call has no effect,
 * while isLoggable reports true for any tag.
 */
package com.lanretix.android.lola.client.util;

public abstract class LogUtil {
    public static void logVerbose(String msg) {}

    public static void logWarning(String msg) {}

    public static void logInfo(String msg) {}

    public static boolean isLoggable(String tag) {
        return true;
    }

    public static void logDebug(String str) {}

    public static void logEntry(String str) {}

    public static void logException(Throwable tr) {}

    public static void logNotice(String msg) {}
}
