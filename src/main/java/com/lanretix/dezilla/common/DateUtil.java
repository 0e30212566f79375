/*
 * Converts between the app's "yyyy/MM/dd HH:mm" text, RFC-style date strings and epoch
 * milliseconds. Parse failures give null or 0 instead of throwing.
 */
package com.lanretix.dezilla.common;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract class DateUtil {

    private static final String DESIRED_DATE_FORMAT="yyyy/MM/dd HH:mm";

    /**
     * Parses an English RFC-style string, including its zone, and rewrites it in Tokyo time.
     * Unparseable input gives null.
     */
    public static String formatRfcDateToTokyo(String expiredDate) {
        // 日付フォーマット
        DateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
        DateFormat tokyoFormat = new SimpleDateFormat(DESIRED_DATE_FORMAT);
        // 有効期限
        Date expire = null;
        try {
            expire = sdf.parse(expiredDate);
        } catch (ParseException e) {
            return null;
        }
        // Without this, the output would use the device's default zone. With it, 01:00 GMT prints
        // as 10:00.
        tokyoFormat.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        return tokyoFormat.format(expire);
    }

    /**
     * Parses and formats in the default zone and lets Calendar roll over months and years. Adding
     * 3 days to the 30th of a 31-day month gives the 2nd of the next month, and negative counts
     * subtract days.
     */
    public static String addDaysToDate(String baseDate, int addDays) {
        DateFormat sdf = new SimpleDateFormat(DESIRED_DATE_FORMAT);
        Date expire = null;
        try {
            expire = sdf.parse(baseDate);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(expire);
            calendar.add(Calendar.DATE, addDays);
            return sdf.format(calendar.getTime());
        } catch (ParseException e) {
            return null;
        }

    }

    public static String formatDateCompact(long millis) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        return simpleDateFormat.format(new Date(millis));
    }

    /**
     * Returns 0 when the text does not parse, which is the same value as the epoch itself.
     */
    public static long parseDateToMillis(String strDate) {
        DateFormat sdf = new SimpleDateFormat(DESIRED_DATE_FORMAT);

        long mills = 0;
        try {
            Date date = sdf.parse(strDate);
            mills = date.getTime();
        } catch (ParseException e) {
           return  mills;
        }

        return mills;
    }

}
