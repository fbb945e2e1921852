/*
 * Adapts a Long price callback by forwarding each value to activity.updateFirstBlockPrice.
 */
package com.alrorix.android2.payment

internal class FirstBlockPriceListener(
    private val activity: PaymentActivity
) : (Long) -> Unit {

    override fun invoke(newPrice: Long) {
        activity.updateFirstBlockPrice(newPrice)
    }
}
