package com.alrorix.android2.payment

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Ref holders are shared mutable cells, so enterGuestTimeDigit sees their values at click time, not
 * construction.
 */
class GuestTimeDigitClickListener(
    private val dateActive: Ref.BooleanRef,
    private val dateFirst: Ref.BooleanRef,
    private val dateValue: Ref.ObjectRef<String>,
    private val timeFirst: Ref.BooleanRef,
    private val timeValue: Ref.ObjectRef<String>,
    private val dateField: TextView,
    private val timeField: TextView
) : View.OnClickListener {
    override fun onClick(v: View) {
        PaymentActivity.enterGuestTimeDigit(dateActive, dateFirst, dateValue, timeFirst, timeValue, dateField, timeField, v)
    }
}
