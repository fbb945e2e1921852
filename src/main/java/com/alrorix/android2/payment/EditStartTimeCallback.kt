/*
 * Runs after the new start timestamp is saved: it stores the timestamp, recomputes the time fee,
 * refreshes the time-billing UI and shows a confirmation toast.
 */
package com.alrorix.android2.payment

import android.widget.Toast
import com.google.firebase.Timestamp

internal class EditStartTimeCallback(
    private val activity: PaymentActivity,
    private val newTs: Timestamp
) : (Void?) -> Unit {
    override fun invoke(it: Void?) {
        activity.orderTableTimeStartedAt = newTs
        // Fee is recomputed first so the UI refresh shows it.
        activity.recalculateTimeFee()
        activity.updateTimeBillingUI()
        Toast.makeText(activity, "Đã cập nhật giờ bắt đầu", Toast.LENGTH_SHORT).show()
    }
}
