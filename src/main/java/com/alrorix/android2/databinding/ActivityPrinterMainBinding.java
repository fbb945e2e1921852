/*
 * Gives an activity typed, non-null handles to the views of the activity_printer_main layout, so
 * it can reach them without its own findViewById calls. A caller either inflates the layout
 * through one of the inflate overloads, which pass the new root to bind, or passes an already
 * inflated root straight to bind. bind looks up every required id in a fixed order and calls the
 * private constructor only after all of them are found, so a constructed instance never holds a
 * null field. The references are final and set once, and the binding keeps no other state and does
 * no work after construction.
 */
package com.alrorix.android2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.gridlayout.widget.GridLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alrorix.android2.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

/**
 * Each public field matches one id of the layout and has the view class it is read as. If a layout
 * change alters a view's class or drops an id, the compiler does not catch it; it shows up only at
 * run time, inside bind.
 */
public final class ActivityPrinterMainBinding implements ViewBinding {
  /**
   * Private and reached through getRoot. It is typed as CoordinatorLayout because bind casts the
   * given root to that class, so a root of any other class fails with ClassCastException, but only
   * after every child lookup has succeeded.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final RadioButton billPaper58;

  @NonNull
  public final RadioButton billPaper80;

  @NonNull
  public final LinearLayout billPrinterLayout;

  @NonNull
  public final MaterialButton btnBillSettings;

  @NonNull
  public final MaterialButton btnCopyLog;

  @NonNull
  public final MaterialButton btnKioskSettings;

  @NonNull
  public final MaterialButton btnKitchenSettings;

  @NonNull
  public final MaterialButton btnLabelSettings;

  @NonNull
  public final MaterialButton btnLogout;

  @NonNull
  public final MaterialButton btnPermissions;

  @NonNull
  public final MaterialButton btnTestBillPrint;

  @NonNull
  public final MaterialButton btnTestKioskPrint;

  @NonNull
  public final MaterialButton btnTestKitchenPrint;

  @NonNull
  public final MaterialButton btnTestLabelPrint;

  @NonNull
  public final MaterialButton btnUpdate;

  @NonNull
  public final LinearLayout kioskPrinterLayout;

  @NonNull
  public final RadioButton kitchenPaper58;

  @NonNull
  public final RadioButton kitchenPaper80;

  @NonNull
  public final LinearLayout kitchenPrinterLayout;

  @NonNull
  public final LinearLayout labelPrinterLayout;

  @NonNull
  public final RadioButton langEn;

  @NonNull
  public final RadioButton langJa;

  @NonNull
  public final RadioButton langVi;

  @NonNull
  public final FrameLayout loginPanel;

  @NonNull
  public final GridLayout printerGrid;

  /**
   * printerMainContent is a NestedScrollView, while scrollView further down is a plain ScrollView.
   * They are separate views with separate ids, and code written against one cannot take the other.
   */
  @NonNull
  public final NestedScrollView printerMainContent;

  @NonNull
  public final RadioGroup radioBillPaperSize;

  @NonNull
  public final RadioGroup radioKitchenPaperSize;

  @NonNull
  public final RadioGroup radioLanguage;

  @NonNull
  public final FrameLayout restaurantPanel;

  @NonNull
  public final ScrollView scrollView;

  /**
   * The four switches use two classes: switchKioskMode and switchTableCleaning are SwitchCompat,
   * and switchPrintBeep and switchReversePrint are SwitchMaterial. Code that needs one type for
   * all four can treat them as SwitchCompat, since SwitchMaterial extends it.
   */
  @NonNull
  public final SwitchCompat switchKioskMode;

  @NonNull
  public final SwitchMaterial switchPrintBeep;

  @NonNull
  public final SwitchMaterial switchReversePrint;

  @NonNull
  public final SwitchCompat switchTableCleaning;

  @NonNull
  public final TextView textBillIP;

  @NonNull
  public final TextView textKioskIP;

  @NonNull
  public final TextView textKitchenIP;

  @NonNull
  public final TextView textLabelIP;

  @NonNull
  public final TextView textLog;

