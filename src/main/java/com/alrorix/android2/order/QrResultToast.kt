/*
 * Shows a short toast naming the table after a successful QR print, or the error message
 * otherwise.
 */
package com.alrorix.android2.order

import android.widget.Toast
import com.alrorix.android2.data.TableModel

internal fun TableListActivity.showQrResultToast(ok: Boolean, table: TableModel, msg: String) {
    val text = if (ok) "Đã in QR ${table.name}" else "Lỗi: $msg"
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}
