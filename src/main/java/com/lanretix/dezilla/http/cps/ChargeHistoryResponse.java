/*
 * Turns a charge-history document into a list of ChargeHistory entries. parse first lets the base
 * class read the result code. On success, each chargeHistory element under cps is built into an
 * entry, and an entry whose constructor throws IllegalArgumentException is logged and skipped, so
 * one bad row does not fail the whole list. Any failure code other than -1 hands the document to
 * CpsErrorResponse. A -1 (no document or no readable result) returns this response with an empty
 * list.
 */
package com.lanretix.dezilla.http.cps;

import android.text.TextUtils;

import com.lanretix.dezilla.activity.DataDiaryFragment;
import com.lanretix.dezilla.common.LogUtil;

import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ChargeHistoryResponse extends CpsResponse
{
    /**
     * Filled only by parse on success; it stays empty for failure and -1 responses.
     */
    public List<ChargeHistory> histories = new ArrayList<>();

    @Override
    public CpsResponse parse(Document document)
    {
        LogUtil.logVerbose("ChargeHistoryResponse", "createResponse: document=" + document);

        // The base parse sets resultCode on this same object and returns it.
        CpsResponse response = super.parse(document);
        this.resultCode = response.resultCode;
        if (isSuccess())
        {
            // Finds chargeHistory elements at any depth under any cps element, in document order.
            Elements historyElements = document.select("cps").select("chargeHistory");

            for (int i = 0; i < historyElements.size(); i++)
            {
                try
                {
                    // Only IllegalArgumentException is caught here, which includes
                    // NumberFormatException. Any other exception from the constructor escapes
                    // parse.
                    ChargeHistory item = new ChargeHistory(historyElements.get(i));
                    histories.add(item);
                }
                catch (IllegalArgumentException e)
                {
                    LogUtil.logDebug("ChargeHistoryResponse", e.getMessage());
                }
            }
        }
        else if (resultCode != -1)
        {
            // Any other failure code is reread as an error response carrying the server's error
            // fields, so the caller gets a CpsErrorResponse rather than this object.
            return new CpsErrorResponse().parseError(document);
        }

        return this;
    }

    /**
     * An inner class, so each entry is created through a ChargeHistoryResponse instance; the type
     * and date fields it fills are inherited from DataDiaryInfo.
     */
    public class ChargeHistory extends DataDiaryFragment.DataDiaryInfo
    {
        /**
         * 1, 2 and 3 are the only accepted values; the constructor rejects any other.
         */
        public int kind;
        public String period;
        public String capacity;
        public String price;
        public String payment;
        public String fromType;
        public String fromPhoneNo;
        public String fromName;
        public String couponName;  

        /**
         * Required: kind, date, capacity, price and fromType. couponName is also required when
         * kind is 2, and fromPhoneNo when fromType is "2". period, payment and fromName are
         * optional. Checks run in order, and the first failure throws IllegalArgumentException,
         * which discards the partly filled entry.
         */
        public ChargeHistory(Element element)
        {
            Elements kindElements = element.select("kind");
            if (!kindElements.isEmpty())
            {
                // A non-numeric kind throws NumberFormatException, an IllegalArgumentException the
                // caller's catch skips; a missing kind leaves 0 and is rejected below.
                kind = Integer.parseInt(kindElements.get(0).text());
            }

            // Example: kind 2 gives COUPON_CHARGE, which later also demands a couponName; a
            // missing kind (0) or a kind of 4 is rejected here.
            if (kind == 2)
            {
                this.type = TYPE.COUPON_CHARGE;
            }
            else if (kind == 3)
            {
                this.type = TYPE.DATA_CHARGE_CARD;
            }
            else if (kind == 1)
            {
                this.type = TYPE.CHARGE;
            }
            else
            {
                throw new IllegalArgumentException();
            }

            Elements dateTimeElements = element.select("date");
            if (!dateTimeElements.isEmpty())
            {
                DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                try
                {
                    // An unparsable date is only logged and leaves date unset, whereas a missing
                    // date element rejects the entry.
                    this.date = dateFormat.parse(dateTimeElements.get(0).text());
                }
                catch (ParseException ex)
                {
                    LogUtil.logWarnThrowable("ChargeHistory", ex);
                }
            }
            else
            {
                throw new IllegalArgumentException();
            }

            Elements couponNameElements = element.select("couponName");
            if (!couponNameElements.isEmpty())
            {
                // A missing couponName is tolerated for every type except coupon charges.
                couponName = couponNameElements.get(0).text();
            }
            else if (this.type == TYPE.COUPON_CHARGE)
            {
                throw new IllegalArgumentException();
            }    

            Elements capacityElements = element.select("capacity");
            if (!capacityElements.isEmpty())
            {
                // capacity and price are kept as raw text, not parsed as numbers.
                capacity = capacityElements.get(0).text();
            }
            else
            {
                throw new IllegalArgumentException();
            }

            Elements priceElements = element.select("price");
            if (!priceElements.isEmpty())
            {
                price = priceElements.get(0).text();
            }
            else
            {
                throw new IllegalArgumentException();
            }

            Elements periodElements = element.select("period");
            if (!periodElements.isEmpty())
            {
                period = periodElements.get(0).text();
            }

            Elements paymentElements = element.select("payment");
            if (!paymentElements.isEmpty())
            {
                String encodedPayment = paymentElements.get(0).text();
                try
                {
                    // Decoding turns "a%20b" into "a b" and '+' into a space. A malformed escape
                    // throws IllegalArgumentException, which this catch logs, leaving payment null
                    // rather than rejecting the entry.
                    payment = URLDecoder.decode(encodedPayment, "UTF-8");
                }
                catch (Exception ex)
                {
                    LogUtil.logWarnThrowable("ChargeHistory", ex);
                }
            }

            Elements fromTypeElements = element.select("fromType");
            if (!fromTypeElements.isEmpty())
            {
                fromType = fromTypeElements.get(0).text();
            }
            else
            {
                throw new IllegalArgumentException();
            }

            Elements fromPhoneNoElements = element.select("fromPhoneNo");
            if (!fromPhoneNoElements.isEmpty())
            {
                fromPhoneNo = fromPhoneNoElements.get(0).text();
            }
            else if (TextUtils.equals(fromType, "2"))
            {
                throw new IllegalArgumentException();
            }

            Elements fromNameElements = element.select("fromName");
            if (!fromNameElements.isEmpty())
            {
                fromName = fromNameElements.get(0).text();
            }
        }
    }
}
