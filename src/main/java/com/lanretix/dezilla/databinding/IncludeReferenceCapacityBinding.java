/*
 * Binds a section whose root is a ContractInfoView holding four TextView buttons and a line-info
 * LinearLayout. It has only bind, no inflate, so it is built from a view that already exists, as
 * FragmentRemainCapacityBinding does with its included section. bind finds the five children in
 * order and throws NullPointerException with the first missing id. The root is stored twice, as
 * rootView and as contractInfoView.
 */
package com.lanretix.dezilla.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanretix.dezilla.view.ContractInfoView;
import com.lanretix.povodata.R;

public final class IncludeReferenceCapacityBinding implements ViewBinding {
  @NonNull
  private final ContractInfoView rootView;

  @NonNull
  public final TextView buttonOfferWorld;

  @NonNull
  public final TextView buttonReferenceBilling;

  @NonNull
  public final TextView buttonReferenceContract;

  @NonNull
  public final TextView buttonReferenceHistory;

  @NonNull
  public final LinearLayout layoutLineInfo;

  /**
   * Same object as the root returned by getRoot, exposed as a public field.
   */
  @NonNull
  public final ContractInfoView contractInfoView;

  private IncludeReferenceCapacityBinding(@NonNull ContractInfoView rootView,
      @NonNull TextView buttonOfferWorld, @NonNull TextView buttonReferenceBilling,
      @NonNull TextView buttonReferenceContract, @NonNull TextView buttonReferenceHistory,
      @NonNull LinearLayout layoutLineInfo, @NonNull ContractInfoView contractInfoView) {
    this.rootView = rootView;
    this.buttonOfferWorld = buttonOfferWorld;
    this.buttonReferenceBilling = buttonReferenceBilling;
    this.buttonReferenceContract = buttonReferenceContract;
    this.buttonReferenceHistory = buttonReferenceHistory;
    this.layoutLineInfo = layoutLineInfo;
    this.contractInfoView = contractInfoView;
  }

  @Override
  @NonNull
  public ContractInfoView getRoot() {
    return rootView;
  }

  /**
   * The passed view must itself be a ContractInfoView; the casts come after all children are
   * found, so a view of another type throws ClassCastException only once the lookups succeed.
   */
  @NonNull
  public static IncludeReferenceCapacityBinding bind(@NonNull View rootView) {
    // Each missing view breaks out with its id for the error below.
    int id;
    missingId: {
      id = R.id.button_offer_world;
      TextView buttonOfferWorld = ViewBindings.findChildViewById(rootView, id);
      if (buttonOfferWorld == null) {
        break missingId;
      }

      id = R.id.button_reference_billing;
      TextView buttonReferenceBilling = ViewBindings.findChildViewById(rootView, id);
      if (buttonReferenceBilling == null) {
        break missingId;
      }

      id = R.id.button_reference_contract;
      TextView buttonReferenceContract = ViewBindings.findChildViewById(rootView, id);
      if (buttonReferenceContract == null) {
        break missingId;
      }

      id = R.id.button_reference_history;
      TextView buttonReferenceHistory = ViewBindings.findChildViewById(rootView, id);
      if (buttonReferenceHistory == null) {
        break missingId;
      }

      id = R.id.layout_line_info;
      LinearLayout layoutLineInfo = ViewBindings.findChildViewById(rootView, id);
      if (layoutLineInfo == null) {
        break missingId;
      }

      // Unlike the children, the root is not looked up; it is the view passed in, cast to its own
      // type.
      ContractInfoView contractInfoView = (ContractInfoView) rootView;

      return new IncludeReferenceCapacityBinding((ContractInfoView) rootView, buttonOfferWorld,
          buttonReferenceBilling, buttonReferenceContract, buttonReferenceHistory, layoutLineInfo,
          contractInfoView);
    }
    // For example, with all four buttons found but layout_line_info absent, the search stops at
    // the last check and the message names that id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
