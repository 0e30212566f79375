/*
 * Reports whether the active network is connected, using ConnectivityManager's NetworkInfo.
 */
package com.lanretix.dezilla.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public abstract class NetworkUtils {

    public static final boolean isNetworkAvailable(Context context) {
        // A null context is treated as connected instead of being checked.
        if (context == null) {
            return true;
        }

        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return isActiveNetworkConnected(connectivityManager);
    }

    public static final boolean isActiveNetworkConnected(ConnectivityManager connectivityManager) {
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Having no active network at all counts as not connected.
        if (activeNetworkInfo != null) {
            return activeNetworkInfo.isConnected();
        }
        return false;
    }

}
