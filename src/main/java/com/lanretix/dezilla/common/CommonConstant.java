/*
 * Builds the portal kurikoshi info URL, appending the phone number unchanged as selectedTelNo.
 */
package com.lanretix.dezilla.common;

public abstract class CommonConstant {

    public static String getKurikoshiInfoUrl(String phoneNumber) {
        return "https://portal.example/kurikoshi/kurikoshiInfo?selectedTelNo=" + phoneNumber;
    }

}
