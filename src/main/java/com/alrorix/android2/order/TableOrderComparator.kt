/*
 * Orders table list items ascending by their table's order value; compareValues ranks a null
 * before any non-null.
 */
package com.alrorix.android2.order

import kotlin.comparisons.compareValues

internal class TableOrderComparator : Comparator<TableListActivity.TableListItem.Table> {
    override fun compare(
        a: TableListActivity.TableListItem.Table,
        b: TableListActivity.TableListItem.Table
    ): Int = compareValues(a.table.order, b.table.order)
}
