/*
 * Hides the start-billing button and the order sub-bar, then shows a short toast confirming time
 * billing started.
 */
package com.alrorix.android2.order

import android.view.View
import android.widget.Toast
import com.alrorix.android2.R
import com.google.android.material.button.MaterialButton

class TimeBillingStartedListener(private val btnStartTimeBilling: MaterialButton, private val activity: OrderActivity):
    (Void?) -> Unit {
    /**
     * The Void? argument carries no data and is ignored.
     */
    override fun invoke(it: Void?) {
        btnStartTimeBilling.visibility = View.GONE
        activity.findViewById<View>(R.id.orderSubBar).visibility = View.GONE
        Toast.makeText(activity, "Đã bắt đầu tính giờ", Toast.LENGTH_SHORT).show()
    }
}
