/*
 * Binds the dialog_printer_settings layout to twelve typed view fields, including the
 * connection-type radio controls, the LAN and Bluetooth sections, an IP text field and an enabled
 * switch. Each inflate overload inflates the layout and delegates to bind. bind looks up every
 * child by ID in a fixed order and builds the object only when all of them are found. Callers then
 * work through the public fields and show the tree returned by getRoot. An object therefore never
 * exists with a missing view, and a layout that lacks an ID fails at binding time instead of at
 * first use.
 */
package com.alrorix.android2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alrorix.android2.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;

public final class DialogPrinterSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field is named after the R.id that bind used to find it, and it is non-null for
   * the life of the object because bind never constructs one with a gap.
   */
  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final MaterialButton btnSave;

  @NonNull
  public final MaterialButton btnSelectBluetooth;

  @NonNull
  public final TextView dialogTitle;

  @NonNull
  public final TextInputEditText editIP;

  @NonNull
  public final LinearLayout layoutBluetooth;

  @NonNull
  public final LinearLayout layoutLAN;

  @NonNull
  public final RadioButton radioBluetooth;

  @NonNull
  public final RadioGroup radioConnectionType;

  @NonNull
  public final RadioButton radioLAN;

  @NonNull
  public final SwitchMaterial switchEnabled;

  @NonNull
  public final TextView textBluetoothDevice;

  /**
   * The constructor is private, so instances come only from bind, after all twelve lookups have
   * succeeded.
   */
  private DialogPrinterSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnCancel, @NonNull MaterialButton btnSave,
      @NonNull MaterialButton btnSelectBluetooth, @NonNull TextView dialogTitle,
      @NonNull TextInputEditText editIP, @NonNull LinearLayout layoutBluetooth,
      @NonNull LinearLayout layoutLAN, @NonNull RadioButton radioBluetooth,
      @NonNull RadioGroup radioConnectionType, @NonNull RadioButton radioLAN,
      @NonNull SwitchMaterial switchEnabled, @NonNull TextView textBluetoothDevice) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnSave = btnSave;
    this.btnSelectBluetooth = btnSelectBluetooth;
    this.dialogTitle = dialogTitle;
    this.editIP = editIP;
    this.layoutBluetooth = layoutBluetooth;
    this.layoutLAN = layoutLAN;
    this.radioBluetooth = radioBluetooth;
    this.radioConnectionType = radioConnectionType;
    this.radioLAN = radioLAN;
    this.switchEnabled = switchEnabled;
    this.textBluetoothDevice = textBluetoothDevice;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPrinterSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent there is no container to build layout params from the root's layout
    // attributes, and the returned root is detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPrinterSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching the root itself, so attaching happens only
    // through addView below. A true attachToParent with a null parent would fail on that call.
    View root = inflater.inflate(R.layout.dialog_printer_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPrinterSettingsBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block so its ID can be reported.
    int id;
    // Each lookup stores its ID in id before searching, so when a break leaves the block, id names
    // the first missing view. For example, if editIP is absent, the four earlier lookups succeed,
    // id equals R.id.editIP, and the seven later views are never searched.
    missingId: {
      id = R.id.btnCancel;
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnSave;
      MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btnSelectBluetooth;
      // findChildViewById returns whatever type the variable expects through an unchecked cast, so
      // a view with this ID that is not a MaterialButton causes a ClassCastException on
      // assignment, not a null.
      MaterialButton btnSelectBluetooth = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectBluetooth == null) {
        break missingId;
      }

      id = R.id.dialogTitle;
      TextView dialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogTitle == null) {
        break missingId;
      }

      id = R.id.editIP;
      TextInputEditText editIP = ViewBindings.findChildViewById(rootView, id);
      if (editIP == null) {
        break missingId;
      }

      id = R.id.layoutBluetooth;
      LinearLayout layoutBluetooth = ViewBindings.findChildViewById(rootView, id);
      if (layoutBluetooth == null) {
        break missingId;
      }

      id = R.id.layoutLAN;
      LinearLayout layoutLAN = ViewBindings.findChildViewById(rootView, id);
      if (layoutLAN == null) {
        break missingId;
      }

      id = R.id.radioBluetooth;
      RadioButton radioBluetooth = ViewBindings.findChildViewById(rootView, id);
      if (radioBluetooth == null) {
        break missingId;
      }

      id = R.id.radioConnectionType;
      RadioGroup radioConnectionType = ViewBindings.findChildViewById(rootView, id);
      if (radioConnectionType == null) {
        break missingId;
      }

      id = R.id.radioLAN;
      RadioButton radioLAN = ViewBindings.findChildViewById(rootView, id);
      if (radioLAN == null) {
        break missingId;
      }

      id = R.id.switchEnabled;
      SwitchMaterial switchEnabled = ViewBindings.findChildViewById(rootView, id);
      if (switchEnabled == null) {
        break missingId;
      }

      id = R.id.textBluetoothDevice;
      TextView textBluetoothDevice = ViewBindings.findChildViewById(rootView, id);
      if (textBluetoothDevice == null) {
        break missingId;
      }

      // This line is reached only when all twelve lookups are non-null. The cast needs the layout
      // root to be a LinearLayout.
      return new DialogPrinterSettingsBinding((LinearLayout) rootView, btnCancel, btnSave,
          btnSelectBluetooth, dialogTitle, editIP, layoutBluetooth, layoutLAN, radioBluetooth,
          radioConnectionType, radioLAN, switchEnabled, textBluetoothDevice);
    }
    // getResourceName turns the numeric ID into its full package:type/entry name, so the message
    // identifies the view by name instead of by number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
