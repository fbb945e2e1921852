/*
 * Renders a bill or kitchen ticket to a bitmap, encodes it as Base64 and adds it as a pending job
 * document to the restaurant's print-jobs Firestore collection. Both enqueue methods take the same
 * path: read the paper size from PrefsRepository, render and encode on Dispatchers.Default,
 * recycle the bitmap, build the job map, add it at FirestorePaths.printJobsV2Path, then report
 * through showPrintSuccess or showPrintError. Each call launches its own coroutine on the Main
 * dispatcher and returns at once, so callers get no result or exception back; the outcome only
 * reaches the user on screen and the log.
 */
package com.alrorix.android2.print

import android.content.Context
import android.util.Log
import android.widget.Toast
import com.alrorix.android2.data.CartItemModel
import com.alrorix.android2.data.FirestorePaths
import com.alrorix.android2.data.OrderModel
import com.alrorix.android2.data.PrefsRepository
import com.alrorix.android2.data.RestaurantInfo
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

/**
 * Helper tập trung:
 * - enqueueBillPrint: render bill → upload print job (type=bill)
 * - enqueueKitchenPrint: render kitchen ticket → upload print job (type=kitchen)
 */
object PrintHelper {

    private const val TAG = "PrintHelper"

    /** Hiện thông báo lỗi in */
    fun showPrintError(context: Context, message: String) {
        CoroutineScope(Dispatchers.Main).launch {
            // When the context is an Activity the message attaches to its content view; any other
            // Context gives null here and falls back to a Toast, which needs no view.
            val rootView = (context as? android.app.Activity)
                ?.findViewById<android.view.View>(android.R.id.content)
            if (rootView != null) {
                // The warning sign is added only in the Snackbar branch, so the Toast fallback
                // shows the bare message; the empty OK action only lets the user dismiss it.
                Snackbar.make(rootView, "⚠ $message", Snackbar.LENGTH_LONG)
                    .setBackgroundTint(0xFFD32F2F.toInt())
                    .setTextColor(0xFFFFFFFF.toInt())
                    .setActionTextColor(0xFFFFFFFF.toInt())
                    .setAction("OK") { }
                    .show()
            } else {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            }
        }
    }

