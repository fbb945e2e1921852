/*
 * Runs after a successful write that drops table-time billing: it clears the activity's start and
 * stop times, billing config and time fee, then swaps in the precomputed items and totals and
 * rebinds the order.
 */
package com.alrorix.android2.payment

import com.alrorix.android2.data.OrderItemModel

internal class DeleteTimeBillingItemCallback(
    private val activity: PaymentActivity,
    private val updatedItems: List<OrderItemModel>,
    private val newSubtotal: Double,
    private val newTotal: Double
) : (Void?) -> Unit {
    override fun invoke(it: Void?) {
        activity.orderTableTimeStartedAt = null
        activity.orderTableTimeStoppedAt = null
        activity.tableTimeBillingConfig = null
        activity.timeFee = 0.0
        // copy keeps all other order fields; a null order stays null.
        activity.order = activity.order?.copy(
            items = updatedItems,
            subtotal = newSubtotal,
            total = newTotal
        )
        // order must be non-null here, or this throws.
        activity.bindOrder(activity.order!!)
    }
}
