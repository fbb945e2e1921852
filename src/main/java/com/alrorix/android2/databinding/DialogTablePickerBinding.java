/*
 * Wraps the dialog_table_picker layout, with typed access to its title, description and
 * empty-state text and to a RecyclerView. inflate builds the tree and passes it to bind. bind
 * looks up the four children in order and returns an instance only when all of them exist;
 * otherwise it throws, naming the first absent ID.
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

public final class DialogTablePickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView dialogDesc;

  @NonNull
  public final TextView dialogTitle;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final RecyclerView tablePickerRecycler;

  private DialogTablePickerBinding(@NonNull LinearLayout rootView, @NonNull TextView dialogDesc,
      @NonNull TextView dialogTitle, @NonNull TextView emptyText,
      @NonNull RecyclerView tablePickerRecycler) {
    this.rootView = rootView;
    this.dialogDesc = dialogDesc;
    this.dialogTitle = dialogTitle;
    this.emptyText = emptyText;
    this.tablePickerRecycler = tablePickerRecycler;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTablePickerBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent and false leave the root detached and without parent layout params, so the
    // caller must add it to a window or container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTablePickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // If attachToParent is true, parent must not be null, since addView is called on it after
    // inflation.
    View root = inflater.inflate(R.layout.dialog_table_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTablePickerBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block so its ID can be reported.
    int id;
    missingId: {
      id = R.id.dialogDesc;
      TextView dialogDesc = ViewBindings.findChildViewById(rootView, id);
      if (dialogDesc == null) {
        break missingId;
      }

      id = R.id.dialogTitle;
      TextView dialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogTitle == null) {
        break missingId;
      }

      id = R.id.emptyText;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.tablePickerRecycler;
      // The recycler is only located here. Nothing in this class sets its adapter or layout
      // manager.
      RecyclerView tablePickerRecycler = ViewBindings.findChildViewById(rootView, id);
      if (tablePickerRecycler == null) {
        break missingId;
      }

      // This cast needs the layout's root to be a LinearLayout. It runs after every lookup, so a
      // wrong root type shows up as ClassCastException only when all four children were found.
      return new DialogTablePickerBinding((LinearLayout) rootView, dialogDesc, dialogTitle,
          emptyText, tablePickerRecycler);
    }
    // id still holds the last ID tried, which is the one whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
