/*
 * Wraps the include_header_order_payment layout: a header with a back control, a title, order and
 * payment tabs, and buttons for products, shift and printer settings. inflate builds the tree and
 * passes it to bind. bind finds seven children by ID in order and takes headerRoot from the root
 * itself, then returns a full instance or throws with the first missing ID.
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

public final class IncludeHeaderOrderPaymentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnPrinterSettings;

  @NonNull
  public final MaterialButton btnProducts;

  @NonNull
  public final MaterialButton btnShift;

  @NonNull
  public final LinearLayout headerBackButton;

  /**
   * Refers to the same LinearLayout as rootView, not to a separate child.
   */
  @NonNull
  public final LinearLayout headerRoot;

  @NonNull
  public final TextView headerTitle;

  @NonNull
  public final MaterialButton tabOrder;

  @NonNull
  public final MaterialButton tabPayment;

  private IncludeHeaderOrderPaymentBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnPrinterSettings, @NonNull MaterialButton btnProducts,
      @NonNull MaterialButton btnShift, @NonNull LinearLayout headerBackButton,
      @NonNull LinearLayout headerRoot, @NonNull TextView headerTitle,
      @NonNull MaterialButton tabOrder, @NonNull MaterialButton tabPayment) {
    this.rootView = rootView;
    this.btnPrinterSettings = btnPrinterSettings;
    this.btnProducts = btnProducts;
    this.btnShift = btnShift;
    this.headerBackButton = headerBackButton;
    this.headerRoot = headerRoot;
    this.headerTitle = headerTitle;
    this.tabOrder = tabOrder;
    this.tabPayment = tabPayment;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeHeaderOrderPaymentBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent and false give a detached root with no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeHeaderOrderPaymentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to build layout params. Attaching happens in the next step through
    // addView, which needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.include_header_order_payment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeHeaderOrderPaymentBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block so its ID can be reported.
    int id;
    missingId: {
      id = R.id.btnPrinterSettings;
      MaterialButton btnPrinterSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnPrinterSettings == null) {
        break missingId;
      }

      id = R.id.btnProducts;
      MaterialButton btnProducts = ViewBindings.findChildViewById(rootView, id);
      if (btnProducts == null) {
        break missingId;
      }

      id = R.id.btnShift;
      MaterialButton btnShift = ViewBindings.findChildViewById(rootView, id);
      if (btnShift == null) {
        break missingId;
      }

      id = R.id.headerBackButton;
      // headerBackButton is typed as a LinearLayout, not a button, so the layout must declare that
      // ID on a LinearLayout for the assignment to succeed.
      LinearLayout headerBackButton = ViewBindings.findChildViewById(rootView, id);
      if (headerBackButton == null) {
        break missingId;
      }

      // Taken from the root itself because findChildViewById searches only descendants. This cast
      // comes before the last three lookups, so a root that is not a LinearLayout fails here with
      // ClassCastException.
      LinearLayout headerRoot = (LinearLayout) rootView;

      id = R.id.headerTitle;
      TextView headerTitle = ViewBindings.findChildViewById(rootView, id);
      if (headerTitle == null) {
        break missingId;
      }

      id = R.id.tabOrder;
      MaterialButton tabOrder = ViewBindings.findChildViewById(rootView, id);
      if (tabOrder == null) {
        break missingId;
      }

      id = R.id.tabPayment;
      MaterialButton tabPayment = ViewBindings.findChildViewById(rootView, id);
      if (tabPayment == null) {
        break missingId;
      }

      // headerRoot and rootView are passed as the same object.
      return new IncludeHeaderOrderPaymentBinding((LinearLayout) rootView, btnPrinterSettings,
          btnProducts, btnShift, headerBackButton, headerRoot, headerTitle, tabOrder, tabPayment);
    }
    // Because each step sets id before searching, id names the first view in lookup order that was
    // not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
