/*
 * Turns the plan lookup reply into plan objects that can be passed between Android components as
 * Parcelables. parse takes the result code from the base CpsResponse and, on success, reads every
 * valid plan under planList, the default plan, the configured plan and three single values from
 * the cps element. Each nested plan class copies child element text in its constructor, and parse
 * uses its isValid check to drop incomplete entries. The result code is then forced to -1 when no
 * listed plan has the default plan's id, while other failures are handed to CpsErrorResponse.
 */
package com.lanretix.dezilla.http.cps;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lanretix.dezilla.common.LogUtil;

import java.util.ArrayList;
import java.util.Collections;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ChargeGetPlanResponse extends CpsResponse implements Parcelable {
    // プラン
    public static class Plan implements Parcelable {

        /**
         * Each of the six fields stays null when its element is missing, empty or too long, and
         * isValid then keeps the plan out of planList.
         */
        public String id;
        public String capacity;
        public String price;
        public String period;
        public ArrayList count;
        public ArrayList timing;

        /**
         * Each element.select searches the given element and all its descendants, and only the
         * first match is read.
         */
        public Plan(Element element) {
            // プランID ※必須
            Elements select = element.select("id");
            if (!select.isEmpty()) {
                String id = select.get(0).text();
                // Ids longer than 5 characters are ignored: "12345" is kept, while "123456" leaves
                // id null.
                if (!TextUtils.isEmpty(id) && id.length() <= 5) {
                    this.id = id;
                }
            }

            // プラン容量 ※必須
            select = element.select("capacity");
            if (!select.isEmpty()) {
                String capacity = select.get(0).text();
                // Capacity may have up to 14 characters; price and period below allow up to 9.
                if (!TextUtils.isEmpty(capacity) && capacity.length() <= 14) {
                    this.capacity = capacity;
                }
            }

            // プラン価格 ※必須
            select = element.select("price");
            if (!select.isEmpty()) {
                String price = select.get(0).text();
                if (!TextUtils.isEmpty(price) && price.length() <= 9) {
                    this.price = price;
                }
            }

            // プラン期間 ※必須
            select = element.select("period");
            if (!select.isEmpty()) {
                String period = select.get(0).text();
                if (!TextUtils.isEmpty(period) && period.length() <= 9) {
                    this.period = period;
                }
            }

            // プラン個数リスト ※必須
            select = element.select("count");
            if (!select.isEmpty()) {
                String count = select.get(0).text();
                // The 32-character cap applies to the whole comma list before splitting; for
                // example, "1,3,6,12" becomes [1, 3, 6, 12].
                if (!TextUtils.isEmpty(count) && count.length() <= 32) {
                    this.count = splitToList(count);
                }
            }

            // プランタイミングリスト ※必須
            select = element.select("timing");
            if (!select.isEmpty()) {
                String timing = select.get(0).text();
                // timing allows only 5 characters in total, such as "1,2,3".
                if (!TextUtils.isEmpty(timing) && timing.length() <= 5) {
                    this.timing = splitToList(timing);
                }
            }
        }

        /**
         * 必須項目全てが入っているプランのみリストに登録する
         * @return すべてが入っていればtrue 1つでも足りなければfalse
         */
        private boolean isValid() {
            // count and timing only need to be non-null, so a list that holds empty strings, as
            // from "a,,b", still passes.
            return !TextUtils.isEmpty(id)
                    && !TextUtils.isEmpty(capacity)
                    && !TextUtils.isEmpty(price)
                    && !TextUtils.isEmpty(period)
                    && count != null
                    && timing != null;
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them; a null list written by
         * writeStringList comes back as null.
         */
        protected Plan(Parcel in) {
            id = in.readString();
            capacity = in.readString();
            price = in.readString();
            period = in.readString();
            count = in.createStringArrayList();
            timing = in.createStringArrayList();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.capacity);
            dest.writeString(this.price);
            dest.writeString(this.period);
            dest.writeStringList(this.count);
            dest.writeStringList(this.timing);
        }

        public static final Creator<Plan> CREATOR = new Creator<Plan>() {
            @Override
            public Plan createFromParcel(Parcel source) {
                return new Plan(source);
            }

            @Override
            public Plan[] newArray(int size) {
                return new Plan[size];
            }
        };

        @Override
        public String toString() {
            return "Plan{" +
                    "mId='" + id + '\'' +
                    ", mCapacity='" + capacity + '\'' +
                    ", mPrice='" + price + '\'' +
                    ", mPeriod='" + period + '\'' +
                    ", mCount='" + count + '\'' +
                    ", mTiming='" + timing + '\'' +
                    '}';
        }
    }

    // デフォルトプラン情報
    public static class DefaultPlan implements Parcelable {
        public String id;
        public String count;
        public String timing;
        /**
         * Unlike Plan, no length limits apply here; the text is taken as it is.
         */
        public DefaultPlan(Element element) {
            Elements select = element.select("id");
            if (!select.isEmpty()) {
                this.id = select.get(0).text();
            }

            select = element.select("count");
            if (!select.isEmpty()) {
                this.count = select.get(0).text();
            }

            select = element.select("timing");
            if (!select.isEmpty()) {
                this.timing = select.get(0).text();
            }
        }

        /**
         * 必須項目全てが入っているプランのみリストに登録する
         * @return すべてが入っていればtrue 1つでも足りなければfalse
         */
        private boolean isValid() {
            return !TextUtils.isEmpty(id)
                    && !TextUtils.isEmpty(count)
                    && !TextUtils.isEmpty(timing);
        }

        /**
         * Reads id, count and timing in the order writeToParcel writes them.
         */
        protected DefaultPlan(Parcel in) {
            id = in.readString();
            count = in.readString();
            timing = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.count);
            dest.writeString(this.timing);
        }

        public static final Creator<DefaultPlan> CREATOR = new Creator<DefaultPlan>() {
            @Override
            public DefaultPlan createFromParcel(Parcel source) {
                return new DefaultPlan(source);
            }

            @Override
            public DefaultPlan[] newArray(int size) {
                return new DefaultPlan[size];
            }
        };

        @Override
        public String toString() {
            return "DefaultPlan{" +
                    "mId='" + id + '\'' +
                    ", mCount='" + count + '\'' +
                    ", mTiming='" + timing + '\'' +
                    '}';
        }
    }

    // プレゼントなどが設定されたプラン
    public static class ConfiguredPlan extends Plan implements Parcelable {
        /**
         * Both stay 0 when their element is absent, empty or too long.
         */
        public int presentCount;
        public int presentTiming;

        public ConfiguredPlan(Element element) {
            super(element);
            Elements select = element.select("presentCount");
            if (!select.isEmpty()) {
                String count = select.get(0).text();
                // Up to two characters are parsed, so "12" gives 12. Text such as "1a" makes
                // Integer.parseInt throw NumberFormatException, which leaves the constructor and
                // is caught in parse.
                if (!TextUtils.isEmpty(count) && count.length() <= 2) {
                    this.presentCount = Integer.parseInt(count);
                }
            }
            select = element.select("presentTiming");
            if (!select.isEmpty()) {
                String timing = select.get(0).text();
                // Only a single character is accepted, so a value that parses lies between 0 and
                // 9.
                if (!TextUtils.isEmpty(timing) && timing.length() <= 1) {
                    this.presentTiming = Integer.parseInt(timing);
                }
            }
        }

        /**
         * 必須項目全てが入っているプランのみリストに登録する
         * @return すべてが入っていればtrue 1つでも足りなければfalse
         */
        private boolean isValid() {
            // The present fields are not checked; the same six Plan fields decide validity.
            return !TextUtils.isEmpty(id)
                    && !TextUtils.isEmpty(capacity)
                    && !TextUtils.isEmpty(price)
                    && !TextUtils.isEmpty(period)
                    && count != null
                    && timing != null;
        }

        /**
         * super(in) must come first because writeToParcel writes the Plan fields before the two
         * ints.
         */
        protected ConfiguredPlan(Parcel in) {
            super(in);
            presentCount = in.readInt();
            presentTiming = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(this.presentCount);
            dest.writeInt(this.presentTiming);
        }

        public static final Creator<ConfiguredPlan> CREATOR = new Creator<ConfiguredPlan>() {
            @Override
            public ConfiguredPlan createFromParcel(Parcel source) {
                return new ConfiguredPlan(source);
            }

            @Override
            public ConfiguredPlan[] newArray(int size) {
                return new ConfiguredPlan[size];
            }
        };

        @Override
        public String toString() {
            return "ConfiguredPlan{" +
                    "mId='" + id + '\'' +
                    ", mCapacity='" + capacity + '\'' +
                    ", mPrice='" + price + '\'' +
                    ", mPeriod='" + period + '\'' +
                    ", mCount='" + count + '\'' +
                    ", mTiming='" + timing + '\'' +
                    ", mPresentCount='" + presentCount + '\'' +
                    ", mPresentTiming='" + presentTiming + '\'' +
                    '}';
        }
    }

    /**
     * Taken from the first presentCount element anywhere under cps, which can be the one nested
     * inside ConfiguredPlan if that comes first in the document.
     */
    public String presentCount;
    /**
     * Holds only Plan objects; the list is raw-typed, so entries are cast back to Plan when read.
     */
    public ArrayList planList = new ArrayList<Plan>();
    public DefaultPlan defaultPlan;
    public ConfiguredPlan configuredPlan;
    public String mailExistFlag;
    public String token;
    /**
     * The parsed reply: kept on success, set to null when an error response is returned, and never
     * written to a Parcel.
     */
    public Document document;

    // 文字列を, で分割してリストにする
    private static ArrayList splitToList(String str) {
        // Returns null for empty input or for a string made only of commas, because split then
        // yields no elements; trailing empty parts are dropped, so "1,2," gives [1, 2].
        ArrayList<String> list = null;
        if (!TextUtils.isEmpty(str)) {
            String[] split = str.split(",");
            if (split.length > 0) {
                list = new ArrayList<>(split.length);
                Collections.addAll(list, split);
            }
        }
        return list;
    }

    @Override
    public CpsResponse parse(Document doc) {
        LogUtil.logVerbose("ChargeGetPlanResponse", "createGiftTargetResponse=" + doc);
        // The base parse supplies resultCode; this object keeps that code rather than the object
        // the base returns.
        this.resultCode = super.parse(doc).resultCode;

        if (isSuccess()) {
            Elements cps = doc.select("cps");
            Elements plans = cps.select("planList");
            // Selects plans across every planList under every cps element; invalid plans are
            // skipped without error.
            Elements plan = plans.select("plan");
            if (!plans.isEmpty()) {
                for (int i = 0; i < plan.size(); i++) {
                    Plan possiblePlan = new Plan(plan.get(i));
                    if (possiblePlan.isValid()) {
                        planList.add(possiblePlan);
                    }
                }
            }

            Elements defaults = cps.select("defaultPlan");
            if (!defaults.isEmpty()) {
                // Only the first defaultPlan is read, and it is kept only if all three of its
                // fields are non-empty.
                DefaultPlan possiblePlan = new DefaultPlan(defaults.get(0));
                if (possiblePlan.isValid()) {
                    defaultPlan = possiblePlan;
                }
            }

            Elements configured = cps.select("ConfiguredPlan");
            if (!configured.isEmpty()) {
                try {
                    // A NumberFormatException from the present fields leaves configuredPlan null,
                    // and the rest of the parse continues.
                    ConfiguredPlan possiblePlan = new ConfiguredPlan(configured.get(0));
                    if (possiblePlan.isValid()) {
                        configuredPlan = possiblePlan;
                    }
                } catch (NumberFormatException e) {
                    /*
                     INT型の領域に数字以外の値が設定されていた場合等に起こりうる
                      */
                }
            }

            Elements presentCountEle = cps.select("presentCount");
            if (!presentCountEle.isEmpty()) {
                presentCount = presentCountEle.get(0).text();
            }

            Elements mailExistFlagEle = cps.select("mailExistFlag");
            if (!mailExistFlagEle.isEmpty()) {
                mailExistFlag = mailExistFlagEle.get(0).text();
            }

            Elements tokenEle = cps.select("token");
            if (!tokenEle.isEmpty()) {
                token = tokenEle.get(0).text();
            }

            // デフォルトプランに一致するプランが登録されているかいなかで返す値を変える
            if (!isDefaultPlanInList()) {
                // A success with no matching default is still returned as this object with
                // document set, only with resultCode -1; for example, plan ids A and B with
                // default id C.
                this.resultCode = -1;
            }
            this.document = doc;
            return this;
        } else {
            // A failure code of -1 falls through and returns this object unchanged; any other
            // failure returns a CpsErrorResponse built from the same document.
            if (this.resultCode != -1) {
                this.document = null;
                return new CpsErrorResponse().parseError(doc);
            }
        }

        return this;
    }

    // デフォルトプランがプランリストに登録されているかいなか
    private boolean isDefaultPlanInList() {
        // Returns false when the list is empty or there is no default plan; otherwise returns true
        // at the first plan whose id equals the default id.
        if (!planList.isEmpty() && defaultPlan != null) {
            for (int i = 0; i < planList.size(); i++) {
                Plan plan = (Plan) planList.get(i);
                if (TextUtils.equals(plan.id, defaultPlan.id)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isMailExistFlagOff() {
        // True only for the exact text "0"; a missing flag does not count as off.
        return TextUtils.equals(mailExistFlag, "0");
    }

    public ChargeGetPlanResponse() {
    }

    /**
     * Restores only the five fields that writeToParcel writes, in the same order; presentCount and
     * document stay null.
     */
    protected ChargeGetPlanResponse(Parcel in) {
        planList = in.createTypedArrayList(Plan.CREATOR);
        defaultPlan = in.readParcelable(DefaultPlan.class.getClassLoader());
        configuredPlan = in.readParcelable(ConfiguredPlan.class.getClassLoader());
        mailExistFlag = in.readString();
        token = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor.
        dest.writeTypedList(planList);
        dest.writeParcelable(defaultPlan, flags);
        dest.writeParcelable(configuredPlan, flags);
        dest.writeString(mailExistFlag);
        dest.writeString(token);
    }

    public static final Creator<ChargeGetPlanResponse> CREATOR = new Creator<ChargeGetPlanResponse>() {
        @Override
        public ChargeGetPlanResponse createFromParcel(Parcel source) {
            return new ChargeGetPlanResponse(source);
        }

        @Override
        public ChargeGetPlanResponse[] newArray(int size) {
            return new ChargeGetPlanResponse[size];
        }
    };

    @Override
    public String toString() {
        return "ChargeGetPlanResponse{" +
                "mPlanList=" + planList +
                ", mDefaultPlan='" + defaultPlan + '\'' +
                ", mConfiguredPlan='" + configuredPlan + '\'' +
                ", mMailExistFlag='" + mailExistFlag + '\'' +
                ", mToken='" + token + '\'' +
                '}';
    }
}
