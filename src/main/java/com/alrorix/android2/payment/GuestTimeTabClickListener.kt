package com.alrorix.android2.payment

import android.view.View
import com.google.android.material.button.MaterialButton

/**
 * Two views, two buttons and four colours are fixed at construction and passed unchanged on every
 * click.
 */
class GuestTimeTabClickListener(
    private val shown: View,
    private val hidden: View,
    private val selected: MaterialButton,
    private val selectedBg: Int,
    private val selectedText: Int,
    private val other: MaterialButton,
    private val otherBg: Int,
    private val otherText: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        PaymentActivity.selectGuestTimeTab(shown, hidden, selected, selectedBg, selectedText, other, otherBg, otherText, v)
    }
}
