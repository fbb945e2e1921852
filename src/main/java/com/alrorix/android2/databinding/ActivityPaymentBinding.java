/*
 * Wraps the view tree of the payment screen layout and holds a typed, final reference to each
 * required child view, so callers reach views as fields instead of looking them up by id. A caller
 * either calls inflate, which builds the tree from R.layout.activity_payment and passes it to
 * bind, or calls bind directly with a tree it already has. bind looks up every view by id in a
 * fixed order and stops at the first one it cannot find. Only after every lookup succeeds does it
 * run the private constructor, so each view field of a returned instance refers to a view found in
 * that tree. The included header is wrapped in its own nested binding rather than kept as a plain
 * view.
 */
package com.alrorix.android2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alrorix.android2.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

/**
 * Instances never change: all fields are final and set once in the constructor, and no method here
 * reassigns them after bind returns.
 */
public final class ActivityPaymentBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which the ViewBinding interface requires; it is
   * the same view that bind received, cast to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnAddGuest;

  @NonNull
  public final MaterialButton btnDeleteTimeBilling;

  @NonNull
  public final MaterialButton btnStartTimeBilling;

  @NonNull
  public final MaterialButton completeButton;

  @NonNull
  public final TextView customerPaidText;

  @NonNull
  public final TextView discountText;

  @NonNull
  public final RecyclerView itemsRecycler;

  @NonNull
  public final TextView itemsSummaryLabel;

  @NonNull
  public final TextView orderCodeSmallText;

  @NonNull
  public final LinearLayout paymentBody;

  @NonNull
  public final LinearLayout paymentMethodsContainer;

  @NonNull
  public final LinearLayout paymentSubBar;

  @NonNull
  public final MaterialButton printTempButton;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView remainingText;

  @NonNull
  public final MaterialButton stopTimeBillingButton;

  @NonNull
  public final TextView subtotalText;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final TextView taxIncludedText;

  @NonNull
  public final TextView timeBillingAmount;

  @NonNull
  public final TextView timeBillingFirstBlockLabel;

  @NonNull
  public final TextView timeBillingFirstBlockPrice;

  @NonNull
  public final LinearLayout timeBillingGuestsList;

  @NonNull
  public final MaterialCardView timeBillingGuestsRow;

  @NonNull
  public final TextView timeBillingGuestsTotalLabel;

  @NonNull
  public final TextView timeBillingLabel;

  @NonNull
  public final MaterialCardView timeBillingRow;

  @NonNull
  public final TextView timeBillingSecondBlockLabel;

  @NonNull
  public final TextView timeBillingSecondBlockPrice;

  @NonNull
  public final TextView timeBillingStartTime;

  @NonNull
  public final TextView timeBillingThirdBlockLabel;

  @NonNull
  public final TextView timeBillingThirdBlockPrice;

  @NonNull
  public final TextView totalText;

  /**
   * Not a view but the nested binding built from the view with id unifiedHeader, so header widgets
   * are reached through this object's own fields.
   */
  @NonNull
  public final IncludeHeaderOrderPaymentBinding unifiedHeader;

  /**
   * Private, so instances come only from bind, which passes each argument only after its lookup
   * returned non-null; the constructor does no checks of its own and just stores the 35
   * references.
   */
  private ActivityPaymentBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnAddGuest, @NonNull MaterialButton btnDeleteTimeBilling,
      @NonNull MaterialButton btnStartTimeBilling, @NonNull MaterialButton completeButton,
      @NonNull TextView customerPaidText, @NonNull TextView discountText,
      @NonNull RecyclerView itemsRecycler, @NonNull TextView itemsSummaryLabel,
      @NonNull TextView orderCodeSmallText, @NonNull LinearLayout paymentBody,
      @NonNull LinearLayout paymentMethodsContainer, @NonNull LinearLayout paymentSubBar,
      @NonNull MaterialButton printTempButton, @NonNull ProgressBar progressBar,
      @NonNull TextView remainingText, @NonNull MaterialButton stopTimeBillingButton,
      @NonNull TextView subtotalText, @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull TextView taxIncludedText, @NonNull TextView timeBillingAmount,
      @NonNull TextView timeBillingFirstBlockLabel, @NonNull TextView timeBillingFirstBlockPrice,
      @NonNull LinearLayout timeBillingGuestsList, @NonNull MaterialCardView timeBillingGuestsRow,
      @NonNull TextView timeBillingGuestsTotalLabel, @NonNull TextView timeBillingLabel,
      @NonNull MaterialCardView timeBillingRow, @NonNull TextView timeBillingSecondBlockLabel,
      @NonNull TextView timeBillingSecondBlockPrice, @NonNull TextView timeBillingStartTime,
      @NonNull TextView timeBillingThirdBlockLabel, @NonNull TextView timeBillingThirdBlockPrice,
      @NonNull TextView totalText, @NonNull IncludeHeaderOrderPaymentBinding unifiedHeader) {
    this.rootView = rootView;
    this.btnAddGuest = btnAddGuest;
    this.btnDeleteTimeBilling = btnDeleteTimeBilling;
    this.btnStartTimeBilling = btnStartTimeBilling;
    this.completeButton = completeButton;
    this.customerPaidText = customerPaidText;
    this.discountText = discountText;
    this.itemsRecycler = itemsRecycler;
    this.itemsSummaryLabel = itemsSummaryLabel;
    this.orderCodeSmallText = orderCodeSmallText;
    this.paymentBody = paymentBody;
    this.paymentMethodsContainer = paymentMethodsContainer;
    this.paymentSubBar = paymentSubBar;
    this.printTempButton = printTempButton;
    this.progressBar = progressBar;
    this.remainingText = remainingText;
    this.stopTimeBillingButton = stopTimeBillingButton;
    this.subtotalText = subtotalText;
    this.swipeRefresh = swipeRefresh;
    this.taxIncludedText = taxIncludedText;
    this.timeBillingAmount = timeBillingAmount;
    this.timeBillingFirstBlockLabel = timeBillingFirstBlockLabel;
    this.timeBillingFirstBlockPrice = timeBillingFirstBlockPrice;
    this.timeBillingGuestsList = timeBillingGuestsList;
    this.timeBillingGuestsRow = timeBillingGuestsRow;
    this.timeBillingGuestsTotalLabel = timeBillingGuestsTotalLabel;
    this.timeBillingLabel = timeBillingLabel;
    this.timeBillingRow = timeBillingRow;
    this.timeBillingSecondBlockLabel = timeBillingSecondBlockLabel;
    this.timeBillingSecondBlockPrice = timeBillingSecondBlockPrice;
    this.timeBillingStartTime = timeBillingStartTime;
    this.timeBillingThirdBlockLabel = timeBillingThirdBlockLabel;
    this.timeBillingThirdBlockPrice = timeBillingThirdBlockPrice;
    this.totalText = totalText;
    this.unifiedHeader = unifiedHeader;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the outermost view of the bound tree, typed as LinearLayout because bind casts the
    // root to that type.
    return rootView;
  }

  @NonNull
  public static ActivityPaymentBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand with no parent, so LayoutInflater has no parent from which to build layout
    // parameters for the root of the layout.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPaymentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent but false lets LayoutInflater build the root's layout parameters from the
    // parent without attaching; attaching is done separately so the returned root is the inflated
    // view rather than the parent.
    View root = inflater.inflate(R.layout.activity_payment, parent, false);
    // When attachToParent is true, parent must not be null, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind does every lookup after the attach, so a missing view throws here even though the root
    // may already have been added to parent.
    return bind(root);
  }

  /**
   * Builds the binding from an existing tree by searching the descendants of rootView for each
   * required id. If any search returns null, control breaks out of the labeled block and a
   * NullPointerException naming that id is thrown, so a partly filled binding is never returned.
   */
  @NonNull
  public static ActivityPaymentBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block lets each failed lookup jump straight to the error path after it; success
    // never reaches that path because the block ends in a return.
    missingId: {
      // id is reassigned before each lookup so that on a break it still holds the id that failed.
      // For example, if btnAddGuest and btnDeleteTimeBilling are found but btnStartTimeBilling is
      // not, the third break leaves id equal to R.id.btnStartTimeBilling and the message names
      // that view.
      id = R.id.btnAddGuest;
      // The result type is inferred from the variable, so a view with this id but of another class
      // fails with ClassCastException here instead of yielding null.
      MaterialButton btnAddGuest = ViewBindings.findChildViewById(rootView, id);
      if (btnAddGuest == null) {
        break missingId;
      }

      // Lookups run in the order written, so when several views are missing only the first in this
      // order is reported.
      id = R.id.btnDeleteTimeBilling;
      MaterialButton btnDeleteTimeBilling = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteTimeBilling == null) {
        break missingId;
      }

      id = R.id.btnStartTimeBilling;
      MaterialButton btnStartTimeBilling = ViewBindings.findChildViewById(rootView, id);
      if (btnStartTimeBilling == null) {
        break missingId;
      }

      id = R.id.completeButton;
      MaterialButton completeButton = ViewBindings.findChildViewById(rootView, id);
      if (completeButton == null) {
        break missingId;
      }

      id = R.id.customerPaidText;
      TextView customerPaidText = ViewBindings.findChildViewById(rootView, id);
      if (customerPaidText == null) {
        break missingId;
      }

      id = R.id.discountText;
      TextView discountText = ViewBindings.findChildViewById(rootView, id);
      if (discountText == null) {
        break missingId;
      }

      id = R.id.itemsRecycler;
      RecyclerView itemsRecycler = ViewBindings.findChildViewById(rootView, id);
      if (itemsRecycler == null) {
        break missingId;
      }

      id = R.id.itemsSummaryLabel;
      TextView itemsSummaryLabel = ViewBindings.findChildViewById(rootView, id);
      if (itemsSummaryLabel == null) {
        break missingId;
      }

      id = R.id.orderCodeSmallText;
      TextView orderCodeSmallText = ViewBindings.findChildViewById(rootView, id);
      if (orderCodeSmallText == null) {
        break missingId;
      }

      id = R.id.paymentBody;
      LinearLayout paymentBody = ViewBindings.findChildViewById(rootView, id);
      if (paymentBody == null) {
        break missingId;
      }

      id = R.id.paymentMethodsContainer;
      LinearLayout paymentMethodsContainer = ViewBindings.findChildViewById(rootView, id);
      if (paymentMethodsContainer == null) {
        break missingId;
      }

      id = R.id.paymentSubBar;
      LinearLayout paymentSubBar = ViewBindings.findChildViewById(rootView, id);
      if (paymentSubBar == null) {
        break missingId;
      }

      id = R.id.printTempButton;
      MaterialButton printTempButton = ViewBindings.findChildViewById(rootView, id);
      if (printTempButton == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.remainingText;
      TextView remainingText = ViewBindings.findChildViewById(rootView, id);
      if (remainingText == null) {
        break missingId;
      }

      id = R.id.stopTimeBillingButton;
      MaterialButton stopTimeBillingButton = ViewBindings.findChildViewById(rootView, id);
      if (stopTimeBillingButton == null) {
        break missingId;
      }

      id = R.id.subtotalText;
      TextView subtotalText = ViewBindings.findChildViewById(rootView, id);
      if (subtotalText == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.taxIncludedText;
      TextView taxIncludedText = ViewBindings.findChildViewById(rootView, id);
      if (taxIncludedText == null) {
        break missingId;
      }

      id = R.id.timeBillingAmount;
      TextView timeBillingAmount = ViewBindings.findChildViewById(rootView, id);
      if (timeBillingAmount == null) {
        break missingId;
      }

      id = R.id.timeBillingFirstBlockLabel;
      TextView timeBillingFirstBlockLabel = ViewBindings.findChildViewById(rootView, id);
      if (timeBillingFirstBlockLabel == null) {
        break missingId;
      }

      id = R.id.timeBillingFirstBlockPrice;
      TextView timeBillingFirstBlockPrice = ViewBindings.findChildViewById(rootView, id);
      if (timeBillingFirstBlockPrice == null) {
        break missingId;
      }

      id = R.id.timeBillingGuestsList;
      LinearLayout timeBillingGuestsList = ViewBindings.findChildViewById(rootView, id);
      if (timeBillingGuestsList == null) {
        break missingId;
      }

      id = R.id.timeBillingGuestsRow;
      MaterialCardView timeBillingGuestsRow = ViewBindings.findChildViewById(rootView, id);
      if (timeBillingGuestsRow == null) {
        break missingId;
      }

      id = R.id.timeBillingGuestsTotalLabel;
      TextView timeBillingGuestsTotalLabel = ViewBindings.findChildViewById(rootView, id);
      if (timeBillingGuestsTotalLabel == null) {
        break missingId;
      }

      id = R.id.timeBillingLabel;
      TextView timeBillingLabel = ViewBindings.findChildViewById(rootView, id);
      if (timeBillingLabel == null) {
        break missingId;
      }

      id = R.id.timeBillingRow;
      MaterialCardView timeBillingRow = ViewBindings.findChildViewById(rootView, id);
      if (timeBillingRow == null) {
        break missingId;
      }

      id = R.id.timeBillingSecondBlockLabel;
      TextView timeBillingSecondBlockLabel = ViewBindings.findChildViewById(rootView, id);
      if (timeBillingSecondBlockLabel == null) {
        break missingId;
      }

      id = R.id.timeBillingSecondBlockPrice;
      TextView timeBillingSecondBlockPrice = ViewBindings.findChildViewById(rootView, id);
      if (timeBillingSecondBlockPrice == null) {
        break missingId;
      }

      id = R.id.timeBillingStartTime;
      TextView timeBillingStartTime = ViewBindings.findChildViewById(rootView, id);
      if (timeBillingStartTime == null) {
        break missingId;
      }

      id = R.id.timeBillingThirdBlockLabel;
      TextView timeBillingThirdBlockLabel = ViewBindings.findChildViewById(rootView, id);
      if (timeBillingThirdBlockLabel == null) {
        break missingId;
      }

      id = R.id.timeBillingThirdBlockPrice;
      TextView timeBillingThirdBlockPrice = ViewBindings.findChildViewById(rootView, id);
      if (timeBillingThirdBlockPrice == null) {
        break missingId;
      }

      id = R.id.totalText;
      TextView totalText = ViewBindings.findChildViewById(rootView, id);
      if (totalText == null) {
        break missingId;
      }

      id = R.id.unifiedHeader;
      // The header root is looked up as a plain View, because its inner views are bound by the
      // nested binding class rather than here.
      View unifiedHeader = ViewBindings.findChildViewById(rootView, id);
      if (unifiedHeader == null) {
        break missingId;
      }
      // If the nested bind throws, that exception passes straight out of this method; the labeled
      // block only routes nulls found by the lookups above.
      IncludeHeaderOrderPaymentBinding unifiedHeaderBinding = IncludeHeaderOrderPaymentBinding.bind(unifiedHeader);

      // The root is cast only here, after all lookups succeed, so a root of another type fails
      // with ClassCastException rather than with the missing-id error.
      return new ActivityPaymentBinding((LinearLayout) rootView, btnAddGuest, btnDeleteTimeBilling,
          btnStartTimeBilling, completeButton, customerPaidText, discountText, itemsRecycler,
          itemsSummaryLabel, orderCodeSmallText, paymentBody, paymentMethodsContainer, paymentSubBar,
          printTempButton, progressBar, remainingText, stopTimeBillingButton, subtotalText,
          swipeRefresh, taxIncludedText, timeBillingAmount, timeBillingFirstBlockLabel,
          timeBillingFirstBlockPrice, timeBillingGuestsList, timeBillingGuestsRow,
          timeBillingGuestsTotalLabel, timeBillingLabel, timeBillingRow, timeBillingSecondBlockLabel,
          timeBillingSecondBlockPrice, timeBillingStartTime, timeBillingThirdBlockLabel,
          timeBillingThirdBlockPrice, totalText, unifiedHeaderBinding);
    }
    // getResourceName gives the full name of the failed id in package:type/entry form; it throws
    // Resources.NotFoundException if these resources cannot resolve the id.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing required view surfaces as NullPointerException, with the resource name appended to
    // the fixed message prefix.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
