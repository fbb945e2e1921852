/*
 * Callback for a multi-select result that overwrites the shared option id list and refreshes the
 * dialog's option button text.
 */
package com.alrorix.android2.product

import android.view.View

// helper nho nhỏ
class OptionSelectionHandler(private val dialogView: View, private val selectedOptionIds: MutableList<String>) :
    (List<String>) -> Unit {
    override fun invoke(selected: List<String>) {
        // The caller's list reference stays current because it is changed in place.
        selectedOptionIds.clear(); selectedOptionIds.addAll(selected)
        // update button text
        updateOptionButtonText(dialogView, selectedOptionIds)
    }

}
