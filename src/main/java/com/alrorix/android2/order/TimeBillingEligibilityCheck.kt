package com.alrorix.android2.order

import android.view.View
import com.alrorix.android2.data.FirestorePaths
import com.google.android.material.button.MaterialButton
import com.google.firebase.firestore.DocumentSnapshot

/**
 * Firestore listener callback for time billing eligibility check.
 * Shows or hides the Start Time Billing buttons based on mode and existing order's tableTimeStartedAt.
 */
internal class TimeBillingEligibilityCheck(
    private val btnStartTimeBilling: MaterialButton,
    private val subBar: View,
    private val activity: OrderActivity,
    private val restaurantId: String
) {
    operator fun invoke(doc: DocumentSnapshot?) {
        // A missing document or flag counts as disabled, and a missing mode is treated as "table".
        val enabled = doc?.getBoolean("timeBillingEnabled") ?: false
        val timeBillingMode = doc?.getString("timeBillingMode") ?: "table"
        if (enabled) {
            // Per-guest mode: the Start Time Billing button is hidden.
            if (timeBillingMode == "per_guest") {
                btnStartTimeBilling.visibility = View.GONE
                subBar.visibility = View.GONE
                return
            }

            // For an existing order, show the button only while its tableTimeStartedAt is unset.
            if (!activity.existingOrderId.isNullOrBlank()) {
                // This read is asynchronous, so visibility changes only after it succeeds. On
                // failure both views keep their current visibility.
                activity.db.collection(FirestorePaths.ordersPath(restaurantId))
                    .document(activity.existingOrderId!!)
                    .get()
                    .addOnSuccessListener { orderDoc ->
                        val tableTimeStartedAt = orderDoc?.get("tableTimeStartedAt")
                        // Once tableTimeStartedAt holds any value, both views stay hidden for this
                        // order.
                        val show = tableTimeStartedAt == null
                        btnStartTimeBilling.visibility = if (show) View.VISIBLE else View.GONE
                        subBar.visibility = if (show) View.VISIBLE else View.GONE
                    }
            } else {
                // With no existing order there is nothing to check, so both views are shown.
                btnStartTimeBilling.visibility = View.VISIBLE
                subBar.visibility = View.VISIBLE
            }
        } else {
            btnStartTimeBilling.visibility = View.GONE
            subBar.visibility = View.GONE
        }
    }
}
