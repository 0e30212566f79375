/*
 * Shows a full-screen mail-address dialog. Every edit in its text field runs through Filter, which
 * checks the account part (before "@") and the domain part against separate patterns and caps
 * lengths as the user types. Tapping the register text runs checkMailAddress on the whole text.
 * Code 0 hands the address and the payment-info key from the arguments to the target fragment,
 * when it implements OnClickListener, and dismisses; any other code opens
 * MailRegisterErrorDialogFragment with that code. Build it through newInstance so the key and the
 * target exist; setupViews only does its work after onCreateDialog has set the content view.
 */
package com.lanretix.dezilla.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.lanretix.dezilla.common.LogUtil;
import com.lanretix.povodata.R;

public class MailRegisterDialogFragment extends DialogFragment {

    /**
     * Argument key under which newInstance stores the payment-info key that is later passed back
     * in onMailRegistered.
     */
    private static final String EXTRA_KEY_CHARGE_PAYMENT_INFO = "EXTRA_KEY_CHARGE_PAYMENT_INFO";

    /**
     * Set in onCreateDialog; setupViews does nothing while it is null.
     */
    private Dialog dialog;
    /**
     * Holds this fragment so the anonymous click listener, where this means the listener, can name
     * it as the error dialog's target.
     */
    private MailRegisterDialogFragment ownFragment;

    /**
     * Last error dialog shown; a new one is only created when this is null or no longer added.
     */
    private MailRegisterErrorDialogFragment errorFragment;

    public EditText mailText;

    /**
     * Implemented by the target fragment to receive an address that passed checkMailAddress,
     * together with the key from the arguments.
     */
    public interface OnClickListener {
        void onMailRegistered(String mail, String paymentInfoKey);
    }

    /**
     * Per-edit filter: returning "" drops the typed or pasted text, returning a shorter string
     * inserts only that, and returning charSequence keeps the input unchanged.
     */
    static class Filter implements InputFilter{

        String accountPattern;
        String domainPattern;

        public Filter(String accountPattern, String domainPattern) {
            this.accountPattern = accountPattern;
            this.domainPattern = domainPattern;
        }

