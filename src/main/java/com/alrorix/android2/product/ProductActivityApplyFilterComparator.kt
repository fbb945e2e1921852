/*
 * Orders menu items by ascending order value, for sorting lists of MenuItemModel.
 */
package com.alrorix.android2.product

import com.alrorix.android2.data.MenuItemModel

class ProductActivityApplyFilterComparator : Comparator<MenuItemModel> {
    override fun compare(o1: MenuItemModel, o2: MenuItemModel): Int {
        return compareValues(o1.order, o2.order)
    }
}
