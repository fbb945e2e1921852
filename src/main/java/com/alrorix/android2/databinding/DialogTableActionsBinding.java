/*
 * Wraps the dialog_table_actions layout and holds typed references to its two text views and six
 * buttons, so callers need no lookups of their own. An instance comes from inflate, which builds
 * the view tree and hands it to bind, or from bind called on a tree the caller already has. bind
 * finds each child by ID in a fixed order. It either returns an instance with every field set or
 * throws, so no field is ever null.
 */
package com.alrorix.android2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alrorix.android2.R;
import com.google.android.material.button.MaterialButton;

public final class DialogTableActionsBinding implements ViewBinding {
  /**
   * The root of the bound tree. getRoot hands back this same object, for the caller to use as the
   * dialog's content.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView actionSubtitle;

  @NonNull
  public final TextView actionTitle;

  @NonNull
  public final MaterialButton btnCancelOrder;

  @NonNull
  public final MaterialButton btnClean;

  @NonNull
  public final MaterialButton btnMerge;

  @NonNull
  public final MaterialButton btnPrintKitchen;

  @NonNull
  public final MaterialButton btnPrintQR;

  @NonNull
  public final MaterialButton btnTransfer;

  /**
   * Private, so instances come only from bind, which has already checked that every argument was
   * found.
   */
  private DialogTableActionsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView actionSubtitle, @NonNull TextView actionTitle,
      @NonNull MaterialButton btnCancelOrder, @NonNull MaterialButton btnClean,
      @NonNull MaterialButton btnMerge, @NonNull MaterialButton btnPrintKitchen,
      @NonNull MaterialButton btnPrintQR, @NonNull MaterialButton btnTransfer) {
    this.rootView = rootView;
    this.actionSubtitle = actionSubtitle;
    this.actionTitle = actionTitle;
    this.btnCancelOrder = btnCancelOrder;
    this.btnClean = btnClean;
    this.btnMerge = btnMerge;
    this.btnPrintKitchen = btnPrintKitchen;
    this.btnPrintQR = btnPrintQR;
    this.btnTransfer = btnTransfer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTableActionsBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the root gets no parent layout params and stays detached
    // until the caller places it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTableActionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent goes to the inflater only so the root's layout params can be built for it.
    // Attachment is always off here and done by the next step. When attachToParent is true, parent
    // must be non-null, because addView is called on it directly.
    View root = inflater.inflate(R.layout.dialog_table_actions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTableActionsBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block so its ID can be reported.
    int id;
    missingId: {
      id = R.id.actionSubtitle;
      // findChildViewById searches the descendants of rootView, not rootView itself, and returns
      // null when no view has the ID.
      TextView actionSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (actionSubtitle == null) {
        break missingId;
      }

      id = R.id.actionTitle;
      TextView actionTitle = ViewBindings.findChildViewById(rootView, id);
      if (actionTitle == null) {
        break missingId;
      }

      id = R.id.btnCancelOrder;
      MaterialButton btnCancelOrder = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelOrder == null) {
        break missingId;
      }

      id = R.id.btnClean;
      MaterialButton btnClean = ViewBindings.findChildViewById(rootView, id);
      if (btnClean == null) {
        break missingId;
      }

      id = R.id.btnMerge;
      MaterialButton btnMerge = ViewBindings.findChildViewById(rootView, id);
      if (btnMerge == null) {
        break missingId;
      }

      id = R.id.btnPrintKitchen;
      MaterialButton btnPrintKitchen = ViewBindings.findChildViewById(rootView, id);
      if (btnPrintKitchen == null) {
        break missingId;
      }

      id = R.id.btnPrintQR;
      MaterialButton btnPrintQR = ViewBindings.findChildViewById(rootView, id);
      if (btnPrintQR == null) {
        break missingId;
      }

      id = R.id.btnTransfer;
      MaterialButton btnTransfer = ViewBindings.findChildViewById(rootView, id);
      if (btnTransfer == null) {
        break missingId;
      }

      // The LinearLayout cast runs only after all eight lookups succeed, so a root of another type
      // fails here with ClassCastException rather than the missing-view message.
      return new DialogTableActionsBinding((LinearLayout) rootView, actionSubtitle, actionTitle,
          btnCancelOrder, btnClean, btnMerge, btnPrintKitchen, btnPrintQR, btnTransfer);
    }
    // Each step sets id before it searches, so id holds the lookup that failed. If btnMerge and
    // btnTransfer are both absent, the message names btnMerge, the earlier one.
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the full resource name, such as com.alrorix.android2:id/btnMerge, rather
    // than the raw integer ID.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
