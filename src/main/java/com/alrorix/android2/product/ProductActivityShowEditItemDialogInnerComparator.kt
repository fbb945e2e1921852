package com.alrorix.android2.product

import com.alrorix.android2.data.CategoryModel

class ProductActivityShowEditItemDialogInnerComparator : Comparator<CategoryModel> {
    /**
     * Ties return 0; a stable sort keeps tied categories in their current order.
     */
    override fun compare(a: CategoryModel, b: CategoryModel): Int {
        // Sắp xếp tăng dần theo order
        return compareValues(a.order, b.order)
    }
}
