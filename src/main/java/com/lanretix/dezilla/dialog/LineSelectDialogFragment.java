/*
 * Shows a full-screen list dialog for picking a phone line. It reports a selection, a close or a
 * tap on the charge link to an OnSelectListener, using the target fragment if it implements the
 * interface and otherwise the activity. The factories fill the arguments with either a plain
 * string array of lines or a MainResponse plus preselected position, scheme URL and response date.
 * onCreateDialog then chooses LinesArrayAdapter or LineInfoListAdapter to match. Both adapters
 * implement CallBack: each LineItemView row writes the tapped position back into its adapter, and
 * the next button reads the chosen line from it. Charge mode makes the dialog non-cancelable and
 * adds remaining-data figures, a close button, the response date and a "how to charge" link.
 */
package com.lanretix.dezilla.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lanretix.dezilla.DezillaApplication;
import com.lanretix.dezilla.activity.ChargeCapacityFragment;
import androidx.core.content.res.ResourcesCompat;
import com.lanretix.dezilla.common.SchemeUtil;
import com.lanretix.dezilla.http.html.MainResponse;
import com.lanretix.dezilla.view.LinkedTextView;
import com.lanretix.povodata.R;

import java.math.BigDecimal;

import org.jsoup.helper.StringUtil;

public class LineSelectDialogFragment extends DialogFragment {
	public interface OnSelectListener{
		void onLineSelected(String tel, String target_url);
		void onClose();
		void onHowToChargeClicked();
	}
	
	/**
	 * Contract between the rows, the adapter and the next button: rows report taps through
	 * setSelectedPosition, and the next button calls getSelectedLine, where null means no line is
	 * selected.
	 */
	private interface CallBack{
		void setSelectedPosition(int position);
		String getSelectedLine();
	}
	
