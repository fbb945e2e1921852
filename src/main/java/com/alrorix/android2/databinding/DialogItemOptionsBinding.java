/*
 * Wraps the views of the dialog_item_options layout as typed, non-null fields, so callers need no
 * repeated findViewById calls. A binding comes from inflate, which builds the layout and hands its
 * root to bind, or from bind called directly on a root that already exists. bind looks up all nine
 * child views below the root and constructs the object only when every one is found; otherwise it
 * throws before any instance exists, so a binding never holds a null view. The root must be a
 * LinearLayout, because bind casts it to that type.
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

public final class DialogItemOptionsBinding implements ViewBinding {
  /**
   * Private, so the root is reached only through getRoot, which returns it typed as LinearLayout
   * rather than plain View.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnAddToCart;

  @NonNull
  public final MaterialButton btnQtyMinus;

  @NonNull
  public final MaterialButton btnQtyPlus;

  @NonNull
  public final TextView itemDescriptionText;

  @NonNull
  public final TextView itemNameText;

  @NonNull
  public final TextView itemPriceText;

  @NonNull
  public final TextView optionErrorText;

  @NonNull
  public final LinearLayout optionsContainer;

  @NonNull
  public final TextView qtyText;

  @NonNull
  public final TextView totalPriceText;

  /**
   * Private; every instance comes from bind, which has already null-checked each argument.
   */
  private DialogItemOptionsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnAddToCart, @NonNull MaterialButton btnQtyMinus,
      @NonNull MaterialButton btnQtyPlus, @NonNull TextView itemDescriptionText,
      @NonNull TextView itemNameText, @NonNull TextView itemPriceText,
      @NonNull TextView optionErrorText, @NonNull LinearLayout optionsContainer,
      @NonNull TextView qtyText, @NonNull TextView totalPriceText) {
    this.rootView = rootView;
    this.btnAddToCart = btnAddToCart;
    this.btnQtyMinus = btnQtyMinus;
    this.btnQtyPlus = btnQtyPlus;
    this.itemDescriptionText = itemDescriptionText;
    this.itemNameText = itemNameText;
    this.itemPriceText = itemPriceText;
    this.optionErrorText = optionErrorText;
    this.optionsContainer = optionsContainer;
    this.qtyText = qtyText;
    this.totalPriceText = totalPriceText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogItemOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so nothing is attached and the root's XML layout params are not
    // applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogItemOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here and attaching is done by hand below, so parent only
    // supplies layout params and the returned view is the layout's own root rather than the
    // parent.
    View root = inflater.inflate(R.layout.dialog_item_options, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true, since addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogItemOptionsBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    // A failed lookup breaks out of this labelled block with id still set to the view it was
    // seeking, so the code after the block knows which one to report; the success path returns
    // from inside and never reaches that code.
    missingId: {
      id = R.id.btnAddToCart;
      MaterialButton btnAddToCart = ViewBindings.findChildViewById(rootView, id);
      if (btnAddToCart == null) {
        break missingId;
      }

      id = R.id.btnQtyMinus;
      MaterialButton btnQtyMinus = ViewBindings.findChildViewById(rootView, id);
      if (btnQtyMinus == null) {
        break missingId;
      }

      id = R.id.btnQtyPlus;
      MaterialButton btnQtyPlus = ViewBindings.findChildViewById(rootView, id);
      if (btnQtyPlus == null) {
        break missingId;
      }

      id = R.id.itemDescriptionText;
      TextView itemDescriptionText = ViewBindings.findChildViewById(rootView, id);
      if (itemDescriptionText == null) {
        break missingId;
      }

      id = R.id.itemNameText;
      TextView itemNameText = ViewBindings.findChildViewById(rootView, id);
      if (itemNameText == null) {
        break missingId;
      }

      id = R.id.itemPriceText;
      TextView itemPriceText = ViewBindings.findChildViewById(rootView, id);
      if (itemPriceText == null) {
        break missingId;
      }

      id = R.id.optionErrorText;
      TextView optionErrorText = ViewBindings.findChildViewById(rootView, id);
      if (optionErrorText == null) {
        break missingId;
      }

      id = R.id.optionsContainer;
      LinearLayout optionsContainer = ViewBindings.findChildViewById(rootView, id);
      if (optionsContainer == null) {
        break missingId;
      }

      id = R.id.qtyText;
      TextView qtyText = ViewBindings.findChildViewById(rootView, id);
      if (qtyText == null) {
        break missingId;
      }

      id = R.id.totalPriceText;
      TextView totalPriceText = ViewBindings.findChildViewById(rootView, id);
      if (totalPriceText == null) {
        break missingId;
      }

      // The root is cast, not checked, so a root of another type throws ClassCastException here
      // instead of the missing-view error.
      return new DialogItemOptionsBinding((LinearLayout) rootView, btnAddToCart, btnQtyMinus,
          btnQtyPlus, itemDescriptionText, itemNameText, itemPriceText, optionErrorText,
          optionsContainer, qtyText, totalPriceText);
    }
    // Lookups run in field order, so when several views are absent only the first is named: if
    // btnQtyMinus and qtyText are both missing, the message names btnQtyMinus.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
