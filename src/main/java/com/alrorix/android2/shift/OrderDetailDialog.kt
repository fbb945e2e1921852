/*
 * Shows one order's line items in a dialog, loaded once from Firestore, and lets the user send
 * print jobs for it. show() inflates the layout and hides the print buttons. A main-thread
 * coroutine then fetches the order document on the IO dispatcher, maps its raw fields into an
 * OrderModel, and keeps the model, the raw map and the restaurant info in local variables that the
 * button listeners read later. buildOrderContent fills the table from the parsed order, and
 * groupItems merges lines that share a name.
 */
package com.alrorix.android2.shift

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import com.alrorix.android2.R
import com.alrorix.android2.data.FirestorePaths
import com.alrorix.android2.data.OrderItemModel
import com.alrorix.android2.data.OrderModel
import com.alrorix.android2.data.PrefsRepository
import com.alrorix.android2.data.RestaurantInfo
import com.alrorix.android2.print.PrintHelper
import com.google.android.material.button.MaterialButton
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

/**
 * Dialog chi tiết đơn hàng — hiển thị tên món, SL, ĐG, thành tiền.
 */
object OrderDetailDialog {

    /**
     * Returns as soon as the dialog is shown; the order loads asynchronously, and onDismiss runs
     * on every dismissal, including the one on the not-found path.
     */
    fun show(
        context: Context,
        restaurantId: String,
        orderId: String,
        orderCode: String,
        onDismiss: () -> Unit = {}
    ) {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_order_detail, null)
        val dialog = AlertDialog.Builder(context)
            .setView(view)
            .setCancelable(true)
            .create()

        view.findViewById<TextView>(R.id.titleText).text = "Nội dung đơn hàng #$orderCode"
        val tabContent = view.findViewById<LinearLayout>(R.id.tabContent)

        // These three are set only by the coroutine after a successful load, so a tap on a print
        // button before then returns without doing anything.
        var loadedOrder: OrderModel? = null
        var loadedData: Map<String, Any>? = null
        var loadedInfo: RestaurantInfo? = null

