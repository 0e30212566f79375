/*
 * Records and checks whether CPS maintenance has already run during the window from 0:00 to before
 * 4:00 on the 1st of the month. The run time is stored through PreferenceUtil.
 */
package com.lanretix.dezilla.common;

import android.content.Context;

import java.util.Calendar;

public abstract class CpsMaintenanceUtil {

    /**
     * CPS定期メンテナンスを実施したかどうか
     *  <p> 毎月1日 0:00～4:00 </p>
     * 
     * @param context コンテキスト
     * @return true=実施済み / false=メンテ未実施
     */
    public static boolean wasMaintenanceDoneToday(Context context) {
        // Outside the window the answer is false, whatever time was saved.
        Calendar now = Calendar.getInstance();
        if (now.get(Calendar.DAY_OF_MONTH) == 1) {
            int hour = now.get(Calendar.HOUR_OF_DAY);
            if (0 <= hour && hour < 4) {
                Calendar lastCpsMaintenanceTime = Calendar.getInstance();
                // Done means the saved time falls on the same calendar day as now. At 02:30 on the
                // 1st, a time saved at 01:10 that day gives true, and one saved the previous month
                // gives false.
                lastCpsMaintenanceTime.setTimeInMillis(PreferenceUtil.getLastCpsMaintenanceTime(
                        context));
                // 同一日時で実施済み
                if (lastCpsMaintenanceTime.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                        && lastCpsMaintenanceTime.get(Calendar.MONTH) == now.get(Calendar.MONTH)
                        && lastCpsMaintenanceTime.get(Calendar.DAY_OF_MONTH) == now.get(
                                Calendar.DAY_OF_MONTH)) {
                    return true;
                }
            }
        }
        // メンテ未実施
        return false;
    }

    /**
     * 本日時点をCPSメンテナンス実施時刻として設定
     *  <p> 毎月1日 0:00～4:00 </p>
     * 
     * @param context コンテキスト
     */
    public static void saveMaintenanceTime(Context context) {
        Calendar now = Calendar.getInstance();
        // Calls outside the window save nothing; inside it, the actual current time is stored.
        if (now.get(Calendar.DAY_OF_MONTH) == 1) {
            int hour = now.get(Calendar.HOUR_OF_DAY);
            if (0 <= hour && hour < 4) {
                // 設定実行時の時刻を設定
                PreferenceUtil.setLastCpsMaintenanceTime(context, System.currentTimeMillis());
            }
        }
    }

}
