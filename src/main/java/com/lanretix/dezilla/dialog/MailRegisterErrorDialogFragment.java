/*
 * Shows a full-screen error dialog whose message depends on the result code from the mail check: 1
 * shows the invalid-address string and any other value shows the domain string. The close button
 * and the back text both only dismiss it, and setupViews must run after onCreateDialog has set the
 * content view.
 */
package com.lanretix.dezilla.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lanretix.povodata.R;

public class MailRegisterErrorDialogFragment extends DialogFragment {

    /**
     * Argument key for the result code.
     */
    private static final String EXTRA_KEY_RESULT = "result";

    private Dialog dialog;

    /**
     * Stores the code in the arguments and sets the caller as the target with request code 0.
     */
    public static MailRegisterErrorDialogFragment newInstance(Fragment fragment, int result) {
        MailRegisterErrorDialogFragment f = new MailRegisterErrorDialogFragment();

        Bundle args = new Bundle();
        args.putInt(EXTRA_KEY_RESULT, result);
        f.setArguments(args);

        f.setTargetFragment(fragment, 0);

        return f;
    }

    private void setupViews() {
        if(dialog == null) return;

        // getInt returns 0 when the key is missing, and 0 takes the else branch, showing the
        // domain message.
        int result = getArguments().getInt(EXTRA_KEY_RESULT);
        String errorType = "";
        if(result == 1){
            errorType = getString(R.string.mail_error_invalid);
        }else{
            errorType = getString(R.string.mail_error_domain);
        }

        TextView errorText = dialog.findViewById(R.id.error_text);
        errorText.setText(errorType);

        dialog.findViewById(R.id.button_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        dialog.findViewById(R.id.dialog_mail_back_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new Dialog(getActivity());
        // As in the register dialog, the no-title feature is requested before setContentView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        dialog.setContentView(R.layout.dialog_error_mail_register);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Touches outside are ignored; back still cancels, and onCancel then dismisses.
        dialog.setCanceledOnTouchOutside(false);

        setupViews();

        return dialog;
    }
}
