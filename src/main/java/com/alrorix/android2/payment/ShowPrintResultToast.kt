/*
 * Shows a short toast: fixed text when ok, otherwise msg after a prefix, so a null msg shows as
 * "null".
 */
package com.alrorix.android2.payment

import android.widget.Toast

internal fun showPrintResultToast(activity: PaymentActivity, ok: Boolean, msg: String?) {
    Toast.makeText(activity, if (ok) "Đã in 領収書" else "Lỗi: $msg", Toast.LENGTH_SHORT).show()
}
