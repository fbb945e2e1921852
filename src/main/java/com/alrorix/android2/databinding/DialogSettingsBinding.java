/*
 * Binds the dialog_settings layout to seventeen typed view fields: radio buttons and their groups
 * for bill paper, kitchen paper and language, three action buttons, a language section, and three
 * switches. Both inflate overloads inflate the layout and then call bind. bind also works on any
 * tree that has already been inflated. bind searches the tree for each ID in a fixed order and
 * passes the results to the private constructor only when every one is present. Otherwise it
 * throws and names the first ID it could not find. getRoot exposes the LinearLayout root that the
 * dialog displays.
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
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alrorix.android2.R;
import com.google.android.material.button.MaterialButton;

public final class DialogSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Every field is final and non-null once constructed, and its name matches the R.id that bind
   * looked it up by. The radio buttons and radio groups are bound as separate fields, so code can
   * reach a single button or its whole group.
   */
  @NonNull
  public final RadioButton billPaper58;

  @NonNull
  public final RadioButton billPaper80;

  @NonNull
  public final MaterialButton btnLogout;

  @NonNull
  public final MaterialButton btnPermissions;

  @NonNull
  public final MaterialButton btnUpdate;

  @NonNull
  public final RadioButton kitchenPaper58;

  @NonNull
  public final RadioButton kitchenPaper80;

  @NonNull
  public final RadioButton langEn;

  @NonNull
  public final RadioButton langJa;

  @NonNull
  public final RadioButton langVi;

  @NonNull
  public final LinearLayout layoutLanguage;

  @NonNull
  public final RadioGroup radioBillPaperSize;

  @NonNull
  public final RadioGroup radioKitchenPaperSize;

  @NonNull
  public final RadioGroup radioLanguage;

  /**
   * These three switches are SwitchCompat, so the views with these IDs in the layout must be
   * SwitchCompat or a subclass of it.
   */
  @NonNull
  public final SwitchCompat switchKioskMode;

  @NonNull
  public final SwitchCompat switchReversePrint;

  @NonNull
  public final SwitchCompat switchTableCleaning;

  /**
   * The constructor is private, so the only way to get an instance is through bind, which has
   * already checked all seventeen children.
   */
  private DialogSettingsBinding(@NonNull LinearLayout rootView, @NonNull RadioButton billPaper58,
      @NonNull RadioButton billPaper80, @NonNull MaterialButton btnLogout,
      @NonNull MaterialButton btnPermissions, @NonNull MaterialButton btnUpdate,
      @NonNull RadioButton kitchenPaper58, @NonNull RadioButton kitchenPaper80,
      @NonNull RadioButton langEn, @NonNull RadioButton langJa, @NonNull RadioButton langVi,
      @NonNull LinearLayout layoutLanguage, @NonNull RadioGroup radioBillPaperSize,
      @NonNull RadioGroup radioKitchenPaperSize, @NonNull RadioGroup radioLanguage,
      @NonNull SwitchCompat switchKioskMode, @NonNull SwitchCompat switchReversePrint,
      @NonNull SwitchCompat switchTableCleaning) {
    this.rootView = rootView;
    this.billPaper58 = billPaper58;
    this.billPaper80 = billPaper80;
    this.btnLogout = btnLogout;
    this.btnPermissions = btnPermissions;
    this.btnUpdate = btnUpdate;
    this.kitchenPaper58 = kitchenPaper58;
    this.kitchenPaper80 = kitchenPaper80;
    this.langEn = langEn;
    this.langJa = langJa;
    this.langVi = langVi;
    this.layoutLanguage = layoutLanguage;
    this.radioBillPaperSize = radioBillPaperSize;
    this.radioKitchenPaperSize = radioKitchenPaperSize;
    this.radioLanguage = radioLanguage;
    this.switchKioskMode = switchKioskMode;
    this.switchReversePrint = switchReversePrint;
    this.switchTableCleaning = switchTableCleaning;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating with a null parent leaves the root detached, and no container supplies layout
    // params for it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false stops the inflater from attaching the root, while still letting a non-null parent
    // shape its layout params. Attaching is left to addView, which needs a non-null parent
    // whenever attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSettingsBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block so its ID can be reported.
    int id;
    // The order of lookups sets which missing view gets reported. For example, if both langJa and
    // switchKioskMode are absent, the block breaks at langJa, so only langJa is named and
    // switchKioskMode is never searched.
    missingId: {
      id = R.id.billPaper58;
      // findChildViewById casts its result to the type of the variable it is assigned to. A view
      // with the right ID but the wrong class therefore throws a ClassCastException here instead
      // of returning null.
      RadioButton billPaper58 = ViewBindings.findChildViewById(rootView, id);
      if (billPaper58 == null) {
        break missingId;
      }

      id = R.id.billPaper80;
      RadioButton billPaper80 = ViewBindings.findChildViewById(rootView, id);
      if (billPaper80 == null) {
        break missingId;
      }

      id = R.id.btnLogout;
      MaterialButton btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btnPermissions;
      MaterialButton btnPermissions = ViewBindings.findChildViewById(rootView, id);
      if (btnPermissions == null) {
        break missingId;
      }

      id = R.id.btnUpdate;
      MaterialButton btnUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdate == null) {
        break missingId;
      }

      id = R.id.kitchenPaper58;
      RadioButton kitchenPaper58 = ViewBindings.findChildViewById(rootView, id);
      if (kitchenPaper58 == null) {
        break missingId;
      }

      id = R.id.kitchenPaper80;
      RadioButton kitchenPaper80 = ViewBindings.findChildViewById(rootView, id);
      if (kitchenPaper80 == null) {
        break missingId;
      }

      id = R.id.langEn;
      RadioButton langEn = ViewBindings.findChildViewById(rootView, id);
      if (langEn == null) {
        break missingId;
      }

      id = R.id.langJa;
      RadioButton langJa = ViewBindings.findChildViewById(rootView, id);
      if (langJa == null) {
        break missingId;
      }

      id = R.id.langVi;
      RadioButton langVi = ViewBindings.findChildViewById(rootView, id);
      if (langVi == null) {
        break missingId;
      }

      id = R.id.layoutLanguage;
      LinearLayout layoutLanguage = ViewBindings.findChildViewById(rootView, id);
      if (layoutLanguage == null) {
        break missingId;
      }

      id = R.id.radioBillPaperSize;
      RadioGroup radioBillPaperSize = ViewBindings.findChildViewById(rootView, id);
      if (radioBillPaperSize == null) {
        break missingId;
      }

      id = R.id.radioKitchenPaperSize;
      RadioGroup radioKitchenPaperSize = ViewBindings.findChildViewById(rootView, id);
      if (radioKitchenPaperSize == null) {
        break missingId;
      }

      id = R.id.radioLanguage;
      RadioGroup radioLanguage = ViewBindings.findChildViewById(rootView, id);
      if (radioLanguage == null) {
        break missingId;
      }

      id = R.id.switchKioskMode;
      // If a layout uses a different switch class for this ID, the assignment here fails with a
      // ClassCastException, even though a view with the ID exists.
      SwitchCompat switchKioskMode = ViewBindings.findChildViewById(rootView, id);
      if (switchKioskMode == null) {
        break missingId;
      }

      id = R.id.switchReversePrint;
      SwitchCompat switchReversePrint = ViewBindings.findChildViewById(rootView, id);
      if (switchReversePrint == null) {
        break missingId;
      }

      id = R.id.switchTableCleaning;
      SwitchCompat switchTableCleaning = ViewBindings.findChildViewById(rootView, id);
      if (switchTableCleaning == null) {
        break missingId;
      }

      // This line is reached only when all seventeen lookups are non-null. The cast needs the
      // layout root to be a LinearLayout.
      return new DialogSettingsBinding((LinearLayout) rootView, billPaper58, billPaper80, btnLogout,
          btnPermissions, btnUpdate, kitchenPaper58, kitchenPaper80, langEn, langJa, langVi,
          layoutLanguage, radioBillPaperSize, radioKitchenPaperSize, radioLanguage, switchKioskMode,
          switchReversePrint, switchTableCleaning);
    }
    // After a break, id holds the missing view's ID. getResourceName turns it into its
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
