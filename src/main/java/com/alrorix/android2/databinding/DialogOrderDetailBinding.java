/*
 * Binds the dialog_order_detail layout, whose NestedScrollView root holds a title, four buttons, a
 * LinearLayout and a ScrollView. inflate creates the tree and passes its root to bind. bind
 * resolves the seven children in order and constructs the binding only once all are found;
 * otherwise it throws a NullPointerException that names the first missing one.
 */
package com.alrorix.android2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alrorix.android2.R;
import com.google.android.material.button.MaterialButton;

public final class DialogOrderDetailBinding implements ViewBinding {
  /**
   * Typed as NestedScrollView, so getRoot hands callers the scroll container without a cast.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton btnClose;

  @NonNull
  public final MaterialButton btnPrintInvoice;

  @NonNull
  public final MaterialButton btnPrintKitchen;

  @NonNull
  public final MaterialButton btnPrintReceipt;

  @NonNull
  public final LinearLayout tabContent;

  @NonNull
  public final ScrollView tabContentScroll;

  @NonNull
  public final TextView titleText;

  /**
   * Private; the seven child arguments arrive already null-checked by bind.
   */
  private DialogOrderDetailBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton btnClose, @NonNull MaterialButton btnPrintInvoice,
      @NonNull MaterialButton btnPrintKitchen, @NonNull MaterialButton btnPrintReceipt,
      @NonNull LinearLayout tabContent, @NonNull ScrollView tabContentScroll,
      @NonNull TextView titleText) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnPrintInvoice = btnPrintInvoice;
    this.btnPrintKitchen = btnPrintKitchen;
    this.btnPrintReceipt = btnPrintReceipt;
    this.tabContent = tabContent;
    this.tabContentScroll = tabContentScroll;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogOrderDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogOrderDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only so the root's layout params are built for it; attaching is left to
    // the next step, so the returned view stays the layout root.
    View root = inflater.inflate(R.layout.dialog_order_detail, parent, false);
    if (attachToParent) {
      // Requires a non-null parent when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogOrderDetailBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    // A failed lookup breaks here with id still naming that view, skipping the constructor and
    // landing on the throw.
    missingId: {
      id = R.id.btnClose;
      MaterialButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnPrintInvoice;
      MaterialButton btnPrintInvoice = ViewBindings.findChildViewById(rootView, id);
      if (btnPrintInvoice == null) {
        break missingId;
      }

      id = R.id.btnPrintKitchen;
      MaterialButton btnPrintKitchen = ViewBindings.findChildViewById(rootView, id);
      if (btnPrintKitchen == null) {
        break missingId;
      }

      id = R.id.btnPrintReceipt;
      MaterialButton btnPrintReceipt = ViewBindings.findChildViewById(rootView, id);
      if (btnPrintReceipt == null) {
        break missingId;
      }

      id = R.id.tabContent;
      LinearLayout tabContent = ViewBindings.findChildViewById(rootView, id);
      if (tabContent == null) {
        break missingId;
      }

      // tabContentScroll is a plain ScrollView, a different type from the NestedScrollView root,
      // and like the others it is found by searching below the root.
      id = R.id.tabContentScroll;
      ScrollView tabContentScroll = ViewBindings.findChildViewById(rootView, id);
      if (tabContentScroll == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // A root that is not a NestedScrollView fails this cast with ClassCastException rather than
      // the missing-view message.
      return new DialogOrderDetailBinding((NestedScrollView) rootView, btnClose, btnPrintInvoice,
          btnPrintKitchen, btnPrintReceipt, tabContent, tabContentScroll, titleText);
    }
    // If both btnPrintKitchen and titleText are absent, id still holds R.id.btnPrintKitchen here,
    // because that lookup came first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
