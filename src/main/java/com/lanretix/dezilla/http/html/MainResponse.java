/*
 * Turns an HTML balance page, already parsed with jsoup, into a parcelable snapshot of an
 * account's data balances and its phone lines, then answers per-number questions about remaining
 * data, plans and usage. The constructor records the response date and runs parseDocument. That
 * method reads page-wide flags and shared balances by element id and fills four groups of LineInfo
 * lists. It fills a second set of lists and balances from ids with a _uq suffix only when no
 * warning, sorry or maintenance marker is present. The query methods merge those lists, often
 * sorted by where each line's tel id first occurs in the page HTML, and match lines by exact tel
 * text. Balances stay as page text and become BigDecimal on demand after a GB suffix is removed.
 */
package com.lanretix.dezilla.http.html;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lanretix.dezilla.common.DateUtil;
import com.lanretix.dezilla.common.LogUtil;
import com.lanretix.dezilla.common.MD5;
import com.lanretix.dezilla.common.PreferenceUtil;
import com.lanretix.dezilla.http.kompas.VersionResponse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

public class MainResponse implements Parcelable {
    /**
     * Rebuilds an instance through the private Parcel constructor, so reading must follow the same
     * order that writeToParcel uses.
     */
    public static final Parcelable.Creator<MainResponse> CREATOR = new Parcelable.Creator<MainResponse>() {
        @Override
        public MainResponse createFromParcel(Parcel in) {
            return new MainResponse(in);
        }

        @Override
        public MainResponse[] newArray(int size) {
            return new MainResponse[size];
        }
    };
    private static final String TAG = "MainResponse";

    /**
     * Set by parseDocument when the page has an element with the matching id. When this, sorry or
     * maintenance is true, the _uq balances and lists are not parsed and stay null or empty.
     */
    public boolean noLineWarning = false;
    public boolean sorry = false;
    public boolean maintenance = false;
    /**
     * Read from the auid element. When that element is missing, parsing stops there and every
     * balance and list below keeps its default.
     */
    public String auId;
    /**
     * Shared balances kept as displayed text, for example "3.5GB"; the getters strip GB before
     * converting. Each is null when its element is absent.
     */
    public String totBal;
    public String shrMonBal;
    public String shrAddBal;
    public String shrAddExp;
    /**
     * The same balances read from ids with a _uq suffix; only parseUqFields fills them.
     */
    public String totBalUq;
    public String shrMonBalUq;
    public String shrAddBalUq;
    public String shrAddExpUq;
    public String stepChrPlanStepNum;
    public String stepChrPlanStepNumUq;

    /**
     * Raw lists that hold LineInfo items for groups A to D. Getters copy them into untyped lists
     * and cast each item back.
     */
    public ArrayList aLines = new ArrayList<LineInfo>();
    public ArrayList bLines = new ArrayList<LineInfo>();
    public ArrayList cLines = new ArrayList<LineInfo>();
    public ArrayList dLines = new ArrayList<LineInfo>();

    /**
     * Lines parsed from the _uq ids; every item added here has isUq set to true.
     */
    public ArrayList aLinesUq = new ArrayList<LineInfo>();
    public ArrayList bLinesUq = new ArrayList<LineInfo>();
    public ArrayList cLinesUq = new ArrayList<LineInfo>();
    public ArrayList dLinesUq = new ArrayList<LineInfo>();
    /**
     * Time the response was received, in the format DateUtil.parseDateToMillis reads. It serves as
     * the current time when add-on expiry is judged.
     */
    public String responseDate;
    /**
     * Read by MainFragment before it asks for the side bar; nothing in the app registers a push
     * receiver, so it stays false. Not parcelled.
     */
    public boolean isPushReceiverRegistered = false;

    /**
     * Parsing happens during construction. A null document leaves every field except responseDate
     * at its default.
     */
    public MainResponse(Document document, String date) {
        responseDate = date;
        parseDocument(document);
    }

    /**
     * Booleans travel as single bytes, with non-zero meaning true. The list fields are replaced by
     * new lists built from the parcel, so the initial empty lists are discarded.
     */
    private MainResponse(Parcel in) {
        noLineWarning = in.readByte() != 0;
        sorry = in.readByte() != 0;
        maintenance = in.readByte() != 0;
        auId = in.readString();
        totBal = in.readString();
        shrMonBal = in.readString();
        shrAddBal = in.readString();
        shrAddExp = in.readString();
        stepChrPlanStepNum = in.readString();
        aLines = in.createTypedArrayList(MainResponse.LineInfo.CREATOR);
        bLines = in.createTypedArrayList(MainResponse.LineInfo.CREATOR);
        cLines = in.createTypedArrayList(MainResponse.LineInfo.CREATOR);
        dLines = in.createTypedArrayList(MainResponse.LineInfo.CREATOR);
        aLinesUq = in.createTypedArrayList(MainResponse.LineInfo.CREATOR);
        bLinesUq = in.createTypedArrayList(MainResponse.LineInfo.CREATOR);
        cLinesUq = in.createTypedArrayList(MainResponse.LineInfo.CREATOR);
        dLinesUq = in.createTypedArrayList(MainResponse.LineInfo.CREATOR);
        // Must mirror writeToParcel field for field.
        responseDate = in.readString();
        totBalUq = in.readString();
        shrMonBalUq = in.readString();
        shrAddBalUq = in.readString();
        shrAddExpUq = in.readString();
        stepChrPlanStepNumUq = in.readString();
    }

