/*
 * Binds the item_topping_line layout, a LinearLayout row with four text views for a topping's
 * name, price, quantity and total. The inflate overloads create the row and pass it to bind. bind
 * resolves the four views by id in declaration order. It then either returns a binding with all of
 * them set or throws a NullPointerException naming the first id it could not find.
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

public final class ItemToppingLineBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView toppingName;

  @NonNull
  public final TextView toppingPrice;

  @NonNull
  public final TextView toppingQty;

  @NonNull
  public final TextView toppingTotal;

  private ItemToppingLineBinding(@NonNull LinearLayout rootView, @NonNull TextView toppingName,
      @NonNull TextView toppingPrice, @NonNull TextView toppingQty,
      @NonNull TextView toppingTotal) {
    this.rootView = rootView;
    this.toppingName = toppingName;
    this.toppingPrice = toppingPrice;
    this.toppingQty = toppingQty;
    this.toppingTotal = toppingTotal;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemToppingLineBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the row is left detached, and its root layout attributes get no container to
    // turn them into layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemToppingLineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to build layout parameters. Attachment happens afterwards, and only
    // on request, so a null parent combined with attachToParent set to true cannot work.
    View root = inflater.inflate(R.layout.item_topping_line, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemToppingLineBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported.
    int id;
    missingId: {
      // Checks run name, price, quantity, total. With a row missing both price and total, id is
      // left at toppingPrice when the block is exited, so only that view is reported.
      id = R.id.toppingName;
      TextView toppingName = ViewBindings.findChildViewById(rootView, id);
      if (toppingName == null) {
        break missingId;
      }

      id = R.id.toppingPrice;
      TextView toppingPrice = ViewBindings.findChildViewById(rootView, id);
      if (toppingPrice == null) {
        break missingId;
      }

      id = R.id.toppingQty;
      TextView toppingQty = ViewBindings.findChildViewById(rootView, id);
      if (toppingQty == null) {
        break missingId;
      }

      id = R.id.toppingTotal;
      TextView toppingTotal = ViewBindings.findChildViewById(rootView, id);
      if (toppingTotal == null) {
        break missingId;
      }

      // The root is cast only after all four lookups succeed. A row with a missing child therefore
      // reports that child before any problem with the root's type can surface.
      return new ItemToppingLineBinding((LinearLayout) rootView, toppingName, toppingPrice,
          toppingQty, toppingTotal);
    }
    // The int id is turned into its full resource name so the message identifies the missing view
    // by name rather than by number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