	/**
	 * selected_position is the row to preselect; in this mode LineInfoListAdapter keeps it only
	 * when that line is selectable.
	 */
	public static LineSelectDialogFragment newInstance(int selected_position, MainResponse response, String target_url){
		Bundle bundle = new Bundle();
		LineSelectDialogFragment fragment = new LineSelectDialogFragment();
		
		bundle.putInt("extra_key_select_lines", selected_position);
		bundle.putParcelable("extra_key_info_list", response);
		bundle.putString("extra_key_scheme", target_url);
		// response is dereferenced here, so a null MainResponse throws at once rather than reaching
		// onCreateDialog.
		bundle.putString("extra_key_date", response.responseDate);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	/**
	 * A target set here receives listener callbacks ahead of the hosting activity.
	 */
	public static LineSelectDialogFragment newInstanceWithTarget(Fragment target, int selected_position, MainResponse response, String target_url){
		LineSelectDialogFragment f = newInstance(selected_position, response, target_url);
		f.setTargetFragment(target, 0);
		return f;
	}

	/**
	 * Lines mode stores no scheme or date, so is_charge stays false, and it always preselects the
	 * first row.
	 */
	public static LineSelectDialogFragment newInstanceForLines(Fragment targetFragment, String[] lines){
		Bundle bundle = new Bundle();
		LineSelectDialogFragment fragment = new LineSelectDialogFragment();
		bundle.putInt("extra_key_select_lines", 0);
		bundle.putStringArray("extra_key_lines_list", lines);
		fragment.setArguments(bundle);
		fragment.setTargetFragment(targetFragment, 0);
		return fragment;
	}

	/**
	 * A single list row: a tappable button area holding the line number and an optional
	 * remaining-capacity text.
	 */
	static class LineItemView extends LinearLayout{
		@BindView(R.id.view_group_button)
		View mButtonView;
		@BindView(R.id.select_line_num)
		TextView mLineNumberTextView;
		@BindView(R.id.select_line_capacity)
		TextView mCapacityTextView;

		public LineItemView(Context context) {
			this(context, null);
		}

		public LineItemView(Context context, AttributeSet attrs) {
			this(context, attrs, 0);
		}

		public LineItemView(Context context, AttributeSet attrs, int defStyleAttr) {
			super(context, attrs, defStyleAttr);
			// ButterKnife.bind must follow inflate, because it looks up the ids among the children
			// that inflate has just added.
			inflate(context, R.layout.include_select_line_item, this);
			ButterKnife.bind(this);
			setOrientation(VERTICAL);
		}

		/**
		 * Shared body of both bind variants. It sets the padding, the texts and the background for
		 * the enabled and selected state, then installs the tap handler.
		 */
		private void bindLine(final int position, String line, int textSizeSp, boolean enabled, boolean isSelected, BigDecimal capacity, final CallBack callback){
			final int itemPadding = DezillaApplication.scale(5);
			// Only the first row of a list without capacity gets top padding, so the list has a
			// gap above its first item; every other row is padded at the bottom only.
			if (position == 0 && capacity == null) {
				setPadding(0, itemPadding, 0, itemPadding);
			} else {
				setPadding(0, 0, 0, itemPadding);
			}
			mLineNumberTextView.setText(line);
			mLineNumberTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeSp);
			int buttonPadding;

			if(capacity != null){
				// The value is rounded half-up to two decimals, so 2.345 shows as "2.35".
				String gigabytes = capacity.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();//小数点以下2桁まで
				String remain;
				// Below one unit, the value is also given times 1000 and truncated: 0.456 gives
				// "456" alongside "0.46".
				if(capacity.compareTo(BigDecimal.ONE) < 0){// < 1GB
					remain = getContext().getString(R.string.line_select_dialog_remain_capacity_mb_unit,
							Integer.toString(capacity.multiply(new BigDecimal(1000)).intValue()), gigabytes);
				}else{
					remain = getContext().getString(R.string.line_select_dialog_remain_capacity_gb_unit, gigabytes);
				}

				mCapacityTextView.setText(getResources().getString(R.string.line_select_dialog_remain_capacity, remain));
				mCapacityTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DezillaApplication.scaleSp(10));
				int capacityMarginTop = DezillaApplication.scale(5);
				mCapacityTextView.setPadding(0, capacityMarginTop, 0, 0);

				mCapacityTextView.setVisibility(VISIBLE);
				// Rows with capacity text use 5-unit button padding, and rows without it use
				// 15-unit padding to make up the height.
				buttonPadding = DezillaApplication.scale(5);
			}else{
				buttonPadding = DezillaApplication.scale(15);
			}
			mButtonView.setPadding(0, buttonPadding, 0, buttonPadding);
			// The disabled state wins over the selected state when choosing the background.
			if(!enabled){
				mButtonView.setBackgroundResource(R.drawable.popup_select_button_off_disable);
			}else if(isSelected){
				mButtonView.setBackgroundResource(R.drawable.popup_select_button_on);
			}else{
				mButtonView.setBackgroundResource(R.drawable.popup_select_button_off);
			}
			// A new listener is set on every bind, so a reused row always reports its current
			// position rather than an earlier one.
			mButtonView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					callback.setSelectedPosition(position);
				}
			});
		}

		/**
		 * 容量ありの表示
		 */
		public void bindWithCapacity(int position, String line, BigDecimal capacity,
				boolean enabled, boolean isPositionSelected, CallBack callback) {
			// In the selected state both texts are white to sit on the selected background; the
			// capacity text is colored even when no capacity is shown.
			if(isPositionSelected) {
				mLineNumberTextView.setTextColor(ResourcesCompat.getColor(getContext().getResources(), android.R.color.white, null));
				mCapacityTextView.setTextColor(ResourcesCompat.getColor(getContext().getResources(), android.R.color.white, null));
			}else{
				mLineNumberTextView.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.povo_text_gray, null));
				mCapacityTextView.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.povo_text_gray, null));
			}
			bindLine(position, line, DezillaApplication.scaleSp(15), enabled, isPositionSelected, capacity, callback);
		}

		/**
		 * 容量なしの表示
		 */
		public void bindWithoutCapacity(int position, String line, boolean enabled, boolean isSelected, CallBack callback) {
			if(isSelected) {
				mLineNumberTextView.setTextColor(ResourcesCompat.getColor(getContext().getResources(), android.R.color.white, null));
			}else{
				// In the unselected state this variant uses plain black, not the gray used by
				// bindWithCapacity.
				mLineNumberTextView.setTextColor(Color.BLACK);
			}
			bindLine(position, line, DezillaApplication.scaleSp(14), enabled, isSelected, null, callback);
		}

	}

	/**
	 * Adapter for plain line strings, where every row is enabled and any position can be selected.
	 */
	public static class LinesArrayAdapter extends ArrayAdapter<String> implements CallBack{
		int selectedPosition;
		
		LinesArrayAdapter(Context context, String[] lines, int selectedPosition){
			// Resource id 0 is passed because getView builds its rows itself and never uses an
			// ArrayAdapter layout.
			super(context, 0, lines);
			this.selectedPosition = selectedPosition;
		}

		@Override
		public void setSelectedPosition(int position) {
			selectedPosition = position;
			// notifyDataSetChanged makes the list call getView again, so backgrounds and text
			// colors follow the new selection.
			this.notifyDataSetChanged();
		}

		@Override
		public String getSelectedLine() {
			if(selectedPosition < 0){
				return null;
			}
			return getItem(selectedPosition);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LineItemView v;
			// A convertView of another type is not reused, and a fresh row is inflated instead.
			if(convertView instanceof LineItemView){
				v = (LineItemView)convertView;
			}else{
				v = new LineItemView(parent.getContext());
			}
			v.bindWithoutCapacity(position, getItem(position), true, selectedPosition == position, this);
			return v;
		}
	}

	/**
	 * Adapter for MainResponse lines. Only a line for which isLineInPrefs is true and isUq is
	 * false is enabled and can be selected.
	 */
	public static class LineInfoListAdapter extends ArrayAdapter<MainResponse.LineInfo> implements CallBack{
		boolean showCapacity;
		MainResponse response;
		int selectedPosition;
		
		LineInfoListAdapter(Context context, MainResponse info, int position, boolean show){
			super(context, 0, info.getAllLines());
			this.showCapacity = show;
			this.response = info;
			// If the requested row is not selectable, the first selectable row is chosen instead,
			// or -1 if there is none. For example, with position 2 disabled, row 0 disabled and
			// row 1 enabled, selectedPosition becomes 1.
			MainResponse.LineInfo li = getItem(position);
			if (info.isLineInPrefs(getContext(), li) && !MainResponse.isUq(li)) {
				this.selectedPosition = position;
				return;
			}
			//選択された電話番号が利用回線に無ければ 未選択状態
			//最初にみつかる enable能な番号を選択する。
			//最後まで無ければ未選択
			selectedPosition = -1;
			for(int i = 0; i < getCount(); i++){
				MainResponse.LineInfo display_item = getItem(i);
				if (info.isLineInPrefs(getContext(), display_item) && !MainResponse.isUq(display_item)) {
					selectedPosition = i;
					break;
				}
			}
		}

		@Override
		public void setSelectedPosition(int position) {
			// A tap on a disabled row leaves the selection unchanged, but the list is still
			// refreshed.
			MainResponse.LineInfo li = getItem(position);
			if (response.isLineInPrefs(getContext(), li) && !MainResponse.isUq(li)) {
				//enableなら選択可能 それ以外はなにもしない
				selectedPosition = position;
			}
			this.notifyDataSetChanged();
		}

		@Override
		public String getSelectedLine() {
			if(selectedPosition < 0){
				return null;
			}
			// The value returned is the line's tel, which the next button passes to
			// onLineSelected.
			return getItem(selectedPosition).tel;
		}
		
		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {
			MainResponse.LineInfo item = getItem(position);
			// A fresh row is built on every call, so convertView is never reused here.
			LineItemView v = new LineItemView(parent.getContext());

			BigDecimal capacity = null;
			if(showCapacity){
				// Remaining data is looked up only when capacity display is on; in onCreateDialog
				// that happens only in charge mode.
				capacity = response.getRemainingData(item.tel, false);
			}
			// This must match the rule in the constructor and in setSelectedPosition, so that a
			// row shown as enabled is also one that can be selected.
			boolean enable = (response.isLineInPrefs(getContext(), item) && !MainResponse.isUq(item));
			v.bindWithCapacity(position,
					item.tel,
					capacity,
					enable,
					selectedPosition == position,
					this
			);
			return v;
		}
	}
	
	/**
	 * Used only in charge mode, where the dialog cannot be cancelled. The close button is then the
	 * way out: it notifies the listener with onClose and dismisses.
	 */
	private void setupCloseButton(Dialog dialog) {
		final ImageButton button = dialog.findViewById(R.id.button_close);
		button.getLayoutParams().height = DezillaApplication.scale(24);
		button.getLayoutParams().width = DezillaApplication.scale(24);
		button.setVisibility(View.VISIBLE);
		((ViewGroup.MarginLayoutParams) button.getLayoutParams()).topMargin = DezillaApplication.scale(5);
		((ViewGroup.MarginLayoutParams) button.getLayoutParams()).rightMargin = DezillaApplication.scale(15);
		((ViewGroup.MarginLayoutParams) button.getLayoutParams()).bottomMargin = DezillaApplication.scale(5);
		int margin = DezillaApplication.scale(5);
		button.setPadding(margin, margin, margin, margin);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(getTargetFragment() instanceof OnSelectListener){
					((OnSelectListener)getTargetFragment()).onClose();
				}else if(getActivity() instanceof OnSelectListener){
					((OnSelectListener)getActivity()).onClose();
				}
				dismiss();
			}
		});
	}

	/**
	 * adapter must be one of the two CallBack adapters, because the click handler casts it to
	 * CallBack to read the chosen line.
	 */
	private void setupNextButton(Dialog dialog, final ArrayAdapter adapter) {
		final TextView button = dialog.findViewById(R.id.button_next);
		button.getLayoutParams().width = DezillaApplication.scale(232);
		button.getLayoutParams().height = DezillaApplication.scale(57);
		button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DezillaApplication.scaleSp(14));
		View parent = dialog.findViewById(R.id.next_button_area);
		int margin = DezillaApplication.scale(5);
		button.setPadding(0, 0, margin, margin);
		((ViewGroup.MarginLayoutParams) button.getLayoutParams()).leftMargin = margin;
		margin = DezillaApplication.scale(10);
		parent.setPadding(margin, margin, margin, margin);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String selected = ((CallBack)adapter).getSelectedLine();
				// With nothing selected, getSelectedLine returns null, so the tap is ignored and
				// the dialog stays open.
				if(StringUtil.isBlank(selected)){
					return;
				}
				// In lines mode no scheme was stored, so target_url here is null.
				String target_url = getArguments().getString("extra_key_scheme");
				if(getTargetFragment() instanceof OnSelectListener){
					((OnSelectListener)getTargetFragment()).onLineSelected(selected, target_url);
				}else if(getActivity() instanceof OnSelectListener){
					((OnSelectListener)getActivity()).onLineSelected(selected, target_url);
				}
				dismiss();
			}
		});
	}

	/**
	 * The whole string is linked, and a tap only notifies the listener without dismissing the
	 * dialog.
	 */
	private void setupHowToChargeLink(Dialog dialog) {
		LinkedTextView link = dialog.findViewById(R.id.link_how_to_charge);
		link.setVisibility(View.VISIBLE);
		link.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DezillaApplication.scaleSp(14));
		String str = getString(R.string.line_select_dialog_how_to_charge);
		link.setLinkedText(str, 0, str.length(), new LinkedTextView.Listener() {
			
			@Override
			public void onLinkClick() {
				if(getTargetFragment() instanceof OnSelectListener){
					((OnSelectListener)getTargetFragment()).onHowToChargeClicked();
				}else if(getActivity() instanceof OnSelectListener){
					((OnSelectListener)getActivity()).onHowToChargeClicked();
				}
			}
		});
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		// The window feature must be requested before setContentView, since Android rejects
		// feature requests once content has been added.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_line_select);

		int padding = DezillaApplication.scale(15);
		// The window is widened to full width and then inset by padding on the root view, so the
		// dialog keeps a 15-unit side margin.
		dialog.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		dialog.findViewById(R.id.dialog_root).setPadding(padding, 0, padding, 0);
		
		String[] lines = getArguments().getStringArray("extra_key_lines_list");
		MainResponse response = getArguments().getParcelable("extra_key_info_list");
		// When both are present, the lines array takes priority in every later branch.
		if(lines == null && response == null){
			throw new IllegalArgumentException("no line has found");
		}

		String target_url = getArguments().getString("extra_key_scheme");
		boolean is_charge = false;
		// Charge mode needs a non-empty URL and a ChargeCapacityFragment target, and SchemeUtil
		// must also accept the URL.
		if(!TextUtils.isEmpty(target_url) &&
				getTargetFragment() instanceof ChargeCapacityFragment){
			is_charge = SchemeUtil.isChargeTargetUrl(target_url);
		}
		//チャージの場合はタップしても画面外クローズしないようにする。
		if(is_charge){
			// With setCancelable(false), neither the back key nor an outside tap closes the
			// dialog, leaving only the close button and the next button.
			setCancelable(false);
		}
		
		TextView title = dialog.findViewById(R.id.title);
		int tinyPadding = DezillaApplication.scale(5);
		// The title is chosen by mode: lines mode first, then charge mode, then the default title.
		if(lines != null){
			title.setText(R.string.dcop_line_select_dialog_title);
			title.setTypeface(Typeface.DEFAULT_BOLD);
		}else if(is_charge){
			title.setText(R.string.dcop_line_select_dialog_title_charge);
		}else{
			title.setText(R.string.line_select_dialog_title);
		}
		title.setPadding(tinyPadding, tinyPadding, tinyPadding, tinyPadding);
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DezillaApplication.scaleSp(14));
		
		if(is_charge){
			setupCloseButton(dialog);
		}

		String response_date = getArguments().getString("extra_key_date");
		// The date row appears only in charge mode and only when a date was stored; in lines mode
		// no date is stored.
		if(is_charge && !TextUtils.isEmpty(response_date)){
			TextView date = dialog.findViewById(R.id.response_date);
			tinyPadding = DezillaApplication.scale(5);
			date.setPadding(padding, tinyPadding, padding, tinyPadding);
			date.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DezillaApplication.scaleSp(11));
			date.setVisibility(View.VISIBLE);
			date.setText(getString(R.string.line_select_dialog_response_date, response_date));
		}
		
		int listHeight;
		// The list height is fixed rather than wrapped, and lines mode gets a taller list.
		if(lines != null){
			listHeight = DezillaApplication.scale(283);
		}else{
			listHeight = DezillaApplication.scale(220);
		}
		ListView list_view = dialog.findViewById(R.id.list_lines);
		list_view.getLayoutParams().height = listHeight;
		list_view.setPadding(padding, 0, padding, 0);
		// Falls back to 0 when the argument is missing.
		int position = getArguments().getInt("extra_key_select_lines", 0);
		final ArrayAdapter adapter;
		if(lines != null){
			adapter = new LinesArrayAdapter(getActivity(), lines, position);
		}else {
			adapter = new LineInfoListAdapter(
					getActivity(),
					response,
					position,
					is_charge
			);
		}
		list_view.setAdapter(adapter);
		// The next button receives the same adapter instance, so it reads the selection the rows
		// wrote into it.
		setupNextButton(dialog, adapter);
		if(is_charge){
			setupHowToChargeLink(dialog);
		}

		return dialog;
	}

}