    /**
     * Returns false when the document is null or has no auid element, and true otherwise; the
     * constructor ignores the result. The three flags are set before the auid check, so a page
     * with a warning marker but no auid still reports its flag.
     */
    private boolean parseDocument(Document doc) {
        if (doc == null) return false;
        LogUtil.logDebugLong(TAG, "parse: " + doc.html());
        if (doc.getElementById("noline_warning") != null) noLineWarning = true;
        if (doc.getElementById("sorry") != null) sorry = true;
        if (doc.getElementById("maintenance") != null) maintenance = true;
        Element element = doc.getElementById("auid");
        if (element == null) return false;
        auId = element.text();
        LogUtil.logDebug(TAG, "parse: mAuId=" + auId);
        element = doc.getElementById("totBal");
        if (element != null) {
            totBal = element.text();
            LogUtil.logDebug(TAG, "parse: mTotBal=" + totBal);
        }
        element = doc.getElementById("shrMonBal");
        if (element != null) {
            shrMonBal = element.text();
            LogUtil.logDebug(TAG, "parse: mShrMonBal=" + shrMonBal);
        }
        element = doc.getElementById("shrAddBal");
        if (element != null) {
            shrAddBal = element.text();
            LogUtil.logDebug(TAG, "parse: mShrAddBal=" + shrAddBal);
        }
        element = doc.getElementById("shrAddExp");
        if (element != null) {
            shrAddExp = element.text();
            LogUtil.logDebug(TAG, "parse: mShrAddExp=" + shrAddExp);
        }
        element = doc.getElementById("stepChrPlanStepNum");
        if (element != null) {
            stepChrPlanStepNum = element.text();
            LogUtil.logDebug(TAG, "parse: mStepChrPlanStepNum=" + stepChrPlanStepNum);
        }
        // Non-uq groups are read even when a warning flag is set. The A, B, C, D call order
        // decides list order, not the index used for sorting.
        parseLines(doc, LineInfo.TYPE.GROUP_A, aLines, false);
        parseLines(doc, LineInfo.TYPE.GROUP_B, bLines, false);
        parseLines(doc, LineInfo.TYPE.GROUP_C, cLines, false);
        parseLines(doc, LineInfo.TYPE.GROUP_D, dLines, false);
        // Uq balances and lines are read only when none of the three page flags is set. Otherwise
        // those fields stay null and the _uq lists stay empty.
        if (noLineWarning || sorry || maintenance) {
        } else {
            parseUqFields(doc);
        }
        return true;
    }

    /**
     * Reads up to ten line slots for one group and appends them to lines. Each id is a field
     * prefix, then the group letter (with _uq in front for uq lines), then the slot number. For
     * GROUP_B with isUq true and slot 3, the tel id is tel_uqb3 and the balance id is monBal_uqb3.
     * The loop stops at the first slot with no tel element, so slots must be numbered from 0
     * without gaps.
     */
    private void parseLines(Document document, LineInfo.TYPE type, List lines, boolean isUq) {
        Node node;
        Element element;
        int maxCount = 10;
        int i;
        String postFix;
        switch (type) {
            case GROUP_A:
                postFix = "a";
                break;
            case GROUP_B:
                postFix = "b";
                break;
            case GROUP_C:
                postFix = "c";
                break;
            case GROUP_D:
                postFix = "d";
                break;
            // Adding a TYPE constant needs a case here, or parsing that group throws
            // IllegalArgumentException.
            default:
                throw new IllegalArgumentException();
        }
        if (isUq) {
            postFix = "_uq" + postFix;
        }
        for (i = 0; i < maxCount; i++) {
            String telId = ("tel" + postFix + i);
            String monBalId = ("monBal" + postFix + i);
            String addBalId = ("addBal" + postFix + i);
            String expId = ("exp" + postFix + i);
            String lineId = ("line" + postFix + i);
            String chgId = ("chg" + postFix + i);
            String numId = ("num" + postFix + i);
            String timId = ("tim" + postFix + i);
            String payId = ("pay" + postFix + i);
            String iconId = ("icon" + postFix + i);
            String stepId = ("stepChrPlanStepNum" + postFix + i);
            String enableCarryOverId = ("enableCarryOver" + postFix + i);

            LineInfo info = new LineInfo();
            element = document.getElementById(telId);
            if (element != null) {
                info.tel = element.text();
                // A tel element with empty text skips this slot without ending the loop, so later
                // slots are still read.
                if (TextUtils.isEmpty(info.tel)) {
                } else {
                    // reset sets every optional field to an empty string and clears isUq, so isUq,
                    // type and index must be set after it. Fields whose element is missing stay
                    // empty rather than null.
                    info.reset();
                    info.isUq = isUq;
                    info.type = type;
                    // Position of the first occurrence of the tel id in the whole page HTML. The
                    // list getters sort on it so lines come out in page order. The HTML is
                    // serialized again for each line.
                    info.index = document.html().indexOf(telId);
                    element = document.getElementById(monBalId);
                    if (element != null) {
                        info.monBal = element.text();
                    }
                    element = document.getElementById(addBalId);
                    if (element != null) {
                        info.addBal = element.text();
                    }
                    element = document.getElementById(expId);
                    if (element != null) {
                        info.exp = element.text();
                    }
                    element = document.getElementById(lineId);
                    if (element != null) {
                        info.line = element.text();
                        // The plan code comes from the line element's data-plan-code attribute;
                        // containsPlanCode compares it with the saved code list.
                        info.planCode = element.attr("data-plan-code");
                    }
                    element = document.getElementById(chgId);
                    if (element != null) {
                        info.chg = element.text();
                    }
                    element = document.getElementById(numId);
                    if (element != null) {
                        info.num = element.text();
                    }
                    element = document.getElementById(timId);
                    if (element != null) {
                        info.tim = element.text();
                    }
                    element = document.getElementById(payId);
                    if (element != null) {
                        info.pay = element.text();
                    }
                    // The icon is read as a Node because only its src attribute is needed.
                    node = document.getElementById(iconId);
                    if (node != null) {
                        if (node.attributes() != null) {
                            info.imageSrc = node.attributes().get("src");
                        }
                    }
                    element = document.getElementById(stepId);
                    if (element != null) {
                        info.step = element.text();
                    }
                    element = document.getElementById(enableCarryOverId);
                    if (element != null) {
                        info.enable = element.text();
                    }
                    // Only lines with non-empty tel text reach this point, so getters can call
                    // String methods on tel without a null check.
                    lines.add(info);
                }
            } else {
                break;
            }
        }
    }

