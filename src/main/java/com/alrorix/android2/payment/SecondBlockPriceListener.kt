/*
 * Adapts a Long price callback by forwarding each value to activity.updateSecondBlockPrice.
 */
package com.alrorix.android2.payment

internal class SecondBlockPriceListener(
    private val activity: PaymentActivity
) : (Long) -> Unit {

    override fun invoke(newPrice: Long) {
        activity.updateSecondBlockPrice(newPrice)
    }
}
