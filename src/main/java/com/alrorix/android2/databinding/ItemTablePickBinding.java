/*
 * Binds the item_table_pick layout: a MaterialCardView root with two text views for a table's name
 * and further info. bind first takes the card from the root itself, then looks up the two text
 * views. It throws with the resource name of the first one it cannot find, and otherwise returns a
 * binding with all three references set.
 */
package com.alrorix.android2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alrorix.android2.R;
import com.google.android.material.card.MaterialCardView;

public final class ItemTablePickBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialCardView pickCard;

  @NonNull
  public final TextView pickTableInfo;

  @NonNull
  public final TextView pickTableName;

  private ItemTablePickBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView pickCard, @NonNull TextView pickTableInfo,
      @NonNull TextView pickTableName) {
    this.rootView = rootView;
    this.pickCard = pickCard;
    this.pickTableInfo = pickTableInfo;
    this.pickTableName = pickTableName;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTablePickBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTablePickBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here. The root is attached by the check below,
    // and only when attachToParent is true, in which case parent must be non-null.
    View root = inflater.inflate(R.layout.item_table_pick, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTablePickBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported.
    int id;
    missingId: {
      // pickCard is the root itself, cast rather than looked up, so it always equals getRoot() and
      // can never raise the missing-view error. A root of another type throws a ClassCastException
      // here instead.
      MaterialCardView pickCard = (MaterialCardView) rootView;

      // Lookups run in this order, so if both text views are missing the error names
      // pickTableInfo.
      id = R.id.pickTableInfo;
      TextView pickTableInfo = ViewBindings.findChildViewById(rootView, id);
      if (pickTableInfo == null) {
        break missingId;
      }

      id = R.id.pickTableName;
      TextView pickTableName = ViewBindings.findChildViewById(rootView, id);
      if (pickTableName == null) {
        break missingId;
      }

      return new ItemTablePickBinding((MaterialCardView) rootView, pickCard, pickTableInfo,
          pickTableName);
    }
    // id still holds the last id assigned before the break, which is the one whose lookup returned
    // null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
