package com.alrorix.android2.payment

import android.view.View
import com.alrorix.android2.data.OrderModel

/**
 * Captures everything the click needs at creation; onClick forwards it with the clicked view
 * appended last.
 */
class PaymentActivityClickListener30(
    private val activity: PaymentActivity,
    private val model: OrderModel,
    private val amount: Double,
    private val items: List<*>,
    private val amount1: Double,
    private val amount2: Double,
    private val text: String
) : View.OnClickListener {
    override fun onClick(v: View) {
        PaymentActivity.handleClick30(activity, model, amount, items, amount1, amount2, text, v)
    }
}
