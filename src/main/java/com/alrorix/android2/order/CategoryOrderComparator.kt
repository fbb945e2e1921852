/*
 * Orders categories ascending by their order field, for sorting in memory.
 */
package com.alrorix.android2.order

import com.alrorix.android2.data.CategoryModel

class CategoryOrderComparator : Comparator<CategoryModel> {
    override fun compare(a: CategoryModel, b: CategoryModel) = a.order.compareTo(b.order)
}