  @NonNull
  public final TextView textVersion;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null.
   * The parameter order matches the field order and the argument order in bind's final call, so
   * adding a view means changing all three together.
   */
  private ActivityPrinterMainBinding(@NonNull CoordinatorLayout rootView,
      @NonNull RadioButton billPaper58, @NonNull RadioButton billPaper80,
      @NonNull LinearLayout billPrinterLayout, @NonNull MaterialButton btnBillSettings,
      @NonNull MaterialButton btnCopyLog, @NonNull MaterialButton btnKioskSettings,
      @NonNull MaterialButton btnKitchenSettings, @NonNull MaterialButton btnLabelSettings,
      @NonNull MaterialButton btnLogout, @NonNull MaterialButton btnPermissions,
      @NonNull MaterialButton btnTestBillPrint, @NonNull MaterialButton btnTestKioskPrint,
      @NonNull MaterialButton btnTestKitchenPrint, @NonNull MaterialButton btnTestLabelPrint,
      @NonNull MaterialButton btnUpdate, @NonNull LinearLayout kioskPrinterLayout,
      @NonNull RadioButton kitchenPaper58, @NonNull RadioButton kitchenPaper80,
      @NonNull LinearLayout kitchenPrinterLayout, @NonNull LinearLayout labelPrinterLayout,
      @NonNull RadioButton langEn, @NonNull RadioButton langJa, @NonNull RadioButton langVi,
      @NonNull FrameLayout loginPanel, @NonNull GridLayout printerGrid,
      @NonNull NestedScrollView printerMainContent, @NonNull RadioGroup radioBillPaperSize,
      @NonNull RadioGroup radioKitchenPaperSize, @NonNull RadioGroup radioLanguage,
      @NonNull FrameLayout restaurantPanel, @NonNull ScrollView scrollView,
      @NonNull SwitchCompat switchKioskMode, @NonNull SwitchMaterial switchPrintBeep,
      @NonNull SwitchMaterial switchReversePrint, @NonNull SwitchCompat switchTableCleaning,
      @NonNull TextView textBillIP, @NonNull TextView textKioskIP, @NonNull TextView textKitchenIP,
      @NonNull TextView textLabelIP, @NonNull TextView textLog, @NonNull TextView textVersion,
      @NonNull MaterialToolbar toolbar) {
    // Plain assignments with no copying and no checks. The @NonNull annotations state the rule but
    // do not enforce it at run time.
    this.rootView = rootView;
    this.billPaper58 = billPaper58;
    this.billPaper80 = billPaper80;
    this.billPrinterLayout = billPrinterLayout;
    this.btnBillSettings = btnBillSettings;
    this.btnCopyLog = btnCopyLog;
    this.btnKioskSettings = btnKioskSettings;
    this.btnKitchenSettings = btnKitchenSettings;
    this.btnLabelSettings = btnLabelSettings;
    this.btnLogout = btnLogout;
    this.btnPermissions = btnPermissions;
    this.btnTestBillPrint = btnTestBillPrint;
    this.btnTestKioskPrint = btnTestKioskPrint;
    this.btnTestKitchenPrint = btnTestKitchenPrint;
    this.btnTestLabelPrint = btnTestLabelPrint;
    this.btnUpdate = btnUpdate;
    this.kioskPrinterLayout = kioskPrinterLayout;
    this.kitchenPaper58 = kitchenPaper58;
    this.kitchenPaper80 = kitchenPaper80;
    this.kitchenPrinterLayout = kitchenPrinterLayout;
    this.labelPrinterLayout = labelPrinterLayout;
    this.langEn = langEn;
    this.langJa = langJa;
    this.langVi = langVi;
    this.loginPanel = loginPanel;
    this.printerGrid = printerGrid;
    this.printerMainContent = printerMainContent;
    this.radioBillPaperSize = radioBillPaperSize;
    this.radioKitchenPaperSize = radioKitchenPaperSize;
    this.radioLanguage = radioLanguage;
    this.restaurantPanel = restaurantPanel;
    this.scrollView = scrollView;
    this.switchKioskMode = switchKioskMode;
    this.switchPrintBeep = switchPrintBeep;
    this.switchReversePrint = switchReversePrint;
    this.switchTableCleaning = switchTableCleaning;
    this.textBillIP = textBillIP;
    this.textKioskIP = textKioskIP;
    this.textKitchenIP = textKitchenIP;
    this.textLabelIP = textLabelIP;
    this.textLog = textLog;
    this.textVersion = textVersion;
    this.toolbar = toolbar;
  }

