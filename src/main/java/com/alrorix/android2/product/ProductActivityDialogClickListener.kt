/*
 * Forwards a dialog button press to the static ProductActivity.onDialogClick with the values
 * captured at construction and the clicked dialog and button. These values are the view, category
 * ids, spinner, item, selected option and topping ids, and restaurant id.
 */
package com.alrorix.android2.product

import android.content.DialogInterface
import android.view.View
import android.widget.Spinner
import com.alrorix.android2.data.MenuItemModel

class ProductActivityDialogClickListener(
    private val dialogView: View,
    private val categoryIds: List<*>,
    private val catSpinner: Spinner,
    private val item: MenuItemModel,
    private val activity: ProductActivity,
    private val selectedOptionIds: List<*>,
    private val selectedToppingIds: List<*>,
    private val restaurantId: String
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Captured arguments come first; the dialog and which come last, in onDialogClick's
        // parameter order.
        ProductActivity.onDialogClick(
            dialogView,
            categoryIds,
            catSpinner,
            item,
            activity,
            selectedOptionIds,
            selectedToppingIds,
            restaurantId,
            dialog,
            which
        )
    }
}
