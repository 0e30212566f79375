/*
 * Reads capacity figures from a successful reply: total, month, carryover, loyalty and campaign as
 * BigDecimal values, plus lists of Item rows under monthItems, loyaltyItems and campaignItems.
 * Every element is optional. A missing or unparsable value leaves its field null, and a list stays
 * null unless at least one Item was found. Failure codes other than -1 are handed to
 * CpsErrorResponse.
 */
package com.lanretix.dezilla.http.cps;

import android.text.TextUtils;

import com.lanretix.dezilla.common.LogUtil;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GetMonthCapacityResponse extends CpsResponse
{
    public BigDecimal total;
    public BigDecimal month;
    /**
     * Raw List that holds Item objects built by Item.parseItems.
     */
    public List monthItems;
    public BigDecimal carryover;
    public BigDecimal loyalty;
    public List loyaltyItems;
    public BigDecimal campaign;
    public List campaignItems;

    /**
     * Returns null for null or empty text, and for text BigDecimal cannot read (that case is
     * logged). "1.50" keeps its scale, so it is not equal to "1.5" under equals.
     */
    public static BigDecimal parseBigDecimal(String str)
    {
        BigDecimal decimal = null;
        if (!TextUtils.isEmpty(str))
        {
            try
            {
                decimal = new BigDecimal(str);
            }
            catch (NumberFormatException e)
            {
                LogUtil.logDebug("GetMonthlyCapacityResponse", e.getMessage());
            }
        }

        return decimal;
    }

    @Override
    protected CpsResponse parse(Document document)
    {
        LogUtil.logVerbose("GetMonthlyCapacityResponse", "createResponse: document=" + document);

        CpsResponse response = super.parse(document);
        this.resultCode = response.resultCode;

        if (isSuccess())
        {
            Elements cpsElements = document.select("cps");

            Elements totalElements = cpsElements.select("total");
            if (!totalElements.isEmpty())
            {
                // Only the first matching element anywhere under cps is read.
                this.total = parseBigDecimal(totalElements.first().text()); //TODO: nullable
            }

            Elements monthElements = cpsElements.select("month");
            if (!monthElements.isEmpty())
            {
                this.month = parseBigDecimal(monthElements.first().text()); //TODO: nullable
            }

            Elements monthItemsElements = cpsElements.select("monthItems");
            if (!monthItemsElements.isEmpty())
            {
                // Item elements are collected from every monthItems element together, in document
                // order.
                Elements monthItemElements = monthItemsElements.select("Item");
                if (!monthItemElements.isEmpty())
                {
                    this.monthItems = Item.parseItems(monthItemElements); //TODO: nullable
                }
            }

            Elements carryoverElements = cpsElements.select("carryover");
            if (!carryoverElements.isEmpty())
            {
                this.carryover = parseBigDecimal(carryoverElements.first().text()); //TODO: nullable
            }

            Elements loyaltyElements = cpsElements.select("loyalty");
            if (!loyaltyElements.isEmpty())
            {
                this.loyalty = parseBigDecimal(loyaltyElements.first().text()); //TODO: nullable
            }

            Elements loyaltyItemsElements = cpsElements.select("loyaltyItems");
            if (!loyaltyItemsElements.isEmpty())
            {
                Elements loyaltyItemElements = loyaltyItemsElements.select("Item");
                if (!loyaltyItemElements.isEmpty())
                {
                    this.loyaltyItems = Item.parseItems(loyaltyItemElements); //TODO: nullable
                }
            }

            Elements campaignElements = cpsElements.select("campaign");
            if (!campaignElements.isEmpty())
            {
                this.campaign = parseBigDecimal(campaignElements.first().text()); //TODO: nullable
            }

            Elements campaignItemsElements = cpsElements.select("campaignItems");
            if (!campaignItemsElements.isEmpty())
            {
                Elements campaignItemElements = campaignItemsElements.select("Item");
                if (!campaignItemElements.isEmpty())
                {
                    this.campaignItems = Item.parseItems(campaignItemElements); //TODO: nullable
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
     * One row of a capacity list: phone, URL-decoded name and capacity. Each absent element leaves
     * its field null, and a null element gives an Item with every field null.
     */
    public static class Item
    {
        public String phone;
        public String name;
        public BigDecimal capacity;

        public Item(Element itemElement)
        {
            if (itemElement != null)
            {
                Elements phoneElements = itemElement.select("phone");
                if (!phoneElements.isEmpty())
                {
                    this.phone = phoneElements.get(0).text();
                }

                Elements nameElements = itemElement.select("Name");
                if (!nameElements.isEmpty())
                {
                    String encodedName = nameElements.get(0).text();
                    try
                    {
                        // Only the encoding exception is caught here; a malformed escape raises
                        // IllegalArgumentException out of the constructor, parseItems and parse.
                        this.name = URLDecoder.decode(encodedName, "UTF-8");
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        LogUtil.logDebug("GetMonthlyCapacityResponse", e.getMessage());
                    }
                }

                Elements capacityElements = itemElement.select("capacity");
                if (!capacityElements.isEmpty())
                {
                    this.capacity = parseBigDecimal(capacityElements.get(0).text());
                }
            }
        }

        /**
         * Null input gives null. Otherwise it returns one Item per element in order, skipping
         * none, so an empty Elements gives an empty list.
         */
        public static List parseItems(Elements itemElements)
        {
            if (itemElements == null)
            {
                return null;
            }

            List items = new ArrayList();
            for (int i = 0; i < itemElements.size(); i++)
            {
                Item item = new Item(itemElements.get(i));
                items.add(item);
            }

            return items;
        }
    }
}
