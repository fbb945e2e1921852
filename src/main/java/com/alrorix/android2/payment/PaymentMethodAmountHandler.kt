/*
 * Stores an amount entered for one payment method under its key, shows it, refreshes the remaining
 * and paid figures, and then calls completePayment straight away.
 */
package com.alrorix.android2.payment

import android.widget.TextView

internal class PaymentMethodAmountHandler(
    private val activity: PaymentActivity,
    private val method: PaymentActivity.PaymentMethodDef,
    private val amountView: TextView
) : (Long) -> Unit {
    override fun invoke(value: Long) {
        activity.paymentAmounts[method.key] = value
        // Zero empties the field rather than showing "0".
        amountView.text = if (value == 0L) "" else String.format("%,d", value)
        activity.updateRemainingAndPaid()
        activity.completePayment()
    }
}
