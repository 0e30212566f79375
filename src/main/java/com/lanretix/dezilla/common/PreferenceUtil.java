/*
 * Reads and writes the app's persisted settings in one private SharedPreferences file, which
 * getPreferences looks up on every call. Each public static method wraps one or a few keys. Plain
 * values are stored directly. Structured data is turned into text before storing: error maps,
 * version responses and charge-tap numbers become JSON strings, and line numbers are hashed.
 * Several of these are parsed back by a matching getter. Every write except the plan-name removal
 * uses commit, so it finishes on the calling thread before returning. Getters fall back to a fixed
 * default (0, -1, 1, true, false, null or a URL) when a key was never written.
 */
package com.lanretix.dezilla.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lanretix.dezilla.http.file.ErrorTextFile;
import com.lanretix.dezilla.http.html.MainResponse;
import com.lanretix.dezilla.http.html.UpdateResponse;
import com.lanretix.dezilla.http.kompas.VersionResponse;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 設定情報を保持、管理するためのUtility
 * PreferencesFileのkeyと、キーを操作するための関数をここに定義する
 */
public abstract class PreferenceUtil {

    /**
     * The key strings are the names under which values sit in the preferences file. Changing one
     * leaves data saved under the old name unread, and two keys with the same string would
     * overwrite each other's value.
     */
    private static final String PREF_KEY_WEB_PAGE_NEED_RELOAD = "WebPageNeedReload";
    private static final String PREF_KEY_WEB_PAGE_VERSION = "WebPageVersion";
    private static final String PREF_KEY_WEB_PAGE_PATH = "WebPagePath";

    private static final String PREF_KEY_MAIN_AA_LAST_SEND_DATE = "MainAASendDate";

    private static final String PREF_KEY_EXTERNAL_SENDING_DISP_VERSION = "ExternalSendingDispVersion";
    private static final String PREF_KEY_LAUNCH_COUNT = "LaunchCount";

    private static final String PREF_KEY_LAST_CHARGE_INFO = "LastChargeInfo";
    /** 最終同期対象回線のプラン */
    private static final String PREF_KEY_LAST_CHARGE_LINE_PLAN_NAME = "LastChargeLinePlanName";
    private static final String PREF_KEY_ALL_LINES_HASH = "AllLinesHash";
    private static final String PREF_KEY_TOS_DISP_VERSION_LATER_15 = "TosDispVersionLater15";
    private static final String PREF_KEY_PLAN_VERSION = "PlanVersion";

