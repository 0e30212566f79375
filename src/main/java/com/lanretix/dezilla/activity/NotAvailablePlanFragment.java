/*
 * Shows a notice screen with four underlined link texts. Each text opens a fixed web page or logs
 * the user out. Binding happens in onCreateView and is released in onDestroyView. The screen turns
 * off host updates, and a back press finishes the host.
 */
package com.lanretix.dezilla.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.lanretix.dezilla.common.LogUtil;
import com.lanretix.povodata.R;

public class NotAvailablePlanFragment extends BaseFragment {

	@BindView(R.id.change_au_id)
	TextView mChangeAuId;

	@BindView(R.id.show_detail)
	TextView mShowDetail;

	@BindView(R.id.reference_detail_uq)
	TextView mTextReferenceUq;

	@BindView(R.id.povo2_service_overview)
	TextView mTextPovo2ServiceOverview;

	private Unbinder unbinder;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Clears the host's pending deep link so that this screen stands alone.
		clearHostPendingUri();
	}

	@Override
	protected boolean isUpdateEnabled() {
		return false;
	}

	@Override
	protected boolean handleBackPressed() {
		// Back finishes the host instead of returning to an earlier fragment.
		finishHost();
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogUtil.logDebug("NotAvailablePlanFragment",
				"onCreateView: savedInstanceState=" + savedInstanceState);

		// A null container means there is no parent, so no view is created.
		if (container == null) {
			return null;
		}

		final View view = inflater.inflate(R.layout.fragment_not_available_plan, container, false);

		unbinder = ButterKnife.bind(this, view);

		// OR-ing keeps the existing paint flags and adds underlining, so each text looks like a
		// link.
		mChangeAuId.setPaintFlags(mChangeAuId.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		mChangeAuId.setText(R.string.frame_not_available_plan_04);
		mShowDetail.setPaintFlags(mShowDetail.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		mShowDetail.setText(R.string.frame_not_available_plan_07);
		mTextReferenceUq.setPaintFlags(mTextReferenceUq.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		mTextReferenceUq.setText(R.string.frame_not_available_plan_uq_03);
		mTextPovo2ServiceOverview.setPaintFlags(
				mTextPovo2ServiceOverview.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		mTextPovo2ServiceOverview.setText(R.string.frame_not_available_plan_10);

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		unbinder.unbind();
	}

	@OnClick(R.id.show_detail)
	void onConfirm() {
		final Intent intent =
				new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.carrier.example/mobile/service/data/"));
		// NEW_TASK with CLEAR_TOP starts the external viewer in its own task and clears activities
		// above an existing instance of it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@OnClick(R.id.change_au_id)
	void onChangeAuId() {
		// getActivity is null once the fragment is detached, so a late click does nothing.
		if (getActivity() != null) {
			((MainActivity) getActivity()).logout();
		}
	}

	@OnClick(R.id.reference_detail_uq)
	void onReferenceDetailUq() {
		// Unlike onConfirm, the remaining links go through the host's launchHostBrowser.
		launchHostBrowser("https://www.partner-mobile.example/mobile/");
	}

	@OnClick(R.id.povo2_service_overview)
	void onPovo2ServiceOverview() {
		launchHostBrowser("http://link.carrier.example/pmK");
	}
}