    /** Hiện thông báo in thành công */
    fun showPrintSuccess(context: Context, message: String) {
        CoroutineScope(Dispatchers.Main).launch {
            val rootView = (context as? android.app.Activity)
                ?.findViewById<android.view.View>(android.R.id.content)
            if (rootView != null) {
                // Same Activity-or-Toast fallback as showPrintError, but with short duration and
                // no action button.
                Snackbar.make(rootView, "✅ $message", Snackbar.LENGTH_SHORT)
                    .setBackgroundTint(0xFF2E7D32.toInt())
                    .setTextColor(0xFFFFFFFF.toInt())
                    .show()
            } else {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Render bill → Base64 → upload print job (type=bill).
     */
    fun enqueueBillPrint(
        context: Context,
        restaurantId: String,
        orderId: String,
        order: OrderModel,
        restaurantInfo: RestaurantInfo,
        forceFinalReceipt: Boolean = false,
        perGuestFirstBlockMinutes: Int? = null,
        perGuestFirstBlockPrice: Double? = null,
        perGuestNextBlockMinutes: Int? = null,
        perGuestNextBlockPrice: Double? = null,
        openDrawer: Boolean = false
    ) {
        // Returns before rendering starts; a failure in any step below, whether render, encode or
        // Firestore add, ends in the catch block rather than reaching the caller.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // Đọc khổ giấy đã chọn
                val paperSize = PrefsRepository(context).billPaperSize

                // Tạo bitmap ON BACKGROUND (Dispatchers.Default) — tránh block Main thread
                val bitmap = withContext(Dispatchers.Default) {
                    // The per-guest block arguments are passed through unchanged, nulls included,
                    // so their meaning is decided by BillRenderer.render.
                    BillRenderer.render(
                        order, restaurantInfo, forceFinalReceipt, paperSize,
                        perGuestFirstBlockMinutes, perGuestFirstBlockPrice,
                        perGuestNextBlockMinutes, perGuestNextBlockPrice
                    )
                }

                // Chuyển sang Base64 ON BACKGROUND
                val base64 = withContext(Dispatchers.Default) {
                    BillRenderer.bitmapToBase64(bitmap)
                }

                // recycle ngay để trả bộ nhớ về hệ thống
                if (!bitmap.isRecycled) bitmap.recycle()

                // Typed as Any values so optional keys can be added afterwards; createdAt is a
                // server timestamp, so the time is set by Firestore rather than the device clock.
                val jobData = hashMapOf<String, Any>(
                    "type" to "bill",
                    "imageBase64" to base64,
                    "paperSize" to paperSize,
                    "status" to "pending",
                    "shouldCut" to true,
                    "orderId" to orderId,
                    "createdAt" to FieldValue.serverTimestamp()
                )
                // The openDrawer key exists only when true; a false request leaves the field
                // absent rather than storing false.
                if (openDrawer) jobData["openDrawer"] = true

                // add gives the job a generated document ID, and await suspends this coroutine
                // without blocking the Main thread, throwing on task failure so the catch reports
                // it.
                val docRef = FirebaseFirestore.getInstance()
                    .collection(FirestorePaths.printJobsV2Path(restaurantId))
                    .add(jobData).await()

                Log.d(TAG, "Bill print job enqueued: ${docRef.id} orderId=$orderId openDrawer=$openDrawer")
                // Shown only after the add task completes, so a failed write never shows success.
                showPrintSuccess(context, "Đã gửi lệnh in bill")
            } catch (e: Exception) {
                Log.e(TAG, "Bill print error", e)
                // If the exception has no message, the text ends in "null".
                showPrintError(context, "Lỗi in bill: ${e.message}")
            }
        }
    }

    /**
     * Render kitchen ticket → Base64 → upload print job (type=kitchen).
     */
    fun enqueueKitchenPrint(
        context: Context,
        restaurantId: String,
        orderCode: String,
        tableName: String,
        items: List<CartItemModel>,
        isTakeout: Boolean = false,
        takeoutCounter: Int = 0,
        takeoutSource: String = "",
        orderNotes: String = ""
    ) {
        // An empty item list returns before any coroutine starts, so no job is written and no
        // message appears.
        if (items.isEmpty()) return
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // Đọc khổ giấy đã chọn (bếp)
                val paperSize = PrefsRepository(context).kitchenPaperSize

                // Render ON BACKGROUND thread — tránh block Main thread
                val bitmap = withContext(Dispatchers.Default) {
                    KitchenRenderer.render(
                        orderCode   = orderCode,
                        tableName   = tableName,
                        items       = items,
                        paperSize   = paperSize,
                        isTakeout   = isTakeout,
                        takeoutCounter = takeoutCounter,
                        takeoutSource  = takeoutSource,
                        orderNotes     = orderNotes
                    )
                }

                // bitmapToBase64 cũng ON BACKGROUND
                val base64 = withContext(Dispatchers.Default) {
                    KitchenRenderer.bitmapToBase64(bitmap)
                }

                // recycle ngay để trả bộ nhớ về hệ thống
                if (!bitmap.isRecycled) bitmap.recycle()

                // Unlike bill jobs, there is no shouldCut, orderId or openDrawer key; the ticket
                // is keyed by orderCode instead.
                val jobData = hashMapOf<String, Any>(
                    "type" to "kitchen",
                    "imageBase64" to base64,
                    "paperSize" to paperSize,
                    "status" to "pending",
                    "orderCode" to orderCode,
                    "createdAt" to FieldValue.serverTimestamp()
                )
                // Blank or whitespace-only names are omitted, e.g. "  " adds no tableName key to
                // the document.
                if (tableName.isNotBlank()) jobData["tableName"] = tableName

                val docRef = FirebaseFirestore.getInstance()
                    .collection(FirestorePaths.printJobsV2Path(restaurantId))
                    .add(jobData).await()

                Log.d(TAG, "Kitchen print job enqueued: ${docRef.id} orderCode=$orderCode")
                showPrintSuccess(context, "Đã gửi lệnh in bếp")
            } catch (e: Exception) {
                Log.e(TAG, "Enqueue kitchen print error", e)
                // Same reporting as the bill path, with the kitchen label.
                showPrintError(context, "Lỗi in bếp: ${e.message}")
            }
        }
    }
}
