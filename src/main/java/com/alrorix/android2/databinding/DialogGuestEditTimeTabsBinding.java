/*
 * Wraps the views of the dialog_guest_edit_time_tabs layout, whose root is a LinearLayout, in one
 * object with a typed, final field per view. The fields form mirrored start and end sets, each
 * with buttons named 0 to 9, 00 and Clear plus a date and a time TextView. Alongside these sit two
 * tab buttons, two content LinearLayouts, and save and cancel buttons. The inflate methods build
 * the tree and pass it to bind, which looks up all 34 children by id or throws
 * NullPointerException naming the first id not found. Only bind calls the private constructor, so
 * no field is ever null.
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

public final class DialogGuestEditTimeTabsBinding implements ViewBinding {
  /**
   * Private and typed as LinearLayout; getRoot is the only way out, and the cast in bind is what
   * guarantees that type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnGuestEditCancel;

  @NonNull
  public final MaterialButton btnGuestEditSave;

  @NonNull
  public final LinearLayout contentGuestEnd;

  @NonNull
  public final LinearLayout contentGuestStart;

  /**
   * The end buttons run 0, 00, 1 to 9 and Clear in field order, and the start set below repeats
   * the same names, so an id change in one set has to be matched by its lookup in bind.
   */
  @NonNull
  public final MaterialButton endBtn0;

  @NonNull
  public final MaterialButton endBtn00;

  @NonNull
  public final MaterialButton endBtn1;

  @NonNull
  public final MaterialButton endBtn2;

  @NonNull
  public final MaterialButton endBtn3;

  @NonNull
  public final MaterialButton endBtn4;

  @NonNull
  public final MaterialButton endBtn5;

  @NonNull
  public final MaterialButton endBtn6;

  @NonNull
  public final MaterialButton endBtn7;

  @NonNull
  public final MaterialButton endBtn8;

  @NonNull
  public final MaterialButton endBtn9;

  @NonNull
  public final MaterialButton endBtnClear;

  /**
   * Declared as TextView, so bind accepts any view of a TextView subclass with this id.
   */
  @NonNull
  public final TextView endDateField;

  @NonNull
  public final TextView endTimeField;

  @NonNull
  public final MaterialButton startBtn0;

  @NonNull
  public final MaterialButton startBtn00;

  @NonNull
  public final MaterialButton startBtn1;

  @NonNull
  public final MaterialButton startBtn2;

  @NonNull
  public final MaterialButton startBtn3;

  @NonNull
  public final MaterialButton startBtn4;

  @NonNull
  public final MaterialButton startBtn5;

  @NonNull
  public final MaterialButton startBtn6;

  @NonNull
  public final MaterialButton startBtn7;

  @NonNull
  public final MaterialButton startBtn8;

  @NonNull
  public final MaterialButton startBtn9;

  @NonNull
  public final MaterialButton startBtnClear;

  @NonNull
  public final TextView startDateField;

  @NonNull
  public final TextView startTimeField;

  @NonNull
  public final MaterialButton tabGuestEnd;

  @NonNull
  public final MaterialButton tabGuestStart;

  /**
   * Takes 35 references in the order bind passes them. The argument list here and the call in bind
   * must match position by position, because most parameters share the type MaterialButton and a
   * swap would still compile while wiring the wrong button.
   */
  private DialogGuestEditTimeTabsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnGuestEditCancel, @NonNull MaterialButton btnGuestEditSave,
      @NonNull LinearLayout contentGuestEnd, @NonNull LinearLayout contentGuestStart,
      @NonNull MaterialButton endBtn0, @NonNull MaterialButton endBtn00,
      @NonNull MaterialButton endBtn1, @NonNull MaterialButton endBtn2,
      @NonNull MaterialButton endBtn3, @NonNull MaterialButton endBtn4,
      @NonNull MaterialButton endBtn5, @NonNull MaterialButton endBtn6,
      @NonNull MaterialButton endBtn7, @NonNull MaterialButton endBtn8,
      @NonNull MaterialButton endBtn9, @NonNull MaterialButton endBtnClear,
      @NonNull TextView endDateField, @NonNull TextView endTimeField,
      @NonNull MaterialButton startBtn0, @NonNull MaterialButton startBtn00,
      @NonNull MaterialButton startBtn1, @NonNull MaterialButton startBtn2,
      @NonNull MaterialButton startBtn3, @NonNull MaterialButton startBtn4,
      @NonNull MaterialButton startBtn5, @NonNull MaterialButton startBtn6,
      @NonNull MaterialButton startBtn7, @NonNull MaterialButton startBtn8,
      @NonNull MaterialButton startBtn9, @NonNull MaterialButton startBtnClear,
      @NonNull TextView startDateField, @NonNull TextView startTimeField,
      @NonNull MaterialButton tabGuestEnd, @NonNull MaterialButton tabGuestStart) {
    this.rootView = rootView;
    this.btnGuestEditCancel = btnGuestEditCancel;
    this.btnGuestEditSave = btnGuestEditSave;
    this.contentGuestEnd = contentGuestEnd;
    this.contentGuestStart = contentGuestStart;
    this.endBtn0 = endBtn0;
    this.endBtn00 = endBtn00;
    this.endBtn1 = endBtn1;
    this.endBtn2 = endBtn2;
    this.endBtn3 = endBtn3;
    this.endBtn4 = endBtn4;
    this.endBtn5 = endBtn5;
    this.endBtn6 = endBtn6;
    this.endBtn7 = endBtn7;
    this.endBtn8 = endBtn8;
    this.endBtn9 = endBtn9;
    this.endBtnClear = endBtnClear;
    this.endDateField = endDateField;
    this.endTimeField = endTimeField;
    this.startBtn0 = startBtn0;
    this.startBtn00 = startBtn00;
    this.startBtn1 = startBtn1;
    this.startBtn2 = startBtn2;
    this.startBtn3 = startBtn3;
    this.startBtn4 = startBtn4;
    this.startBtn5 = startBtn5;
    this.startBtn6 = startBtn6;
    this.startBtn7 = startBtn7;
    this.startBtn8 = startBtn8;
    this.startBtn9 = startBtn9;
    this.startBtnClear = startBtnClear;
    this.startDateField = startDateField;
    this.startTimeField = startTimeField;
    this.tabGuestEnd = tabGuestEnd;
    this.tabGuestStart = tabGuestStart;
  }

  /**
   * Narrows the ViewBinding return type to LinearLayout, the type bind cast the root to.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is not
   * attached anywhere.
   */
  @NonNull
  public static DialogGuestEditTimeTabsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogGuestEditTimeTabsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never left to the inflater, which would then return the parent instead of the
    // inflated root; parent is still passed so layout params fit it. attachToParent true therefore
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_guest_edit_time_tabs, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Expects the root of this layout. findChildViewById searches the views below rootView, not
   * rootView itself, so all 34 ids must belong to descendants.
   */
  @NonNull
  public static DialogGuestEditTimeTabsBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one ends the search.
    int id;
    // break leaves the labelled block with id still holding the lookup that failed, and the code
    // after the block reports that id. With several views absent, only the first in this order is
    // named: if contentGuestEnd and endBtn5 are both missing, the message names contentGuestEnd.
    missingId: {
      id = R.id.btnGuestEditCancel;
      MaterialButton btnGuestEditCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnGuestEditCancel == null) {
        break missingId;
      }

      id = R.id.btnGuestEditSave;
      MaterialButton btnGuestEditSave = ViewBindings.findChildViewById(rootView, id);
      if (btnGuestEditSave == null) {
        break missingId;
      }

      id = R.id.contentGuestEnd;
      LinearLayout contentGuestEnd = ViewBindings.findChildViewById(rootView, id);
      if (contentGuestEnd == null) {
        break missingId;
      }

      id = R.id.contentGuestStart;
      LinearLayout contentGuestStart = ViewBindings.findChildViewById(rootView, id);
      if (contentGuestStart == null) {
        break missingId;
      }

      // The end button lookups start here and cover thirteen buttons before the two end text
      // fields. A layout that has the earlier views but lacks the whole end set is reported as
      // endBtn0.
      id = R.id.endBtn0;
      MaterialButton endBtn0 = ViewBindings.findChildViewById(rootView, id);
      if (endBtn0 == null) {
        break missingId;
      }

      id = R.id.endBtn00;
      MaterialButton endBtn00 = ViewBindings.findChildViewById(rootView, id);
      if (endBtn00 == null) {
        break missingId;
      }

      id = R.id.endBtn1;
      MaterialButton endBtn1 = ViewBindings.findChildViewById(rootView, id);
      if (endBtn1 == null) {
        break missingId;
      }

      id = R.id.endBtn2;
      MaterialButton endBtn2 = ViewBindings.findChildViewById(rootView, id);
      if (endBtn2 == null) {
        break missingId;
      }

      id = R.id.endBtn3;
      MaterialButton endBtn3 = ViewBindings.findChildViewById(rootView, id);
      if (endBtn3 == null) {
        break missingId;
      }

      id = R.id.endBtn4;
      MaterialButton endBtn4 = ViewBindings.findChildViewById(rootView, id);
      if (endBtn4 == null) {
        break missingId;
      }

      id = R.id.endBtn5;
      MaterialButton endBtn5 = ViewBindings.findChildViewById(rootView, id);
      if (endBtn5 == null) {
        break missingId;
      }

      id = R.id.endBtn6;
      MaterialButton endBtn6 = ViewBindings.findChildViewById(rootView, id);
      if (endBtn6 == null) {
        break missingId;
      }

      id = R.id.endBtn7;
      MaterialButton endBtn7 = ViewBindings.findChildViewById(rootView, id);
      if (endBtn7 == null) {
        break missingId;
      }

      id = R.id.endBtn8;
      MaterialButton endBtn8 = ViewBindings.findChildViewById(rootView, id);
      if (endBtn8 == null) {
        break missingId;
      }

      id = R.id.endBtn9;
      MaterialButton endBtn9 = ViewBindings.findChildViewById(rootView, id);
      if (endBtn9 == null) {
        break missingId;
      }

      id = R.id.endBtnClear;
      MaterialButton endBtnClear = ViewBindings.findChildViewById(rootView, id);
      if (endBtnClear == null) {
        break missingId;
      }

      // findChildViewById's result is cast to the declared type, so a view with this id that is
      // not a TextView fails at this assignment with ClassCastException, not with the missing-view
      // message.
      id = R.id.endDateField;
      TextView endDateField = ViewBindings.findChildViewById(rootView, id);
      if (endDateField == null) {
        break missingId;
      }

      id = R.id.endTimeField;
      TextView endTimeField = ViewBindings.findChildViewById(rootView, id);
      if (endTimeField == null) {
        break missingId;
      }

      // The start lookups repeat the end pattern in the same order. If both sets are absent, the
      // message still names endBtn0; a start id is named only when the whole end set was found.
      id = R.id.startBtn0;
      MaterialButton startBtn0 = ViewBindings.findChildViewById(rootView, id);
      if (startBtn0 == null) {
        break missingId;
      }

      id = R.id.startBtn00;
      MaterialButton startBtn00 = ViewBindings.findChildViewById(rootView, id);
      if (startBtn00 == null) {
        break missingId;
      }

      id = R.id.startBtn1;
      MaterialButton startBtn1 = ViewBindings.findChildViewById(rootView, id);
      if (startBtn1 == null) {
        break missingId;
      }

      id = R.id.startBtn2;
      MaterialButton startBtn2 = ViewBindings.findChildViewById(rootView, id);
      if (startBtn2 == null) {
        break missingId;
      }

      id = R.id.startBtn3;
      MaterialButton startBtn3 = ViewBindings.findChildViewById(rootView, id);
      if (startBtn3 == null) {
        break missingId;
      }

      id = R.id.startBtn4;
      MaterialButton startBtn4 = ViewBindings.findChildViewById(rootView, id);
      if (startBtn4 == null) {
        break missingId;
      }

      id = R.id.startBtn5;
      MaterialButton startBtn5 = ViewBindings.findChildViewById(rootView, id);
      if (startBtn5 == null) {
        break missingId;
      }

      id = R.id.startBtn6;
      MaterialButton startBtn6 = ViewBindings.findChildViewById(rootView, id);
      if (startBtn6 == null) {
        break missingId;
      }

      id = R.id.startBtn7;
      MaterialButton startBtn7 = ViewBindings.findChildViewById(rootView, id);
      if (startBtn7 == null) {
        break missingId;
      }

      id = R.id.startBtn8;
      MaterialButton startBtn8 = ViewBindings.findChildViewById(rootView, id);
      if (startBtn8 == null) {
        break missingId;
      }

      id = R.id.startBtn9;
      MaterialButton startBtn9 = ViewBindings.findChildViewById(rootView, id);
      if (startBtn9 == null) {
        break missingId;
      }

      id = R.id.startBtnClear;
      MaterialButton startBtnClear = ViewBindings.findChildViewById(rootView, id);
      if (startBtnClear == null) {
        break missingId;
      }

      id = R.id.startDateField;
      TextView startDateField = ViewBindings.findChildViewById(rootView, id);
      if (startDateField == null) {
        break missingId;
      }

      id = R.id.startTimeField;
      TextView startTimeField = ViewBindings.findChildViewById(rootView, id);
      if (startTimeField == null) {
        break missingId;
      }

      // The tab buttons are checked last, so the message names a tab id only when all 32 earlier
      // views were found.
      id = R.id.tabGuestEnd;
      MaterialButton tabGuestEnd = ViewBindings.findChildViewById(rootView, id);
      if (tabGuestEnd == null) {
        break missingId;
      }

      id = R.id.tabGuestStart;
      MaterialButton tabGuestStart = ViewBindings.findChildViewById(rootView, id);
      if (tabGuestStart == null) {
        break missingId;
      }

      // Reached only after all 34 lookups succeed. The root is cast to LinearLayout here, which
      // fails with ClassCastException for a layout whose root is another type.
      return new DialogGuestEditTimeTabsBinding((LinearLayout) rootView, btnGuestEditCancel,
          btnGuestEditSave, contentGuestEnd, contentGuestStart, endBtn0, endBtn00, endBtn1, endBtn2,
          endBtn3, endBtn4, endBtn5, endBtn6, endBtn7, endBtn8, endBtn9, endBtnClear, endDateField,
          endTimeField, startBtn0, startBtn00, startBtn1, startBtn2, startBtn3, startBtn4,
          startBtn5, startBtn6, startBtn7, startBtn8, startBtn9, startBtnClear, startDateField,
          startTimeField, tabGuestEnd, tabGuestStart);
    }
    // Gives the id in package:type/entry form, for example com.alrorix.android2:id/startBtnClear, so
    // the message names the layout entry.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means bind never returns a partly filled binding, and either inflate method
    // fails the same way when a view is missing.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
