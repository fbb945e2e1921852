/*
 * Wraps the activity_main_with_drawer layout: a LinearLayout root holding a sidebar with three
 * navigation buttons and a content frame. inflate creates the layout and calls bind. bind resolves
 * the five child views by ID and stores them in final public fields, or throws with the resource
 * name of the first one missing.
 */
package com.alrorix.android2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alrorix.android2.R;
import com.google.android.material.button.MaterialButton;

public final class ActivityMainWithDrawerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout contentFrame;

  @NonNull
  public final MaterialButton navLanguage;

  @NonNull
  public final MaterialButton navPrinter;

  @NonNull
  public final MaterialButton navSales;

  @NonNull
  public final LinearLayout sidebar;

  private ActivityMainWithDrawerBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout contentFrame, @NonNull MaterialButton navLanguage,
      @NonNull MaterialButton navPrinter, @NonNull MaterialButton navSales,
      @NonNull LinearLayout sidebar) {
    this.rootView = rootView;
    this.contentFrame = contentFrame;
    this.navLanguage = navLanguage;
    this.navPrinter = navPrinter;
    this.navSales = navSales;
    this.sidebar = sidebar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainWithDrawerBinding inflate(@NonNull LayoutInflater inflater) {
    // This overload supplies no parent and never attaches, so the caller must place the returned
    // root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainWithDrawerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view equal to this layout's root rather than parent.
    // Attaching happens separately, and only when asked.
    View root = inflater.inflate(R.layout.activity_main_with_drawer, parent, false);
    if (attachToParent) {
      // This runs before bind, so the root is attached even if binding fails afterwards.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainWithDrawerBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one is reported below.
    int id;
    // The lookups run in a fixed order. If content_frame and sidebar are both absent, the message
    // names content_frame because it is checked first.
    missingId: {
      id = R.id.content_frame;
      FrameLayout contentFrame = ViewBindings.findChildViewById(rootView, id);
      if (contentFrame == null) {
        break missingId;
      }

      id = R.id.nav_language;
      MaterialButton navLanguage = ViewBindings.findChildViewById(rootView, id);
      if (navLanguage == null) {
        break missingId;
      }

      id = R.id.nav_printer;
      MaterialButton navPrinter = ViewBindings.findChildViewById(rootView, id);
      if (navPrinter == null) {
        break missingId;
      }

      id = R.id.nav_sales;
      MaterialButton navSales = ViewBindings.findChildViewById(rootView, id);
      if (navSales == null) {
        break missingId;
      }

      id = R.id.sidebar;
      LinearLayout sidebar = ViewBindings.findChildViewById(rootView, id);
      if (sidebar == null) {
        break missingId;
      }

      // Only the return exits this block normally. The root must be a LinearLayout for the cast to
      // hold.
      return new ActivityMainWithDrawerBinding((LinearLayout) rootView, contentFrame, navLanguage,
          navPrinter, navSales, sidebar);
    }
    // id still holds the failed lookup here, and its resource name goes into the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
