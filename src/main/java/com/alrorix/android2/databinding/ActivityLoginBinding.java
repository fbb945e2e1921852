/*
 * Holds typed references to the views of the activity_login layout so callers can reach them
 * without repeated lookups. Both inflate overloads build the layout and pass its root to bind.
 * bind finds six required child views by ID and builds an instance, or throws naming the first ID
 * it could not find. Every field is final and set once in the private constructor, and getRoot
 * hands back the ScrollView the instance was bound from.
 */
package com.alrorix.android2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alrorix.android2.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

public final class ActivityLoginBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot; it is the same view that was passed to bind.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout backToMainButton;

  @NonNull
  public final TextInputEditText emailEdit;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final TextInputEditText passwordEdit;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final MaterialButton signInButton;

  private ActivityLoginBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout backToMainButton, @NonNull TextInputEditText emailEdit,
      @NonNull TextView messageText, @NonNull TextInputEditText passwordEdit,
      @NonNull ProgressBar progressBar, @NonNull MaterialButton signInButton) {
    this.rootView = rootView;
    this.backToMainButton = backToMainButton;
    this.emailEdit = emailEdit;
    this.messageText = messageText;
    this.passwordEdit = passwordEdit;
    this.progressBar = progressBar;
    this.signInButton = signInButton;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is passed so that the inflater returns the layout's own root rather than the parent.
    // parent is used only for layout params, and attaching is left to the addView below.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      // The view is added before bind runs, so if bind then throws, the root is already attached
      // to parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one is reported below.
    int id;
    // Each break leaves id holding the lookup that just failed, which lets the code after the
    // block name it. The block is left normally only through the return.
    missingId: {
      id = R.id.backToMainButton;
      LinearLayout backToMainButton = ViewBindings.findChildViewById(rootView, id);
      if (backToMainButton == null) {
        break missingId;
      }

      id = R.id.emailEdit;
      TextInputEditText emailEdit = ViewBindings.findChildViewById(rootView, id);
      if (emailEdit == null) {
        break missingId;
      }

      id = R.id.messageText;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      id = R.id.passwordEdit;
      TextInputEditText passwordEdit = ViewBindings.findChildViewById(rootView, id);
      if (passwordEdit == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.signInButton;
      MaterialButton signInButton = ViewBindings.findChildViewById(rootView, id);
      if (signInButton == null) {
        break missingId;
      }

      // Reached only when all six lookups succeed. The cast means the bound root must be a
      // ScrollView.
      return new ActivityLoginBinding((ScrollView) rootView, backToMainButton, emailEdit,
          messageText, passwordEdit, progressBar, signInButton);
    }
    // Turns the integer ID into a readable resource name, for example package:id/emailEdit, so the
    // exception message shows which view was absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
