package com.alrorix.android2.product

import com.alrorix.android2.data.CategoryModel

class ProductActivityShowEditItemDialogComparator : Comparator<CategoryModel> {
    /**
     * Equal orders return 0, so a stable sort keeps their current relative order.
     */
    override fun compare(a: CategoryModel, b: CategoryModel): Int {
        // Sắp xếp tăng dần theo order
        return compareValues(a.order, b.order)
    }
}
