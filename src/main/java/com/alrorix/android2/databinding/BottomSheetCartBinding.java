/*
 * Binds the cart bottom-sheet layout's list, total text and submit button to typed fields. inflate
 * builds R.layout.bottom_sheet_cart and passes its root to bind, or a caller can bind an already
 * inflated view. bind checks the three ids in field order and throws a NullPointerException naming
 * the first one it cannot find.
 */
package com.alrorix.android2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alrorix.android2.R;
import com.google.android.material.button.MaterialButton;

public final class BottomSheetCartBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView sheetCartRecycler;

  @NonNull
  public final TextView sheetCartTotal;

  @NonNull
  public final MaterialButton sheetSubmitButton;

  /**
   * The constructor is private, so every instance comes from bind, after all three lookups have
   * succeeded.
   */
  private BottomSheetCartBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView sheetCartRecycler, @NonNull TextView sheetCartTotal,
      @NonNull MaterialButton sheetSubmitButton) {
    this.rootView = rootView;
    this.sheetCartRecycler = sheetCartRecycler;
    this.sheetCartTotal = sheetCartTotal;
    this.sheetSubmitButton = sheetSubmitButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetCartBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetCartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, supplies layout parameters only; attaching happens through addView
    // below, which requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.bottom_sheet_cart, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetCartBinding bind(@NonNull View rootView) {
    int id;
    // If sheetCartTotal is missing, for example, id holds R.id.sheetCartTotal when the break
    // happens, the submit button is never searched, and the exception names sheetCartTotal.
    missingId: {
      id = R.id.sheetCartRecycler;
      RecyclerView sheetCartRecycler = ViewBindings.findChildViewById(rootView, id);
      if (sheetCartRecycler == null) {
        break missingId;
      }

      id = R.id.sheetCartTotal;
      TextView sheetCartTotal = ViewBindings.findChildViewById(rootView, id);
      if (sheetCartTotal == null) {
        break missingId;
      }

      id = R.id.sheetSubmitButton;
      MaterialButton sheetSubmitButton = ViewBindings.findChildViewById(rootView, id);
      if (sheetSubmitButton == null) {
        break missingId;
      }

      // The cast requires the sheet layout's top-level element to be a LinearLayout; getRoot
      // returns that same instance.
      return new BottomSheetCartBinding((LinearLayout) rootView, sheetCartRecycler, sheetCartTotal,
          sheetSubmitButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
