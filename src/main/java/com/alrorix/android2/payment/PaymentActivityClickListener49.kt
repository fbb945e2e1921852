package com.alrorix.android2.payment

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Ref holders are shared mutable cells, so handleClick49 sees their values at click time, not
 * construction.
 */
class PaymentActivityClickListener49(
    private val flagA: Ref.BooleanRef,
    private val flagB: Ref.BooleanRef,
    private val refA: Ref.ObjectRef<*>,
    private val flagC: Ref.BooleanRef,
    private val refB: Ref.ObjectRef<*>,
    private val textViewA: TextView,
    private val textViewB: TextView
) : View.OnClickListener {
    override fun onClick(v: View) {
        PaymentActivity.handleClick49(flagA, flagB, refA, flagC, refB, textViewA, textViewB, v)
    }
}