    /**
     * Repeats the balance reads of parseDocument with _uq ids, then reads the four _uq line
     * groups. It is called only when the page has no warning flags.
     */
    private void parseUqFields(Document doc) {
        Element element = doc.getElementById("totBal_uq");
        if (element != null) {
            totBalUq = element.text();
            LogUtil.logDebug(TAG, "parse: mTotBalUq=" + totBalUq);
        }
        element = doc.getElementById("shrMonBal_uq");
        if (element != null) {
            shrMonBalUq = element.text();
            LogUtil.logDebug(TAG, "parse: mShrMonBalUq=" + shrMonBalUq);
        }
        element = doc.getElementById("shrAddBal_uq");
        if (element != null) {
            shrAddBalUq = element.text();
            LogUtil.logDebug(TAG, "parse: mShrAddBalUq=" + shrAddBalUq);
        }
        element = doc.getElementById("shrAddExp_uq");
        if (element != null) {
            shrAddExpUq = element.text();
            LogUtil.logDebug(TAG, "parse: mShrAddExpUq=" + shrAddExpUq);
        }
        element = doc.getElementById("stepChrPlanStepNum_uq");
        if (element != null) {
            stepChrPlanStepNumUq = element.text();
            LogUtil.logDebug(TAG, "parse: mStepChrPlanStepNumUq=" + stepChrPlanStepNumUq);
        }
        parseLines(doc, LineInfo.TYPE.GROUP_A, aLinesUq, true);
        parseLines(doc, LineInfo.TYPE.GROUP_B, bLinesUq, true);
        parseLines(doc, LineInfo.TYPE.GROUP_C, cLinesUq, true);
        parseLines(doc, LineInfo.TYPE.GROUP_D, dLinesUq, true);
    }

    /**
     * Copies all eight lists into a new list, so callers may change the result without touching
     * the parsed lists. Comparing by subtraction cannot overflow here, because index is a position
     * in the page HTML.
     */
    public ArrayList<LineInfo> getAllLines() {
        final ArrayList<LineInfo> all = new ArrayList<>();
        all.addAll(aLines);
        all.addAll(bLines);
        all.addAll(cLines);
        all.addAll(dLines);
        all.addAll(aLinesUq);
        all.addAll(bLinesUq);
        all.addAll(cLinesUq);
        all.addAll(dLinesUq);
        /*
         * document内でtel要素のIDが現れる位置の順に並び替える
         */
        Collections.sort(all, new Comparator<LineInfo>() {
            public int compare(LineInfo info1, LineInfo info2) {
                return info1.index - info2.index;
            }
        });

        return all;
    }

    /**
     * C and D lines of both kinds, unsorted, in the order C, D, uq C, uq D. The balance getters
     * read these lines' own balance fields.
     */
    private List getCAndDLines() {
        ArrayList lines = new ArrayList();
        lines.addAll(cLines);
        lines.addAll(dLines);
        lines.addAll(cLinesUq);
        lines.addAll(dLinesUq);
        return lines;
    }

