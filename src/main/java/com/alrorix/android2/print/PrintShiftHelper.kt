/*
 * Builds and prints a shift summary report as a background job. It reads the shift document and
 * the orders created during the shift from Firestore, then totals revenue, orders, customers,
 * items sold and net tender amounts per payment method. It renders those totals to a bitmap,
 * encodes it as base64 and sends it to PrinterService as a cut bill job. Failures at any stage end
 * in a log line and a short toast rather than an exception reaching the caller.
 */
package com.alrorix.android2.print

import android.content.Context
import android.util.Log
import android.widget.Toast

import com.alrorix.android2.data.FirestorePaths
import com.alrorix.android2.data.PrefsRepository
import com.alrorix.android2.printer.PrinterService
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore

import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

import org.json.JSONObject

/**
 * Enqueue shift report print: load shift data, render bitmap, send to PrinterService.
 */
object PrintShiftHelper {
    private const val TAG = "PrintShiftHelper"

    /**
     * Returns at once: the work runs in a new coroutine on the main dispatcher, so the caller
     * learns the outcome only through toasts and log lines.
     */
    fun enqueueShiftReportPrint(context: Context, restaurantId: String, shiftId: String) {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val prefsRepo = PrefsRepository(context)
                val restaurantInfo = prefsRepo.restaurantInfo
                val db = FirebaseFirestore.getInstance()
                // The elvis fallback covers a stored null as well as an absent key, so the
                // renderer always gets a paper size, defaulting to 80mm.
                val paperSize =
                    context.getSharedPreferences("printer_settings", Context.MODE_PRIVATE)
                        .getString("billPaperSize", "80mm") ?: "80mm"

                // Fetch shift data + orders on IO
                val reportData = withContext(Dispatchers.IO) {
                    fetchAndBuildReportData(db, restaurantId, shiftId)
                }

                // Null covers both a missing shift document and any exception swallowed inside
                // fetchAndBuildReportData, so one message serves both cases.
                if (reportData == null) {
                    Log.e(TAG, "Failed to fetch shift report data")
                    Toast.makeText(context, "Không thể tải dữ liệu ca", Toast.LENGTH_SHORT).show()
                    return@launch
                }

                // Rendering and base64 encoding are CPU work, so they run on the Default
                // dispatcher to keep the main thread free.
                val bitmap = withContext(Dispatchers.Default) {
                    ShiftReportRenderer.render(reportData, restaurantInfo, paperSize)
                }
                val base64 = withContext(Dispatchers.Default) {
                    BillRenderer.bitmapToBase64(bitmap)
                }
                // Only the base64 string travels on from here, so the bitmap's memory is released
                // at once and it must not be used below this point.
                if (!bitmap.isRecycled) {
                    bitmap.recycle()
                }

                val printerService = PrinterService(context) { msg -> Log.d(TAG, msg) }
                // The report goes out through the same bill-image payload shape, with shouldCut
                // set so the paper is cut after the report.
                val order = JSONObject().apply {
                    put("type", "bill")
                    put("imageBase64", base64)
                    put("shouldCut", true)
                }

                // The callback is wrapped in a main-dispatcher launch so the toasts are shown on
                // the main thread, whichever thread invokes it.
                printerService.print(order) { success, message ->
                    CoroutineScope(Dispatchers.Main).launch {
                        if (success) {
                            Log.d(TAG, "Shift report print success: $message")
                            Toast.makeText(context, "Đã in báo cáo ca", Toast.LENGTH_SHORT).show()
                        } else {
                            Log.e(TAG, "Shift report print failed: $message")
                            Toast.makeText(
                                context,
                                "Lỗi in báo cáo ca: $message",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            } catch (e: Exception) {
                // Catches failures from rendering, encoding and starting the print; fetch failures
                // never reach here because the fetch returns null instead.
                Log.e(TAG, "Shift report print error", e)
                Toast.makeText(
                    context,
                    "Lỗi in báo cáo ca: ${e.message}",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Trims before an exact, case-sensitive match: " Cash " counts as cash, but "cash" does not,
     * and a blank method never does.
     */
    private fun isCashMethod(method: String): Boolean =
        method.isNotBlank() && method.trim() in CASH_METHOD_NAMES

    private val CASH_METHOD_NAMES = setOf("Tiền mặt", "現金", "Cash")

    /**
     * Returns null when the shift document is missing or any Firestore or parsing step throws;
     * otherwise it always returns a ReportData, even an all-zero one.
     */
    private suspend fun fetchAndBuildReportData(
        db: FirebaseFirestore,
        restaurantId: String,
        shiftId: String
    ): ShiftReportRenderer.ReportData? {
        try {
            // Fetch shift document
            val shiftRef = db.collection(FirestorePaths.shiftsPath(restaurantId))
                .document(shiftId)
            val shiftDoc = shiftRef.get().await()
            if (!shiftDoc.exists()) return null

            val startMs = shiftDoc.getTimestamp("startTime")?.toDate()?.time
            val endMs = shiftDoc.getTimestamp("endTime")?.toDate()?.time
            // Accepts any numeric Firestore type, such as Long or Double; a missing or non-numeric
            // value counts as zero.
            val startingCash = (shiftDoc.get("startingCash") as? Number)?.toDouble() ?: 0.0

            // Without a start time there is no lower bound for the orders query, so a zeroed
            // report is returned and no orders are read.
            if (startMs == null) {
                return ShiftReportRenderer.ReportData(
                    shiftId = shiftId, startTime = null, endTime = endMs,
                    startingCash = startingCash,
                    totalRevenue = 0.0, cashRevenue = 0.0,
                    totalOrders = 0, totalCustomers = 0, totalItemsSold = 0,
                    revenueByPaymentMethod = emptyMap()
                )
            }

            val startTs = Timestamp(Date(startMs))
            // A shift with no end time is still open, so the range runs up to the current moment.
            val endTs = if (endMs != null) Timestamp(Date(endMs)) else Timestamp.now()

            // Fetch all orders within shift time range (single query); only completed ones are counted
            val ordersRef = db.collection(FirestorePaths.ordersPath(restaurantId))
            // Both bounds are inclusive, so an order created exactly at the shift's end time is
            // counted.
            val snap = ordersRef
                .whereGreaterThanOrEqualTo("createdAt", startTs)
                .whereLessThanOrEqualTo("createdAt", endTs)
                .get()
                .await()

            var totalRevenue = 0.0
            var totalOrders = 0
            var totalCustomers = 0
            var totalItemsSold = 0
            val revenueByPaymentMethod = mutableMapOf<String, Double>()
            var cashRevenue = 0.0

            for (doc in snap.documents) {
                val data = doc.data ?: continue
                // An order with no status is treated as pending and skipped; only the exact value
                // "completed" contributes to any total.
                val status = data["status"] as? String ?: "pending"
                if (status != "completed") continue

                totalOrders++
                totalRevenue += (data["total"] as? Number)?.toDouble() ?: 0.0
                // An order without customerCount counts as one customer.
                totalCustomers += (data["customerCount"] as? Number)?.toInt() ?: 1

                // Items sold
                val items = data["items"] as? List<*>
                var orderItems = 0
                // Non-map items or items without a numeric quantity add nothing; quantities 2 and
                // 3 give 5 items.
                items?.forEach { item ->
                    orderItems += ((item as? Map<*, *>)?.get("quantity") as? Number)?.toInt() ?: 0
                }
                totalItemsSold += orderItems

                // Payment methods
                val tenders = data["tenders"] as? List<*>
                // Change is subtracted from every cash tender in the order. A 500 cash tender with
                // 120 change nets 380, and a 100 tender with 150 change floors at 0.
                val change = (data["change"] as? Number)?.toDouble() ?: 0.0
                tenders?.forEach { tender ->
                    val t = tender as? Map<*, *> ?: return@forEach
                    // Tenders with no method are skipped. The raw method string is the map key, so
                    // "Cash" and "現金" appear as separate rows, while cashRevenue below combines
                    // them.
                    val method = t["method"]?.toString() ?: return@forEach
                    var amount = (t["amount"] as? Number)?.toDouble() ?: 0.0
                    if (isCashMethod(method) && change > 0) {
                        amount = (amount - change).coerceAtLeast(0.0)
                    }
                    revenueByPaymentMethod[method] =
                        (revenueByPaymentMethod[method] ?: 0.0) + amount
                    if (isCashMethod(method)) {
                        cashRevenue += amount
                    }
                }
            }

            return ShiftReportRenderer.ReportData(
                shiftId = shiftId,
                startTime = startMs,
                endTime = endMs,
                startingCash = startingCash,
                totalRevenue = totalRevenue,
                cashRevenue = cashRevenue,
                totalOrders = totalOrders,
                totalCustomers = totalCustomers,
                totalItemsSold = totalItemsSold,
                revenueByPaymentMethod = revenueByPaymentMethod
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching shift report data", e)
            return null
        }
    }
}
