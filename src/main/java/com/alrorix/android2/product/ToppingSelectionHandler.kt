/*
 * Overwrites the shared topping id list with the new selection in place, then refreshes the
 * dialog's topping button text.
 */
package com.alrorix.android2.product

import android.view.View

class ToppingSelectionHandler(private val dialogView: View, private val selectedToppingIds: MutableList<String>) :
    (List<String>) -> Unit {
    override fun invoke(selected: List<String>) {
        selectedToppingIds.clear(); selectedToppingIds.addAll(selected)
        updateToppingButtonText(dialogView, selectedToppingIds)
    }
}
