/*
 * Sorts shift order items newest first by creation time.
 */
package com.alrorix.android2.shift

internal class CreatedAtDescendingComparator(
    private val activity: ShiftActivity
) : Comparator<ShiftActivity.ShiftOrderItem> {
    override fun compare(first: ShiftActivity.ShiftOrderItem, second: ShiftActivity.ShiftOrderItem): Int {
        // Second is compared to first, so larger millisecond values come earlier.
        return compareValues(activity.toMillis(second.createdAt), activity.toMillis(first.createdAt))
    }
}
