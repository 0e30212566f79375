/*
 * Base for acquiring a network connection. Connect stores the caller's callback and asks the
 * subclass to request a network, passing a wrapper callback. The wrapper forwards the first result
 * it receives and then clears the stored callback. Later results for the same request are
 * therefore dropped until connect is called again.
 */
package com.lanretix.android.lola.client.bearer;

import android.net.ConnectivityManager;
import android.net.Network;

import com.lanretix.android.lola.client.util.LogUtil;

public abstract class MobileConnection {
    private PrepareCallback callback;
    protected ConnectivityManager connectivityManager;

    protected MobileConnection() {
    }

    public abstract Network getNetwork();

    protected abstract void requestNetwork(PrepareCallback callback);

    /**
     * A null callback throws before any network request is made.
     */
    public final void connect(PrepareCallback callback) {
        LogUtil.logEntry("");
        if (callback == null) {
            throw new IllegalArgumentException("PrepareCallback must not be null");
        }
        this.callback = callback;
        requestNetwork(new PrepareCallback() {
            @Override
            public void onPrepared(boolean prepared) {
                LogUtil.logEntry("");
                if (MobileConnection.this.callback != null) {
                    MobileConnection.this.callback.onPrepared(prepared);
                }
                MobileConnection.this.callback = null;
                LogUtil.logDebug("");
            }
        });
        LogUtil.logDebug("");
    }

    public abstract void release();

    public interface PrepareCallback {
        void onPrepared(boolean prepared);
    }

}
