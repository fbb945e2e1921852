/*
 * Prints a table's ordering QR code. It builds the URL, then renders the QR and the ticket bitmap
 * off the main thread. The ticket is encoded as Base64 and sent to the printer as a cut bill job.
 * The print result is shown as a toast in the activity scope, and any exception, including a null
 * token, shows an error toast instead.
 */
package com.alrorix.android2.order

import android.util.Log
import android.widget.Toast
import com.alrorix.android2.data.TableModel
import com.alrorix.android2.printer.PrinterService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun TableListActivity.sendTableQr(currentToken: String?, restaurantId: String, table: TableModel) {
    try {
        val url = TableListActivity.buildQrUrl(restaurantId, table, currentToken!!)
        val qrBmp = withContext(Dispatchers.Default) { tableQrBitmap(url) }
        val headerHeight = 80
        val padding = 20
        val footerHeight = 140
        val totalW = padding * 2 + 512
        // These sizes fit a 512px QR: 552 wide and 80+512+40+140 = 772 tall.
        val totalH = headerHeight + 512 + padding * 2 + footerHeight
        val printBmp = withContext(Dispatchers.Default) { printTableBitmap(totalW, totalH, table, qrBmp, padding, headerHeight) }
        val base64 = withContext(Dispatchers.Default) { encodeBitmapBase64(printBmp) }
        val svc = PrinterService(this) { msg -> Log.d("QR", msg) }
        svc.print(JSONObject().apply { put("type", "bill"); put("imageBase64", base64); put("shouldCut", true) }) { ok, msg ->
            activityScope.launch { showQrResultToast(ok, table, msg) }
        }
    } catch (e: Exception) { Toast.makeText(this, "Lỗi: ${e.message}", Toast.LENGTH_SHORT).show() }
}