  /**
   * Returns the same root object that was given to bind, for example so an activity can pass it to
   * setContentView. The binding only references the tree and does not manage it.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut that inflates with no parent and no attaching, so the root gets no layout parameters
   * from a parent, as used with setContentView.
   */
  @NonNull
  public static ActivityPrinterMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because parent.addView is then called on
   * it.
   */
  @NonNull
  public static ActivityPrinterMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is always passed as false here, even when the caller asked to attach. The parent
    // is used only so the root's layout parameters are generated from it, and attaching is done by
    // hand below.
    View root = inflater.inflate(R.layout.activity_printer_main, parent, false);
    // Attaching happens before bind runs. If a view is missing, bind throws while the root is
    // already a child of parent, so a caller that catches the exception still has that root in its
    // hierarchy.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any root from this layout, whether it was inflated here or elsewhere. It throws
   * NullPointerException naming the first required id it cannot find, and ClassCastException if
   * the root is not a CoordinatorLayout.
   */
  @NonNull
  public static ActivityPrinterMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labelled block gives every failed lookup a single exit. A break skips the constructor
    // call and lands on the error path below, with id still holding the id that just failed.
    missingId: {
      // Lookups run in field order, which is alphabetical by id, and stop at the first miss, so
      // only one missing id is reported. For example, if both billPaper80 and toolbar are absent,
      // the message names billPaper80 and toolbar is never looked up.
      id = R.id.billPaper58;
      // findChildViewById searches the views under rootView and returns null when none has the id.
      // Its generic return type is fixed by the assignment, so a view with that id but a different
      // class raises ClassCastException here instead of giving null.
      RadioButton billPaper58 = ViewBindings.findChildViewById(rootView, id);
      if (billPaper58 == null) {
        break missingId;
      }

      id = R.id.billPaper80;
      RadioButton billPaper80 = ViewBindings.findChildViewById(rootView, id);
      if (billPaper80 == null) {
        break missingId;
      }

      id = R.id.billPrinterLayout;
      LinearLayout billPrinterLayout = ViewBindings.findChildViewById(rootView, id);
      if (billPrinterLayout == null) {
        break missingId;
      }

      id = R.id.btnBillSettings;
      MaterialButton btnBillSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnBillSettings == null) {
        break missingId;
      }