    /**
     * Non-uq A and B lines in page order. The balance getters treat these lines as drawing on the
     * shared account balances rather than on their own fields.
     */
    public List getMainLines() {
        final List lines = new ArrayList();
        lines.addAll(aLines);
        lines.addAll(bLines);
        Collections.sort(lines, new Comparator<LineInfo>() {

            @Override
            public int compare(LineInfo lhs, LineInfo rhs) {
                return lhs.index - rhs.index;
            }

        });
        return lines;
    }

    /**
     * Uq A and B lines in page order; getRemainingData pairs them with the _uq shared balances.
     */
    public List getSubLines() {
        final List lines = new ArrayList();
        lines.addAll(aLinesUq);
        lines.addAll(bLinesUq);
        Collections.sort(lines, new Comparator<LineInfo>() {

            @Override
            public int compare(LineInfo lhs, LineInfo rhs) {
                return lhs.index - rhs.index;
            }

        });
        return lines;
    }

    /**
     * One digit-only string per line, in getAllLines order; for example, tel text 090-1234-5678
     * gives 09012345678.
     */
    public List getLineNumbers() {
        List lineNumbers = new ArrayList();
        for (LineInfo info : getAllLines()) {
            lineNumbers.add(info.tel.replaceAll("[^0-9]", ""));
        }
        return lineNumbers;
    }

    /**
     * Linear search that compares md5 with MD5.encrypt of each tel. It returns the first matching
     * tel in page order, or null when none match.
     */
    public String findTelByMd5(final String md5) {
        for (LineInfo info : getAllLines()) {
            if (TextUtils.equals(md5, MD5.encrypt(info.tel))) {
                return info.tel;
            }
        }
        return null;
    }

    /**
     * First line in page order whose tel equals the argument exactly, or null. A number written
     * with different punctuation does not match.
     */
    public LineInfo getLineInfo(final String tel) {
        for (LineInfo info : getAllLines()) {
            if (TextUtils.equals(info.tel, tel)) {
                return info;
            }
        }
        return null;
    }

    /**
     * For a non-uq A or B line, the shared shrMonBal is returned, not the line's own monBal; C and
     * D lines use their own monBal. GB is removed before conversion, so "2.5GB" gives 2.5. When
     * the text is not numeric the search moves on, ending at 0. Uq A and B lines are not searched
     * and give 0.
     */
    public BigDecimal getMonBal(String tel) {
        for (Object aLine1 : getMainLines()) {
            LineInfo info = (LineInfo) aLine1;
            if (TextUtils.equals(info.tel, tel)) {
                String monBal = "0";
                if (shrMonBal != null)
                    monBal = shrMonBal.replace("GB", "");
                if (isNumeric(monBal)) {
                    return new BigDecimal(monBal);
                }
            }
        }
        for (Object aLine : getCAndDLines()) {
            LineInfo info = (LineInfo) aLine;
            if (TextUtils.equals(info.tel, tel)) {
                String monBal = "0";
                if (!TextUtils.isEmpty(info.monBal))
                    monBal = info.monBal.replace("GB", "");
                if (isNumeric(monBal)) {
                    return new BigDecimal(monBal);
                }
            }
        }
        return new BigDecimal("0");
    }

    /**
     * Same lookup as getMonBal but for the add-on balance: shrAddBal for non-uq A and B lines, the
     * line's own addBal for C and D lines, and 0 otherwise.
     */
    public BigDecimal getAddBal(String tel) {
        for (Object aLine1 : getMainLines()) {
            LineInfo info = (LineInfo) aLine1;
            if (TextUtils.equals(info.tel, tel)) {
                String addBal = "0";
                if (shrAddBal != null)
                    addBal = shrAddBal.replace("GB", "");
                if (isNumeric(addBal)) {
                    return new BigDecimal(addBal);
                }
            }
        }
        for (Object aLine : getCAndDLines()) {
            LineInfo info = (LineInfo) aLine;
            if (TextUtils.equals(info.tel, tel)) {
                String addBal = "0";
                if (!TextUtils.isEmpty(info.addBal))
                    addBal = info.addBal.replace("GB", "");
                if (isNumeric(addBal)) {
                    return new BigDecimal(addBal);
                }
            }
        }
        return new BigDecimal("0");
    }

