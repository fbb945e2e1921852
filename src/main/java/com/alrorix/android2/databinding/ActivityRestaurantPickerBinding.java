/*
 * Holds typed references to the restaurant picker layout's back control, empty-state text, logout
 * button, progress bar and list. inflate builds R.layout.activity_restaurant_picker, optionally
 * attaches it to a parent, and hands the root to bind. bind searches the tree for each of the five
 * ids in field order and constructs the binding only when all of them are found. Otherwise it
 * throws with the resource name of the first missing id.
 */
package com.alrorix.android2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alrorix.android2.R;
import com.google.android.material.button.MaterialButton;

public final class ActivityRestaurantPickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as LinearLayout to match the view declared under R.id.backToMainButton; if the layout
   * gives that id a different view type, bind fails with ClassCastException.
   */
  @NonNull
  public final LinearLayout backToMainButton;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final MaterialButton logoutButton;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView recycler;

  private ActivityRestaurantPickerBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout backToMainButton, @NonNull TextView emptyText,
      @NonNull MaterialButton logoutButton, @NonNull ProgressBar progressBar,
      @NonNull RecyclerView recycler) {
    this.rootView = rootView;
    this.backToMainButton = backToMainButton;
    this.emptyText = emptyText;
    this.logoutButton = logoutButton;
    this.progressBar = progressBar;
    this.recycler = recycler;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRestaurantPickerBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root's layout_ attributes are not turned into layout parameters, so
    // its size is settled only when the caller places it in a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRestaurantPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_restaurant_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRestaurantPickerBinding bind(@NonNull View rootView) {
    int id;
    // Lookups stop at the first null. If both emptyText and recycler are absent, for example, the
    // exception names R.id.emptyText, because it is tried first.
    missingId: {
      id = R.id.backToMainButton;
      LinearLayout backToMainButton = ViewBindings.findChildViewById(rootView, id);
      if (backToMainButton == null) {
        break missingId;
      }

      id = R.id.emptyText;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.logoutButton;
      MaterialButton logoutButton = ViewBindings.findChildViewById(rootView, id);
      if (logoutButton == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.recycler;
      RecyclerView recycler = ViewBindings.findChildViewById(rootView, id);
      if (recycler == null) {
        break missingId;
      }

      return new ActivityRestaurantPickerBinding((LinearLayout) rootView, backToMainButton,
          emptyText, logoutButton, progressBar, recycler);
    }
    // getResourceName turns the numeric id into a readable package:type/entry name for the
    // message; it throws Resources.NotFoundException if the id is not a known resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
