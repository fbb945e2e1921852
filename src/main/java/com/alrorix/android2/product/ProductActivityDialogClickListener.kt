package com.alrorix.android2.product

import android.content.DialogInterface
import android.view.View
import android.widget.Spinner
import com.alrorix.android2.data.MenuItemModel

/**
 * Forwards each dialog click, with everything captured at construction, to
 * ProductActivity.onDialogClick, passing dialog and which last.
 */
class ProductActivityDialogClickListener(
    private val view: View,
    private val list: List<*>,
    private val spinner: Spinner,
    private val model: MenuItemModel,
    private val activity: ProductActivity,
    private val list1: List<*>,
    private val list2: List<*>,
    private val text: String
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        ProductActivity.onDialogClick(
            view,
            list,
            spinner,
            model,
            activity,
            list1,
            list2,
            text,
            dialog,
            which
        )
    }
}