      id = R.id.btnCopyLog;
      MaterialButton btnCopyLog = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyLog == null) {
        break missingId;
      }

      id = R.id.btnKioskSettings;
      MaterialButton btnKioskSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnKioskSettings == null) {
        break missingId;
      }

      id = R.id.btnKitchenSettings;
      MaterialButton btnKitchenSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnKitchenSettings == null) {
        break missingId;
      }

      id = R.id.btnLabelSettings;
      MaterialButton btnLabelSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnLabelSettings == null) {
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

      id = R.id.btnTestBillPrint;
      MaterialButton btnTestBillPrint = ViewBindings.findChildViewById(rootView, id);
      if (btnTestBillPrint == null) {
        break missingId;
      }

      id = R.id.btnTestKioskPrint;
      MaterialButton btnTestKioskPrint = ViewBindings.findChildViewById(rootView, id);
      if (btnTestKioskPrint == null) {
        break missingId;
      }

      id = R.id.btnTestKitchenPrint;
      MaterialButton btnTestKitchenPrint = ViewBindings.findChildViewById(rootView, id);
      if (btnTestKitchenPrint == null) {
        break missingId;
      }

      id = R.id.btnTestLabelPrint;
      MaterialButton btnTestLabelPrint = ViewBindings.findChildViewById(rootView, id);
      if (btnTestLabelPrint == null) {
        break missingId;
      }

      id = R.id.btnUpdate;
      MaterialButton btnUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdate == null) {
        break missingId;
      }

      id = R.id.kioskPrinterLayout;
      LinearLayout kioskPrinterLayout = ViewBindings.findChildViewById(rootView, id);
      if (kioskPrinterLayout == null) {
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

      id = R.id.kitchenPrinterLayout;
      LinearLayout kitchenPrinterLayout = ViewBindings.findChildViewById(rootView, id);
      if (kitchenPrinterLayout == null) {
        break missingId;
      }

      id = R.id.labelPrinterLayout;
      LinearLayout labelPrinterLayout = ViewBindings.findChildViewById(rootView, id);
      if (labelPrinterLayout == null) {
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

      id = R.id.loginPanel;
      FrameLayout loginPanel = ViewBindings.findChildViewById(rootView, id);
      if (loginPanel == null) {
        break missingId;
      }

      id = R.id.printerGrid;
      GridLayout printerGrid = ViewBindings.findChildViewById(rootView, id);
      if (printerGrid == null) {
        break missingId;
      }

      id = R.id.printerMainContent;
      NestedScrollView printerMainContent = ViewBindings.findChildViewById(rootView, id);
      if (printerMainContent == null) {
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

      id = R.id.restaurantPanel;
      FrameLayout restaurantPanel = ViewBindings.findChildViewById(rootView, id);
      if (restaurantPanel == null) {
        break missingId;
      }

      id = R.id.scrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.switchKioskMode;
      SwitchCompat switchKioskMode = ViewBindings.findChildViewById(rootView, id);
      if (switchKioskMode == null) {
        break missingId;
      }

      id = R.id.switchPrintBeep;
      SwitchMaterial switchPrintBeep = ViewBindings.findChildViewById(rootView, id);
      if (switchPrintBeep == null) {
        break missingId;
      }

      id = R.id.switchReversePrint;
      SwitchMaterial switchReversePrint = ViewBindings.findChildViewById(rootView, id);
      if (switchReversePrint == null) {
        break missingId;
      }

      id = R.id.switchTableCleaning;
      SwitchCompat switchTableCleaning = ViewBindings.findChildViewById(rootView, id);
      if (switchTableCleaning == null) {
        break missingId;
      }

      id = R.id.textBillIP;
      TextView textBillIP = ViewBindings.findChildViewById(rootView, id);
      if (textBillIP == null) {
        break missingId;
      }

      id = R.id.textKioskIP;
      TextView textKioskIP = ViewBindings.findChildViewById(rootView, id);
      if (textKioskIP == null) {
        break missingId;
      }

      id = R.id.textKitchenIP;
      TextView textKitchenIP = ViewBindings.findChildViewById(rootView, id);
      if (textKitchenIP == null) {
        break missingId;
      }

      id = R.id.textLabelIP;
      TextView textLabelIP = ViewBindings.findChildViewById(rootView, id);
      if (textLabelIP == null) {
        break missingId;
      }

      id = R.id.textLog;
      TextView textLog = ViewBindings.findChildViewById(rootView, id);
      if (textLog == null) {
        break missingId;
      }

      id = R.id.textVersion;
      TextView textVersion = ViewBindings.findChildViewById(rootView, id);
      if (textVersion == null) {
        break missingId;
      }

      // Last lookup; once it succeeds, every constructor argument is known to be non-null.
      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Argument order must match the constructor's parameter order. Twelve parameters are
      // MaterialButton, so swapping two of them would still compile and silently bind the wrong
      // button to a field.
      return new ActivityPrinterMainBinding((CoordinatorLayout) rootView, billPaper58, billPaper80,
          billPrinterLayout, btnBillSettings, btnCopyLog, btnKioskSettings, btnKitchenSettings,
          btnLabelSettings, btnLogout, btnPermissions, btnTestBillPrint, btnTestKioskPrint,
          btnTestKitchenPrint, btnTestLabelPrint, btnUpdate, kioskPrinterLayout, kitchenPaper58,
          kitchenPaper80, kitchenPrinterLayout, labelPrinterLayout, langEn, langJa, langVi,
          loginPanel, printerGrid, printerMainContent, radioBillPaperSize, radioKitchenPaperSize,
          radioLanguage, restaurantPanel, scrollView, switchKioskMode, switchPrintBeep,
          switchReversePrint, switchTableCleaning, textBillIP, textKioskIP, textKitchenIP,
          textLabelIP, textLog, textVersion, toolbar);
    }
    // Reached only through a break, so id names the view that was not found. getResourceName turns
    // it into the package:type/entry form; for example, a missing btnCopyLog gives a message
    // ending in ":id/btnCopyLog".
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked exception, so callers need no throws clause. Here it reports a layout that
    // lacks a view, not a null argument.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