    private static final String PREF_KEY_IS_NEED_UPDATE_TOP = "KEY_IS_NEED_UPDATE_TOP";
    private static final String PREF_KEY_UPDATE_XML_MAIN_REFRESH_TIME = "UpdateXmlMainRefreshTime";
    private static final String PREF_KEY_UPDATE_XML_URL_RECOMMEND = "UpdateXmlUrlRecommend";
    private static final String PREF_KEY_UPDATE_XML_SHOW_CAPACITY = "KEY_UPDATE_XML_SHOW_CAPACITY";
    private static final String PREF_KEY_UPDATE_XML_SMALL_CAPACITY_MESSAGE = "KEY_UPDATE_XML_SMALL_CAPACITY_MESSAGE";
    private static final String PREF_KEY_UPDATE_XML_BIG_CAPACITY_MESSAGE = "KEY_UPDATE_XML_BIG_CAPACITY_MESSAGE";
    private static final String PREF_KEY_UPDATE_XML_UPDATE_URL = "KEY_UPDATE_XML_UPDATE_URL";
    private static final String PREF_KEY_UPDATE_XML_CHARGE_CAP = "UpdateXmlChargeCap";
    private static final String PREF_KEY_UPDATE_XML_LAST_ID = "UpdateXmlLastId";
    private static final String PREF_KEY_UPDATE_XML_LIMIT_TIME = "UpdateXmlLimitTime";
    private static final String PREF_KEY_UPDATE_XML_LATEST_VERSION_CODE = "UpdateXmlLatestVersionCode";
    private static final String PREF_KEY_NS_ERROR = "NsError";
    private static final String PREF_KEY_DUPLICATE_VERSION_RESPONSE = "DuplicateVersionResponse";
    private static final String PREF_KEY_DUPLICATE_VERSION_RESPONSE_XML = "DuplicateVersionResponseXML";
    private static final String PREF_KEY_LAST_CPS_MAINTENANCE_TIME = "LastCpsMaintenanceTime";
    private static final String PREF_KEY_DUPLICATE_VERSION_UPDATE_DATE = "DuplicateVersionUpdateDate";
    private static final String PREF_KEY_PREVIOUS_LINE = "PreviousLine";
    private static final String PREF_KEY_PREVIOUS_CAPACITY = "PreviousCapacity";
    private static final String PREF_KEY_IS_LOGIN_2 = "IsLogin2";
    private static final String PREF_KEY_PRIVACY_POLICY = "PrivacyPolicy";
    private static final String PREF_KEY_CLICK_CHARGE = "ClickCharge";
    private static final String PREF_KEY_SELECTED_LINE_HASH = "SelectedLineHash";
    private static final String PREF_KEY_COMPLETE_DCOP_JOIN = "completeDcopJoin";
    private static final String PREF_KEY_CPS_CHECK_ENABLED = "CpsCheckEnabled";

    /**
     * 最終CPS連携日時を取得
     *
     * @param context
     * @return
     */
    public static long getLastCpsMaintenanceTime(Context context) {
        // Returns 0 when no time was ever saved, so callers see the epoch rather than an absent
        // value.
        return getPreferences(context).getLong(PREF_KEY_LAST_CPS_MAINTENANCE_TIME, 0);
    }

    /**
     * 最終CPS連携日時を設定
     *
     * @param context
     * @param value
     */
    public static void setLastCpsMaintenanceTime(Context context, long value) {
        getPreferences(context).edit().putLong(PREF_KEY_LAST_CPS_MAINTENANCE_TIME, value).commit();
    }

    /**
     * 同期画面に抑止フラグセットする
     *
     * @param context
     */
    public static void setWebPageNeedReload(Context context, boolean needReload) {
        getPreferences(context).edit().putBoolean(PREF_KEY_WEB_PAGE_NEED_RELOAD, needReload).commit();

    }

    public static void setWebPageVersion(Context context, int version) {
        getPreferences(context).edit().putInt(PREF_KEY_WEB_PAGE_VERSION, version).commit();
    }

    public static void setWebPagePath(Context context, String url) {
        getPreferences(context).edit().putString(PREF_KEY_WEB_PAGE_PATH, url).commit();
    }

    /**
     * Reads 0 until setWebPageVersion has run; the path getter below reads null until
     * setWebPagePath has run.
     */
    public static int getWebPageVersion(Context context) {
        return getPreferences(context).getInt(PREF_KEY_WEB_PAGE_VERSION, 0);
    }

    public static String getWebPagePath(Context context) {
        return getPreferences(context).getString(PREF_KEY_WEB_PAGE_PATH, null);
    }

    /**
     * 最終同期結果を設定します
     *
     * @param context
     * @param chargeInfo 最終同期結果(JSON)
     * @param linePlanName 最終同期時の回線のプラン名 |chargeInfo|がnullならnullを
     */
    public static void setLastChargeInfo(Context context, String chargeInfo, String linePlanName) {
        // A null plan name removes the key instead of storing a value, so
        // getLastChargeLinePlanName then falls back to null. The removal uses apply, which writes
        // to disk asynchronously, while the charge info below uses commit; both changes are
        // visible in memory at once.
        if (linePlanName == null) {
            clearLastChargeLinePlanName(context);
        } else {
            getPreferences(context).edit().putString(PREF_KEY_LAST_CHARGE_LINE_PLAN_NAME, linePlanName).commit();
        }
        // Saved in a separate edit after the plan name, so the two keys are not written as one
        // unit. A null chargeInfo removes the key, because putString with null acts as remove.
        getPreferences(context).edit().putString(PREF_KEY_LAST_CHARGE_INFO, chargeInfo).commit();
    }

