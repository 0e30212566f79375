/*
 * Parses the HTML body of a line-list page into page-level fields and two lists of members,
 * reading values from HTML comments whose quoted text holds the data. When a member comment
 * appears, parsing hands the line array to ChargeMember.parseLines, which consumes lines up to
 * that member's end tag and returns the end tag's index, so the outer loop resumes just after it.
 * Members are Parcelable so they can travel in bundles. The query methods then look members up by
 * phone number or judge whether the page is usable or retryable.
 */
package com.lanretix.dezilla.http.arena;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lanretix.dezilla.common.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Connection;

public class GetDcopLineResponse extends DcopResponse {

    // エラー文の全文
    public String errorBox = null;
    // メンテナンス状態
    public boolean maintenance;
    // エラーメッセージ
    public String errorMessage = null;
    // 表示切り替え要否フラグ
    String dispChangeFlagText;
    /**
     * Each parsed flag becomes true only for the exact text "true"; the raw text is kept in the
     * field beside it.
     */
    public boolean dispChanged = false;
    // 遷移制御要否フラグ
    private String transitionFlagText;
    public boolean transitionControl;
    /**
     * parseResponse appends to these lists, so parsing twice into one object accumulates members.
     */
    public List<ChargeDualMember> dualMembers = new ArrayList<>();
    public List<ChargeSingleMember> singleMembers = new ArrayList<>();
    public String termsOfUse;
    public String serviceDispAction;
    public String dssValue;

    /**
     * Searches dual members first, then single ones, and returns the first whose auTelNo equals
     * tel; a null tel matches a member with no number, and no match returns null.
     */
    public ChargeMember findMember(String tel) {
        List<GetDcopLineResponse.ChargeMember> list = getAllMembers();
        for (GetDcopLineResponse.ChargeMember member : list) {
            if (TextUtils.equals(member.auTelNo, tel)) {
                return member;
            }
        }
        return null;
    }

    /**
     * Builds a new list on each call; the members in it are the same objects as in the two fields.
     */
    public List<ChargeMember> getAllMembers() {
        List<ChargeMember> list = new ArrayList<>();
        if (dualMembers != null && !dualMembers.isEmpty()) {
            list.addAll(dualMembers);
        }
        if (singleMembers != null && !singleMembers.isEmpty()) {
            list.addAll(singleMembers);
        }
        return list;
    }

    public boolean isRetryableError() {
        return maintenance || isRetryErrorCode(errorMessage);
    }

    /**
     * Error code msg.dss.0071 counts as valid whatever the other fields hold; otherwise the page
     * is invalid when the action or dss value is missing, when in maintenance, or when any error
     * text was captured.
     */
    public boolean isInvalidState() {
        if (TextUtils.equals(errorMessage, "msg.dss.0071")) {
            // OK
            return false;
        }
        return TextUtils.isEmpty(serviceDispAction)
                || TextUtils.isEmpty(dssValue)
                || maintenance
                || !TextUtils.isEmpty(errorBox);
    }

