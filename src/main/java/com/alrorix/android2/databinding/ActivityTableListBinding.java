/*
 * Binds the table list layout: a progress bar, a list, a swipe-refresh container, a version label
 * and an included header that gets its own nested binding. inflate builds
 * R.layout.activity_table_list and hands the root to bind. bind looks up each id in field order
 * and returns a binding only after every required view has been found, otherwise it throws naming
 * the first missing id. Because the header sits between swipeRefresh and versionLabel, its nested
 * bind runs before versionLabel is checked.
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

public final class ActivityTableListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView recycler;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final IncludeHeaderUnifiedBinding unifiedHeader;

  @NonNull
  public final TextView versionLabel;

  private ActivityTableListBinding(@NonNull LinearLayout rootView,
      @NonNull ProgressBar progressBar, @NonNull RecyclerView recycler,
      @NonNull SwipeRefreshLayout swipeRefresh, @NonNull IncludeHeaderUnifiedBinding unifiedHeader,
      @NonNull TextView versionLabel) {
    this.rootView = rootView;
    this.progressBar = progressBar;
    this.recycler = recycler;
    this.swipeRefresh = swipeRefresh;
    this.unifiedHeader = unifiedHeader;
    this.versionLabel = versionLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTableListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTableListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the parent's layout parameters without attaching;
    // addView below does the attaching and requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_table_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTableListBinding bind(@NonNull View rootView) {
    int id;
    // As an example, if progressBar and recycler are found but swipeRefresh is not, id is
    // R.id.swipeRefresh at the break, and the exception names that id; the header and version
    // label are never searched.
    missingId: {
      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.recycler;
      RecyclerView recycler = ViewBindings.findChildViewById(rootView, id);
      if (recycler == null) {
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
      // Any exception thrown by IncludeHeaderUnifiedBinding.bind propagates from here before
      // versionLabel is looked up, so it surfaces first even when versionLabel is also absent.
      IncludeHeaderUnifiedBinding binding_unifiedHeader = IncludeHeaderUnifiedBinding.bind(unifiedHeader);

      id = R.id.versionLabel;
      TextView versionLabel = ViewBindings.findChildViewById(rootView, id);
      if (versionLabel == null) {
        break missingId;
      }

      // The cast requires the layout's top-level element to be a LinearLayout.
      return new ActivityTableListBinding((LinearLayout) rootView, progressBar, recycler,
          swipeRefresh, binding_unifiedHeader, versionLabel);
    }
    // Converts the failing numeric id into its resource name so the message identifies the view by
    // name instead of by integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
