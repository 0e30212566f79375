/*
 * Base for the app's activities: it shows no options menu and reports each resume and pause to
 * DezillaApplication, which tracks resumed activities.
 */
package com.lanretix.dezilla.activity;

import android.app.Activity;
import android.view.Menu;

import com.lanretix.dezilla.DezillaApplication;

public abstract class BaseActivity extends Activity {
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (getApplication() instanceof DezillaApplication) {
            ((DezillaApplication)getApplication()).pauseActivity(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (getApplication() instanceof DezillaApplication) {
            ((DezillaApplication)getApplication()).resumeActivity(this);
        }
    }
}
