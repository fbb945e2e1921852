package com.alrorix.android2.payment

import android.view.View
import com.google.android.material.button.MaterialButton

/**
 * Two views, two buttons and four indices are fixed at construction and passed unchanged on every
 * click.
 */
class PaymentActivityClickListener38(
    private val viewA: View,
    private val viewB: View,
    private val buttonA: MaterialButton,
    private val indexA: Int,
    private val indexB: Int,
    private val buttonB: MaterialButton,
    private val indexC: Int,
    private val indexD: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        PaymentActivity.handleClick38(viewA, viewB, buttonA, indexA, indexB, buttonB, indexC, indexD, v)
    }
}
