/*
 * Requests a cellular network with internet capability and reports through the prepare callback
 * whether one became available within 2000 ms. Two paths race. In one, onAvailable stores the
 * network, cancels the timer and reports true. In the other, the timer fires, unregisters the
 * request and reports false. Because invokeCallback clears the callback after its first use, only
 * the first of the two reaches the caller.
 */
package com.lanretix.android.lola.client.bearer;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import androidx.annotation.RequiresApi;

import com.lanretix.android.lola.client.util.LogUtil;

import java.util.Timer;
import java.util.TimerTask;

@RequiresApi(api = 21)
class MobileConnectionLollipop extends MobileConnection {
    private Network network;
    private MobileConnection.PrepareCallback prepareCallback;
    private Timer timer;
    /**
     * Reports success on a fresh thread rather than on the thread that delivers onAvailable.
     */
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            LogUtil.logEntry("");
            MobileConnectionLollipop.this.network = network;
            cancelTimer();
            new Thread() {
                @Override
                public void run() {
                    invokeCallback(true);
                }
            }.start();
            LogUtil.logDebug("");
        }
    };

    MobileConnectionLollipop(ConnectivityManager connectivityManager) {
        LogUtil.logEntry("");
        this.connectivityManager = connectivityManager;
        LogUtil.logDebug("");
    }

    /**
     * Synchronized and self-clearing, so a success and a timeout arriving close together produce a
     * single report.
     */
    private synchronized void invokeCallback(boolean prepared) {
        LogUtil.logEntry("");
        try {
            if (prepareCallback != null) {
                prepareCallback.onPrepared(prepared);
            }
            prepareCallback = null;
        } catch (NullPointerException e) {
            LogUtil.logWarning(e.getMessage());
        }
        LogUtil.logDebug("");
    }

    private synchronized void cancelTimer() {
        LogUtil.logEntry("");
        try {
            if (timer != null) {
                LogUtil.logVerbose("timer.cancel()");
                timer.cancel();
            }
            timer = null;
        } catch (NullPointerException e) {
            LogUtil.logWarning(e.getMessage());
        }
        LogUtil.logDebug("");
    }

    @Override
    public Network getNetwork() {
        return network;
    }

    @Override
    protected void requestNetwork(MobileConnection.PrepareCallback callback) {
        LogUtil.logEntry("");
        prepareCallback = callback;
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        NetworkRequest request = builder.build();
        timer = new Timer();
        // give up on the mobile network after 2 seconds
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                LogUtil.logEntry("timeout");
                cancelTimer();
                // Unregisters the request before reporting false, so the system sends no further
                // availability callbacks for it.
                release();
                invokeCallback(false);
                LogUtil.logDebug("");
            }
        }, 2000L);
        try {
            connectivityManager.requestNetwork(request, networkCallback);
        } catch (SecurityException e) {
            LogUtil.logWarning(e.getMessage());
        }
        LogUtil.logDebug("");
    }

    @Override
    public synchronized void release() {
        LogUtil.logEntry("");
        try {
            // The manager is cleared afterwards, so a second release skips unregistering. An
            // IllegalArgumentException from unregistering a callback that is not registered is
            // logged instead of thrown.
            if (connectivityManager != null) {
                LogUtil.logVerbose("unregisterNetworkCallback()");
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
            connectivityManager = null;
        } catch (NullPointerException e) {
            LogUtil.logWarning(e.getMessage());
        } catch (IllegalArgumentException e) {
            LogUtil.logWarning(e.getMessage());
        }
        LogUtil.logDebug("");
    }

}