        CoroutineScope(Dispatchers.Main).launch {
            try {
                val db = FirebaseFirestore.getInstance()
                val doc = withContext(Dispatchers.IO) {
                    db.collection(FirestorePaths.ordersPath(restaurantId)).document(orderId).get().await()
                }
                // dismiss() here still reaches onDismiss, because the dismiss listener is attached
                // before the fetch can finish.
                if (!doc.exists()) {
                    Toast.makeText(context, "Không tìm thấy đơn", Toast.LENGTH_SHORT).show()
                    dialog.dismiss()
                    return@launch
                }
                // A document with no data leaves the dialog empty, with all print buttons hidden.
                val d = doc.data ?: return@launch
                // Entries that are not maps are dropped, and missing fields default to empty or
                // zero; customPrice stays null when absent, so groupItems falls back to price.
                val items = (d["items"] as? List<*>)?.mapNotNull { i ->
                    val m = i as? Map<*, *> ?: return@mapNotNull null
                    OrderItemModel(
                        id = m["id"] as? String ?: "",
                        name = m["name"] as? String ?: "",
                        price = (m["price"] as? Number)?.toDouble() ?: 0.0,
                        quantity = (m["quantity"] as? Number)?.toInt() ?: 0,
                        customPrice = (m["customPrice"] as? Number)?.toDouble(),
                        selectedOptions = (m["selectedOptions"] as? List<*>)?.mapNotNull { it as? Map<String, Any> } ?: emptyList(),
                        selectedToppings = (m["selectedToppings"] as? List<*>)?.mapNotNull { it as? Map<String, Any> } ?: emptyList()
                    )
                } ?: emptyList()
                // Each tender is normalised to a method string and a Double amount, and a missing
                // amount becomes 0.0.
                val tenders = (d["tenders"] as? List<*>)?.mapNotNull { t ->
                    val m = t as? Map<*, *> ?: return@mapNotNull null
                    mapOf("method" to (m["method"]?.toString() ?: ""), "amount" to ((m["amount"] as? Number)?.toDouble() ?: 0.0))
                } ?: emptyList()
                val created = d["createdAt"]
                // Accepts three stored shapes; for a map, only whole seconds are kept, so seconds
                // = 1700 gives 1,700,000 ms. Any other type leaves createdAt null.
                val createdMs = when (created) {
                    is Timestamp -> created.toDate().time
                    is Long -> created
                    is Map<*, *> -> ((created["seconds"] as? Number)?.toLong() ?: 0L) * 1000
                    else -> null
                }
                // Missing totals become 0.0 and a missing status becomes "pending"; isTakeout is
                // true only for a stored Boolean true.
                val order = OrderModel(
                    id = doc.id,
                    orderCode = d["orderCode"] as? String,
                    tableName = d["tableName"] as? String,
                    tableId = d["tableId"] as? String,
                    items = items,
                    subtotal = (d["subtotal"] as? Number)?.toDouble() ?: 0.0,
                    discount = (d["discount"] as? Number)?.toDouble() ?: 0.0,
                    total = (d["total"] as? Number)?.toDouble() ?: 0.0,
                    status = d["status"] as? String ?: "pending",
                    isTakeout = d["isTakeout"] == true,
                    takeoutCounter = (d["takeoutCounter"] as? Number)?.toInt(),
                    takeoutSource = d["takeoutSource"] as? String,
                    createdAt = createdMs,
                    tenders = tenders,
                    totalPaid = (d["totalPaid"] as? Number)?.toDouble(),
                    change = (d["change"] as? Number)?.toDouble()
                )
                loadedOrder = order
                // This is a new map with the document id added under "id", so the invoice job
                // carries the id inside its order data.
                loadedData = d + ("id" to doc.id)
                val prefs = PrefsRepository(context)
                loadedInfo = prefs.restaurantInfo
                buildOrderContent(tabContent, context, order)
                // Receipt and invoice appear only for "completed" orders; the kitchen button shows
                // for every status except "canceled".
                val paid = order.status == "completed"
                view.findViewById<MaterialButton>(R.id.btnPrintReceipt).isVisible = paid
                view.findViewById<MaterialButton>(R.id.btnPrintInvoice).isVisible = paid
                view.findViewById<MaterialButton>(R.id.btnPrintKitchen).isVisible = order.status != "canceled"
            } catch (e: Exception) {
                // On failure the dialog stays open, with the table empty and the print buttons
                // still hidden.
                Toast.makeText(context, "Lỗi: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }

        view.findViewById<MaterialButton>(R.id.btnPrintReceipt).isVisible = false
        view.findViewById<MaterialButton>(R.id.btnPrintInvoice).isVisible = false
        view.findViewById<MaterialButton>(R.id.btnPrintKitchen).isVisible = false
        // dismiss() runs the dismiss listener below, which calls onDismiss.
        view.findViewById<MaterialButton>(R.id.btnClose).setOnClickListener { dialog.dismiss() }
        view.findViewById<MaterialButton>(R.id.btnPrintKitchen).setOnClickListener {
            Toast.makeText(context, "Chức năng in bếp đang phát triển", Toast.LENGTH_SHORT).show()
        }

        // レシート: PrintHelper queue
        val btnReceipt = view.findViewById<MaterialButton>(R.id.btnPrintReceipt)
        btnReceipt.setOnClickListener {
            // Both values must be loaded; the order model and the restaurant info go to the shared
            // print queue helper.
            val o = loadedOrder ?: return@setOnClickListener
            val info = loadedInfo ?: return@setOnClickListener
            PrintHelper.enqueueBillPrint(context, restaurantId, orderId, o, info, true)
            Toast.makeText(context, "Đã gửi in レシート", Toast.LENGTH_SHORT).show()
        }
        // 領収書: a "vat-invoice" data job, which the print service renders with ReceiptRenderer
        view.findViewById<MaterialButton>(R.id.btnPrintInvoice).setOnClickListener {
            val d = loadedData ?: return@setOnClickListener
            val info = loadedInfo ?: return@setOnClickListener
            // Only four restaurant fields are sent, alongside the full raw order map.
            val printData = mapOf("order" to d, "restaurantInfo" to mapOf("name" to info.name, "address" to info.address,
                "phone" to info.phone, "taxNumber" to info.taxNumber))
            FirebaseFirestore.getInstance().collection(FirestorePaths.printJobsV2Path(restaurantId)).add(hashMapOf(
                "type" to "vat-invoice", "format" to "data", "printData" to printData, "paperSize" to PrefsRepository(context).billPaperSize,
                "status" to "pending", "orderId" to orderId, "createdAt" to FieldValue.serverTimestamp()))
                .addOnSuccessListener { Toast.makeText(context, "Đã gửi in 領収書", Toast.LENGTH_SHORT).show() }
                .addOnFailureListener { e -> Toast.makeText(context, "Lỗi: ${e.message}", Toast.LENGTH_SHORT).show() }
        }
        dialog.setOnDismissListener { onDismiss() }
        dialog.show()

        // The size is set after show(); on a 1280 × 800 px screen this gives 768 × 560 px.
        dialog.window?.setLayout(
            (context.resources.displayMetrics.widthPixels * 0.6).toInt(),
            (context.resources.displayMetrics.heightPixels * 0.7).toInt()
        )
    }

    /**
     * Clears the container first, so calling this again redraws the content instead of appending
     * to it.
     */
    private fun buildOrderContent(tabContent: LinearLayout, context: Context, order: OrderModel) {
        tabContent.removeAllViews()

        // Header
        val header = TextView(context).apply {
            text = "Chi tiết món ăn"
            setTextSize(15f)
            setTypeface(typeface, Typeface.BOLD); setPadding(0, 0, 0, 12)
        }
        tabContent.addView(header)

        // ══ ITEMS TABLE ══
        val itemTable = TableLayout(context).apply { setPadding(0, 0, 0, 24) }

        // Header row: label to its end padding
        val headerRow = TableRow(context)
        // The last column gets zero end padding, so the table has no trailing gap.
        listOf("Món" to 16, "SL" to 16, "Đơn giá" to 16, "Thành tiền" to 0)
            .forEach { (label, endPadding) ->
                headerRow.addView(TextView(context).apply {
                    text = label; setTextSize(13f)
                    setTypeface(typeface, Typeface.BOLD); setPadding(0, 8, endPadding, 8)
                })
            }
        itemTable.addView(headerRow)

        // Group items by name
        val grouped = groupItems(order.items)
        // Destructuring works through Quad's generated component functions, in the order name,
        // quantity, unit price, line total.
        for ((name, qty, unit, total) in grouped) {
            val row = TableRow(context)
            row.addView(TextView(context).apply { text = name; setTextSize(13f); setPadding(0, 6, 16, 6) })
            row.addView(TextView(context).apply { text = qty.toString(); setTextSize(13f); setPadding(0, 6, 16, 6) })
            // Rounds to whole yen with grouping commas, e.g. 1500.0 becomes "1,500円".
            row.addView(TextView(context).apply { text = String.format(Locale.JAPAN, "%,.0f円", unit); setTextSize(13f); setPadding(0, 6, 16, 6) })
            row.addView(TextView(context).apply { text = String.format(Locale.JAPAN, "%,.0f円", total); setTextSize(13f); setPadding(0, 6, 0, 6) })
            itemTable.addView(row)
        }

        tabContent.addView(itemTable)
    }

    /**
     * Merges items by exact name and keeps the map's insertion order, so rows appear in the order
     * each name first occurs.
     */
    private fun groupItems(items: List<OrderItemModel>): List<Quad<String, Int, Double, Double>> {
        val map = mutableMapOf<String, Triple<Int, Double, Double>>() // name → (qty, unitPrice, total)
        for (item in items) {
            val unit = item.customPrice ?: item.price
            val total = item.quantity * unit
            val key = item.name
            // Quantities and totals add up, but the unit price is overwritten by the latest item:
            // "Tea" ×2 at 300 followed by "Tea" ×1 with customPrice 250 gives qty 3, unit 250,
            // total 850.
            map[key]?.let { (q, _, t) -> map[key] = Triple(q + item.quantity, unit, t + total) }
                ?: run { map[key] = Triple(item.quantity, unit, total) }
        }
        return map.map { (name, t) -> Quad(name, t.first, t.second, t.third) }
    }

    /**
     * A private four-field holder so that groupItems can return rows that the loop destructures.
     */
    private data class Quad<A, B, C, D>(val a: A, val b: B, val c: C, val d: D)
}
