/*
 * Gives typed, non-null access to the dialog_language_selector layout: one RadioGroup and three
 * RadioButtons under a LinearLayout root. inflate builds the layout and passes its root to bind,
 * which looks up the four children and constructs the binding only when all are present, throwing
 * otherwise.
 */
package com.alrorix.android2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alrorix.android2.R;

public final class DialogLanguageSelectorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RadioButton radioEnglish;

  @NonNull
  public final RadioGroup radioGroupLanguage;

  @NonNull
  public final RadioButton radioJapanese;

  @NonNull
  public final RadioButton radioVietnamese;

  private DialogLanguageSelectorBinding(@NonNull LinearLayout rootView,
      @NonNull RadioButton radioEnglish, @NonNull RadioGroup radioGroupLanguage,
      @NonNull RadioButton radioJapanese, @NonNull RadioButton radioVietnamese) {
    this.rootView = rootView;
    this.radioEnglish = radioEnglish;
    this.radioGroupLanguage = radioGroupLanguage;
    this.radioJapanese = radioJapanese;
    this.radioVietnamese = radioVietnamese;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogLanguageSelectorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogLanguageSelectorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent supplies only layout params; attaching happens below and needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_language_selector, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogLanguageSelectorBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    // A failed lookup breaks to the throw with id naming the view that was not found; reaching the
    // return means all four were found.
    missingId: {
      id = R.id.radioEnglish;
      RadioButton radioEnglish = ViewBindings.findChildViewById(rootView, id);
      if (radioEnglish == null) {
        break missingId;
      }

      id = R.id.radioGroupLanguage;
      // Every child is searched from the root, so radioGroupLanguage is found the same way whether
      // or not the buttons sit inside it.
      RadioGroup radioGroupLanguage = ViewBindings.findChildViewById(rootView, id);
      if (radioGroupLanguage == null) {
        break missingId;
      }

      id = R.id.radioJapanese;
      RadioButton radioJapanese = ViewBindings.findChildViewById(rootView, id);
      if (radioJapanese == null) {
        break missingId;
      }

      id = R.id.radioVietnamese;
      RadioButton radioVietnamese = ViewBindings.findChildViewById(rootView, id);
      if (radioVietnamese == null) {
        break missingId;
      }

      // The root is cast, not looked up, so a root that is not a LinearLayout fails here with
      // ClassCastException.
      return new DialogLanguageSelectorBinding((LinearLayout) rootView, radioEnglish,
          radioGroupLanguage, radioJapanese, radioVietnamese);
    }
    // Reached only after a break; id holds the last ID tried.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
