/*
 * Gives the receiver activities one way to close: finishAndRemoveTask ends the activity and also
 * removes its task from the recent-tasks list.
 */
package com.lanretix.android.lola.client.oidc;

import androidx.appcompat.app.AppCompatActivity;

import com.lanretix.android.lola.client.util.LogUtil;

public abstract class BaseActivity extends AppCompatActivity {
    protected void finishActivity() {
        LogUtil.logEntry("");
        LogUtil.logNotice("execute Activity#finish()");
        finishAndRemoveTask();
        LogUtil.logDebug("");
    }
}
