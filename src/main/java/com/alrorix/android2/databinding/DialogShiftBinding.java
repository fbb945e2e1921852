/*
 * Binds the dialog_shift layout to eleven typed view fields, namely open and close shift buttons,
 * two section layouts, and text views for the title, description, totals and a starting-cash
 * value. inflate builds the view tree from the layout resource and always hands it to bind. bind
 * resolves each child by ID in order and returns a complete binding or throws. Callers then fill
 * in the text views and wire the buttons through the public fields, and they show the tree
 * returned by getRoot.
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

public final class DialogShiftBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each field is named after its R.id and is set exactly once, in the constructor, from the
   * lookups in bind, so none is ever null while the object exists.
   */
  @NonNull
  public final MaterialButton btnCloseShift;

  @NonNull
  public final MaterialButton btnOpenShift;

  @NonNull
  public final LinearLayout openShiftSection;

  @NonNull
  public final LinearLayout revenueCard;

  @NonNull
  public final TextView shiftDesc;

  @NonNull
  public final TextView shiftOrderCount;

  @NonNull
  public final TextView shiftTitle;

  @NonNull
  public final TextView shiftTotalGuests;

  @NonNull
  public final TextView shiftTotalItems;

  @NonNull
  public final TextView shiftTotalRevenue;

  /**
   * startCashInput is typed as TextView, so any TextView subclass in the layout, including an
   * editable one, satisfies the lookup. Only TextView methods are available through this field
   * without a cast.
   */
  @NonNull
  public final TextView startCashInput;

  /**
   * The constructor is private, so instances are created only by bind, after all eleven lookups
   * have succeeded.
   */
  private DialogShiftBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnCloseShift,
      @NonNull MaterialButton btnOpenShift, @NonNull LinearLayout openShiftSection,
      @NonNull LinearLayout revenueCard, @NonNull TextView shiftDesc,
      @NonNull TextView shiftOrderCount, @NonNull TextView shiftTitle,
      @NonNull TextView shiftTotalGuests, @NonNull TextView shiftTotalItems,
      @NonNull TextView shiftTotalRevenue, @NonNull TextView startCashInput) {
    this.rootView = rootView;
    this.btnCloseShift = btnCloseShift;
    this.btnOpenShift = btnOpenShift;
    this.openShiftSection = openShiftSection;
    this.revenueCard = revenueCard;
    this.shiftDesc = shiftDesc;
    this.shiftOrderCount = shiftOrderCount;
    this.shiftTitle = shiftTitle;
    this.shiftTotalGuests = shiftTotalGuests;
    this.shiftTotalItems = shiftTotalItems;
    this.shiftTotalRevenue = shiftTotalRevenue;
    this.startCashInput = startCashInput;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogShiftBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root is returned detached, and its layout attributes have no container to
    // turn them into layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogShiftBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the root itself. The attachToParent flag alone decides whether
    // addView runs, and it needs a non-null parent when true.
    View root = inflater.inflate(R.layout.dialog_shift, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogShiftBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block so its ID can be reported.
    int id;
    // id is updated before each search, so a break always leaves it set to the ID that failed. For
    // example, if revenueCard is missing, btnCloseShift, btnOpenShift and openShiftSection are
    // found, id becomes R.id.revenueCard, and the last seven views are skipped.
    missingId: {
      id = R.id.btnCloseShift;
      // findChildViewById casts its result to the variable's type without checking it, so a view
      // with this ID that is not a MaterialButton throws a ClassCastException here.
      MaterialButton btnCloseShift = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseShift == null) {
        break missingId;
      }

      id = R.id.btnOpenShift;
      MaterialButton btnOpenShift = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenShift == null) {
        break missingId;
      }

      id = R.id.openShiftSection;
      LinearLayout openShiftSection = ViewBindings.findChildViewById(rootView, id);
      if (openShiftSection == null) {
        break missingId;
      }

      id = R.id.revenueCard;
      LinearLayout revenueCard = ViewBindings.findChildViewById(rootView, id);
      if (revenueCard == null) {
        break missingId;
      }

      id = R.id.shiftDesc;
      TextView shiftDesc = ViewBindings.findChildViewById(rootView, id);
      if (shiftDesc == null) {
        break missingId;
      }

      id = R.id.shiftOrderCount;
      TextView shiftOrderCount = ViewBindings.findChildViewById(rootView, id);
      if (shiftOrderCount == null) {
        break missingId;
      }

      id = R.id.shiftTitle;
      TextView shiftTitle = ViewBindings.findChildViewById(rootView, id);
      if (shiftTitle == null) {
        break missingId;
      }

      id = R.id.shiftTotalGuests;
      TextView shiftTotalGuests = ViewBindings.findChildViewById(rootView, id);
      if (shiftTotalGuests == null) {
        break missingId;
      }

      id = R.id.shiftTotalItems;
      TextView shiftTotalItems = ViewBindings.findChildViewById(rootView, id);
      if (shiftTotalItems == null) {
        break missingId;
      }

      id = R.id.shiftTotalRevenue;
      TextView shiftTotalRevenue = ViewBindings.findChildViewById(rootView, id);
      if (shiftTotalRevenue == null) {
        break missingId;
      }

      id = R.id.startCashInput;
      TextView startCashInput = ViewBindings.findChildViewById(rootView, id);
      if (startCashInput == null) {
        break missingId;
      }

      // This line is reached only when all eleven views were found. The cast requires the layout
      // root to be a LinearLayout.
      return new DialogShiftBinding((LinearLayout) rootView, btnCloseShift, btnOpenShift,
          openShiftSection, revenueCard, shiftDesc, shiftOrderCount, shiftTitle, shiftTotalGuests,
          shiftTotalItems, shiftTotalRevenue, startCashInput);
    }
    // getResourceName converts the numeric ID into its package:type/entry name, so the exception
    // names the layout entry that is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
