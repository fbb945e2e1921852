/*
 * Binds the panel_printer_restaurant layout: a LinearLayout holding a title text, a list view and
 * a confirm button. bind looks up each of the three children by id. It returns a binding holding
 * them next to the root, or throws with the resource name of the first missing id. No adapter,
 * listener or data is attached to the list or the button here.
 */
package com.alrorix.android2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alrorix.android2.R;

/**
 * Inflated view of the restaurant selection.
 */
public final class PanelPrinterRestaurantBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnConfirm;

  @NonNull
  public final ListView restaurantListView;

  @NonNull
  public final TextView tvTitle;

  private PanelPrinterRestaurantBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnConfirm, @NonNull ListView restaurantListView,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnConfirm = btnConfirm;
    this.restaurantListView = restaurantListView;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PanelPrinterRestaurantBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so the root keeps no layout parameters from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PanelPrinterRestaurantBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout parameters only. The panel is attached below only when
    // attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.panel_printer_restaurant, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PanelPrinterRestaurantBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported.
    int id;
    missingId: {
      // Order is button, list, title. A panel lacking both the list and the title reports
      // restaurantListView, because that lookup fails first.
      id = R.id.btnConfirm;
      Button btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.restaurantListView;
      ListView restaurantListView = ViewBindings.findChildViewById(rootView, id);
      if (restaurantListView == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all three lookups succeed.
      return new PanelPrinterRestaurantBinding((LinearLayout) rootView, btnConfirm,
          restaurantListView, tvTitle);
    }
    // id holds the id whose lookup returned null, and getResourceName turns it into a readable
    // resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
