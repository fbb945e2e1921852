package com.alrorix.android2.payment

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Same fields as PaymentActivityClickListener49 but routed to handleClick52; Ref contents are read
 * when clicked.
 */
class PaymentActivityClickListener52(
    private val flagA: Ref.BooleanRef,
    private val flagB: Ref.BooleanRef,
    private val refA: Ref.ObjectRef<*>,
    private val flagC: Ref.BooleanRef,
    private val refB: Ref.ObjectRef<*>,
    private val textViewA: TextView,
    private val textViewB: TextView
) : View.OnClickListener {
    override fun onClick(v: View) {
        PaymentActivity.handleClick52(flagA, flagB, refA, flagC, refB, textViewA, textViewB, v)
    }
}
