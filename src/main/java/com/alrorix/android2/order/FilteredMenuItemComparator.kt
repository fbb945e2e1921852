/*
 * A Comparator for MenuItemModel lists that ranks two items by their order values alone, for use
 * with sortedWith or sortWith.
 */
package com.alrorix.android2.order

import com.alrorix.android2.data.MenuItemModel

class FilteredMenuItemComparator : Comparator<MenuItemModel> {
                /**
                 * Orders items ascending by their order field.
                 */
                override fun compare(a: MenuItemModel, b: MenuItemModel): Int =
                    compareValues(a.order, b.order)
            }