    /**
     * 最終同期結果を取得します
     *
     * @param context
     * @return 最終同期結果
     */
    public static String getLastChargeInfo(Context context) {
        return getPreferences(context).getString(PREF_KEY_LAST_CHARGE_INFO, null);
    }

    /**
     * 最終同期時の回線のプラン名をクリアします。
     *
     * @param context
     */
    public static void clearLastChargeLinePlanName(Context context) {
        getPreferences(context).edit().remove(PREF_KEY_LAST_CHARGE_LINE_PLAN_NAME).apply();
    }

    /**
     * 最終同期時の回線のプランを取得します
     *
     * @param context
     * @return プラン名 もしくは未同期の場合null
     */
    public static String getLastChargeLinePlanName(Context context) {
        return getPreferences(context).getString(PREF_KEY_LAST_CHARGE_LINE_PLAN_NAME, null);
    }

    /**
     * エラー情報を指定のキーで保存します
     *
     * @param context
     * @param prefName
     * @param error
     */
    public static void setErrorTextMap(Context context, Map<String, List<ErrorTextFile.ErrorInfo>> error, String prefName) {
        // ErrorTextFile.toJsonErrs converts the map, and a null result clears the key under
        // prefName. This lets callers keep several error tables under different keys and read each
        // one back with findErrorInfo using the same prefName.
        JSONObject json = ErrorTextFile.toJsonErrs(error);
        if (json == null) {
            getPreferences(context).edit().putString(prefName, null).commit();
        } else {
            getPreferences(context).edit().putString(prefName, json.toString()).commit();
        }
    }

    /**
     * @param context
     * @param groupName
     * @param errCode
     * @return errInfo
     */
    public static ErrorTextFile.ErrorInfo findErrorInfo(Context context, String groupName, String errCode, String prefName) {
        // The lookup runs from the stored JSON text, to a map of group name to entries, to the
        // list for groupName, which is scanned in order for the first entry whose code equals
        // errCode. Each missing step returns null: no text, an unparseable map, an unknown group
        // or no match. The JSON is parsed again on every call.
        String all = getPreferences(context).getString(prefName, null);
        if (TextUtils.isEmpty(all)) {
            return null;
        }
        Map<String, List<ErrorTextFile.ErrorInfo>> errs = ErrorTextFile.fromJsonErrs(all);
        if (errs == null) {
            return null;
        }
        List<ErrorTextFile.ErrorInfo> errInfos = errs.get(groupName);
        if (errInfos == null) {
            return null;
        }
        for (ErrorTextFile.ErrorInfo errInfo : errInfos) {
            // TextUtils.equals handles null, so a null errCode matches an entry whose code is also
            // null.
            if (TextUtils.equals(errInfo.code, errCode)) {
                return errInfo;
            }
        }
        return null;
    }

    /**
     * Whether AuthActivity fetches and checks the main page. Nothing in the app writes this key,
     * so it reads as the default, on.
     */
    public static boolean isCpsCheckEnabled(Context context) {
        return getPreferences(context).getBoolean(PREF_KEY_CPS_CHECK_ENABLED, true);
    }

    public static boolean isPrivacyPolicy(Context context) {
        return getPreferences(context).getBoolean(PREF_KEY_PRIVACY_POLICY, false);
    }

    public static void setPrivacyPolicy(Context context, boolean isPrivacyPolicy) {
        getPreferences(context).edit().putBoolean(PREF_KEY_PRIVACY_POLICY, isPrivacyPolicy).commit();
    }