    /**
     * Searches in three passes: non-uq A and B lines, then uq A and B lines, then C and D lines.
     * In the first two passes the total balance counts while the shared add-on is WITHIN its
     * expiry, or EXPIRED with is2DayPass true; otherwise only the monthly shared balance counts. A
     * null status, from an empty expiry or date, takes the monthly branch.
     */
    public BigDecimal getRemainingData(String tel, boolean is2DayPass) {
        for (Object aLine2 : getMainLines()) {
            LineInfo info = (LineInfo) aLine2;
            if (TextUtils.equals(info.tel, tel)) {
                if (getAddDataTimeLimit(shrAddExp, responseDate) == ADD_DATA_TIME_LIMIT.WITHIN
                        || (getAddDataTimeLimit(shrAddExp, responseDate) == ADD_DATA_TIME_LIMIT.EXPIRED && is2DayPass)) {
                    // For example, totBal "5.25GB" gives 5.25. A non-numeric total does not fall
                    // back to the monthly balance; the search moves on to later lines and passes.
                    String totBal = "0";
                    if (this.totBal != null)
                        totBal = this.totBal.replace("GB", "");
                    if (isNumeric(totBal)) {
                        return new BigDecimal(totBal);
                    }
                } else {
                    String monBal = "0";
                    if (shrMonBal != null)
                        monBal = shrMonBal.replace("GB", "");
                    if (isNumeric(monBal)) {
                        return new BigDecimal(monBal);
                    }
                }
            }
        }
        // Uq A and B lines follow the same rule, using the _uq shared balances and shrAddExpUq.
        for (Object aLine1 : getSubLines()) {
            LineInfo info = (LineInfo) aLine1;
            if (TextUtils.equals(info.tel, tel)) {
                if (getAddDataTimeLimit(shrAddExpUq, responseDate) == ADD_DATA_TIME_LIMIT.WITHIN
                        || (getAddDataTimeLimit(shrAddExpUq, responseDate) == ADD_DATA_TIME_LIMIT.EXPIRED && is2DayPass)) {
                    String totBalUq = "0";
                    if (this.totBalUq != null)
                        totBalUq = this.totBalUq.replace("GB", "");
                    if (isNumeric(totBalUq)) {
                        return new BigDecimal(totBalUq);
                    }
                } else {
                    String monBalUq = "0";
                    if (shrMonBalUq != null)
                        monBalUq = shrMonBalUq.replace("GB", "");
                    if (isNumeric(monBalUq)) {
                        return new BigDecimal(monBalUq);
                    }
                }
            }
        }
        // C and D lines add their own monBal and addBal, the add-on part only under the same
        // expiry rule applied to the line's exp. With monBal 2GB, addBal 1GB and an exp that
        // passed less than 48 hours before responseDate, the result is 3 with is2DayPass and 2
        // without. A match here always returns, giving 0 if neither part is numeric.
        for (Object aLine : getCAndDLines()) {
            LineInfo info = (LineInfo) aLine;
            if (TextUtils.equals(info.tel, tel)) {
                String monBal = "0";
                if (!TextUtils.isEmpty(info.monBal))
                    monBal = info.monBal.replace("GB", "");
                String addBal = "0";
                if (!TextUtils.isEmpty(info.addBal))
                    addBal = info.addBal.replace("GB", "");
                BigDecimal result = new BigDecimal("0");
                if (isNumeric(monBal)) {
                    result = result.add(new BigDecimal(monBal));
                }
                if (isNumeric(addBal) && (getAddDataTimeLimit(info.exp, responseDate) == ADD_DATA_TIME_LIMIT.WITHIN
                        || (getAddDataTimeLimit(info.exp, responseDate) == ADD_DATA_TIME_LIMIT.EXPIRED && is2DayPass))) {
                    result = result.add(new BigDecimal(addBal));
                }
                return result;
            }
        }
        return new BigDecimal("0");
    }

    /**
     * Looks the line up by tel first; an unknown tel gives false.
     */
    public boolean isLineInPrefs(Context context, String tel) {
        LineInfo lineInfo = getLineInfo(tel);
        return isLineInPrefs(context, lineInfo);
    }

    /**
     * True when the line's planCode is one of the comma-separated codes in the saved
     * VersionResponse's povoPlanCode. A missing saved response or an empty code list gives false.
     */
    public boolean isLineInPrefs(Context context, LineInfo lineInfo) {
        if (lineInfo == null) return false;
        VersionResponse version = PreferenceUtil.getDuplicateVersionResponse(context);
        if(version == null || TextUtils.isEmpty(version.povoPlanCode)) return false;
        return containsPlanCode(lineInfo, version.povoPlanCode);
    }

