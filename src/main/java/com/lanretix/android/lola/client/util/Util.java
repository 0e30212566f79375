package com.lanretix.android.lola.client.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Map;

/**
 * 汎用メソッド群
 */
public abstract class Util {
    /**
     * aLINK Prefixを取得する
     *
     * @param context Context
     * @return aLINK prefix
     */
    public static String getALinkPrefix(Context context) {
        LogUtil.logEntry("");

        // An empty default means a missing meta-data key yields "" instead of null; a failed
        // package lookup still yields null.
        String prefix = readMetaDataString(context, "LOLa_aLinkPrefix", "");
        LogUtil.logDebug(prefix);
        return prefix;
    }

    /**
     * MetaDataを取得する
     *
     * @param context      Context
     * @param key          Metadata Key
     * @param defaultValue デフォルト値
     * @return value の文字列
     */
    private static String readMetaDataString(Context context, String key, String defaultValue) {
        String value = null;

        try {
            ApplicationInfo appInfo;
            // Only API 33 takes the ApplicationInfoFlags overload; every other level, including
            // later ones, uses the int-flag form.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
                appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                        PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA));
            } else {
                appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA);
            }
            // If the manifest declares no meta-data at all, metaData is null and the default is
            // returned.
            value = appInfo.metaData == null ? defaultValue : appInfo.metaData.getString(key, defaultValue);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.logWarning(e.getMessage());
            LogUtil.logException(e);
        }
        // Null here means the package lookup failed, which is distinct from the "" default for an
        // absent key.
        return value;
    }

    /**
     * ビルドタイプを取得する
     *
     * @param context Context
     * @return ビルドタイプ
     */
    public static String getEnvName(Context context) {
        LogUtil.logEntry("");
        // Passed to SecureWrapper.initialize, where an unknown or empty name falls back to the
        // "release" environment.
        String envName = readMetaDataString(context, "LOLa_aEnv", "");
        LogUtil.logDebug(envName);
        return envName;
    }

    /**
     * User Agentを生成する
     *
     * @param clientInfo clientInfo
     * @return User Agent
     */
    public static String buildUserAgent(String clientInfo) {
        LogUtil.logEntry("");
        String userAgent;

        String model = Build.MODEL;
        // Fallback order is MODEL, then PRODUCT, then the literal "ISSeries", so the user agent
        // never holds an empty model slot.
        if (!isNotEmpty(model)) {
            model = Build.PRODUCT;
            if (!isNotEmpty(model)) {
                model = "ISSeries";
            }
        }

        String version = Build.VERSION.RELEASE;
        if (!isNotEmpty(version)) {
            version = "Android";
        }

        // The library version string inside the agent is fixed; clientInfo is inserted unchanged,
        // and null would appear as "null".
        userAgent = "LOLa-Carrier ( v05.03.00a-Android; " + model + "; " + version + "; " + clientInfo + " )";

        LogUtil.logDebug(userAgent);
        return userAgent;
    }

    /**
     * 指定キーの設定値を取得する（無い場合は"release"の設定値を使用）
     *
     * @param serverEnvMap サーバー環境のMap
     * @param key          サーバー環境名
     * @return 設定値
     */
    public static Object lookupServerEnv(Map serverEnvMap, String key) {
        LogUtil.logEntry("");
        // A null key is looked up like any other; with a HashMap that finds nothing and falls
        // through to "release".
        Object value = serverEnvMap.get(key);
        if (value == null) {
            value = serverEnvMap.get("release");
        }
        // Null is still returned here, so callers must supply their own fallback.
        if (value == null) {
            LogUtil.logWarning("map does't have key:SERVER_ENV_RELEASE");
        }
        LogUtil.logDebug("");
        return value;
    }

    /**
     * 文字列が空か判定
     *
     * @param str String
     * @return non-null and length != 0
     */
    public static boolean isNotEmpty(String str) {
        return str != null && str.length() != 0;
    }

    /**
     * エミュレータ用 ABI 判定
     *
     * @return true : code 'x86' or 'x86_64'
     */
    public static boolean hasX86Abi() {
        LogUtil.logEntry("");
        // Any ABI whose name starts with "x86" counts, so both "x86" and "x86_64" match.
        for (String abi : Build.SUPPORTED_ABIS) {
            if (abi.startsWith("x86")) {
                LogUtil.logDebug(">= LOLLIPOP true");
                return true;
            }
        }
        LogUtil.logDebug(">= LOLLIPOP false");
        return false;
    }
}