    /**
     * Returns a new set on every call and never null. The set is empty when the key is absent. If
     * the stored text fails to parse, the error is logged and the strings read before the failure
     * are returned.
     */
    public static Set<String> getClickChargeNumbers(Context context) {
        Set<String> result = new HashSet<>();
        String list = getPreferences(context).getString(PREF_KEY_CLICK_CHARGE, null);
        if (list != null) {
            try {
                JSONArray jsArr = new JSONArray(list);
                for (int i = 0; i < jsArr.length(); ++i) {
                    result.add(jsArr.getString(i));
                }
            } catch (JSONException e) {
                LogUtil.logErrorWithError("PreferenceUtil", "getClickChargeNumbers", e);
            }
        }
        return result;
    }

    /**
     * Writes the set as a JSON array of strings, in the set's own order, so order is not kept.
     * Example: {"a","b"} may be saved as ["a","b"] or ["b","a"]. numbers must not be null, since
     * it is iterated directly.
     */
    public static void setClickChargeNumbers(Context context, Set<String> numbers) {
        JSONArray jsArr = new JSONArray();
        for (String num : numbers) {
            jsArr.put(num);
        }
        getPreferences(context).edit().putString(PREF_KEY_CLICK_CHARGE, jsArr.toString()).commit();
    }

    public static boolean isExternalSendingDispUnset(Context context) {
        // Unset means the stored version is negative, which only the -1 default produces here.
        // resetExternalSendingDispVersion stores 0, after which this returns false. Example: a
        // fresh install reads -1 and returns true; after a reset it reads 0 and returns false.
        return getExternalSendingDispVersion(context) < 0;
    }

    public static void resetExternalSendingDispVersion(Context context) {
        getPreferences(context).edit().putInt(PREF_KEY_EXTERNAL_SENDING_DISP_VERSION, 0).commit();
    }

    /**
     * 外部送信同意ダイアログの表示バージョンを取得（未設定なら-1）
     * @param context
     * @return
     */
    private static int getExternalSendingDispVersion(Context context) {
        return getPreferences(context).getInt(PREF_KEY_EXTERNAL_SENDING_DISP_VERSION, -1);
    }

    private static SharedPreferences getPreferences(Context context) {
        // Every accessor goes through here, so all keys share one file, named by the package name
        // plus "_preferences" and opened in private mode.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static void setLaunchCount(Context context, long launchCount) {
        getPreferences(context).edit().putLong(PREF_KEY_LAUNCH_COUNT, launchCount).commit();
    }

    public static long getLaunchCount(Context context) {
        // The default is 1, not 0, so a fresh install reads a count of 1.
        return getPreferences(context).getLong(PREF_KEY_LAUNCH_COUNT, 1);
    }

    public static void setKeyIsNeedUpdateTop(final Context context, final boolean isNeedUpdateTop) {
        getPreferences(context).edit().putBoolean(PREF_KEY_IS_NEED_UPDATE_TOP, isNeedUpdateTop).commit();
    }

    public static boolean isTosDispVersionLater15Unset(Context context) {
        // Same pattern as the external-sending version: the -1 default means unset, and
        // resetTosDispVersionLater15 writes 0.
        return getTosDispVersionLater15(context) < 0;
    }

    public static void resetTosDispVersionLater15(Context context) {
        getPreferences(context).edit().putInt(PREF_KEY_TOS_DISP_VERSION_LATER_15, 0).commit();
    }

    /**
     * 外部送信同意ダイアログの表示バージョンを取得（ver15用、未設定なら-1）
     * @param context
     * @return
     */
    private static int getTosDispVersionLater15(Context context) {
        return getPreferences(context).getInt(PREF_KEY_TOS_DISP_VERSION_LATER_15, -1);
    }

    public static int getPlanVersion(Context context) {
        return getPreferences(context).getInt(PREF_KEY_PLAN_VERSION, 0);
    }

