/*
 * Binds the activity_order layout: a LinearLayout root with menu and cart panels, two
 * RecyclerViews, category and sub-category chip groups, a swipe-to-refresh container and action
 * buttons. It also has an included header that gets its own nested binding. inflate creates the
 * layout and calls bind, which resolves thirteen child views by ID in a fixed order. Once all are
 * found, bind wraps the header in its nested binding and stores everything in final public fields.
 * A missing view stops the lookup and becomes an exception naming its ID. Callers reach the
 * header's views through the unifiedHeader object rather than through flat fields on this class.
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alrorix.android2.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;

public final class ActivityOrderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnStartTimeBilling;

  @NonNull
  public final LinearLayout cartPanel;

  @NonNull
  public final RecyclerView cartRecycler;

  @NonNull
  public final TextView cartTotalText;

  @NonNull
  public final ChipGroup categoryChips;

  @NonNull
  public final LinearLayout menuPanel;

  @NonNull
  public final RecyclerView menuRecycler;

  @NonNull
  public final LinearLayout orderBody;

  @NonNull
  public final LinearLayout orderSubBar;

  @NonNull
  public final ChipGroup subCategoryChips;

  @NonNull
  public final MaterialButton submitOrderButton;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  /**
   * Unlike the other fields, this holds a binding object rather than a view, so the header's
   * children are reached one level down.
   */
  @NonNull
  public final IncludeHeaderOrderPaymentBinding unifiedHeader;

  private ActivityOrderBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnStartTimeBilling, @NonNull LinearLayout cartPanel,
      @NonNull RecyclerView cartRecycler, @NonNull TextView cartTotalText,
      @NonNull ChipGroup categoryChips, @NonNull LinearLayout menuPanel,
      @NonNull RecyclerView menuRecycler, @NonNull LinearLayout orderBody,
      @NonNull LinearLayout orderSubBar, @NonNull ChipGroup subCategoryChips,
      @NonNull MaterialButton submitOrderButton, @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull IncludeHeaderOrderPaymentBinding unifiedHeader) {
    this.rootView = rootView;
    this.btnStartTimeBilling = btnStartTimeBilling;
    this.cartPanel = cartPanel;
    this.cartRecycler = cartRecycler;
    this.cartTotalText = cartTotalText;
    this.categoryChips = categoryChips;
    this.menuPanel = menuPanel;
    this.menuRecycler = menuRecycler;
    this.orderBody = orderBody;
    this.orderSubBar = orderSubBar;
    this.subCategoryChips = subCategoryChips;
    this.submitOrderButton = submitOrderButton;
    this.swipeRefresh = swipeRefresh;
    this.unifiedHeader = unifiedHeader;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOrderBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent to supply layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOrderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With false, the inflater returns the layout root itself, which is what bind expects. parent
    // only shapes the layout params here.
    View root = inflater.inflate(R.layout.activity_order, parent, false);
    if (attachToParent) {
      // Attachment comes before bind, so the root stays added to parent even when a lookup below
      // fails.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOrderBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one is reported below.
    int id;
    // Checks run top to bottom, and the first null wins. If cartPanel and menuPanel were both
    // missing, the exception would name cartPanel because it is checked earlier.
    missingId: {
      id = R.id.btnStartTimeBilling;
      MaterialButton btnStartTimeBilling = ViewBindings.findChildViewById(rootView, id);
      if (btnStartTimeBilling == null) {
        break missingId;
      }

      id = R.id.cartPanel;
      LinearLayout cartPanel = ViewBindings.findChildViewById(rootView, id);
      if (cartPanel == null) {
        break missingId;
      }

      id = R.id.cartRecycler;
      RecyclerView cartRecycler = ViewBindings.findChildViewById(rootView, id);
      if (cartRecycler == null) {
        break missingId;
      }

      id = R.id.cartTotalText;
      TextView cartTotalText = ViewBindings.findChildViewById(rootView, id);
      if (cartTotalText == null) {
        break missingId;
      }

      id = R.id.categoryChips;
      ChipGroup categoryChips = ViewBindings.findChildViewById(rootView, id);
      if (categoryChips == null) {
        break missingId;
      }

      id = R.id.menuPanel;
      LinearLayout menuPanel = ViewBindings.findChildViewById(rootView, id);
      if (menuPanel == null) {
        break missingId;
      }

      id = R.id.menuRecycler;
      RecyclerView menuRecycler = ViewBindings.findChildViewById(rootView, id);
      if (menuRecycler == null) {
        break missingId;
      }

      id = R.id.orderBody;
      LinearLayout orderBody = ViewBindings.findChildViewById(rootView, id);
      if (orderBody == null) {
        break missingId;
      }

      id = R.id.orderSubBar;
      LinearLayout orderSubBar = ViewBindings.findChildViewById(rootView, id);
      if (orderSubBar == null) {
        break missingId;
      }

      id = R.id.subCategoryChips;
      ChipGroup subCategoryChips = ViewBindings.findChildViewById(rootView, id);
      if (subCategoryChips == null) {
        break missingId;
      }

      id = R.id.submitOrderButton;
      MaterialButton submitOrderButton = ViewBindings.findChildViewById(rootView, id);
      if (submitOrderButton == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.unifiedHeader;
      // The header is looked up as a plain View because it is then handed to its own binding class
      // rather than stored directly.
      View unifiedHeader = ViewBindings.findChildViewById(rootView, id);
      if (unifiedHeader == null) {
        break missingId;
      }
      // Runs only after the header view itself was found. Anything thrown from inside this call is
      // not caught here, so it bypasses the missingId report below.
      IncludeHeaderOrderPaymentBinding binding_unifiedHeader = IncludeHeaderOrderPaymentBinding.bind(unifiedHeader);

      // Reached only when all thirteen lookups succeed and the header binding is built. The cast
      // requires the root to be a LinearLayout.
      return new ActivityOrderBinding((LinearLayout) rootView, btnStartTimeBilling, cartPanel,
          cartRecycler, cartTotalText, categoryChips, menuPanel, menuRecycler, orderBody,
          orderSubBar, subCategoryChips, submitOrderButton, swipeRefresh, binding_unifiedHeader);
    }
    // id holds whichever lookup broke out of the block, and it is converted to its resource name
    // for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
