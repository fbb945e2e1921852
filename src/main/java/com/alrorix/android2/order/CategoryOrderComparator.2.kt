package com.alrorix.android2.order

import com.alrorix.android2.data.CategoryModel

class CategoryOrderComparator<T> : Comparator<Any> {
    /**
     * Sorts by ascending order; an argument that is not a CategoryModel throws ClassCastException.
     */
    override fun compare(a: Any, b: Any): Int {
        val ca = a as CategoryModel
        val cb = b as CategoryModel
        return compareValues(ca.order, cb.order)
    }
}