    public static long getUpdateXmlMainRefreshTimeMillis(Context context) {
        // The stored int is scaled by 1000 to give milliseconds, so it holds seconds. The 1000L
        // makes the product a long, so large values cannot overflow int. Example: 300 stored gives
        // 300000; a missing key gives 0.
        return getPreferences(context).getInt(PREF_KEY_UPDATE_XML_MAIN_REFRESH_TIME, 0) * 1000L;
    }

    public static void setUpdateXmlMainRefreshTime(Context context, int time) {
        getPreferences(context).edit().putInt(PREF_KEY_UPDATE_XML_MAIN_REFRESH_TIME, time).commit();
    }

    public static String getUpdateXmlUrlRecommend(Context context) {
        // Falls back to a fixed URL until setUpdateXmlUrlRecommend stores one. Storing null
        // removes the key and brings this default back.
        return getPreferences(context).getString(PREF_KEY_UPDATE_XML_URL_RECOMMEND, "https://service.example");
    }

    public static void setUpdateXmlUrlRecommend(Context context, String url) {
        getPreferences(context).edit().putString(PREF_KEY_UPDATE_XML_URL_RECOMMEND, url).commit();
    }

    public static void setUpdateXmlShowCapacity(Context context, String show) {
        getPreferences(context).edit().putString(PREF_KEY_UPDATE_XML_SHOW_CAPACITY, show).commit();
    }

    public static void setUpdateXmlSmallCapacityMessage(Context context, String message) {
        getPreferences(context).edit().putString(PREF_KEY_UPDATE_XML_SMALL_CAPACITY_MESSAGE, message).commit();
    }

    public static void setUpdateXmlBigCapacityMessage(Context context, String message) {
        getPreferences(context).edit().putString(PREF_KEY_UPDATE_XML_BIG_CAPACITY_MESSAGE, message).commit();
    }

    public static void setUpdateXmlUpdateUrl(Context context, String url) {
        getPreferences(context).edit().putString(PREF_KEY_UPDATE_XML_UPDATE_URL, url).commit();
    }

    public static void setUpdateXmlChargeCap(Context context, String chargeCap) {
        getPreferences(context).edit().putString(PREF_KEY_UPDATE_XML_CHARGE_CAP, chargeCap).commit();
    }

    public static void setUpdateXmlLatestVersionCode(Context context, int versionCode) {
        getPreferences(context).edit().putInt(PREF_KEY_UPDATE_XML_LATEST_VERSION_CODE, versionCode).commit();
    }

    public static String getUpdateXmlLastId(Context context) {
        return getPreferences(context).getString(PREF_KEY_UPDATE_XML_LAST_ID, null);
    }

    public static void setUpdateXmlLastId(Context context, String lastId) {
        getPreferences(context).edit().putString(PREF_KEY_UPDATE_XML_LAST_ID, lastId).commit();
    }

    public static long getUpdateXmlLimitTime(Context context) {
        return getPreferences(context).getLong(PREF_KEY_UPDATE_XML_LIMIT_TIME, 0L);
    }

    public static void setUpdateXmlLimitTime(Context context, long limitTime) {
        getPreferences(context).edit().putLong(PREF_KEY_UPDATE_XML_LIMIT_TIME, limitTime).commit();
    }

    /**
     * UpdateResponse.toJsonNsvHttpErrors converts the map. A null result clears the key, and
     * getNsError then returns null.
     */
    public static void setNsError(Context context, Map value) {
        JSONObject js = UpdateResponse.toJsonNsvHttpErrors(value);
        if (js == null) {
            getPreferences(context).edit().putString(PREF_KEY_NS_ERROR, null).commit();
        } else {
            getPreferences(context).edit().putString(PREF_KEY_NS_ERROR, js.toString()).commit();
        }
    }

