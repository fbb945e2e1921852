/*
 * Wraps the views of the dialog_edit_product_item layout, whose root is a ScrollView, in one
 * object with a typed, final field per view. Both inflate methods build the view tree and hand it
 * to bind. bind looks up twelve child views by id and either returns a complete instance or throws
 * NullPointerException naming the first id it could not find. Because the constructor is private
 * and is called only from bind, every field of an instance refers to a view that was found.
 */
package com.alrorix.android2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alrorix.android2.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

public final class DialogEditProductItemBinding implements ViewBinding {
  /**
   * Kept private and reached through getRoot, so callers get the outermost view already typed as
   * ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnSelectImage;

  @NonNull
  public final MaterialButton btnSelectOptions;

  @NonNull
  public final MaterialButton btnSelectToppings;

  @NonNull
  public final MaterialButton btnToggleExtra;

  @NonNull
  public final TextInputEditText editBarcode;

  @NonNull
  public final Spinner editCategory;

  @NonNull
  public final TextInputEditText editDescription;

  @NonNull
  public final TextInputEditText editKitchenName;

  @NonNull
  public final TextInputEditText editName;

  @NonNull
  public final TextInputEditText editPrice;

  @NonNull
  public final ImageView editProductImage;

  @NonNull
  public final LinearLayout extraSection;

  /**
   * Stores each reference without checking it, because bind has already rejected every null before
   * calling here.
   */
  private DialogEditProductItemBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnSelectImage, @NonNull MaterialButton btnSelectOptions,
      @NonNull MaterialButton btnSelectToppings, @NonNull MaterialButton btnToggleExtra,
      @NonNull TextInputEditText editBarcode, @NonNull Spinner editCategory,
      @NonNull TextInputEditText editDescription, @NonNull TextInputEditText editKitchenName,
      @NonNull TextInputEditText editName, @NonNull TextInputEditText editPrice,
      @NonNull ImageView editProductImage, @NonNull LinearLayout extraSection) {
    this.rootView = rootView;
    this.btnSelectImage = btnSelectImage;
    this.btnSelectOptions = btnSelectOptions;
    this.btnSelectToppings = btnSelectToppings;
    this.btnToggleExtra = btnToggleExtra;
    this.editBarcode = editBarcode;
    this.editCategory = editCategory;
    this.editDescription = editDescription;
    this.editKitchenName = editKitchenName;
    this.editName = editName;
    this.editPrice = editPrice;
    this.editProductImage = editProductImage;
    this.extraSection = extraSection;
  }

  /**
   * Narrows the ViewBinding return type to ScrollView, the type bind cast the root to.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is not
   * attached anywhere; the caller decides where it goes.
   */
  @NonNull
  public static DialogEditProductItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogEditProductItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, because then it would return the parent rather than
    // the inflated root; passing parent still lets it build layout params suited to that parent.
    // Attachment is done by hand below, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_edit_product_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Expects the root of this layout. findChildViewById searches the views below rootView, not
   * rootView itself, so every id must belong to a descendant.
   */
  @NonNull
  public static DialogEditProductItemBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one ends the search.
    int id;
    // break leaves the labelled block with id still holding the lookup that failed, so the code
    // after the block reports exactly that id. The check order decides which id is named: if both
    // editCategory and editName are absent, the message names editCategory, because it is looked
    // up first.
    missingId: {
      id = R.id.btnSelectImage;
      MaterialButton btnSelectImage = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectImage == null) {
        break missingId;
      }

      id = R.id.btnSelectOptions;
      MaterialButton btnSelectOptions = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectOptions == null) {
        break missingId;
      }

      id = R.id.btnSelectToppings;
      MaterialButton btnSelectToppings = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectToppings == null) {
        break missingId;
      }

      id = R.id.btnToggleExtra;
      MaterialButton btnToggleExtra = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleExtra == null) {
        break missingId;
      }

      id = R.id.editBarcode;
      TextInputEditText editBarcode = ViewBindings.findChildViewById(rootView, id);
      if (editBarcode == null) {
        break missingId;
      }

      id = R.id.editCategory;
      // findChildViewById's result is cast to the declared type, so a view with this id that is
      // not a Spinner fails here with ClassCastException instead of reaching the missing-view
      // message.
      Spinner editCategory = ViewBindings.findChildViewById(rootView, id);
      if (editCategory == null) {
        break missingId;
      }

      id = R.id.editDescription;
      TextInputEditText editDescription = ViewBindings.findChildViewById(rootView, id);
      if (editDescription == null) {
        break missingId;
      }

      id = R.id.editKitchenName;
      TextInputEditText editKitchenName = ViewBindings.findChildViewById(rootView, id);
      if (editKitchenName == null) {
        break missingId;
      }

      id = R.id.editName;
      TextInputEditText editName = ViewBindings.findChildViewById(rootView, id);
      if (editName == null) {
        break missingId;
      }

      id = R.id.editPrice;
      TextInputEditText editPrice = ViewBindings.findChildViewById(rootView, id);
      if (editPrice == null) {
        break missingId;
      }

      id = R.id.editProductImage;
      ImageView editProductImage = ViewBindings.findChildViewById(rootView, id);
      if (editProductImage == null) {
        break missingId;
      }

      id = R.id.extraSection;
      LinearLayout extraSection = ViewBindings.findChildViewById(rootView, id);
      if (extraSection == null) {
        break missingId;
      }

      // Reached only when all twelve lookups found a view; the cast to ScrollView fails with
      // ClassCastException if the layout's root is of another type.
      return new DialogEditProductItemBinding((ScrollView) rootView, btnSelectImage,
          btnSelectOptions, btnSelectToppings, btnToggleExtra, editBarcode, editCategory,
          editDescription, editKitchenName, editName, editPrice, editProductImage, extraSection);
    }
    // Gives the id in package:type/entry form, for example com.alrorix.android2:id/editPrice, so the
    // message names the layout entry.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means bind never returns a partly filled binding, and either inflate method
    // fails the same way.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
