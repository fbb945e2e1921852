/*
 * Gives the shift screen typed access to seventeen required views: three MaterialButtons, an
 * orders RecyclerView, a ProgressBar, a LinearLayout row, a MaterialToolbar and ten TextViews.
 * inflate creates R.layout.activity_shift and passes its root to bind, which looks up every id in
 * field order and builds the binding only if none is missing. A failed lookup throws a
 * NullPointerException naming the first absent id. As a result, a layout edit that drops or
 * renames one of these views fails here, when the screen is bound, not later when the field is
 * used.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alrorix.android2.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

public final class ActivityShiftBinding implements ViewBinding {
  /**
   * The view handed to bind, cast to LinearLayout; getRoot returns this exact instance, so the
   * binding and the displayed hierarchy share the same objects.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnCloseShift;

  @NonNull
  public final MaterialButton btnOpenShift;

  @NonNull
  public final MaterialButton btnShiftHistory;

  @NonNull
  public final RecyclerView ordersRecycler;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final LinearLayout shiftCardsRow;

  @NonNull
  public final TextView statusLabel;

  @NonNull
  public final TextView textOrdersEmpty;

  @NonNull
  public final TextView textPaidCount;

  @NonNull
  public final TextView textRevenueByPayment;

  @NonNull
  public final TextView textShiftStartedAt;

  @NonNull
  public final TextView textShiftStartedBy;

  @NonNull
  public final TextView textShiftStartingCash;

  @NonNull
  public final TextView textTotalCustomers;

  @NonNull
  public final TextView textTotalItems;

  @NonNull
  public final TextView textTotalRevenue;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * The constructor is private, so instances come only from bind, which passes an argument here
   * only after checking that it is non-null.
   */
  private ActivityShiftBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnCloseShift, @NonNull MaterialButton btnOpenShift,
      @NonNull MaterialButton btnShiftHistory, @NonNull RecyclerView ordersRecycler,
      @NonNull ProgressBar progressBar, @NonNull LinearLayout shiftCardsRow,
      @NonNull TextView statusLabel, @NonNull TextView textOrdersEmpty,
      @NonNull TextView textPaidCount, @NonNull TextView textRevenueByPayment,
      @NonNull TextView textShiftStartedAt, @NonNull TextView textShiftStartedBy,
      @NonNull TextView textShiftStartingCash, @NonNull TextView textTotalCustomers,
      @NonNull TextView textTotalItems, @NonNull TextView textTotalRevenue,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.btnCloseShift = btnCloseShift;
    this.btnOpenShift = btnOpenShift;
    this.btnShiftHistory = btnShiftHistory;
    this.ordersRecycler = ordersRecycler;
    this.progressBar = progressBar;
    this.shiftCardsRow = shiftCardsRow;
    this.statusLabel = statusLabel;
    this.textOrdersEmpty = textOrdersEmpty;
    this.textPaidCount = textPaidCount;
    this.textRevenueByPayment = textRevenueByPayment;
    this.textShiftStartedAt = textShiftStartedAt;
    this.textShiftStartedBy = textShiftStartedBy;
    this.textShiftStartingCash = textShiftStartingCash;
    this.textTotalCustomers = textTotalCustomers;
    this.textTotalItems = textTotalItems;
    this.textTotalRevenue = textTotalRevenue;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityShiftBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds the layout without a parent and without attaching it; the caller is responsible for
    // placing getRoot() somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityShiftBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the parent only supplies layout parameters; attachment happens
    // through the addView below, which needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_shift, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityShiftBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its id before searching, so when a break leaves this block, id identifies
    // the failed lookup; with btnOpenShift missing, for example, btnCloseShift is found, id
    // becomes R.id.btnOpenShift, the search returns null, and the message below names btnOpenShift
    // while the remaining fifteen lookups are skipped.
    missingId: {
      id = R.id.btnCloseShift;
      // findChildViewById infers its return type from the variable, so a view with this id that is
      // not a MaterialButton throws ClassCastException here rather than producing the missing-view
      // message.
      MaterialButton btnCloseShift = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseShift == null) {
        break missingId;
      }

      id = R.id.btnOpenShift;
      MaterialButton btnOpenShift = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenShift == null) {
        break missingId;
      }

      id = R.id.btnShiftHistory;
      MaterialButton btnShiftHistory = ViewBindings.findChildViewById(rootView, id);
      if (btnShiftHistory == null) {
        break missingId;
      }

      id = R.id.ordersRecycler;
      RecyclerView ordersRecycler = ViewBindings.findChildViewById(rootView, id);
      if (ordersRecycler == null) {
        break missingId;
      }

      // R.id values are shared across the whole app, and other layouts also use R.id.progressBar;
      // the search covers only rootView's descendants, so only a match inside this tree counts,
      // and if several views here share the id, the first one found is used.
      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.shiftCardsRow;
      LinearLayout shiftCardsRow = ViewBindings.findChildViewById(rootView, id);
      if (shiftCardsRow == null) {
        break missingId;
      }

      id = R.id.statusLabel;
      TextView statusLabel = ViewBindings.findChildViewById(rootView, id);
      if (statusLabel == null) {
        break missingId;
      }

      id = R.id.textOrdersEmpty;
      TextView textOrdersEmpty = ViewBindings.findChildViewById(rootView, id);
      if (textOrdersEmpty == null) {
        break missingId;
      }

      id = R.id.textPaidCount;
      TextView textPaidCount = ViewBindings.findChildViewById(rootView, id);
      if (textPaidCount == null) {
        break missingId;
      }

      id = R.id.textRevenueByPayment;
      TextView textRevenueByPayment = ViewBindings.findChildViewById(rootView, id);
      if (textRevenueByPayment == null) {
        break missingId;
      }

      id = R.id.textShiftStartedAt;
      TextView textShiftStartedAt = ViewBindings.findChildViewById(rootView, id);
      if (textShiftStartedAt == null) {
        break missingId;
      }

      id = R.id.textShiftStartedBy;
      TextView textShiftStartedBy = ViewBindings.findChildViewById(rootView, id);
      if (textShiftStartedBy == null) {
        break missingId;
      }

      id = R.id.textShiftStartingCash;
      TextView textShiftStartingCash = ViewBindings.findChildViewById(rootView, id);
      if (textShiftStartingCash == null) {
        break missingId;
      }

      id = R.id.textTotalCustomers;
      TextView textTotalCustomers = ViewBindings.findChildViewById(rootView, id);
      if (textTotalCustomers == null) {
        break missingId;
      }

      id = R.id.textTotalItems;
      TextView textTotalItems = ViewBindings.findChildViewById(rootView, id);
      if (textTotalItems == null) {
        break missingId;
      }

      id = R.id.textTotalRevenue;
      TextView textTotalRevenue = ViewBindings.findChildViewById(rootView, id);
      if (textTotalRevenue == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The arguments follow the constructor's parameter order; any reordering must be mirrored
      // there, since several adjacent parameters are all TextViews and a swap would still compile.
      // The cast throws ClassCastException if the layout's top-level element is not a
      // LinearLayout.
      return new ActivityShiftBinding((LinearLayout) rootView, btnCloseShift, btnOpenShift,
          btnShiftHistory, ordersRecycler, progressBar, shiftCardsRow, statusLabel,
          textOrdersEmpty, textPaidCount, textRevenueByPayment, textShiftStartedAt,
          textShiftStartedBy, textShiftStartingCash, textTotalCustomers, textTotalItems,
          textTotalRevenue, toolbar);
    }
    // A missing toolbar, for example, produces "Missing required view with ID:
    // com.alrorix.android2:id/toolbar", thrown as a NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
