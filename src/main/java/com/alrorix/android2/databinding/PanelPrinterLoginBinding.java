/*
 * Binds the panel_printer_login layout: a LinearLayout form with an email field, a password field
 * and a login button. bind resolves the button and the two fields by id, then reuses the root as
 * loginRoot. It either returns a binding with every field set or throws naming the first missing
 * id. The binding holds references only; it reads no input and attaches no listener.
 */
package com.alrorix.android2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alrorix.android2.R;

/**
 * Inflated view of the login form.
 */
public final class PanelPrinterLoginBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnLogin;

  @NonNull
  public final EditText editEmail;

  @NonNull
  public final EditText editPassword;

  /**
   * Holds the same object as rootView, because bind fills it by casting the root instead of
   * searching its children.
   */
  @NonNull
  public final LinearLayout loginRoot;

  private PanelPrinterLoginBinding(@NonNull LinearLayout rootView, @NonNull Button btnLogin,
      @NonNull EditText editEmail, @NonNull EditText editPassword,
      @NonNull LinearLayout loginRoot) {
    this.rootView = rootView;
    this.btnLogin = btnLogin;
    this.editEmail = editEmail;
    this.editPassword = editPassword;
    this.loginRoot = loginRoot;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PanelPrinterLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached and without a parent, so no container layout parameters are applied to the
    // root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PanelPrinterLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes layout parameters here. The form is attached below only when
    // attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.panel_printer_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PanelPrinterLoginBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported.
    int id;
    missingId: {
      // The button is checked first, then email, then password. If the button and the password
      // field are both missing, only btnLogin is named.
      id = R.id.btnLogin;
      Button btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.editEmail;
      EditText editEmail = ViewBindings.findChildViewById(rootView, id);
      if (editEmail == null) {
        break missingId;
      }

      id = R.id.editPassword;
      EditText editPassword = ViewBindings.findChildViewById(rootView, id);
      if (editPassword == null) {
        break missingId;
      }

      // This cast comes after the three lookups, so a root of the wrong type surfaces as a
      // ClassCastException only when every child was found.
      LinearLayout loginRoot = (LinearLayout) rootView;

      return new PanelPrinterLoginBinding((LinearLayout) rootView, btnLogin, editEmail,
          editPassword, loginRoot);
    }
    // Reached only through a break, so id names the child whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
