/*
 * Sorts menu items ascending by order; equal order values compare as zero.
 */
package com.alrorix.android2.order

import com.alrorix.android2.data.MenuItemModel

class MenuItemOrderComparator : Comparator<MenuItemModel> {
    override fun compare(a: MenuItemModel, b: MenuItemModel) = a.order.compareTo(b.order)
}
