/*
 * Orders categories by ascending order value, for sorting lists of CategoryModel.
 */
package com.alrorix.android2.product

import com.alrorix.android2.data.CategoryModel

class ProductActivityListenCategoriesInnerComparator : Comparator<CategoryModel> {
    override fun compare(o1: CategoryModel, o2: CategoryModel): Int {
        return compareValues(o1.order, o2.order)
    }
}
