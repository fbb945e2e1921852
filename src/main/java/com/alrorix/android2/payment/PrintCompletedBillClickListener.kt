/*
 * Click listener that passes the order, items, total, amount paid, change and restaurant id fixed
 * at construction to PaymentActivity.printCompletedBill, together with the clicked view.
 */
package com.alrorix.android2.payment

import android.view.View
import com.alrorix.android2.data.OrderItemModel
import com.alrorix.android2.data.OrderModel

class PrintCompletedBillClickListener(
    private val activity: PaymentActivity,
    private val model: OrderModel,
    private val total: Double,
    private val items: List<OrderItemModel>,
    private val totalPaid: Double,
    private val change: Double,
    private val restaurantId: String
) : View.OnClickListener {
    override fun onClick(v: View) {
        // Amounts are the ones captured when the listener was built.
        PaymentActivity.printCompletedBill(activity, model, total, items, totalPaid, change, restaurantId, v)
    }
}
