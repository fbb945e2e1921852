/*
 * Forwards a click on a guest time tab's clear key to PaymentActivity.clearGuestTimeField, passing
 * the shared Ref cells and both fields, so the handler edits whichever field is active when the
 * click happens.
 */
package com.alrorix.android2.payment

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Same fields as GuestTimeDigitClickListener but routed to clearGuestTimeField; Ref contents are read
 * when clicked.
 */
class GuestTimeClearClickListener(
    private val dateActive: Ref.BooleanRef,
    private val dateFirst: Ref.BooleanRef,
    private val dateValue: Ref.ObjectRef<String>,
    private val timeFirst: Ref.BooleanRef,
    private val timeValue: Ref.ObjectRef<String>,
    private val dateField: TextView,
    private val timeField: TextView
) : View.OnClickListener {
    override fun onClick(v: View) {
        PaymentActivity.clearGuestTimeField(dateActive, dateFirst, dateValue, timeFirst, timeValue, dateField, timeField, v)
    }
}
