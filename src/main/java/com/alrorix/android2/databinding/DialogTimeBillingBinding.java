/*
 * Wraps the dialog_time_billing layout: a FrameLayout root plus a card, a title, a description, a
 * price text and three buttons. inflate builds the tree and passes it to bind. bind finds seven
 * children by ID in order and takes the eighth reference, the overlay, from the root itself. The
 * caller gets either a complete instance or a NullPointerException naming the first missing ID.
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
import com.google.android.material.button.MaterialButton;

public final class DialogTimeBillingBinding implements ViewBinding {
  /**
   * The same object as timeBillingOverlay, so a change made through either one, such as visibility
   * or a click listener, applies to the whole root.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnCancelTimeBilling;

  @NonNull
  public final MaterialButton btnOrderFirst;

  @NonNull
  public final MaterialButton btnStartTimeBilling;

  @NonNull
  public final LinearLayout timeBillingCard;

  @NonNull
  public final TextView timeBillingDesc;

  @NonNull
  public final FrameLayout timeBillingOverlay;

  @NonNull
  public final TextView timeBillingPriceInfo;

  @NonNull
  public final TextView timeBillingTitle;

  private DialogTimeBillingBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton btnCancelTimeBilling, @NonNull MaterialButton btnOrderFirst,
      @NonNull MaterialButton btnStartTimeBilling, @NonNull LinearLayout timeBillingCard,
      @NonNull TextView timeBillingDesc, @NonNull FrameLayout timeBillingOverlay,
      @NonNull TextView timeBillingPriceInfo, @NonNull TextView timeBillingTitle) {
    this.rootView = rootView;
    this.btnCancelTimeBilling = btnCancelTimeBilling;
    this.btnOrderFirst = btnOrderFirst;
    this.btnStartTimeBilling = btnStartTimeBilling;
    this.timeBillingCard = timeBillingCard;
    this.timeBillingDesc = timeBillingDesc;
    this.timeBillingOverlay = timeBillingOverlay;
    this.timeBillingPriceInfo = timeBillingPriceInfo;
    this.timeBillingTitle = timeBillingTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTimeBillingBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent and false: the root is built without parent layout params and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTimeBillingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches; attaching is done by addView below, which needs a non-null parent
    // whenever attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_time_billing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTimeBillingBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block so its ID can be reported.
    int id;
    missingId: {
      id = R.id.btnCancelTimeBilling;
      MaterialButton btnCancelTimeBilling = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelTimeBilling == null) {
        break missingId;
      }

      id = R.id.btnOrderFirst;
      MaterialButton btnOrderFirst = ViewBindings.findChildViewById(rootView, id);
      if (btnOrderFirst == null) {
        break missingId;
      }

      id = R.id.btnStartTimeBilling;
      MaterialButton btnStartTimeBilling = ViewBindings.findChildViewById(rootView, id);
      if (btnStartTimeBilling == null) {
        break missingId;
      }

      id = R.id.timeBillingCard;
      LinearLayout timeBillingCard = ViewBindings.findChildViewById(rootView, id);
      if (timeBillingCard == null) {
        break missingId;
      }

      id = R.id.timeBillingDesc;
      TextView timeBillingDesc = ViewBindings.findChildViewById(rootView, id);
      if (timeBillingDesc == null) {
        break missingId;
      }

      // The overlay is the root itself, so it is cast rather than looked up; findChildViewById
      // searches only descendants and would miss it. This cast runs before the last two lookups,
      // so a root that is not a FrameLayout throws ClassCastException here even if later views are
      // missing.
      FrameLayout timeBillingOverlay = (FrameLayout) rootView;

      id = R.id.timeBillingPriceInfo;
      TextView timeBillingPriceInfo = ViewBindings.findChildViewById(rootView, id);
      if (timeBillingPriceInfo == null) {
        break missingId;
      }

      id = R.id.timeBillingTitle;
      TextView timeBillingTitle = ViewBindings.findChildViewById(rootView, id);
      if (timeBillingTitle == null) {
        break missingId;
      }

      // rootView and timeBillingOverlay receive the same FrameLayout; the cast repeats the one
      // made for the overlay.
      return new DialogTimeBillingBinding((FrameLayout) rootView, btnCancelTimeBilling,
          btnOrderFirst, btnStartTimeBilling, timeBillingCard, timeBillingDesc, timeBillingOverlay,
          timeBillingPriceInfo, timeBillingTitle);
    }
    // id holds the ID whose lookup returned null, and getResourceName turns it into a readable
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
