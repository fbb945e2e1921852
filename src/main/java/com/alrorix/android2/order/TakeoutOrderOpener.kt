/*
 * Opens the payment screen for a tapped takeout order, passing its id as order_id.
 */
package com.alrorix.android2.order

import android.content.Intent
import com.alrorix.android2.payment.PaymentActivity

internal class TakeoutOrderOpener(private val activity: TableListActivity) : (Map<String, Any>) -> Unit {
    override fun invoke(orderData: Map<String, Any>) {
        // Records without a string _id are ignored.
        val orderId = orderData["_id"] as? String ?: return
        activity.startActivity(Intent(activity, PaymentActivity::class.java)
            .putExtra("order_id", orderId))
    }
}
