/*
 * Binds the cart dialog layout's list, submit button and subtotal text to typed fields. inflate
 * builds R.layout.dialog_cart, optionally attaches it to a parent, and passes the root to bind.
 * bind looks up the three ids in field order and constructs the binding only when all are present,
 * otherwise it throws naming the missing id.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alrorix.android2.R;
import com.google.android.material.button.MaterialButton;

public final class DialogCartBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView cartRecycler;

  @NonNull
  public final MaterialButton submitButton;

  @NonNull
  public final TextView subtotalText;

  /**
   * The constructor is private, so instances exist only after bind has found every view.
   */
  private DialogCartBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView cartRecycler,
      @NonNull MaterialButton submitButton, @NonNull TextView subtotalText) {
    this.rootView = rootView;
    this.cartRecycler = cartRecycler;
    this.submitButton = submitButton;
    this.subtotalText = subtotalText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCartBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching lets the parent supply layout parameters; a true attachToParent
    // with a null parent fails at the addView call below.
    View root = inflater.inflate(R.layout.dialog_cart, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCartBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the id being searched, so a break from any check leaves the failing id for
    // the message below; lookups after the first failure are not attempted.
    missingId: {
      id = R.id.cartRecycler;
      RecyclerView cartRecycler = ViewBindings.findChildViewById(rootView, id);
      if (cartRecycler == null) {
        break missingId;
      }

      id = R.id.submitButton;
      MaterialButton submitButton = ViewBindings.findChildViewById(rootView, id);
      if (submitButton == null) {
        break missingId;
      }

      id = R.id.subtotalText;
      TextView subtotalText = ViewBindings.findChildViewById(rootView, id);
      if (subtotalText == null) {
        break missingId;
      }

      // The cast requires the dialog layout's top-level element to be a LinearLayout, and a view
      // found under one of these ids with a different type would already have thrown
      // ClassCastException at its assignment.
      return new DialogCartBinding((LinearLayout) rootView, cartRecycler, submitButton,
          subtotalText);
    }
    // A missing subtotal, for example, produces "Missing required view with ID:
    // com.alrorix.android2:id/subtotalText".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
