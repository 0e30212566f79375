/*
 * Splits a gift-history reply into sent and received entries. On success, giftHistory elements
 * under giftHistorySendList become GIFT_SEND entries, and those under giftHistoryRecieveList
 * become GIFT_RECEIVE entries. An entry missing the phone its direction needs throws
 * IllegalArgumentException and is logged and skipped. Other failure codes go to CpsErrorResponse,
 * and -1 returns this with both lists empty.
 */
package com.lanretix.dezilla.http.cps;

import android.text.TextUtils;

import com.lanretix.dezilla.activity.DataDiaryFragment;
import com.lanretix.dezilla.common.LogUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GiftHistoryResponse extends CpsResponse
{
    public List<GiftHistory> sendList = new ArrayList<>();
    public List<GiftHistory> receiveList = new ArrayList<>();

    @Override
    public CpsResponse parse(Document document)
    {
        LogUtil.logVerbose("GiftHistoryResponse", "createGiftHistoryResponse=" + document);

        CpsResponse response = super.parse(document);
        this.resultCode = response.resultCode;
        if (isSuccess())
        {
            Elements cpsElements = document.select("cps");

            Elements giftHistorySendElements = cpsElements.select("giftHistorySendList");
            // Selected before the emptiness check; with no send list this is empty, and the loop
            // does nothing.
            Elements giftHistoryDetailSendElements = giftHistorySendElements.select("giftHistory");
            if (!giftHistorySendElements.isEmpty())
            {
                for (int i = 0; i < giftHistoryDetailSendElements.size(); i++)
                {
                    try
                    {
                        GiftHistory itemSend = new GiftHistory(DataDiaryFragment.DataDiaryInfo.TYPE.GIFT_SEND, giftHistoryDetailSendElements.get(i));
                        sendList.add(itemSend);
                    }
                    catch (IllegalArgumentException e)
                    {
                        LogUtil.logDebug("GiftHistoryResponse", e.getMessage());
                    }
                }
            }

            // Matches the tag giftHistoryRecieveList exactly as written here.
            Elements giftHistoryReceiveElements = cpsElements.select("giftHistoryRecieveList");
            Elements giftHistoryDetailReceiveElements = giftHistoryReceiveElements.select("giftHistory");
            if (!giftHistoryReceiveElements.isEmpty())
            {
                for (int i = 0; i < giftHistoryDetailReceiveElements.size(); i++)
                {
                    try
                    {
                        GiftHistory itemReceive = new GiftHistory(DataDiaryFragment.DataDiaryInfo.TYPE.GIFT_RECEIVE, giftHistoryDetailReceiveElements.get(i));
                        receiveList.add(itemReceive);
                    }
                    catch (IllegalArgumentException e)
                    {
                        LogUtil.logDebug("GiftHistoryResponse", e.getMessage());
                    }
                }
            }
        }
        else if (resultCode != -1)
        {
            return new CpsErrorResponse().parseError(document);
        }

        return this;
    }

    /**
     * An inner class, so each entry is created through a GiftHistoryResponse instance; type and
     * date are inherited from DataDiaryInfo.
     */
    public class GiftHistory extends DataDiaryFragment.DataDiaryInfo
    {
        public String toPhone;
        public String fromPhone;
        public String capacity;
        public String dateTime;
        public boolean thanksFlag;

        /**
         * type comes from the list the element was found in, not from the element itself.
         */
        public GiftHistory(TYPE type, Element element)
        {
            // Unlike ChargeHistory, a missing date element is allowed and leaves both dateTime and
            // date unset.
            Elements dateTimeElements = element.select("dateTime");

            this.type = type;
            if (!dateTimeElements.isEmpty())
            {
                // Numeric fields are run together without separators.
                DateFormat dateFormat = new SimpleDateFormat("yyyyMMddkkmmss");
                try
                {
                    // The raw text is stored before parsing, so dateTime survives a parse failure
                    // while date stays unset.
                    this.dateTime = dateTimeElements.get(0).text();
                    this.date = dateFormat.parse(dateTimeElements.get(0).text());
                }
                catch (ParseException ex)
                {
                    LogUtil.logWarnThrowable("GiftHistoryResponse", ex);
                }
            }

            Elements capacityElements = element.select("capacity");
            if (!capacityElements.isEmpty())
            {
                // Kept as raw text and optional in both directions.
                this.capacity = capacityElements.get(0).text();
            }

            Elements toPhoneElements = element.select("toPhone");
            if (!toPhoneElements.isEmpty())
            {
                this.toPhone = toPhoneElements.get(0).text();
            }
            else if (this.type == TYPE.GIFT_SEND)
            {
                throw new IllegalArgumentException();
            }

            Elements fromPhoneElements = element.select("fromPhone");
            if (!fromPhoneElements.isEmpty())
            {
                this.fromPhone = fromPhoneElements.get(0).text();
            }
            else if (this.type == TYPE.GIFT_RECEIVE)
            {
                throw new IllegalArgumentException();
            }


            Elements thanksFlagElements = element.select("thanksFlag");
            if (!thanksFlagElements.isEmpty())
            {
                // Only the exact text "1" sets thanksFlag. Any other text, or a missing element,
                // leaves it false.
                this.thanksFlag = TextUtils.equals(thanksFlagElements.get(0).text(), "1");
            }
        }
    }
}
