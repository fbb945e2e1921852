/*
 * Prints a payment receipt for an order. The bitmap rendering and encoding run off the main thread
 * on Dispatchers.Default. A JSON bill job is then passed to PrinterService, and its result
 * callback is handled in a coroutine on activityScope.
 */
package com.alrorix.android2.payment

import android.util.Log
import android.widget.Toast
import com.alrorix.android2.data.OrderModel
import com.alrorix.android2.data.RestaurantInfo
import com.alrorix.android2.printer.PrinterService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Renders the receipt to a bitmap, sends it as base64 to the printer, and reports the result on
 * activityScope.
 */
internal suspend fun PaymentActivity.printPaymentReceipt(
    orderUpdated: OrderModel,
    restaurantInfo: RestaurantInfo,
    paperSize: String
) {
    try {
        val receiptBitmap = withContext(Dispatchers.Default) {
            createReceiptBitmap(orderUpdated, restaurantInfo, paperSize)
        }
        val receiptBase64 = withContext(Dispatchers.Default) {
            encodeBitmapBase64(receiptBitmap)
        }
        // The bitmap is recycled only after encoding, since encoding still reads its pixels.
        if (!receiptBitmap.isRecycled) receiptBitmap.recycle()
        val printer = PrinterService(this) { msg -> Log.d("Payment", msg) }
        val json = JSONObject().apply {
            put("type", "bill")
            put("imageBase64", receiptBase64)
            put("shouldCut", true)
        }
        // The result is handled in a new coroutine on activityScope rather than directly inside
        // the callback.
        printer.print(json) { ok, message ->
            activityScope.launch {
                handlePrintResult(ok, message)
            }
        }
    } catch (e: Exception) {
        // A failure while rendering, encoding or submitting the job ends here as a short toast.
        Toast.makeText(
            this,
            "Lỗi: ${e.message}",
            Toast.LENGTH_SHORT
        ).show()
    }
}
