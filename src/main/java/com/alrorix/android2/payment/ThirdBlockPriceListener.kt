/*
 * Adapts a Long price callback by forwarding each value to activity.updateThirdBlockPrice.
 */
package com.alrorix.android2.payment

internal class ThirdBlockPriceListener(
    private val activity: PaymentActivity
) : (Long) -> Unit {

    override fun invoke(newPrice: Long) {
        activity.updateThirdBlockPrice(newPrice)
    }
}
