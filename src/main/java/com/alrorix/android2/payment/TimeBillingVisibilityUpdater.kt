/*
 * Shows or hides a button and its sub bar together, based on the timeBillingEnabled flag of a
 * Firestore document.
 */
package com.alrorix.android2.payment

import android.view.View
import com.google.android.material.button.MaterialButton
import com.google.firebase.firestore.DocumentSnapshot

internal class TimeBillingVisibilityUpdater(
    private val btn: MaterialButton,
    private val subBar: View
) : (DocumentSnapshot?) -> Unit {

    override fun invoke(doc: DocumentSnapshot?) {
        // A null document or a missing field counts as disabled.
        val enabled = doc?.getBoolean("timeBillingEnabled") ?: false
        val vis = if (enabled) View.VISIBLE else View.GONE
        btn.visibility = vis
        subBar.visibility = vis
    }
}
