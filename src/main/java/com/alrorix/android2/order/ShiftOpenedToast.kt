/*
 * Supplies the success callback for the shift transaction, which shows a confirmation toast.
 */
package com.alrorix.android2.order

import android.widget.Toast
import com.google.firebase.firestore.Transaction

internal fun TableListActivity.shiftOpenedToast(): (Transaction) -> Unit = {
    Toast.makeText(this, "Đã mở ca", Toast.LENGTH_SHORT).show()
}
