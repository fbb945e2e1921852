/*
 * Loads the restaurant's option groups and then its toppings on the IO dispatcher, one after the
 * other. It then wires the edit dialog's two selection buttons to open multi-choice dialogs over
 * those lists. The same selected-id list instances go to each dialog and its handler.
 */
package com.alrorix.android2.product

import android.view.View
import com.alrorix.android2.R
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun showEditItemDialogOptions(
    activity: ProductActivity,
    dialogView: View,
    restaurantId: String,
    selectedOptionIds: MutableList<String>,
    selectedToppingIds: MutableList<String>
) {
    val optionGroups = withContext(Dispatchers.IO) { OptionGroupsLoader(activity, restaurantId).load() }
    val toppings = withContext(Dispatchers.IO) { ToppingsLoader(activity, restaurantId).load() }

    // Both buttons get listeners only after both loads finish; each click reuses the data loaded
    // once here.
    dialogView.findViewById<MaterialButton>(R.id.btnSelectOptions).setOnClickListener {
        activity.showMultiChoiceDialog("Chọn nhóm tùy chọn", optionGroups, selectedOptionIds,
            OptionSelectionHandler(dialogView, selectedOptionIds))
    }
    dialogView.findViewById<MaterialButton>(R.id.btnSelectToppings).setOnClickListener {
        activity.showMultiChoiceDialog("Chọn toppings", toppings, selectedToppingIds,
            ToppingSelectionHandler(dialogView, selectedToppingIds))
    }
}
