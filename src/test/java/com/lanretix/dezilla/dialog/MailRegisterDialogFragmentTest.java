/*
 * Opens the mail dialog over a bare Activity with a Target fragment as its listener and a payment
 * key string, then submits addresses through register. A valid address reaches the target's
 * callback together with that key. A refused domain leaves the target uncalled and adds the error
 * dialog instead, and a last test edits an overlong field.
 */
package com.lanretix.dezilla.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.widget.EditText;

import com.lanretix.povodata.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The mail address dialog the charge screen opens when no mail is registered.
 */
@RunWith(RobolectricTestRunner.class)
public class MailRegisterDialogFragmentTest {

    /**
     * Records the callback's arguments so the tests can assert what the dialog passed; null fields
     * mean the callback never ran.
     */
    public static class Target extends Fragment implements MailRegisterDialogFragment.OnClickListener {
        String mail;
        String key;

        @Override
        public void onMailRegistered(String mail, String paymentInfoKey) {
            this.mail = mail;
            this.key = paymentInfoKey;
        }
    }

    private Activity activity;
    private Target target;
    private MailRegisterDialogFragment dialog;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        target = new Target();
        // commitNow adds the target synchronously, so it is in the fragment manager before the
        // dialog is created with it.
        activity.getFragmentManager().beginTransaction().add(target, "target").commitNow();
        dialog = MailRegisterDialogFragment.newInstance(target, "{\"chargeSetting\":{}}");
        dialog.show(activity.getFragmentManager(), null);
        // show() only queues its transaction; running it here creates the dialog, so mailText and
        // getDialog() exist for the tests.
        activity.getFragmentManager().executePendingTransactions();
    }

    private void register(String mail) {
        dialog.mailText.setText(mail);
        // Clicking this view submits the address; pending transactions and looper messages are
        // then run so that the callback or the error dialog has taken effect.
        dialog.getDialog().findViewById(R.id.dialog_mail_register_text).performClick();
        activity.getFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void validAddressGoesToTheTargetWithThePaymentKey() {
        register("taro.yamada@example.com");

        assertEquals("taro.yamada@example.com", target.mail);
        assertEquals("{\"chargeSetting\":{}}", target.key);
    }

    @Test
    public void carrierDomainIsRefusedWithTheErrorDialog() {
        // A domain the dialog refuses leaves target.mail null and adds the error dialog fragment
        // instead.
        register("taro@biz.au.com");

        assertNull(target.mail);
        assertTrue(activity.getFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof MailRegisterErrorDialogFragment));
    }

    @Test
    public void typingIntoAnOverlongAccountDoesNotBreakTheField() {
        EditText field = dialog.mailText;
        StringBuilder account = new StringBuilder();
        // 64 characters plus the 10 appended below make 74, and the assertion shows that none are
        // cut.
        for (int i = 0; i < 64; i++) account.append('a');
        field.setText(account);
        field.getText().append("bbbbbbbbbb");
        assertEquals(74, field.getText().length());

        field.getText().insert(0, "c");

        // Inserting at the start still lands, so the long text does not freeze the field.
        assertEquals("c", field.getText().subSequence(0, 1).toString());
    }
}