        @Override
        public CharSequence filter(CharSequence charSequence, int start, int end, Spanned dest, int dstart, int dend) {

            LogUtil.logDebug("FilterTest", "source = " + charSequence + ", start = " + start + ", dest = " + dest + ", dstart = " + dstart + ", end = " + end + ", dend = " + dend);

            // s is the existing text; when the field is empty it becomes the incoming text
            // instead, with dstart moved to its end, so a first paste is judged on its own
            // content, e.g. pasting "a@b" into an empty field gives s = "a@b" and dstart = 3.
            String s = String.valueOf(dest);
            String accountStr = "";
            String domainStr = "";
            boolean isAccount = false;

            if (TextUtils.isEmpty(s) && !TextUtils.isEmpty(charSequence)) {
                s = String.valueOf(charSequence);
                dstart = s.length();
            }

            // input approximates the text after the edit: an insertion appends the new text to the
            // existing text, while a replacement or deletion leaves the existing text as it is.
            String input = String.valueOf(dest);
            if (dstart == dend) {
                input += charSequence;
            } else {
                input = String.valueOf(dest);
            }

            // Length cap: a paste of 130 or more characters into an empty field is cut to its
            // first 129, because there dstart equals input's length; any other edit that reaches
            // 130 is replaced by nothing, which drops inserted text.
            if(input.length() >= 130 ){
                if( dstart >= input.length()){
                    return input.substring(0,129);
                }else {
                    return "";
                }
            }

            // Input at or after the first "@" of s belongs to the domain part and is checked
            // against domainPattern; everything else goes to the account branch below.
            int indexAt = s.indexOf("@");
            if (indexAt != -1 && dstart >= indexAt) {
                // A multi-character insert holding "@" is checked with its "@" signs removed, so
                // pasting "@@ex" tests only "ex".
                if (String.valueOf(charSequence).indexOf("@") != -1 && String.valueOf(charSequence).length() != 1) {//「@」入力が連続のとき
                    String inputStr = String.valueOf(charSequence).replaceAll("@", "");
                    if(!TextUtils.isEmpty(inputStr)){
                        if (!inputStr.toString().matches(domainPattern)) {
                            return "";
                        }
                    }
                } else {
                    if (!TextUtils.isEmpty(charSequence)) {
                        if (String.valueOf(charSequence).indexOf("@") == -1) {
                            if (!charSequence.toString().matches(domainPattern)) {
                                return "";
                            }
                        } else if (!(String.valueOf(charSequence).indexOf("@") == -1)) {//emailの先頭がアットマークの入力に対するセット
                            // A lone "@" typed in the domain part passes here; the whole-text
                            // checks below still apply to it.
                            if (!(String.valueOf(charSequence).length() == 1)) {//先頭がアットマークの先頭入力に対するセット
                                if (!charSequence.toString().matches(domainPattern)) {
                                    return "";
                                }
                            }
                        }
                    }
                }
            } else {
                // Before any "@", inserts must match accountPattern, which also admits "." and "@"
                // so the separator can be typed.
                if (!TextUtils.isEmpty(charSequence)) {
                    if (!charSequence.toString().matches(accountPattern)) {
                        return "";
                    }
                }
            }

            //.で始まるものがダメ
            if(s.length()<=1){
                if(s.indexOf(".")!=-1){
                    LogUtil.logDebug("FilterTest","先頭がどっと");
                    return "";
                }
            }

            // アカウント部とドメイン部に分割
            int i = s.indexOf("@");
            if (i != -1 ) {
                accountStr = s.substring(0,i);
                domainStr = s.substring(i + 1);
            } else {
                accountStr = s;
            }

            LogUtil.logDebug("FilterTest","account = " + accountStr);
            LogUtil.logDebug("FilterTest","isAccount = " + isAccount);

            // アカウント部が64文字以内、またはアカウント部・入力が空のとき
            if (TextUtils.isEmpty(accountStr) || accountStr.length() < 65 || TextUtils.isEmpty(charSequence)) {
                if (!TextUtils.isEmpty(accountStr)) {
                    if (!accountStr.toString().matches(accountPattern)) {
                        LogUtil.logDebug("FilterTest","アカウント部の入力チェック");
                        return "";
                    }
                }
                if (!TextUtils.isEmpty(domainStr)) {
                    if (!domainStr.toString().matches(domainPattern)) {
                        LogUtil.logDebug("FilterTest","ドメイン部の入力チェック");
                        return "";
                    }
                }
            } else {
                // Account part of 65 or more characters: an insert is cut to end at position 64,
                // e.g. dstart 60 with "abcdef" keeps "abcd", and at dstart 64 or beyond nothing is
                // inserted.
                int remainingLength = 65 - dstart;
                if (dstart >= 65 && indexAt > dstart) {
                        LogUtil.logDebug("FilterTest","65文字こえた");
                        return "";
                    }
                // remainingLength is positive for dstart up to 64; the cut never exceeds the insert.
                if (remainingLength > 0) {
                    return String.valueOf(charSequence).substring(0, Math.min(64 - dstart, charSequence.length()));
                }
                return "";
            }

            // Passed every check, so the input is kept unchanged.
            return charSequence;
        }
    }

