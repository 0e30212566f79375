/*
 * Binds AuthErrorFragment's three text views and two buttons from its layout and routes each
 * button's clicks to onButton1 or onButton2. The button views are also kept here, so unbind can
 * remove their listeners after clearing the fragment's fields.
 */
package com.lanretix.dezilla.activity;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanretix.povodata.R;

public class AuthErrorFragment_ViewBinding implements Unbinder {
    private AuthErrorFragment target;

    /**
     * Kept because unbind nulls the fragment's button fields before it removes the listeners.
     */
    private View button1View;
    private View button2View;

    @UiThread
    public AuthErrorFragment_ViewBinding(final AuthErrorFragment target, View source) {
        this.target = target;

        target.mTextTitle = (TextView) Utils.findRequiredViewAsType(source, R.id.text_title, "field 'mTextTitle'", TextView.class);
        target.mTextMessage1 = (TextView) Utils.findRequiredViewAsType(source, R.id.text_message1, "field 'mTextMessage1'", TextView.class);
        target.mTextMessage2 = (TextView) Utils.findRequiredViewAsType(source, R.id.text_message2, "field 'mTextMessage2'", TextView.class);

        View view;
        view = Utils.findRequiredView(source, R.id.button1, "field 'mButton1' and method 'onButton1'");
        // castView checks the view already found against TextView, so one lookup serves both the
        // field and the click listener.
        target.mButton1 = (TextView) Utils.castView(view, R.id.button1, "field 'mButton1'", TextView.class);
        button1View = view;
        // ButterKnife's DebouncingOnClickListener drops clicks that arrive while a previous click
        // is still being debounced, so a fast double tap does not call onButton1 twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onButton1();
            }
        });

        view = Utils.findRequiredView(source, R.id.button2, "field 'mButton2' and method 'onButton2'");
        target.mButton2 = (TextView) Utils.castView(view, R.id.button2, "field 'mButton2'", TextView.class);
        button2View = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onButton2();
            }
        });
    }

    @Override
    public void unbind() {
        AuthErrorFragment target = this.target;
        // Calling unbind twice throws instead of doing nothing.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.mTextTitle = null;
        target.mTextMessage1 = null;
        target.mTextMessage2 = null;
        target.mButton1 = null;
        target.mButton2 = null;

        // Removing the listeners drops their captured reference to the fragment.
        button1View.setOnClickListener(null);
        button1View = null;
        button2View.setOnClickListener(null);
        button2View = null;
    }
}