    public static Map getNsError(Context context) {
        String nsError = getPreferences(context).getString(PREF_KEY_NS_ERROR, null);
        // A missing key and an empty string both return null without calling the parser.
        if (TextUtils.isEmpty(nsError)) {
            return null;
        }
        return UpdateResponse.parseNsvHttpErrors(nsError);
    }

    public static void setDuplicateVersionResponse(Context context, VersionResponse response) {

        // A null response and a response whose toJson yields null are treated alike: the saved
        // copy is cleared.
        JSONObject json = null;
        if (response != null) {
            json = response.toJson();
        }
        if (json == null) {
            getPreferences(context).edit().putString(PREF_KEY_DUPLICATE_VERSION_RESPONSE, null).commit();
        } else {
            getPreferences(context).edit().putString(PREF_KEY_DUPLICATE_VERSION_RESPONSE, json.toString()).commit();
        }
    }

    public static void setDuplicateVersionResponseXml(Context context, String str) {
        // An empty string is stored as null, which removes the key, so
        // getDuplicateVersionResponseXml then returns null rather than "".
        if (TextUtils.isEmpty(str)) {
            getPreferences(context).edit().putString(PREF_KEY_DUPLICATE_VERSION_RESPONSE_XML, null).commit();
        } else {
            getPreferences(context).edit().putString(PREF_KEY_DUPLICATE_VERSION_RESPONSE_XML, str).commit();
        }
    }

    public static VersionResponse getDuplicateVersionResponse(Context context) {
        String duplicateVersionResponse = getPreferences(context).getString(PREF_KEY_DUPLICATE_VERSION_RESPONSE, null);
        if (TextUtils.isEmpty(duplicateVersionResponse)) {
            return null;
        }
        // Rebuilt on each call from the JSON saved by setDuplicateVersionResponse.
        return VersionResponse.fromJson(duplicateVersionResponse);
    }

    public static String getDuplicateVersionResponseXml(Context context) {
        return getPreferences(context).getString(PREF_KEY_DUPLICATE_VERSION_RESPONSE_XML, null);
    }

    public static long getDuplicateVersionUpdateDate(Context context) {
        return getPreferences(context).getLong(PREF_KEY_DUPLICATE_VERSION_UPDATE_DATE, 0);
    }

    public static void setDuplicateVersionUpdateDate(Context context, long date) {
        getPreferences(context).edit().putLong(PREF_KEY_DUPLICATE_VERSION_UPDATE_DATE, date).commit();
    }

    /**
     * 前回同期の回線番号を設定
     *
     * @param context
     * @param tel     前回同期の回線番号
     */
    public static void setPreviousLine(Context context, String tel) {
        getPreferences(context).edit().putString(PREF_KEY_PREVIOUS_LINE, tel).commit();
    }

    /**
     * 前回同期の回線番号を取得
     *
     * @param context
     * @return 前回同期の回線番号
     */
    public static String getPreviousLine(Context context) {
        return getPreferences(context).getString(PREF_KEY_PREVIOUS_LINE, null);
    }

    /**
     * 前回同期時の回線の容量をBigDecimalで保持する。
     *
     * @param context
     * @param capacity 前回同期時の回線の容量
     */
    public static void setPreviousCapacity(Context context, BigDecimal capacity) {
        // capacity must be non-null, because toString is called on it. BigDecimal.toString keeps
        // the scale and the getter parses it with new BigDecimal(String), so 1.50 comes back as
        // 1.50, not 1.5.
        getPreferences(context).edit().putString(PREF_KEY_PREVIOUS_CAPACITY, capacity.toString()).commit();
    }

    /**
     * 前回同期時の回線の容量をBigDecimalで取得する。
     *
     * @param context
     * @return BigDecimalで取得できる前回同期時の回線の容量
     */
    public static BigDecimal getPreviousCapacity(Context context) {
        // The capacity is stored as the BigDecimal string and parsed back as it was stored.
        String capacity = getPreferences(context).getString(PREF_KEY_PREVIOUS_CAPACITY, null);
        // With nothing stored, -1 marks that no capacity was saved; a real stored capacity of -1
        // reads the same.
        if (capacity != null) {
            return new BigDecimal(capacity);
        } else {
            return BigDecimal.valueOf(-1);
        }
    }

