/*
 * Binds the dialog_per_guest_open layout: a FrameLayout root with a LinearLayout card, two text
 * views and two buttons below it. inflate creates the tree and calls bind, which resolves those
 * five children and builds the binding only when all are present. The root is stored twice, as
 * rootView and as perGuestOverlay, so both fields refer to the same object.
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

public final class DialogPerGuestOpenBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnPerGuestCancel;

  @NonNull
  public final MaterialButton btnPerGuestOpen;

  @NonNull
  public final LinearLayout perGuestCard;

  @NonNull
  public final TextView perGuestDesc;

  /**
   * Same object as rootView; changes made through either field show on both.
   */
  @NonNull
  public final FrameLayout perGuestOverlay;

  @NonNull
  public final TextView perGuestTitle;

  /**
   * Private; bind is its only caller and passes the root twice.
   */
  private DialogPerGuestOpenBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton btnPerGuestCancel, @NonNull MaterialButton btnPerGuestOpen,
      @NonNull LinearLayout perGuestCard, @NonNull TextView perGuestDesc,
      @NonNull FrameLayout perGuestOverlay, @NonNull TextView perGuestTitle) {
    this.rootView = rootView;
    this.btnPerGuestCancel = btnPerGuestCancel;
    this.btnPerGuestOpen = btnPerGuestOpen;
    this.perGuestCard = perGuestCard;
    this.perGuestDesc = perGuestDesc;
    this.perGuestOverlay = perGuestOverlay;
    this.perGuestTitle = perGuestTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPerGuestOpenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPerGuestOpenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to the check below, so this returns the layout root and parent supplies
    // only layout params.
    View root = inflater.inflate(R.layout.dialog_per_guest_open, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPerGuestOpenBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    // id is set before each lookup, so a break leaves it naming the absent view. The overlay is
    // taken by cast instead, since findChildViewById checks only views below the root, and that
    // step cannot break.
    missingId: {
      id = R.id.btnPerGuestCancel;
      MaterialButton btnPerGuestCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnPerGuestCancel == null) {
        break missingId;
      }

      id = R.id.btnPerGuestOpen;
      MaterialButton btnPerGuestOpen = ViewBindings.findChildViewById(rootView, id);
      if (btnPerGuestOpen == null) {
        break missingId;
      }

      id = R.id.perGuestCard;
      LinearLayout perGuestCard = ViewBindings.findChildViewById(rootView, id);
      if (perGuestCard == null) {
        break missingId;
      }

      id = R.id.perGuestDesc;
      TextView perGuestDesc = ViewBindings.findChildViewById(rootView, id);
      if (perGuestDesc == null) {
        break missingId;
      }

      // The overlay is the root view itself.
      FrameLayout perGuestOverlay = (FrameLayout) rootView;

      // Because the overlay cast has already run, a root that is not a FrameLayout throws
      // ClassCastException before perGuestTitle is looked up.
      id = R.id.perGuestTitle;
      TextView perGuestTitle = ViewBindings.findChildViewById(rootView, id);
      if (perGuestTitle == null) {
        break missingId;
      }

      return new DialogPerGuestOpenBinding((FrameLayout) rootView, btnPerGuestCancel,
          btnPerGuestOpen, perGuestCard, perGuestDesc, perGuestOverlay, perGuestTitle);
    }
    // Reached only through a break, with id still naming the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
