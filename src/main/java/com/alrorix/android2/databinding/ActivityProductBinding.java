/*
 * Wraps the product screen's views in typed fields so callers avoid repeated lookups. A caller
 * gets an instance from inflate, which builds R.layout.activity_product and forwards the root to
 * bind, or calls bind directly on an existing view tree. bind looks up each required child by id
 * in field order, including the included header, which gets its own nested binding. It then either
 * constructs the binding or throws, naming the first id it could not find.
 */
package com.alrorix.android2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alrorix.android2.R;
import com.google.android.material.chip.ChipGroup;

public final class ActivityProductBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ChipGroup mainCategoryChips;

  @NonNull
  public final RecyclerView productRecycler;

  @NonNull
  public final ChipGroup subCategoryChips;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  /**
   * Holds the result of passing the view found under R.id.unifiedHeader to
   * IncludeHeaderUnifiedBinding.bind, so header views are reached through this nested binding.
   */
  @NonNull
  public final IncludeHeaderUnifiedBinding unifiedHeader;

  private ActivityProductBinding(@NonNull LinearLayout rootView,
      @NonNull ChipGroup mainCategoryChips, @NonNull RecyclerView productRecycler,
      @NonNull ChipGroup subCategoryChips, @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull IncludeHeaderUnifiedBinding unifiedHeader) {
    this.rootView = rootView;
    this.mainCategoryChips = mainCategoryChips;
    this.productRecycler = productRecycler;
    this.subCategoryChips = subCategoryChips;
    this.swipeRefresh = swipeRefresh;
    this.unifiedHeader = unifiedHeader;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityProductBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProductBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false lets the parent supply layout parameters while leaving
    // attachment to the explicit addView below; passing true for attachToParent requires a
    // non-null parent, because addView is called on it.
    View root = inflater.inflate(R.layout.activity_product, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityProductBinding bind(@NonNull View rootView) {
    int id;
    // Any failed lookup breaks out of this labeled block and skips the constructor; id still holds
    // the last id tried, so the exception below names exactly the absent view, and later lookups
    // are not attempted.
    missingId: {
      id = R.id.mainCategoryChips;
      // If a view with this id exists but is not a ChipGroup, this assignment throws
      // ClassCastException instead of reaching the null check.
      ChipGroup mainCategoryChips = ViewBindings.findChildViewById(rootView, id);
      if (mainCategoryChips == null) {
        break missingId;
      }

      id = R.id.productRecycler;
      RecyclerView productRecycler = ViewBindings.findChildViewById(rootView, id);
      if (productRecycler == null) {
        break missingId;
      }

      id = R.id.subCategoryChips;
      ChipGroup subCategoryChips = ViewBindings.findChildViewById(rootView, id);
      if (subCategoryChips == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.unifiedHeader;
      View unifiedHeader = ViewBindings.findChildViewById(rootView, id);
      if (unifiedHeader == null) {
        break missingId;
      }
      IncludeHeaderUnifiedBinding binding_unifiedHeader = IncludeHeaderUnifiedBinding.bind(unifiedHeader);

      // The cast requires the layout's top-level element to be a LinearLayout; getRoot later
      // returns this same instance.
      return new ActivityProductBinding((LinearLayout) rootView, mainCategoryChips, productRecycler,
          subCategoryChips, swipeRefresh, binding_unifiedHeader);
    }
    // A missing recycler, for example, gives a name like "com.alrorix.android2:id/productRecycler"
    // in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