    /**
     * 前回同期の回線番号と容量をを設定
     *
     * @param context
     * @param tel 前回同期の回線番号
     * @param capacity 前回同期時の回線の容量
     */
    public static void setPreviousLineAndCapacity(Context context, String tel, BigDecimal capacity) {
        // Line and capacity are two separate commits, line first. If the capacity write throws,
        // for a null capacity, the line is already saved.
        setPreviousLine(context, tel);
        setPreviousCapacity(context, capacity);
    }

    public static boolean isMainAASendDateNotToday(Context context) {
        // A missing date defaults to 0, the epoch, whose year differs from the current one, so a
        // date never set counts as not today.
        long sendTime = getPreferences(context).getLong(PREF_KEY_MAIN_AA_LAST_SEND_DATE, 0);
        // Both calendars use the default time zone, and a day is compared as year plus
        // day-of-year. Example: sent at 23:59 on day 100 and checked at 00:01 on day 101 gives
        // true. Any time on day 100 of the same year gives false. Day 100 of another year also
        // gives true.
        Calendar nowCal = Calendar.getInstance();
        Calendar sendCal = Calendar.getInstance();
        sendCal.setTimeInMillis(sendTime);
        return !(nowCal.get(Calendar.YEAR) == sendCal.get(Calendar.YEAR) &&
                nowCal.get(Calendar.DAY_OF_YEAR) == sendCal.get(Calendar.DAY_OF_YEAR));
    }

    public static void setMainAASendDate(Context context, long date) {
        getPreferences(context).edit().putLong(PREF_KEY_MAIN_AA_LAST_SEND_DATE, date).commit();
    }

    public static boolean isLogin2(Context context) {
        return getPreferences(context).getBoolean(PREF_KEY_IS_LOGIN_2, false);
    }

    public static void setIsLogin2(Context context, boolean value) {
        getPreferences(context).edit().putBoolean(PREF_KEY_IS_LOGIN_2, value).commit();
    }

    public static void setSelectedLineHash(Context context, String selectedLineTel) {
        final String hash;
        // Null or empty input is stored without hashing. Null removes the key and "" is saved as
        // "", so getSelectedLineHash returns null or "" in those cases. Any other input stores
        // MD5.encrypt of the number, not the number itself.
        if (TextUtils.isEmpty(selectedLineTel)) {
            hash = selectedLineTel;
        } else {
            hash = MD5.encrypt(selectedLineTel);
        }
        getPreferences(context).edit().putString(PREF_KEY_SELECTED_LINE_HASH, hash).commit();
    }

    public static String getSelectedLineHash(Context context) {
        return getPreferences(context).getString(PREF_KEY_SELECTED_LINE_HASH, null);
    }

    public static void setCompleteDcopJoin(Context context, boolean value) {
        getPreferences(context).edit().putBoolean(PREF_KEY_COMPLETE_DCOP_JOIN, value).commit();
    }

    public static void setAllLinesHash(Context context, List<MainResponse.LineInfo> value) {
        // A null or empty list returns without writing, so the hashes stored before stay in place
        // rather than being cleared.
        if (value == null || value.size() <= 0) {
            return;
        }
        JSONArray jsArr = new JSONArray();
        for (MainResponse.LineInfo line : value) {
            // Hyphens are removed before hashing, so "12-34" and "1234" give the same entry. The
            // array keeps the list order and can hold repeats.
            jsArr.put(MD5.encrypt(line.tel.replaceAll("-", "")));
        }
        getPreferences(context).edit().putString(PREF_KEY_ALL_LINES_HASH, jsArr.toString()).commit();
    }
}