    public GetDcopLineResponse parseResponse(Connection.Response response) {
        String body = response.body();
        LogUtil.logDebugLong("GetDcopLineResponse", "parse: body=" + body);

        String[] lines = body.split("\n");
        for (int index = 0; index < lines.length; ++index) {

            String line = lines[index];
            if (line.contains("<TITLE>")) {
                // Splits the whole body, so the first title in the body decides maintenance.
                String title = body.split("<TITLE>")[1];
                title = title.split("</TITLE>")[0];
                maintenance = title.contains("メンテナンス中");
                continue;
            }

            if (line.contains("<div id=\"error_box\">")) {
                // エラー文の全文を取得
                String rest = body.split("<div id=\"error_box\">")[1];
                errorBox = rest.split("</div>")[0];
                // エラー文からエラーメッセージを抽出
                errorMessage = extractBracketedText(errorBox);
                continue;
            }

            if (line.contains("<!-- dejira_data_error_message=")) {
                // エラー文からエラーメッセージを抽出
                String value = line.split("\"")[1];
                // The comment form also fills errorBox, so isInvalidState treats it like an error
                // box.
                errorBox = value;
                errorMessage = extractBracketedText(errorBox);
                continue;
            }

            if (line.contains("<!-- dejira_disp_change_flg=")) {
                String value = line.split("\"")[1];
                dispChanged = TextUtils.equals(value, "true");
                dispChangeFlagText = value;
                continue;
            }

            if (line.contains("<!-- dejira_transition_control_flg=")) {
                // 遷移制御要否フラグ
                String value = line.split("\"")[1];
                transitionControl = TextUtils.equals(value, "true");
                transitionFlagText = value;
                continue;
            }

            // The end tag starts with "<!-- /", so it never matches this prefix and cannot open a
            // new member; parseLines also reads this opening line itself, and the loop's ++index
            // steps past the end tag index it returns.
            if (line.contains("<!-- dejira_dual_list_")) {
                ChargeDualMember dual = new ChargeDualMember();
                index = dual.parseLines(lines, index);
                dualMembers.add(dual);
                continue;
            }

            if (line.contains("<!-- dejira_single_list_")) {
                ChargeSingleMember single = new ChargeSingleMember();
                index = single.parseLines(lines, index);
                singleMembers.add(single);
                continue;
            }

            if (line.contains("<!-- dejira_goriyou_kiyaku=")) {
                termsOfUse = line.split("\"")[1];
                continue;
            }

            if (line.contains("<!-- dss_service_disp_info action=")) {
                serviceDispAction = line.split("\"")[1];
                continue;
            }

            if (line.contains("<!-- name=\"dss\"")) {
                // Example: for the line <!-- name="dss" value="abc" --> the text after "value=" is
                // "abc" --> and its first quoted value is abc.
                dssValue = line.split("value=")[1].split("\"")[1];
            }
        }

        return this;
    }

    public static class ChargeDualMember extends ChargeMember {

        /**
         * A creator of its own makes unparceling yield this subclass; type itself is restored from
         * the parcel.
         */
        public static final Creator<ChargeDualMember> CREATOR = new Creator<ChargeDualMember>() {
            @Override
            public ChargeDualMember createFromParcel(Parcel in) {
                return new ChargeDualMember(in);
            }

            @Override
            public ChargeDualMember[] newArray(int size) {
                return new ChargeDualMember[size];
            }
        };

        public ChargeDualMember() {
        }

        @Override
        public int parseLines(String[] lines, int index) {
            // Type 1 is set before parsing so every key, end tag and flag key uses the dual-list
            // names.
            this.type = 1;
            return super.parseLines(lines, index);
        }

        protected ChargeDualMember(Parcel in) {
            super(in);
        }
    }

    public static class ChargeSingleMember extends ChargeMember {

        public static final Creator<ChargeSingleMember> CREATOR = new Creator<ChargeSingleMember>() {
            @Override
            public ChargeSingleMember createFromParcel(Parcel in) {
                return new ChargeSingleMember(in);
            }

            @Override
            public ChargeSingleMember[] newArray(int size) {
                return new ChargeSingleMember[size];
            }
        };

        public ChargeSingleMember() {
        }

        @Override
        public int parseLines(String[] lines, int index) {
            // Type 2 selects the single-list keys, end tag and flag key.
            this.type = 2;
            return super.parseLines(lines, index);
        }

        protected ChargeSingleMember(Parcel in) {
            super(in);
        }
    }

    /**
     * Holds one member row; type selects the comment prefix used by getKey, getEndTag and
     * getChargeStatusFlagKey: 1 for dual, 2 for single, and 0 on a plain instance, which has no
     * prefix.
     */
    public static class ChargeMember implements Parcelable {