    /**
     * True when at least one non-uq line, in any group, has a plan code from the saved list. Uq
     * lines are skipped even when their code matches.
     */
    public boolean hasPlanCodeFromPrefs(Context context) {
        VersionResponse version = PreferenceUtil.getDuplicateVersionResponse(context);
        if(version == null || TextUtils.isEmpty(version.povoPlanCode)) return false;
        for (LineInfo line : getAllLines()) {
            if (containsPlanCode(line, version.povoPlanCode)) {
                if(!isUq(line)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Splits the list on commas and trims each entry before an exact, case-sensitive comparison.
     * For example, "P1, P2" matches planCode P2, but the planCode itself is not trimmed.
     */
    private boolean containsPlanCode(LineInfo lineInfo, String povoPlanCodeCollection) {
        if (lineInfo == null) return false;
        final String[] codes = povoPlanCodeCollection.split(",");
        for (String code : codes) {
            if (code.trim().equals(lineInfo.planCode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only non-uq A and B lines count; a tel found only in C, D or uq lists gives false.
     */
    public boolean hasLine(String tel) {
        for (Object aLine1 : this.getMainLines()) {
            LineInfo lineInfo = (LineInfo) aLine1;
            if (TextUtils.equals(lineInfo.tel, tel)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when some line with this tel has a num value that is non-empty and differs from both
     * literals below. Lines are checked in page order, so a later line with the same tel can still
     * give true.
     */
    public boolean hasUsageInfo(String tel) {
        for (LineInfo lineInfo : getAllLines()) {
            if (TextUtils.equals(lineInfo.tel, tel)) {
                if (!TextUtils.isEmpty(lineInfo.num)
                        && !TextUtils.equals(lineInfo.num, "－")
                        && !TextUtils.equals(lineInfo.num, "残り 0回")) {
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * A and B non-uq lines that don't match let the search continue, but the first C or D line
     * with this tel decides the result. Uq A and B lines are never checked.
     */
    public boolean isUnlimited(String tel) {
        for (Object aLine2 : this.getMainLines()) {
            LineInfo lineInfo = (LineInfo) aLine2;
            if (TextUtils.equals(lineInfo.tel, tel)
                    && (matchesPlan(lineInfo.line, PLAN_NAME.UNLIMITED_PLAN_NAME)
                    || matchesPlan(lineInfo.line, PLAN_NAME.UNLIMITED_5G_PLAN_NAME)
                    || matchesPlan(lineInfo.line, PLAN_NAME.UNLIMITED_4G_LTE_PLAN_NAME))) {
                return true;
            }
        }
        for (Object aLine1 : this.getCAndDLines()) {
            LineInfo lineInfo = (LineInfo) aLine1;
            if (TextUtils.equals(lineInfo.tel, tel)) {
                return (matchesPlan(lineInfo.line, PLAN_NAME.UNLIMITED_PLAN_NAME)
                        || matchesPlan(lineInfo.line, PLAN_NAME.UNLIMITED_5G_PLAN_NAME)
                        || matchesPlan(lineInfo.line, PLAN_NAME.UNLIMITED_4G_LTE_PLAN_NAME));
            }
        }
        return false;
    }

    /**
     * Works with unknown numbers: getLineInfo returns null and the static overload turns that into
     * false.
     */
    public boolean isUq(String tel) {
        final LineInfo info = getLineInfo(tel);
        return isUq(info);
    }

    public static boolean isUq(final LineInfo info) {
        return info != null && info.isUq;
    }

    /**
     * Tests whether the displayed plan name contains the enum text. STAGE_PLAN_NAME first rules
     * out NEW_STAGE_PLAN_NAME, whose text contains the STAGE text, and also accepts a second
     * literal. The NEW_STAGE 5G and 4G cases exclude the (s) variants, whose texts contain theirs.
     * FLAT_PLAN_NAME reaches default and gives false. name must not be null; parsed lines hold an
     * empty string when no line element exists.
     */
    private boolean matchesPlan(String name, PLAN_NAME planName) {
        switch (planName) {
            case U15_NEW_STAGE_PLAN_NAME:
            case U15_NEW_STAGE_5G_PLAN_NAME:
            case U15_NEW_STAGE_5G_PLAN_NAME2:
            case U15_NEW_STAGE_4G_LTE_PLAN_NAME:
            case U15_NEW_STAGE_4G_LTE_PLAN_NAME2:
            case U22_NEW_STAGE_4G_LTE_PLAN_NAME:
            case U22_NEW_STAGE_5G_PLAN_NAME:
            case TRIAL_PLAN_NAME:
            case UNLIMITED_PLAN_NAME:
            case STAGE_4G_S2_LTE_PLAN_NAME:
            case STAGE_5G_S_PLAN_NAME:
            case STAGE_4G_S_LTE_PLAN_NAME:
            case GAKUWARI_PLAN_NAME:
            case NEW_STAGE_PLAN_NAME:
            case UNLIMITED_5G_PLAN_NAME:
            case UNLIMITED_4G_LTE_PLAN_NAME:
                return name.contains(planName.getName());
            case STAGE_PLAN_NAME:
                return (!matchesPlan(name, PLAN_NAME.NEW_STAGE_PLAN_NAME) && (name.contains(planName.getName()) || name.contains("auピタットプラン")));
            case NEW_STAGE_5G_PLAN_NAME:
                return name.contains(planName.getName()) && !name.contains(PLAN_NAME.STAGE_5G_S_PLAN_NAME.getName());
            case NEW_STAGE_4G_LTE_PLAN_NAME:
                return name.contains(planName.getName()) && !name.contains(PLAN_NAME.STAGE_4G_S_LTE_PLAN_NAME.getName());
            default:
                return false;
        }
    }

    /**
     * Status relative to the expiry time: before it is WITHIN; within the 48 hours after it is
     * EXPIRED; after that is FINAL_EXPIRED. For example, expiry at day 10 00:00 with now at day 11
     * 12:00 gives EXPIRED. Returns null if either time is empty.
     */
    public ADD_DATA_TIME_LIMIT getAddDataTimeLimit(String time, String currentTime) {
        // An empty currentTime falls back to responseDate, so callers can pass null to mean the
        // time of the response.
        if (TextUtils.isEmpty(currentTime)) {
            currentTime = responseDate;
        }
        if (!TextUtils.isEmpty(time) && !TextUtils.isEmpty(currentTime)) {
            long expiry = DateUtil.parseDateToMillis(time);
            // 48 hours after expiry, 172,800,000 ms; the L suffix makes the final multiplication
            // long.
            long finalExpiry = expiry + 2 * 24 * 60 * 60 * 1000L;
            long now = DateUtil.parseDateToMillis(currentTime);
            if (now < expiry) {
                return ADD_DATA_TIME_LIMIT.WITHIN;
            }
            if (now < finalExpiry) {
                return ADD_DATA_TIME_LIMIT.EXPIRED;
            }
            return ADD_DATA_TIME_LIMIT.FINAL_EXPIRED;
        }
        return null;
    }

    /**
     * Compares the saved capacity with the remaining data now, then saves the current line hash
     * and remaining data. It returns true only when the selected hash equals the saved one, the
     * saved capacity is at least 0, and the remaining data has grown; saved 1.2 with 3.2 now gives
     * true. When no line's hash matches, tel is null and the remaining data is 0.
     */
    public boolean checkAndSaveBalance(Context context) {
        final BigDecimal previousCapacity = PreferenceUtil.getPreviousCapacity(context);
        final String previousHash = PreferenceUtil.getPreviousLine(context);
        final String selectedHash = PreferenceUtil.getSelectedLineHash(context);
        final String tel = findTelByMd5(selectedHash);
        boolean result = previousHash != null && selectedHash != null
                && TextUtils.equals(selectedHash, previousHash)
                && previousCapacity.compareTo(BigDecimal.valueOf(0)) >= 0
                && previousCapacity.compareTo(getRemainingData(tel, false)) < 0;
        PreferenceUtil.setPreviousLineAndCapacity(context, selectedHash, getRemainingData(tel, false));
        return result;
    }

    /**
     * Uses BigDecimal parsing as the test, so "1e3" and "-2" count as numeric while "1,000" does
     * not. Every caller passes a non-null value.
     */
    private static boolean isNumeric(String str) {
        try {
            new BigDecimal(str);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * Debug text that covers the non-uq fields and the date; the uq fields are left out.
     */
    @Override
    public String toString() {
        return "mAuid=" + auId + ", mTotBal=" + totBal + ", mShrMonBal=" + shrMonBal + ", mShrAddBal=" + shrAddBal
                + ", mShrAddExp=" + shrAddExp + ", mStepChrPlanStepNum=" + stepChrPlanStepNum
                + ", mALines=" + aLines + ", mBLines" + bLines + ", mCLines=" + cLines + ", mDLines=" + dLines + ", mResponseDate=" + responseDate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This order defines the parcel layout the Parcel constructor reads. The uq strings come after
     * responseDate, so a new field must be added at the same position in both places.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (this.noLineWarning ? 1 : 0));
        dest.writeByte((byte) (this.sorry ? 1 : 0));
        dest.writeByte((byte) (this.maintenance ? 1 : 0));
        dest.writeString(this.auId);
        dest.writeString(this.totBal);
        dest.writeString(this.shrMonBal);
        dest.writeString(this.shrAddBal);
        dest.writeString(this.shrAddExp);
        dest.writeString(this.stepChrPlanStepNum);
        dest.writeTypedList(this.aLines);
        dest.writeTypedList(this.bLines);
        dest.writeTypedList(this.cLines);
        dest.writeTypedList(this.dLines);
        dest.writeTypedList(this.aLinesUq);
        dest.writeTypedList(this.bLinesUq);
        dest.writeTypedList(this.cLinesUq);
        dest.writeTypedList(this.dLinesUq);
        dest.writeString(this.responseDate);
        dest.writeString(this.totBalUq);
        dest.writeString(this.shrMonBalUq);
        dest.writeString(this.shrAddBalUq);
        dest.writeString(this.shrAddExpUq);
        dest.writeString(this.stepChrPlanStepNumUq);
    }

    /**
     * Plan texts that matchesPlan looks for as substrings. Some entries differ only in full-width
     * versus half-width characters or parenthesis form, so each spelling needs its own constant.
     */
    public enum PLAN_NAME {
        GAKUWARI_PLAN_NAME("Ｕ１８データ定額２０"),
        STAGE_PLAN_NAME("ａｕピタットプラン"),
        STAGE_5G_S_PLAN_NAME("ピタットプラン 5G(s)"),
        STAGE_4G_S_LTE_PLAN_NAME("ピタットプラン 4G LTE(s)"),
        STAGE_4G_S2_LTE_PLAN_NAME("ピタットプラン 4Ｇ LTE(s)"),
        NEW_STAGE_PLAN_NAME("新ａｕピタットプラン"),
        NEW_STAGE_5G_PLAN_NAME("ピタットプラン 5G"),
        NEW_STAGE_4G_LTE_PLAN_NAME("ピタットプラン 4G LTE"),
        U15_NEW_STAGE_PLAN_NAME("Ｕ１５）新ａｕピタットプランＮ"),
        U15_NEW_STAGE_5G_PLAN_NAME("U15）ピタットプラン 5G"),
        U15_NEW_STAGE_5G_PLAN_NAME2("U15)ピタットプラン 5G"),
        U15_NEW_STAGE_4G_LTE_PLAN_NAME("Ｕ１５）ピタットプラン 4G LTE"),
        U15_NEW_STAGE_4G_LTE_PLAN_NAME2("U15)ピタットプラン 4G LTE"),
        U22_NEW_STAGE_4G_LTE_PLAN_NAME("U22)ピタットプラン 4G LTE"),
        U22_NEW_STAGE_5G_PLAN_NAME("U22)ピタットプラン 5G"),
        TRIAL_PLAN_NAME("トライアルプラン"),
        FLAT_PLAN_NAME("ａｕフラットプラン２５"),
        UNLIMITED_PLAN_NAME("ａｕデータＭＡＸプラン"),
        UNLIMITED_5G_PLAN_NAME("データMAX 5G"),
        UNLIMITED_4G_LTE_PLAN_NAME("データMAX 4G LTE");
        private final String name;

        PLAN_NAME(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Only WITHIN, or EXPIRED together with a two-day pass, lets add-on data count in
     * getRemainingData.
     */
    public enum ADD_DATA_TIME_LIMIT {WITHIN, EXPIRED, FINAL_EXPIRED}

    /**
     * One parsed line slot. tel is the key callers match on, and the other strings are displayed
     * text from the matching ids. index is the page position used for sorting, and isUq marks
     * lines from _uq ids.
     */
    public static class LineInfo implements Parcelable {
        public static final Parcelable.Creator<LineInfo> CREATOR = new Parcelable.Creator<LineInfo>() {
            public LineInfo createFromParcel(Parcel source) {
                return new LineInfo(source);
            }

            public LineInfo[] newArray(int size) {
                return new LineInfo[size];
            }
        };
        public TYPE type;
        public String tel;
        public String monBal;
        public String addBal;
        public String exp;
        public String planCode;
        public String line;
        public String chg;
        public String num;
        public String tim;
        public String pay;
        public int index;
        public String imageSrc;
        public String step;
        public String enable;
        public boolean isUq = false;

        public LineInfo() {
        }

        /**
         * type travels as its ordinal, or -1 for null, so reordering TYPE would change what stored
         * parcels decode to. isUq travels as the int 1 or 0.
         */
        private LineInfo(Parcel in) {
            int tmpType = in.readInt();
            this.type = tmpType == -1 ? null : TYPE.values()[tmpType];
            this.tel = in.readString();
            this.monBal = in.readString();
            this.addBal = in.readString();
            this.exp = in.readString();
            this.planCode = in.readString();
            this.line = in.readString();
            this.chg = in.readString();
            this.num = in.readString();
            this.tim = in.readString();
            this.pay = in.readString();
            this.index = in.readInt();
            this.imageSrc = in.readString();
            this.step = in.readString();
            this.enable = in.readString();
            this.isUq = in.readInt() == 1;
        }

        /**
         * Leaves tel, type and index unchanged; parseLines sets tel before calling this and the
         * other two after it.
         */
        public void reset() {
            monBal = "";
            addBal = "";
            exp = "";
            planCode = "";
            line = "";
            chg = "";
            num = "";
            tim = "";
            pay = "";
            imageSrc = "";
            step = "";
            enable = "";
            isUq = false;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public String toString() {
            return "LineInfo{" +
                    "mType=" + type +
                    ", mTel='" + tel + '\'' +
                    ", mMonBal='" + monBal + '\'' +
                    ", mAddBal='" + addBal + '\'' +
                    ", mExp='" + exp + '\'' +
                    ", mPlanCode='" + planCode + '\'' +
                    ", mLine='" + line + '\'' +
                    ", mChg='" + chg + '\'' +
                    ", mNum='" + num + '\'' +
                    ", mTim='" + tim + '\'' +
                    ", mPay='" + pay + '\'' +
                    ", mIndex=" + index +
                    ", mImageSrc='" + imageSrc + '\'' +
                    ", mStep='" + step + '\'' +
                    ", mEnable='" + enable + '\'' +
                    ", isUq='" + (isUq ? "true" : "false") + '\'' +
                    '}';
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Field order must match the private Parcel constructor exactly.
            dest.writeInt(this.type == null ? -1 : this.type.ordinal());
            dest.writeString(this.tel);
            dest.writeString(this.monBal);
            dest.writeString(this.addBal);
            dest.writeString(this.exp);
            dest.writeString(this.planCode);
            dest.writeString(this.line);
            dest.writeString(this.chg);
            dest.writeString(this.num);
            dest.writeString(this.tim);
            dest.writeString(this.pay);
            dest.writeInt(this.index);
            dest.writeString(this.imageSrc);
            dest.writeString(this.step);
            dest.writeString(this.enable);
            dest.writeInt(this.isUq ? 1 : 0);
        }

        /**
         * Group letter used in the element ids: a, b, c or d. A and B lines draw on the shared
         * account balances, while C and D lines carry their own.
         */
        public enum TYPE {GROUP_A, GROUP_B, GROUP_C, GROUP_D}
    }
}
