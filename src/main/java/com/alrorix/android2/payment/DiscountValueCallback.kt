/*
 * Stores a picked discount on the activity, displays it, then recomputes total and remaining.
 */
package com.alrorix.android2.payment

internal class DiscountValueCallback(
    private val activity: PaymentActivity
) : (Long) -> Unit {
    override fun invoke(value: Long) {
        activity.discountValue = value
        // Zero shows as "0"; 25000 shows with locale grouping, e.g. "25,000".
        activity.discountText.text = if (value == 0L) "0" else String.format("%,d", value)
        activity.updateTotalAndRemaining()
    }
}
