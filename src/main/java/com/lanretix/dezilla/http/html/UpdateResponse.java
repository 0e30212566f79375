/*
 * Reads a jsoup Document whose version element carries version codes, download addresses,
 * messages, force-update version ranges and HTTP error texts, and answers update questions from
 * it. The constructor calls parse, which copies the first matching tag text into fields, builds
 * Range lists, collects nsvItems/nsvHttpErrs/actionErrs entries and flags the sorry and
 * maintenance markers. Numeric values stay as text, and getters convert them later, falling back
 * to 0 or a default. The update checks compare the parsed version code with APP_VERSION_CODE, then
 * use the first range containing APP_VERSION_CODE, or the last id stored by PreferenceUtil when no
 * range matches. savePreferences writes the derived results back through PreferenceUtil.
 */
package com.lanretix.dezilla.http.html;

import android.content.Context;
import android.text.TextUtils;

import com.lanretix.dezilla.common.LogUtil;
import com.lanretix.dezilla.common.PreferenceUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class UpdateResponse {

    public String versionId;
    private String versionCode;
    private String versionCodeForGp;
    public String severity;
    private String appDlWay = "";
    /**
     * Lists of Range, one per valid forceversionup tag; each stays null when the page has no such
     * tag, and the range lookup treats null like an empty list.
     */
    public List forceVersionUpRanges;
    public List forceVersionUpForGpRanges;
    public String forceMessage;
    public String selectiveMessage;
    /**
     * These three keep the values set here when their tags are absent, because parse assigns only
     * on a match.
     */
    public String bigCapacityMessage = "";
    public String smallCapacityMessage = "";
    public String dialogShowCap = "0";
    public String message;
    public String url;
    public String urlForGp;
    private String time;
    public int plan;
    private String urlRecommend;
    private String chargeCap;
    private String latestVersionCode;
    private String mainRefreshTime;
    /**
     * Maps an action key to a List of NsErrorInfo; parse fills only the "actionErrs" key, and the
     * two static JSON helpers convert this same shape in each direction.
     */
    public Map nsvErrorsByAction = new HashMap();

    public HashMap ngDetailCodes = new HashMap();

    // メンテナンスの判定情報はupdate画面のhtmlを使う
    public boolean sorry = false;
    public boolean maintenance = false;

    private static final String LOG_TAG = "UpdateResponse";

    // このアプリ自身のバージョンコード
    public static final int APP_VERSION_CODE = 171000;

    public UpdateResponse(Document doc) {
        parse(doc);
    }

    /**
     * Reverses toJsonNsvHttpErrors: each key of the JSON object becomes a map key, and its array
     * becomes a List of NsErrorInfo, with each entry turned to text and parsed again as an object
     * holding httpErr, title and message. Null or empty input yields an empty map. On a
     * JSONException, keys finished earlier are kept and the partly read key is dropped, because
     * errors.put runs only after its array loop completes.
     */
    public static Map parseNsvHttpErrors(String json) {
        Map errors = new HashMap();
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject errorsObj = new JSONObject(json);
                Iterator keys = errorsObj.keys();
                while(keys.hasNext()) {
                    List errorList = new ArrayList();
                    String key = (String) keys.next();
                    JSONArray errArray = errorsObj.getJSONArray(key);
                    for (int i = 0; i < errArray.length(); i++) {
                        JSONObject errInfo = new JSONObject(errArray.getString(i));
                        String httpErr = errInfo.getString("httpErr");
                        String title = errInfo.getString("title");
                        String message = errInfo.getString("message");
                        NsErrorInfo nsErrorInfo = new NsErrorInfo(httpErr, title, message);
                        errorList.add(nsErrorInfo);
                    }
                    errors.put(key, errorList);
                }
            } catch (JSONException e) {
                LogUtil.logError(LOG_TAG, "fromJsonNsvHttpErrs");
            }
        }
        return errors;
    }

    /**
     * Every map value must be a List of NsErrorInfo or the casts throw; after a JSONException, the
     * keys already added remain in the returned object.
     */
    public static JSONObject toJsonNsvHttpErrors(Map errors) {
        JSONObject errorsObj = new JSONObject();
        try {
            Set keys = errors.keySet();
            Iterator iter = keys.iterator();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                List infos = (List) errors.get(key);
                JSONArray array = new JSONArray();
                for (NsErrorInfo info : (List<NsErrorInfo>) infos) {
                    JSONObject infoObj = new JSONObject();
                    infoObj.put("httpErr", info.httpErr);
                    infoObj.put("title", info.title);
                    infoObj.put("message", info.message);
                    array.put(infoObj);
                }
                errorsObj.put(key, array);
            }
        } catch (JSONException e) {
            LogUtil.logError(LOG_TAG, "toJsonNsvHttpErrs");
        }
        return errorsObj;
    }

    /**
     * Falls back to a fixed address when url_recd was absent or empty.
     */
    public String getUrlRecommend() {
        if (TextUtils.isEmpty(urlRecommend)) {
            return "https://suggest.example";
        } else {
            return urlRecommend;
        }
    }

    public static class NsErrorInfo {
        public String httpErr;
        public String title;
        public String message;

        public NsErrorInfo(String httpErr, String title, String message) {
            this.httpErr = httpErr;
            this.title = title;
            this.message = message;
        }
    }

    /**
     * Reads versioncode_forGP or versioncode. A missing or non-integer value gives 0, which never
     * exceeds APP_VERSION_CODE, so the update checks then see no newer version.
     */
    private int getVersionCode(boolean forGp) {
        String code;
        try {
            if (forGp) {
                code = versionCodeForGp;
                return Integer.parseInt(code);
            } else {
                code = versionCode;
                return Integer.parseInt(code);
            }
        } catch (NumberFormatException e) {
            LogUtil.logErrorWithError(LOG_TAG, "getVersionCode", e);
            return 0;
        }
    }

    /**
     * The download-way value "2" selects the forGP address even when forGp is false.
     */
    public String getUrl(boolean forGp) {
        if (forGp || isDlWayTwo()) {
            return urlForGp;
        } else {
            return url;
        }
    }

    private boolean isDlWayTwo() {
        return TextUtils.equals(appDlWay, "2");
    }

    /**
     * Both conditions must hold: the server version code is above APP_VERSION_CODE, and some range
     * contains APP_VERSION_CODE.
     */
    private boolean needsForceUpdate(boolean forGp) {
        return getVersionCode(forGp) > APP_VERSION_CODE && findForceRange(forGp) != null;
    }

    private Range findForceRange(boolean forGp) {
        Range range = null;
        if (forGp) {
            range = findApplicableRange(forceVersionUpForGpRanges);
        } else {
            range = findApplicableRange(forceVersionUpRanges);
        }
        return range;
    }

    /**
     * Returns the first range in list order that contains APP_VERSION_CODE, so when ranges
     * overlap, the earlier tag's launchShow wins; a null or empty list gives null.
     */
    private Range findApplicableRange(List ranges) {
        if (ranges != null && !ranges.isEmpty()) {
            Iterator itr = ranges.iterator();
            while (itr.hasNext()) {
                Range range = (Range) itr.next();
                if (range.includes(APP_VERSION_CODE)) {
                    return range;
                }
            }
        }
        return null;
    }

    /**
     * Unlike needsForceUpdate, this looks only at the ranges and ignores whether the server
     * version is newer.
     */
    public boolean hasForceRange(boolean forGp) {
        Range range = (forGp) ? findApplicableRange(forceVersionUpForGpRanges) : findApplicableRange(forceVersionUpRanges);
        return range != null;
    }

    public boolean shouldShowUpdate(Context context, boolean forGp) {
        // A server code at or below APP_VERSION_CODE gives false at once. Above it, a matching
        // range decides through its launchShow, so launchShow 1 gives true on every call. With no
        // matching range, the result is true only while the id stored by PreferenceUtil differs
        // from versionId.
        boolean ret = getVersionCode(forGp) > APP_VERSION_CODE;
        if (ret) {
            Range range = findForceRange(forGp);
            ret = (range != null)
                    ? range.isLaunchShow()
                    : !TextUtils.equals(PreferenceUtil.getUpdateXmlLastId(context), versionId);
        }
        return ret;
    }

    /**
     * A missing or unparseable plan tag leaves plan at 0, which counts as changed only if the
     * stored plan is below 0.
     */
    public boolean isPlanChanged(Context context) {
        int lastPlan = PreferenceUtil.getPlanVersion(context);
        return lastPlan < plan;
    }

    /**
     * The time text is taken as seconds: "90" gives 90000 milliseconds, and missing or non-numeric
     * text gives 0.
     */
    public long getTimeMillis() {
        long millis = 0;
        try {
            millis = Long.parseLong(time) * 1000;
        } catch (NumberFormatException e) {
            LogUtil.logErrorWithError(LOG_TAG, "getTime", e);
        }
        return millis;
    }

    /**
     * Any value that BigDecimal rejects, null included, is replaced by "15"; a valid value is
     * returned as its original text, not normalized.
     */
    public String getChargeCap() {
        try {
            // 数値として解釈できるかを確認する
            new BigDecimal(chargeCap);
        } catch (Exception e) {
            return "15";
        }
        return chargeCap;
    }

    /**
     * This value comes from the nsvItems tag rather than directly from version; missing or bad
     * text gives 0.
     */
    public int getLatestVersionCode() {
        int versionCode = 0;
        try {
            versionCode = Integer.parseInt(latestVersionCode);
        } catch (Exception e) {
            LogUtil.logError(LOG_TAG, e.toString());
        }
        return versionCode;
    }

    /**
     * Parse errors are swallowed without logging, unlike the other getters, and give 0.
     */
    public int getMainRefreshTime() {
        int time = 0;
        try {
            time =  Integer.parseInt(mainRefreshTime);
        } catch (Exception e) {
            // パースエラー時に0をセット
        }
        return time;
    }

    /**
     * HTMLをパースして、APIレスポンスに格納します。
     */
    private boolean parse(Document doc) {
        // Elements.select searches all descendants of every version element, and each field below
        // keeps the first match in document order. A tag name that also appears deeper, such as
        // message or title inside actionErrs, is therefore taken from whichever occurrence comes
        // first.
        Elements versions = doc.select("version");
        Elements nsvItems = versions.select("nsvItems");
        Elements nsvHttpErrs = nsvItems.select("nsvHttpErrs");
        Elements ver = versions.select("id");
        if (!ver.isEmpty()) {
            this.versionId = ver.get(0).text();
        }
        Elements vc = versions.select("versioncode");
        if (!vc.isEmpty()) {
            this.versionCode = vc.get(0).text();
        }
        vc = versions.select("versioncode_forGP");
        if (!vc.isEmpty()) {
            this.versionCodeForGp = vc.get(0).text();
        }
        Elements sv = versions.select("severity");
        if (!sv.isEmpty()) {
            this.severity = sv.get(0).text();
        }
        sv = versions.select("AppDlWay");
        if (!sv.isEmpty()) {
            this.appDlWay = sv.get(0).text();
        }
        // Every forceversionup tag becomes a Range. The Range constructor throws
        // IllegalArgumentException for a tag that lacks max or min or holds non-integer values,
        // and only that tag is skipped.
        sv = versions.select("forceversionup");
        if (!sv.isEmpty()) {
            this.forceVersionUpRanges = new ArrayList();
            for (int i = 0; i < sv.size(); i++) {
                try {
                    this.forceVersionUpRanges.add(new Range(sv.get(i)));
                } catch (IllegalArgumentException e) {
                    // do nothing
                }
            }
        }
        sv = versions.select("forceversionup_forGP");
        if (!sv.isEmpty()) {
            this.forceVersionUpForGpRanges = new ArrayList();
            for (int i = 0; i < sv.size(); i++) {
                try {
                    this.forceVersionUpForGpRanges.add(new Range(sv.get(i)));
                } catch (IllegalArgumentException e) {
                    // do nothing
                }
            }
        }
        Elements msg =  versions.select("forcemessage");
        if (!msg.isEmpty()) {
            this.forceMessage = msg.get(0).text();
            // Turns a literal backslash followed by n into a line break: the four-character text
            // a\nb becomes a, line break, b. The next line does the same for a second
            // two-character marker.
            this.forceMessage = this.forceMessage.replaceAll("\\\\n", "\n");
            this.forceMessage = this.forceMessage.replaceAll("\\u00a5n", "\n");
        }
        msg =  versions.select("selectivemessage");
        if (!msg.isEmpty()) {
            this.selectiveMessage = msg.get(0).text();
            this.selectiveMessage = this.selectiveMessage.replaceAll("\\\\n", "\n");
            this.selectiveMessage = this.selectiveMessage.replaceAll("\\u00a5n", "\n");
        }
        msg =  versions.select("bigCapacityMessage");
        if (!msg.isEmpty()) {
            this.bigCapacityMessage = msg.get(0).text();
            this.bigCapacityMessage = this.bigCapacityMessage.replaceAll("\\\\n", "\n");
            this.bigCapacityMessage = this.bigCapacityMessage.replaceAll("\\u00a5n", "\n");
        }
        msg =  versions.select("smallCapacityMessage");
        if (!msg.isEmpty()) {
            this.smallCapacityMessage = msg.get(0).text();
            this.smallCapacityMessage = this.smallCapacityMessage.replaceAll("\\\\n", "\n");
            this.smallCapacityMessage = this.smallCapacityMessage.replaceAll("\\u00a5n", "\n");
        }
        msg =  versions.select("dialogShowCap");
        if (!msg.isEmpty()) {
            this.dialogShowCap = msg.get(0).text();
        }
        msg =  versions.select("message");
        if (!msg.isEmpty()) {
            this.message = msg.get(0).text();
        }
        msg =  versions.select("url");
        if (!msg.isEmpty()) {
            this.url = msg.get(0).text();
        }
        msg =  versions.select("url_forGP");
        if (!msg.isEmpty()) {
            this.urlForGp = msg.get(0).text();
        }
        Elements tm =  versions.select("time");
        if (!tm.isEmpty()) {
            this.time = tm.get(0).text();
        }
        Elements pn =  versions.select("plan");
        if (!pn.isEmpty()) {
            // A non-integer plan is stored as 0, the same as an absent tag.
            try {
                this.plan = Integer.parseInt(pn.get(0).text());
            } catch (Exception e) {
                this.plan = 0;
            }
        }
        Elements ur =  versions.select("url_recd");
        if (!ur.isEmpty()) {
            this.urlRecommend =  ur.get(0).text();
        }
        Elements chargeCapGb =  versions.select("chargeCap");
        if (!chargeCapGb.isEmpty()) {
            this.chargeCap =  chargeCapGb.get(0).text();
        }
        Elements mrt =  versions.select("mainRefreshTime");
        if (!mrt.isEmpty()) {
            this.mainRefreshTime =  mrt.get(0).text();
        }
        Elements lvc =  nsvItems.select("latestVersionCode");
        if (!lvc.isEmpty()) {
            this.latestVersionCode =  lvc.get(0).text();
        }
        // All actionErrs elements are merged into one list stored under the "actionErrs" key.
        Elements actionErrs = nsvHttpErrs.select("actionErrs");
        if (!actionErrs.isEmpty()) {
            List errors = parseActionErrors(actionErrs);
            this.nsvErrorsByAction.put("actionErrs", errors);
        }

        // メンテナンスの判定情報はupdate画面のhtmlを使う
        Element divSorry = doc.getElementById("sorry");
        // The presence of an element with the id is enough; its content is not read.
        if (divSorry != null) { this.sorry = true; }
        Element divMainte = doc.getElementById("maintenance");
        if (divMainte != null) { this.maintenance = true; }

        return true;
    }


    /**
     * Pairs the httpErr, title and message tags by position, taking the count from httpErr. Each
     * httpErr therefore needs a title and a message at the same index, or get(i) throws
     * IndexOutOfBoundsException, which parse does not catch.
     */
    private List parseActionErrors(Elements actionErrs) {
        Elements httpErr =  actionErrs.select("httpErr");
        Elements titles = actionErrs.select("title");
        Elements messages = actionErrs.select("message");
        List errors = new ArrayList();
        for (int i = 0; i < httpErr.size(); i++) {
            String err = httpErr.get(i).text();
            String title = titles.get(i).text();
            String message = messages.get(i).text();
            NsErrorInfo nsErrorInfo = new NsErrorInfo(err, title, message);
            errors.add(nsErrorInfo);
        }
        return errors;
    }

    /**
     * メンバ変数の内容をSharedPreferenceに入れます。
     */
    public void savePreferences(Context context, boolean forGp) {
        // Stores the address that getUrl picks for the same forGp flag, the capacity texts as
        // parsed or as their defaults, and the combined result of needsForceUpdate.
        PreferenceUtil.setUpdateXmlUpdateUrl(context, getUrl(forGp));
        PreferenceUtil.setUpdateXmlBigCapacityMessage(context, bigCapacityMessage);
        PreferenceUtil.setUpdateXmlSmallCapacityMessage(context, smallCapacityMessage);
        PreferenceUtil.setUpdateXmlShowCapacity(context, dialogShowCap);
        PreferenceUtil.setKeyIsNeedUpdateTop(context, needsForceUpdate(forGp));
    }

    @Override
    public String toString() {
        return "UpdateResponse{" +
                "mId='" + versionId + '\'' +
                ", mVersioncode='" + versionCode + '\'' +
                ", mSeverity='" + severity + '\'' +
                ", mMessage='" + message + '\'' +
                ", mUrl='" + url + '\'' +
                ", mTime='" + time + '\'' +
                ", mPlan=" + plan +
                ", mUrlRecommend='" + urlRecommend + '\'' +
                ", mChargeCap='" + chargeCap +'\'' +
                ", mLatestVersionCode='" + latestVersionCode +'\'' +
                ", mNgDetailCodes='" + ngDetailCodes + '\'' +
                '}';
    }

    /**
     * One version window read from a forceversionup tag: max and min are required integers, and
     * launchShow is optional.
     */
    private static class Range {
        /**
         * -1 marks an unset bound; includes rejects negative bounds, so a tag with a negative min
         * or max never matches.
         */
        private int maxVersion = -1;
        private int minVersion = -1;
        public int launchShow = 0;

        private Range(Element element) {
            Elements temp = element.select("max");
            if (temp.isEmpty()) {
                throw new IllegalArgumentException("max tag is not found");
            }
            String max = temp.get(0).text();
            temp = element.select("min");
            if (temp.isEmpty()) {
                throw new IllegalArgumentException("min tag is not found");
            }
            String min = temp.get(0).text();
            temp = element.select("launchShow");
            String launchShow = null;
            if (!temp.isEmpty()) {
                launchShow = temp.get(0).text();
            }
            try {
                maxVersion = Integer.parseInt(max);
                minVersion = Integer.parseInt(min);
                // launchShow is parsed only when present, but a non-integer value rejects the
                // whole tag, just like a bad max or min.
                if (!TextUtils.isEmpty(launchShow)) {
                    this.launchShow = Integer.parseInt(launchShow);
                }
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("value is invalid");
            }
        }

        private boolean includes(int value) {
            // Both ends are inclusive: with min 100 and max 200, the values 100, 150 and 200
            // match, and 201 does not.
            return minVersion >= 0 && maxVersion >= 0 && minVersion <= value && value <= maxVersion;
        }

        /**
         * Only the value 1 counts; 0, the default, and any other number give false.
         */
        public boolean isLaunchShow() {
            return launchShow == 1;
        }
    }
}
