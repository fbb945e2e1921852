/*
 * Wraps the include_header_unified layout: a header with a back control, a title, a tab container
 * holding dine-in and takeout tabs, and product, settings, shift and takeout buttons. inflate
 * builds the tree and passes it to bind. bind finds nine children by ID in order and takes
 * headerRoot from the root itself. It returns a complete instance, or throws naming the first
 * absent ID.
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

public final class IncludeHeaderUnifiedBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnProducts;

  @NonNull
  public final MaterialButton btnSettings;

  @NonNull
  public final MaterialButton btnShift;

  /**
   * btnTakeout and tabTakeout are separate views with separate IDs, so a listener set on one does
   * not reach the other.
   */
  @NonNull
  public final MaterialButton btnTakeout;

  @NonNull
  public final LinearLayout headerBackButton;

  /**
   * Holds the same LinearLayout as rootView.
   */
  @NonNull
  public final LinearLayout headerRoot;

  @NonNull
  public final TextView headerTitle;

  @NonNull
  public final LinearLayout tabContainer;

  @NonNull
  public final MaterialButton tabDineIn;

  @NonNull
  public final MaterialButton tabTakeout;

  private IncludeHeaderUnifiedBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnProducts, @NonNull MaterialButton btnSettings,
      @NonNull MaterialButton btnShift, @NonNull MaterialButton btnTakeout,
      @NonNull LinearLayout headerBackButton, @NonNull LinearLayout headerRoot,
      @NonNull TextView headerTitle, @NonNull LinearLayout tabContainer,
      @NonNull MaterialButton tabDineIn, @NonNull MaterialButton tabTakeout) {
    this.rootView = rootView;
    this.btnProducts = btnProducts;
    this.btnSettings = btnSettings;
    this.btnShift = btnShift;
    this.btnTakeout = btnTakeout;
    this.headerBackButton = headerBackButton;
    this.headerRoot = headerRoot;
    this.headerTitle = headerTitle;
    this.tabContainer = tabContainer;
    this.tabDineIn = tabDineIn;
    this.tabTakeout = tabTakeout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeHeaderUnifiedBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attachment: the caller adds the root to a container and supplies its layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeHeaderUnifiedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets the parent only to build layout params. addView below attaches the root
    // and needs parent to be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.include_header_unified, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeHeaderUnifiedBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block so its ID can be reported.
    int id;
    missingId: {
      id = R.id.btnProducts;
      MaterialButton btnProducts = ViewBindings.findChildViewById(rootView, id);
      if (btnProducts == null) {
        break missingId;
      }

      id = R.id.btnSettings;
      MaterialButton btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.btnShift;
      MaterialButton btnShift = ViewBindings.findChildViewById(rootView, id);
      if (btnShift == null) {
        break missingId;
      }

      id = R.id.btnTakeout;
      MaterialButton btnTakeout = ViewBindings.findChildViewById(rootView, id);
      if (btnTakeout == null) {
        break missingId;
      }

      id = R.id.headerBackButton;
      LinearLayout headerBackButton = ViewBindings.findChildViewById(rootView, id);
      if (headerBackButton == null) {
        break missingId;
      }

      // Taken from the root itself because findChildViewById searches only descendants. A root
      // that is not a LinearLayout throws ClassCastException here, before the last four lookups
      // run.
      LinearLayout headerRoot = (LinearLayout) rootView;

      id = R.id.headerTitle;
      TextView headerTitle = ViewBindings.findChildViewById(rootView, id);
      if (headerTitle == null) {
        break missingId;
      }

      id = R.id.tabContainer;
      // tabContainer is found on its own, while both tab buttons are found by searching from the
      // root, so the tab lookups do not depend on tabContainer's position in the tree.
      LinearLayout tabContainer = ViewBindings.findChildViewById(rootView, id);
      if (tabContainer == null) {
        break missingId;
      }

      id = R.id.tabDineIn;
      MaterialButton tabDineIn = ViewBindings.findChildViewById(rootView, id);
      if (tabDineIn == null) {
        break missingId;
      }

      id = R.id.tabTakeout;
      MaterialButton tabTakeout = ViewBindings.findChildViewById(rootView, id);
      if (tabTakeout == null) {
        break missingId;
      }

      // rootView and headerRoot receive the same LinearLayout.
      return new IncludeHeaderUnifiedBinding((LinearLayout) rootView, btnProducts, btnSettings,
          btnShift, btnTakeout, headerBackButton, headerRoot, headerTitle, tabContainer, tabDineIn,
          tabTakeout);
    }
    // id still holds the ID of the lookup that failed; for example, if only tabDineIn is absent,
    // the message names tabDineIn.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
