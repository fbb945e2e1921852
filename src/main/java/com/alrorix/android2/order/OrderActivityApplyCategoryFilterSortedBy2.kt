package com.alrorix.android2.order

import com.alrorix.android2.data.MenuItemModel

class OrderActivityApplyCategoryFilterSortedBy2<T> : Comparator<MenuItemModel> {
                /**
                 * Orders items ascending by their order field; T is not involved.
                 */
                override fun compare(a: MenuItemModel, b: MenuItemModel): Int =
                    compareValues(a.order, b.order)
            }
