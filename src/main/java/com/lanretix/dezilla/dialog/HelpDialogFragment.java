/*
 * Shows a full-screen help dialog with no title bar and a transparent background. Its title comes
 * from a string resource, and its body is either a literal text or a string resource. The three
 * factories all build through newInstanceWithOptions, which stores every value in the arguments
 * bundle, and onCreateDialog reads them back. When the optional help button is enabled, tapping it
 * notifies the target fragment if it implements OnClickButtonListener and then dismisses the
 * dialog. The close button only dismisses.
 */
package com.lanretix.dezilla.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lanretix.povodata.R;

public class HelpDialogFragment extends DialogFragment {
	public interface OnClickButtonListener{
		void onHelpButtonClicked();
	}
	
	/**
	 * Uses resources only: no target fragment and no literal body, and the help button stays
	 * hidden.
	 */
	public static HelpDialogFragment newInstance(int formTitle, int formBody) {
		return newInstanceWithOptions(null, formTitle, formBody, null, false);
	}
	
	/**
	 * Passes -1 as the body id, which onCreateDialog does not read when bodyText is non-empty.
	 */
	public static HelpDialogFragment newInstanceWithBodyText(Fragment fragment, int formTitle, String bodyText, boolean useHelpButton) {
		return newInstanceWithOptions(fragment, formTitle, -1, bodyText, useHelpButton);
	}
	
	public static HelpDialogFragment newInstanceWithOptions(Fragment fragment, int formTitle, int formBody, String bodyText, boolean useHelpButton) {
		Bundle bundle = new Bundle();
		bundle.putInt("title", formTitle);
		bundle.putInt("bodyId", formBody);
		bundle.putString("body", bodyText);
		bundle.putBoolean("showButton", useHelpButton);
		
		HelpDialogFragment h = new HelpDialogFragment();
		h.setArguments(bundle);
		// The target fragment is read only by the help button's click handler, so it is attached
		// only when that button will be shown.
		if(useHelpButton && fragment != null){
			h.setTargetFragment(fragment, 0);
		}
		return h;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int title = getArguments().getInt("title");
		String body = getArguments().getString("body");
		int bodyId = getArguments().getInt("bodyId");
		boolean showButton = getArguments().getBoolean("showButton");
		
		Dialog dialog = new Dialog(getActivity());
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.setContentView(R.layout.dialog_help);
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));

		TextView title_text = dialog.findViewById(R.id.text_title);
		title_text.setText(title);
		
		TextView body_text = dialog.findViewById(R.id.text_body);
		// A literal body takes precedence over the resource id; a null or empty body falls back to
		// bodyId.
		if(!TextUtils.isEmpty(body)){
			body_text.setText(body);
		}else{
			body_text.setText(bodyId);
		}
		
		// The help button is only ever made visible here, so when showButton is false it keeps the
		// visibility set in dialog_help.
		if(showButton){
			dialog.findViewById(R.id.help_button).setVisibility(View.VISIBLE);
			dialog.findViewById(R.id.help_button).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The instanceof test is false when no target is set or the target lacks the
					// interface, and the dialog still dismisses in that case.
					if(getTargetFragment() instanceof OnClickButtonListener){
						((OnClickButtonListener)getTargetFragment()).onHelpButtonClicked();
					}
					dismiss();
				}
			});
		}

		dialog.findViewById(R.id.button_close).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});

		return dialog;
	}
}
