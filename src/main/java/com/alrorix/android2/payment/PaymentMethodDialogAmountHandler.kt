/*
 * Stores an amount for one payment method and refreshes the remaining and paid figures, but does
 * not call completePayment, unlike PaymentMethodAmountHandler.
 */
package com.alrorix.android2.payment

import android.widget.TextView

internal class PaymentMethodDialogAmountHandler(
    private val activity: PaymentActivity,
    private val method: PaymentActivity.PaymentMethodDef,
    private val amountView: TextView
) : (Long) -> Unit {
    override fun invoke(value: Long) {
        activity.paymentAmounts[method.key] = value
        amountView.text = if (value == 0L) "" else String.format("%,d", value)
        activity.updateRemainingAndPaid()
    }
}