        public static final Creator<ChargeMember> CREATOR = new Creator<ChargeMember>() {
            @Override
            public ChargeMember createFromParcel(Parcel in) {
                return new ChargeMember(in);
            }

            @Override
            public ChargeMember[] newArray(int size) {
                return new ChargeMember[size];
            }
        };

        /**
         * Each constant maps to one comment key in getKey.
         */
        public enum KEY_TYPE {
            NUMBER,
            CHARGE_STATUS,
            CHARGE_CHANGE_FLAG,
            CHARGE_STATUS_FLAG,
            AU_TEL_NO,
            PLAN_PACKET_NAME,
            MESSAGE,
        }

        public int type;
        private String numberText = null;
        // リストの配列番号
        public int number = -1;
        // 申込状況
        public String chargeStatus = null;
        // 申込状況変更フラグ
        private String changeFlagText = null;
        public boolean changeFlag;
        // 申込状況出力フラグ
        private String statusFlagText = null;
        public boolean statusFlag;
        // au電話番号
        public String auTelNo = null;
        // プランパケット名
        public String planPacketName = null;
        // メッセージリスト
        public List<String> messages = new ArrayList<>();

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(type);
            dest.writeString(numberText);
            dest.writeInt(number);
            dest.writeString(chargeStatus);
            dest.writeString(changeFlagText);
            dest.writeByte((byte) (changeFlag ? 1 : 0));
            dest.writeString(statusFlagText);
            dest.writeByte((byte) (statusFlag ? 1 : 0));
            dest.writeString(auTelNo);
            dest.writeString(planPacketName);
            dest.writeStringList(messages);
        }

        /**
         * Wraps each message in brackets, skipping empty ones, a single space and the notice code
         * msg.dss.0012: messages A, " ", msg.dss.0012, B give "[A][B]"; an empty list gives null,
         * and a list of only skipped messages gives "".
         */
        public String joinMessages() {
            if (messages != null && !messages.isEmpty()) {
                String text = "";
                for (String message : messages) {
                    if (!TextUtils.isEmpty(message)
                            && !TextUtils.equals(" ", message)
                            && !TextUtils.equals(message, "msg.dss.0012")) {
                        text += "[" + message + "]";
                    }
                }
                return text;
            }
            return null;
        }

        /**
         * With type 0 this returns "", which every line contains, so parseLines on a plain
         * instance stops at the first line that matches no key.
         */
        public String getEndTag() {
            switch (type) {
                case 1:
                    return "<!-- /dejira_dual_list_";

                case 2:
                    return "<!-- /dejira_single_list_";
            }
            return "";
        }

        public String getListOpenPrefix() {
            switch (type) {
                case 1:
                    return "<!-- dejira_dual_list_";

                case 2:
                    return "<!-- dejira_single_list_";
            }
            return "";
        }

        public String getKey(KEY_TYPE key) {
            switch (key) {
                case NUMBER:
                    return getListOpenPrefix() + "number=";
                case CHARGE_STATUS:
                    return getListOpenPrefix() + "charge_status=";
                case CHARGE_CHANGE_FLAG:
                    return getListOpenPrefix() + "charge_change_flg=";
                case CHARGE_STATUS_FLAG:
                    return getListOpenPrefix() + "charge_status_flg=";
                case AU_TEL_NO:
                    return getListOpenPrefix() + "au_tel_no=";
                case PLAN_PACKET_NAME:
                    return getListOpenPrefix() + "plan_packet_name=";
                case MESSAGE:
                    return getListOpenPrefix() + "message_";
            }
            return "";
        }

        /**
         * Turns number into a zero-based index, e.g. number 3 on a dual member gives
         * dssServiceDispInfoDualList[2].chargeStatusFlg; types other than 1 and 2 give null.
         */
        public String getChargeStatusFlagKey() {
            switch (type) {
                case 1:
                    return "dssServiceDispInfoDualList[" + (number - 1) + "].chargeStatusFlg";
                case 2:
                    return "dssServiceDispInfoSingleList[" + (number - 1) + "].chargeStatusFlg";
            }
            return null;
        }