    /**
     * Returns 0 for an acceptable address, 1 for a malformed one and 2 for a domain on the fixed
     * list below; the error dialog shows one message for 1 and another for any other code.
     */
    private int checkMailAddress(String mail){
        // split drops trailing empty strings, so "a@" gives one part and "a@b@c" gives three, and
        // both return 1, while "@b.c" gives an empty account that the next check catches.
        String[] mails = mail.split("@");
        if(mails.length != 2) return 1;

        String account = mails[0];
        String domain = mails[1];
        LogUtil.logDebug("checkMailAddress","account = " + account + ":domain = " + domain);

        if(account.length() == 0 || account.length() > 64){
            return 1;
        }
        if(account.length() != 0) {
            // The account may not begin or end with ".".
            if (TextUtils.equals(String.valueOf(account.charAt(0)), ".") || TextUtils.equals(String.valueOf(account.charAt(account.length() - 1)), ".")) {
                return 1;
            }
        }

        //英数字チェック
        if(!domain.matches("^[0-9a-zA-Z\\-\\.]+$")){
            return 1;
        }
        if(domain.length() != 0) {
            if (TextUtils.equals(String.valueOf(domain.charAt(0)), ".") ||
                    TextUtils.equals(String.valueOf(domain.charAt(domain.length() - 1)), ".")) {
                return 1;
            }
        }
        // At least one dot is required, so "user@localhost" returns 1.
        if(domain.indexOf(".") == -1){
            return 1;
        }
        // Rejects a dot that directly follows another dot anywhere, as in "a..b" or "a.b..c".
        if(domain.indexOf("..") != -1){
            return 1;
        }
        // Matching is by substring, so any domain that merely contains one of these strings, such
        // as a longer host name ending in one, also returns 2.
        if(domain.indexOf("ezweb.ne.jp") != -1 ||
                domain.indexOf("xx.ezweb.ne.jp") != -1 ||
                domain.indexOf("biz.ezweb.ne.jp") != -1 ||
                domain.indexOf("yy.ezweb.ne.jp") != -1 ||
                domain.indexOf("au.com") != -1 ||
                domain.indexOf("xx.au.com") != -1 ||
                domain.indexOf("biz.au.com") != -1 ||
                domain.indexOf("yy.au.com") != -1){
            return 2;
        }

        return 0;
    }

    /**
     * Use this rather than the constructor: the key goes into the arguments, and the caller
     * becomes the target fragment that receives onMailRegistered.
     */
    public static MailRegisterDialogFragment newInstance(Fragment fragment, String paymentInfoKey) {
        MailRegisterDialogFragment f = new MailRegisterDialogFragment();

        Bundle args = new Bundle();
        args.putString(EXTRA_KEY_CHARGE_PAYMENT_INFO, paymentInfoKey);
        f.setArguments(args);

        f.setTargetFragment(fragment, 0);

        return f;
    }

    /**
     * Wires views inside the dialog's content, so it must run after setContentView; the filter
     * array replaces whatever filters the text field had before.
     */
    private void setupViews() {
        if(dialog == null) return;

        mailText = dialog.findViewById(R.id.mail_text);

        InputFilter filter[] = new InputFilter[1];
        filter[0] = new Filter("^[a-zA-Z0-9!#$%*+\\-/=?^_`{|}~.@]+$","^[a-zA-Z0-9\\-\\.]+$");
        mailText.setFilters(filter);

        dialog.findViewById(R.id.dialog_mail_register_text).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int result = checkMailAddress(String.valueOf(mailText.getText()));
                if(result == 0){
                    // Without a listener target the address goes nowhere, but the dialog still
                    // closes.
                    if( getTargetFragment() instanceof OnClickListener) {

                        // とってきたキー文字列を送る
                        String key = getArguments().getString(EXTRA_KEY_CHARGE_PAYMENT_INFO);
                        OnClickListener listener = (OnClickListener) getTargetFragment();
                        listener.onMailRegistered(String.valueOf(mailText.getText()), key);
                    }
                    dismiss();
                } else {
                    // The error dialog targets this fragment and receives the result code, which
                    // picks its message.
                    if(errorFragment == null || !errorFragment.isAdded()){
                        errorFragment = MailRegisterErrorDialogFragment.newInstance(ownFragment, result);
                        errorFragment.show(getFragmentManager(), null);
                    }
                }
            }
        });

        dialog.findViewById(R.id.button_close).setOnClickListener(new View.OnClickListener() {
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
        // requestFeature has to come before setContentView, or the platform throws.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        dialog.setContentView(R.layout.dialog_mail_register);

        // A transparent window background leaves only the layout's own drawing visible; touches
        // outside do not close the dialog, but back still cancels it.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);

        ownFragment = this;

        setupViews();

        return dialog;
    }
}
