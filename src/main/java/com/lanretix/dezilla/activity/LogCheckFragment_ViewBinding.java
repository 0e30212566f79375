/*
 * Connects LogCheckFragment to its inflated view. The constructor looks up the message TextView
 * and the three buttons by id, stores the TextView in the fragment's field, and wires each button
 * to its click method through a debouncing listener. unbind reverses this by clearing the field
 * and the listeners, and may be called only once.
 */
package com.lanretix.dezilla.activity;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanretix.povodata.R;

public class LogCheckFragment_ViewBinding implements Unbinder {
	private LogCheckFragment target;

	private View copyButton;
	private View clearButton;
	private View closeButton;

	@UiThread
	public LogCheckFragment_ViewBinding(LogCheckFragment target, View source) {
		this.target = target;

		// The findRequired lookups throw an exception naming the field or method if the id is
		// missing from the layout.
		target.mMessage = Utils.findRequiredViewAsType(source, R.id.message, "field 'mMessage'", TextView.class);
		copyButton = Utils.findRequiredView(source, R.id.button_copy, "method 'onClickCopy'");
		copyButton.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.onClickCopy();
			}
		});
		clearButton = Utils.findRequiredView(source, R.id.button_clear, "method 'onClickClear'");
		clearButton.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.onClickClear();
			}
		});
		closeButton = Utils.findRequiredView(source, R.id.button_close, "method 'onClickClose'");
		closeButton.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.onClickClose();
			}
		});
	}

	@Override
	public void unbind() {
		LogCheckFragment target = this.target;
		// A second unbind call throws instead of silently repeating.
		if (target == null)
			throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.mMessage = null;

		// Removing the listeners stops the buttons from holding a reference back to the fragment
		// after unbinding.
		copyButton.setOnClickListener(null);
		copyButton = null;
		clearButton.setOnClickListener(null);
		clearButton = null;
		closeButton.setOnClickListener(null);
		closeButton = null;
	}
}
