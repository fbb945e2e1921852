/*
 * Binds the dialog_payment_success layout: three buttons and three text views below a FrameLayout
 * root. inflate creates the view tree and calls bind, which finds each child in turn and returns a
 * binding only if all six exist. The first absent one stops it with a NullPointerException naming
 * its resource.
 */
package com.alrorix.android2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alrorix.android2.R;
import com.google.android.material.button.MaterialButton;

public final class DialogPaymentSuccessBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnDone;

  @NonNull
  public final MaterialButton btnPrintBill;

  @NonNull
  public final MaterialButton btnPrintReceipt;

  @NonNull
  public final TextView successChange;

  @NonNull
  public final TextView successPaid;

  @NonNull
  public final TextView successTotal;

  /**
   * Private, so instances come only from bind, after all six lookups succeed.
   */
  private DialogPaymentSuccessBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton btnDone, @NonNull MaterialButton btnPrintBill,
      @NonNull MaterialButton btnPrintReceipt, @NonNull TextView successChange,
      @NonNull TextView successPaid, @NonNull TextView successTotal) {
    this.rootView = rootView;
    this.btnDone = btnDone;
    this.btnPrintBill = btnPrintBill;
    this.btnPrintReceipt = btnPrintReceipt;
    this.successChange = successChange;
    this.successPaid = successPaid;
    this.successTotal = successTotal;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPaymentSuccessBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attach, so the root comes back detached and its XML layout params are not
    // applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPaymentSuccessBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so this returns the layout's own root; the addView below does the
    // attaching when asked.
    View root = inflater.inflate(R.layout.dialog_payment_success, parent, false);
    if (attachToParent) {
      // parent must be non-null on this path.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPaymentSuccessBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    // On a break, id names the view that was not found; the return inside the block is the only
    // successful exit.
    missingId: {
      id = R.id.btnDone;
      MaterialButton btnDone = ViewBindings.findChildViewById(rootView, id);
      if (btnDone == null) {
        break missingId;
      }

      id = R.id.btnPrintBill;
      MaterialButton btnPrintBill = ViewBindings.findChildViewById(rootView, id);
      if (btnPrintBill == null) {
        break missingId;
      }

      id = R.id.btnPrintReceipt;
      MaterialButton btnPrintReceipt = ViewBindings.findChildViewById(rootView, id);
      if (btnPrintReceipt == null) {
        break missingId;
      }

      // The text views are looked up after the three buttons, so a missing button is reported
      // ahead of a missing text view.
      id = R.id.successChange;
      TextView successChange = ViewBindings.findChildViewById(rootView, id);
      if (successChange == null) {
        break missingId;
      }

      id = R.id.successPaid;
      TextView successPaid = ViewBindings.findChildViewById(rootView, id);
      if (successPaid == null) {
        break missingId;
      }

      id = R.id.successTotal;
      TextView successTotal = ViewBindings.findChildViewById(rootView, id);
      if (successTotal == null) {
        break missingId;
      }

      // The cast assumes a FrameLayout root and throws ClassCastException otherwise.
      return new DialogPaymentSuccessBinding((FrameLayout) rootView, btnDone, btnPrintBill,
          btnPrintReceipt, successChange, successPaid, successTotal);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
