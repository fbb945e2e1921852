/*
 * Binds the item_table layout: a MaterialCardView root holding an assistance overlay with its
 * text, an occupied-state section and five text views for a table. The inflate overloads build the
 * view tree and hand its root to bind. bind looks up each child by id in a fixed order and stores
 * the results in final fields. If any child is missing, bind throws instead of returning a partial
 * binding, so every public field is set once a binding exists.
 */
package com.alrorix.android2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alrorix.android2.R;
import com.google.android.material.card.MaterialCardView;

public final class ItemTableBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final FrameLayout assistanceOverlay;

  @NonNull
  public final TextView assistanceText;

  /**
   * Refers to the same object as rootView, because bind fills it by casting the root rather than
   * by a child lookup.
   */
  @NonNull
  public final MaterialCardView cardRoot;

  @NonNull
  public final LinearLayout layoutOccupied;

  @NonNull
  public final TextView tableAmount;

  @NonNull
  public final TextView tableGuests;

  @NonNull
  public final TextView tableName;

  @NonNull
  public final TextView tableStatus;

  @NonNull
  public final TextView tableTime;

  private ItemTableBinding(@NonNull MaterialCardView rootView,
      @NonNull FrameLayout assistanceOverlay, @NonNull TextView assistanceText,
      @NonNull MaterialCardView cardRoot, @NonNull LinearLayout layoutOccupied,
      @NonNull TextView tableAmount, @NonNull TextView tableGuests,
      @NonNull TextView tableName, @NonNull TextView tableStatus, @NonNull TextView tableTime) {
    this.rootView = rootView;
    this.assistanceOverlay = assistanceOverlay;
    this.assistanceText = assistanceText;
    this.cardRoot = cardRoot;
    this.layoutOccupied = layoutOccupied;
    this.tableAmount = tableAmount;
    this.tableGuests = tableGuests;
    this.tableName = tableName;
    this.tableStatus = tableStatus;
    this.tableTime = tableTime;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTableBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, nothing is attached, and the root's layout attributes are not turned into
    // layout parameters because no container is given to generate them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTableBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with false gives the root layout parameters from that parent without
    // attaching it. Attaching is left to the check below, which needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.item_table, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTableBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported.
    int id;
    // A break leaves the labeled block as soon as a lookup returns null. Only a run in which every
    // lookup succeeds reaches the return inside the block, so any code after it runs with id
    // holding the missing view's id.
    missingId: {
      id = R.id.assistanceOverlay;
      FrameLayout assistanceOverlay = ViewBindings.findChildViewById(rootView, id);
      if (assistanceOverlay == null) {
        break missingId;
      }

      id = R.id.assistanceText;
      TextView assistanceText = ViewBindings.findChildViewById(rootView, id);
      if (assistanceText == null) {
        break missingId;
      }

      // No lookup is done here because the card is the root itself. A root that is not a
      // MaterialCardView fails this cast with a ClassCastException rather than with the
      // missing-view message.
      MaterialCardView cardRoot = (MaterialCardView) rootView;

      id = R.id.layoutOccupied;
      LinearLayout layoutOccupied = ViewBindings.findChildViewById(rootView, id);
      if (layoutOccupied == null) {
        break missingId;
      }

      id = R.id.tableAmount;
      TextView tableAmount = ViewBindings.findChildViewById(rootView, id);
      if (tableAmount == null) {
        break missingId;
      }

      id = R.id.tableGuests;
      TextView tableGuests = ViewBindings.findChildViewById(rootView, id);
      if (tableGuests == null) {
        break missingId;
      }

      id = R.id.tableName;
      TextView tableName = ViewBindings.findChildViewById(rootView, id);
      if (tableName == null) {
        break missingId;
      }

      id = R.id.tableStatus;
      TextView tableStatus = ViewBindings.findChildViewById(rootView, id);
      if (tableStatus == null) {
        break missingId;
      }

      id = R.id.tableTime;
      TextView tableTime = ViewBindings.findChildViewById(rootView, id);
      if (tableTime == null) {
        break missingId;
      }

      return new ItemTableBinding((MaterialCardView) rootView, assistanceOverlay, assistanceText,
          cardRoot, layoutOccupied, tableAmount, tableGuests, tableName, tableStatus, tableTime);
    }
    // getResourceName turns the int id into its package:type/entry name. For example, a missing
    // tableTime is reported by its full resource name rather than as a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
