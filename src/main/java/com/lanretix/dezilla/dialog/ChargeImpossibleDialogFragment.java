package com.lanretix.dezilla.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.lanretix.povodata.R;

/**
 * Tells the user that data cannot be charged on this device (its WebView or Chrome version is one
 * the charge pages do not support, see PackageManagerUtil.isSupportedBrowser). OK only closes it.
 */
public class ChargeImpossibleDialogFragment extends DialogFragment {

    /**
     * No arguments are stored, so a re-created fragment builds the same dialog.
     */
    public static DialogFragment newInstance() {
        return new ChargeImpossibleDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Title only, no message. A null listener on the positive button just dismisses the
        // dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.error_title_charge)
                .setPositiveButton(R.string.button_ok, null)
                .create();
    }
}