        /**
         * Reads member fields from line i onward and returns the end tag's index, or lines.length
         * when no end tag follows; a null array or a start past the end returns i unchanged.
         */
        public int parseLines(String[] lines, int i) {
            if (lines == null || (i >= lines.length)) {
                return i;
            }
            for (; i < lines.length; ++i) {
                String line = lines[i];
                if (line.contains(getKey(KEY_TYPE.NUMBER))) {
                    if (number == -1) {
                        // リストの配列番号
                        numberText = line.replaceAll("[^0-9]", "");
                        try {
                            number = Integer.parseInt(numberText);
                        } catch (NumberFormatException e) {
                            number = 0;
                        }
                    }
                    continue;
                }

                // The status key ends in "=", so it does not match the status-flag line, whose
                // name continues with "_flg".
                if (line.contains(getKey(KEY_TYPE.CHARGE_STATUS))) {
                    // 申込状況
                    chargeStatus = line.split("\"")[1];
                    continue;
                }

                if (line.contains(getKey(KEY_TYPE.CHARGE_CHANGE_FLAG))) {
                    // 申込状況変更フラグ
                    String value = line.split("\"")[1];
                    changeFlag = TextUtils.equals(value, "true");
                    changeFlagText = value;
                    continue;
                }

                if (line.contains(getKey(KEY_TYPE.CHARGE_STATUS_FLAG))) {
                    // 申込状況出力フラグ
                    String value = line.split("\"")[1];
                    statusFlag = TextUtils.equals(value, "true");
                    statusFlagText = value;
                    continue;
                }

                if (line.contains(getKey(KEY_TYPE.AU_TEL_NO))) {
                    // au電話番号
                    auTelNo = line.split("\"")[1];
                    continue;
                }

                if (line.contains(getKey(KEY_TYPE.PLAN_PACKET_NAME))) {
                    // プランパケット名
                    planPacketName = line.split("\"")[1];
                    continue;
                }

                if (line.contains(getKey(KEY_TYPE.MESSAGE))) {
                    // メッセージ
                    String message = line.split("\"")[1];
                    messages.add(message);
                    continue;
                }


                // Checked after every key, so a key line is never taken for the end of the member.
                if (line.contains(getEndTag())) {
                    return i;
                }
            }
            return lines.length;
        }

        /**
         * Selectable when the status equals either of these two literal values.
         */
        public boolean isSelectable() {
            return TextUtils.equals(chargeStatus, "選択可能") || TextUtils.equals(chargeStatus, "追加");
        }

        public boolean isNotSelectable() {
            return TextUtils.equals(chargeStatus, "選択不可");
        }

        /**
         * && binds tighter than ||: applied when the status is the first literal, or when it is
         * the not-selectable value and a msg.dss.0012 message is present.
         */
        public boolean isApplied() {
            return TextUtils.equals(chargeStatus, "申込済")
                    || TextUtils.equals(chargeStatus, "選択不可") && hasNoticeMessage();
        }

        private boolean hasNoticeMessage() {
            if (messages != null && !messages.isEmpty()) {
                for (String message : messages) {
                    if (TextUtils.equals(message, "msg.dss.0012")) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Reads the fields in the same order writeToParcel wrote them.
         */
        protected ChargeMember(Parcel in) {
            type = in.readInt();
            numberText = in.readString();
            number = in.readInt();
            chargeStatus = in.readString();
            changeFlagText = in.readString();
            changeFlag = in.readByte() != 0;
            statusFlagText = in.readString();
            statusFlag = in.readByte() != 0;
            auTelNo = in.readString();
            planPacketName = in.readString();
            messages = in.createStringArrayList();
        }

        /**
         * type stays 0 unless a subclass's parseLines sets it.
         */
        public ChargeMember() {
        }
    }
}
