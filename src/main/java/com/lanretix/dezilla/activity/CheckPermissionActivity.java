/*
 * Asks the user for one runtime permission, named in the launching intent's "check_permission"
 * extra, and reports the outcome as the activity result. onResume starts the check once. Below API
 * level M, or when the permission is already granted, it returns RESULT_OK at once; otherwise the
 * system dialog's answer arrives in onRequestPermissionsResult. Every result intent echoes the
 * caller's "check_permission" and "check_scheme" extras. A denial returns code 100 with two lists:
 * the denied permissions, and those the system will show no rationale for.
 */
package com.lanretix.dezilla.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.lanretix.dezilla.common.LogUtil;
import com.lanretix.povodata.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 権限チェックをするためのActivity.
 *  権限の有無を判定した後、結果を呼び出し元に戻す。
 *
 */
public class CheckPermissionActivity extends Activity{

    /**
     * Set on the first onResume so the request starts only once per instance, because onResume
     * runs again when the permission dialog hands focus back to the activity.
     */
    private boolean requested = false;

    private final static String CHECK_PERMISSION_NAME = "check_permission";

    /**
     * The list holds at most one permission, and request code 0x01 here must match the case in
     * onRequestPermissionsResult.
     */
    private void requestMissingPermissions() {
        String permName = getIntent().getStringExtra(CHECK_PERMISSION_NAME);

        List<String> permissions = new ArrayList<>();
        if (checkSelfPermission(permName)
                != PackageManager.PERMISSION_GRANTED){
            permissions.add(permName);
        }

        if (!permissions.isEmpty()){
            requestPermissions(
                    permissions.toArray(new String[permissions.size()]), 0x01);
        } else {
            setResult(RESULT_OK, buildResultIntent());
            finish();
        }
    }

    /**
     * Echoes both caller extras so the caller can tell which check a result belongs to;
     * "check_scheme" becomes false when the caller did not set it.
     */
    private Intent buildResultIntent(){
        Intent result = new Intent();
        result.putExtra(CHECK_PERMISSION_NAME,
                getIntent().getStringExtra(CHECK_PERMISSION_NAME));
        result.putExtra("check_scheme",
                getIntent().getBooleanExtra("check_scheme",
                        false));
        return result;
    }

    @Override
    public void finish() {
        super.finish();
        // Zero resource ids remove the exit transition; the call has to follow super.finish().
        overridePendingTransition(0,0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_check_permission);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode){
            case 0x01 :{
                // check request permission; an interrupted request gives empty arrays and counts as denied
                boolean result = grantResults.length > 0;
                List<String> permsDenied = new ArrayList<>();
                List<String> permsNeverShow = new ArrayList<>();
                for (int i = 0; i < permissions.length; i++){
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED){
                        permsDenied.add(permissions[i]);
                        result = false;
                        // A denied permission for which the system would show no rationale goes
                        // into both lists; for example, one such denial gives denied=[p],
                        // not_show=[p] and result code 100.
                        if (!shouldShowRequestPermissionRationale(permissions[i])){
                            permsNeverShow.add(permissions[i]);
                        }
                    }
                }

                Intent resultIntent = buildResultIntent();
                if (result){
                    setResult(RESULT_OK, resultIntent);
                } else {
                    // The raw ArrayList casts make putExtra take the Serializable overload, so the
                    // caller must read these lists with getSerializableExtra.
                    resultIntent.putExtra("denied", (ArrayList)permsDenied);
                    resultIntent.putExtra("not_show", (ArrayList)permsNeverShow);
                    setResult(100, resultIntent);
                }
                finish();
            }
            break;

            // Other request codes are ignored and the activity stays open.
            default:
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        LogUtil.logDebug("CheckPermissionActivity", "onResume");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!requested){
                requested = true;
                requestMissingPermissions();
            }
        } else {
            // Before API level M permissions are granted at install time, so the result is OK
            // without asking.
            setResult(RESULT_OK, buildResultIntent());
            finish();
        }
    }
}
