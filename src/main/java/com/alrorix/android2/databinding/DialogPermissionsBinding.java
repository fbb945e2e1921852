/*
 * Holds typed references to the views of the dialog_permissions layout, so callers can reach its
 * buttons and text without repeated ID lookups. Both inflate overloads build the view tree and
 * pass it to bind, and bind can also be called directly on a tree that is already inflated. bind
 * finds each required child by ID and hands them to the private constructor, or throws if any of
 * the four is absent. getRoot returns the LinearLayout root so the dialog can display it.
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

public final class DialogPermissionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnClose;

  @NonNull
  public final MaterialButton btnOpenSettings;

  @NonNull
  public final MaterialButton btnRefresh;

  @NonNull
  public final TextView textPermissionsList;

  private DialogPermissionsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnClose, @NonNull MaterialButton btnOpenSettings,
      @NonNull MaterialButton btnRefresh, @NonNull TextView textPermissionsList) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnOpenSettings = btnOpenSettings;
    this.btnRefresh = btnRefresh;
    this.textPermissionsList = textPermissionsList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPermissionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPermissionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can create layout params for the root, and
    // attaching is done in the next step. When attachToParent is true the parent must be non-null,
    // because addView is called on it.
    View root = inflater.inflate(R.layout.dialog_permissions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPermissionsBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block so its ID can be reported.
    int id;
    // The lookups run in a fixed order, and id holds the last ID tried. For example, if btnRefresh
    // is absent, btnClose and btnOpenSettings are found, id is R.id.btnRefresh, and
    // textPermissionsList is never searched.
    missingId: {
      id = R.id.btnClose;
      MaterialButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnOpenSettings;
      MaterialButton btnOpenSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenSettings == null) {
        break missingId;
      }

      id = R.id.btnRefresh;
      MaterialButton btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.textPermissionsList;
      TextView textPermissionsList = ViewBindings.findChildViewById(rootView, id);
      if (textPermissionsList == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout, and any other root type fails
      // here with a ClassCastException.
      return new DialogPermissionsBinding((LinearLayout) rootView, btnClose, btnOpenSettings,
          btnRefresh, textPermissionsList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
