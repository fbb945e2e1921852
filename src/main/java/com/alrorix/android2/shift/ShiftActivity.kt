/*
 * Shows and manages the restaurant's current shift: it opens and closes shifts through Firestore
 * transactions and builds a live report of the orders placed since the shift started. On create it
 * checks that a restaurant is selected, then subscribes through ShiftRepository.listenShift. Each
 * change of shift state cancels the previous load and orders listener. For an open shift,
 * loadShiftInfoAndOrders reads the shift document and attaches a snapshot listener on orders. That
 * listener rebuilds shiftReport, and updateUI renders the shift header and the report into the
 * views and ShiftOrderAdapter. Order rows send pending orders to PaymentActivity and other orders
 * to a detail dialog, and offer cancellation, whose write comes back through the same listener.
 */
package com.alrorix.android2.shift

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alrorix.android2.R
import com.alrorix.android2.data.FirestorePaths
import com.alrorix.android2.data.PrefsRepository
import com.alrorix.android2.data.ShiftRepository
import com.alrorix.android2.order.TableListActivity
import com.alrorix.android2.payment.PaymentActivity
import com.alrorix.android2.print.PrintShiftHelper
import com.alrorix.android2.util.ScreenHelper
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ShiftActivity : AppCompatActivity() {

    private lateinit var prefs: PrefsRepository
    lateinit var db: FirebaseFirestore
    /**
     * Both registrations are removed in onDestroy; ordersListener is also removed and cleared
     * whenever the shift state changes.
     */
    private var shiftListener: ListenerRegistration? = null
    private var ordersListener: ListenerRegistration? = null
    /**
     * Handle of the coroutine started by loadShiftInfoAndOrders, kept so a newer shift-state event
     * can cancel a load that is still reading the shift document.
     */
    private var shiftLoadJob: Job? = null
    /**
     * Null when the shift is closed or no report has been built yet; updateUI then shows zero
     * placeholders.
     */
    private var shiftReport: ShiftReport? = null

    private var isShiftOpen: Boolean = false
    private var activeShiftId: String? = null
    /**
     * Kept as Any? because startTime is read with get() and may be a Timestamp, a Long or a map
     * with seconds; formatTimestamp handles each of these.
     */
    private var shiftStartTime: Any? = null
    private var shiftStartBy: String = ""
    /**
     * Read from startingCash as any Number and truncated to Long; 0 when the field is absent.
     */
    private var shiftStartingCash: Long = 0L

    private lateinit var statusLabel: TextView
    private lateinit var textShiftStartedAt: TextView
    private lateinit var textShiftStartedBy: TextView
    private lateinit var textShiftStartingCash: TextView
    private lateinit var btnOpenShift: MaterialButton
    private lateinit var btnCloseShift: MaterialButton
    private lateinit var textTotalRevenue: TextView
    private lateinit var textPaidCount: TextView
    private lateinit var textTotalCustomers: TextView
    private lateinit var textTotalItems: TextView
    private lateinit var textRevenueByPayment: TextView
    private lateinit var ordersRecycler: RecyclerView
    private lateinit var textOrdersEmpty: TextView
    private lateinit var progressBar: View

    /**
     * Totals count only orders whose status is completed, while orders holds every order the query
     * returned, so the list can also show pending and canceled ones.
     */
    data class ShiftReport(
        val totalRevenue: Double,
        val orderCount: Int,
        val totalCustomers: Int,
        val totalItemsSold: Int,
        val revenueByPaymentMethod: Map<String, Double>,
        val orders: List<ShiftOrderItem>
    )

    /**
     * tenders holds maps normalized to a String under method and a Double under amount; createdAt
     * and completedAt keep the raw Firestore values and are formatted later.
     */
    data class ShiftOrderItem(
        val id: String,
        val orderCode: String,
        val tableName: String,
        val createdAt: Any?,
        val completedAt: Any?,
        val tenders: List<Map<String, Any>>,
        val status: String,
        val total: Double
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shift)

        prefs = PrefsRepository(this)
        db = FirebaseFirestore.getInstance()

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        /**
         * Goes back to TableListActivity with FLAG_ACTIVITY_CLEAR_TOP, so an existing instance in
         * the task is brought forward and the activities above it are cleared, then this one
         * finishes.
         */
        toolbar.setNavigationOnClickListener {
            startActivity(
                Intent(this, TableListActivity::class.java)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            )
            finish()
        }

        statusLabel = findViewById(R.id.statusLabel)
        textShiftStartedAt = findViewById(R.id.textShiftStartedAt)
        textShiftStartedBy = findViewById(R.id.textShiftStartedBy)
        textShiftStartingCash = findViewById(R.id.textShiftStartingCash)
        btnOpenShift = findViewById(R.id.btnOpenShift)
        btnCloseShift = findViewById(R.id.btnCloseShift)
        textTotalRevenue = findViewById(R.id.textTotalRevenue)
        textPaidCount = findViewById(R.id.textPaidCount)
        textTotalCustomers = findViewById(R.id.textTotalCustomers)
        textTotalItems = findViewById(R.id.textTotalItems)
        textRevenueByPayment = findViewById(R.id.textRevenueByPayment)
        ordersRecycler = findViewById(R.id.ordersRecycler)
        textOrdersEmpty = findViewById(R.id.textOrdersEmpty)
        progressBar = findViewById(R.id.progressBar)

        ordersRecycler.layoutManager = LinearLayoutManager(this@ShiftActivity)
        /**
         * On compact screens the summary cards are stacked: each child becomes full width with no
         * weight or side margins, and every card after the first gets a 12 dp top gap converted to
         * pixels, e.g. 24 px at density 2.0.
         */
        if (ScreenHelper.isCompact(this@ShiftActivity)) {
            val cardsRow = findViewById<LinearLayout>(R.id.shiftCardsRow)
            cardsRow.orientation = LinearLayout.VERTICAL
            val gapPx = (12 * resources.displayMetrics.density).toInt()
            for (i in 0 until cardsRow.childCount) {
                val child = cardsRow.getChildAt(i)
                val lp = child.layoutParams as LinearLayout.LayoutParams
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                lp.weight = 0f
                lp.marginEnd = 0
                lp.marginStart = 0
                if (i > 0) lp.topMargin = gapPx
                child.layoutParams = lp
            }
        }

        /**
         * The history button only finishes this activity, returning to whatever started it.
         */
        findViewById<MaterialButton>(R.id.btnShiftHistory).setOnClickListener {
            finish()
        }

        val restaurantId = prefs.selectedRestaurantId
        /**
         * Without a selected restaurant no Firestore path can be built, so the screen shows a
         * toast and closes before any listener is registered.
         */
        if (restaurantId.isNullOrBlank()) {
            Toast.makeText(this, "Chưa chọn nhà hàng", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        /**
         * Any previous orders listener is removed, and a shift load still in flight cancelled,
         * before rebinding, so orders from an earlier shift cannot keep overwriting the report
         * after the active shift changes.
         */
        shiftListener = ShiftRepository.listenShift(db, restaurantId) { open, shiftId ->
            shiftLoadJob?.cancel()
            ordersListener?.remove()
            ordersListener = null
            // The state fields are set before the UI post, so updateUI reads the new open flag
            // whether it runs from here or from the later load.
            isShiftOpen = open
            activeShiftId = shiftId
            // View work is posted with runOnUiThread. An open shift starts a fresh load, while a
            // closed one clears the report and renders the closed state.
            runOnUiThread {
                if (open && shiftId != null) {
                    loadShiftInfoAndOrders(restaurantId, shiftId)
                } else {
                    shiftReport = null
                    updateUI(restaurantId)
                }
            }
        }
    }

    /**
     * Reads the shift document off the main thread and fills the header fields. It then attaches a
     * live query for orders created at or after the shift's startTime. Each snapshot rebuilds
     * shiftReport from scratch and re-renders, so later payments, edits and cancellations appear
     * without a reload.
     */
    private fun loadShiftInfoAndOrders(restaurantId: String, shiftId: String) {
        // lifecycleScope cancels the load at destroy, so no orders listener is added after it.
        shiftLoadJob = lifecycleScope.launch {
            try {
                val snap = withContext(Dispatchers.IO) { fetchShiftSnapshot(restaurantId, shiftId) }

                // A shift id with no document leaves the screen as it was, with no header update
                // and no orders listener.
                if (!snap.exists()) return@launch

                shiftStartTime = snap.get("startTime")
                shiftStartBy = snap.getString("startBy") ?: ""
                shiftStartingCash = (snap.get("startingCash") as? Number)?.toLong() ?: 0L

                // The header is rendered before any orders arrive, so the start time, user and
                // cash show even while the report is still empty.
                runOnUiThread { updateUI(restaurantId) }

                // The orders query needs startTime as a Timestamp; when the field is missing or of
                // another type, the header stays but no orders listener is attached.
                val startTs = snap.getTimestamp("startTime") ?: return@launch

                val ordersRef = db.collection(FirestorePaths.ordersPath(restaurantId))
                // There is no status filter, so every order of the restaurant created since the
                // shift started is returned, including pending and canceled ones.
                val query = ordersRef
                    .whereGreaterThanOrEqualTo("createdAt", startTs)
                
                ordersListener = query.addSnapshotListener { qSnap, _ ->
                    if (qSnap == null) return@addSnapshotListener
                    val docs = qSnap.documents
                    // Documents without data are dropped from the list.
                    val orders = docs.mapNotNull { doc ->
                        val data = doc.data ?: return@mapNotNull null
                        val created = data["createdAt"]
                        val completed = data["completedAt"]
                        // Tender entries that are not maps are skipped; a missing method becomes
                        // an empty string and a non-numeric amount becomes 0.0.
                        val tenders = (data["tenders"] as? List<*>)?.mapNotNull { t ->
                            (t as? Map<String, Any?>)?.let { m ->
                                mapOf(
                                    "method" to (m["method"]?.toString() ?: ""),
                                    "amount" to ((m["amount"] as? Number)?.toDouble() ?: 0.0)
                                )
                            }
                        } ?: emptyList()
                        // Missing fields fall back to defaults. For example, id abcdefgh with no
                        // orderCode shows as abcdef, and a missing status counts as pending.
                        ShiftOrderItem(
                            id = doc.id,
                            orderCode = (data["orderCode"] as? String) ?: doc.id.take(6),
                            tableName = (data["tableName"] as? String) ?: "-",
                            createdAt = created,
                            completedAt = completed,
                            tenders = tenders,
                            status = (data["status"] as? String) ?: "pending",
                            total = (data["total"] as? Number)?.toDouble() ?: 0.0
                        )
                    }
                    // Only completed orders feed the totals, so a paid order that is then canceled
                    // drops out of revenue on the next snapshot.
                    val paidOrders = orders.filter { it.status == "completed" }
                    var totalRev = 0.0
                    var totalCust = 0
                    var totalItems = 0
                    val pmMap = mutableMapOf<String, Double>()
                    for (order in paidOrders) {
                        totalRev += order.total
                        // The raw document is looked up again by id because customerCount and
                        // items are not kept in ShiftOrderItem; the search is linear over this
                        // snapshot's documents.
                        val doc = docs.find { it.id == order.id }
                        val data = doc?.data ?: emptyMap()
                        // An order without a numeric customerCount counts as one customer.
                        totalCust += (data["customerCount"] as? Number)?.toInt() ?: 1
                        val items = data["items"] as? List<*>
                        // Items are the sum of each entry's quantity, with missing or non-numeric
                        // quantities as 0; e.g. quantities 2 and 3 give 5. The stored totalItems
                        // is used only when items is absent.
                        totalItems += if (items != null) {
                            items.sumOf { (it as? Map<String, Any?>)?.get("quantity")?.let { q -> (q as? Number)?.toInt() ?: 0 } ?: 0 }
                        } else {
                            (data["totalItems"] as? Number)?.toInt() ?: 0
                        }
                        // Tender amounts are added per method across orders: cash 1000, cash 500
                        // and card 2000 give cash 1500 and card 2000. This sum can differ from
                        // totalRevenue, which adds each order's total field.
                        for (t in order.tenders) {
                            val method = t["method"]?.toString() ?: continue
                            val amt = (t["amount"] as? Number)?.toDouble() ?: 0.0
                            pmMap[method] = (pmMap[method] ?: 0.0) + amt
                        }
                    }
                    // The report is replaced whole on each snapshot, and orders are sorted with
                    // CreatedAtDescendingComparator before the adapter sees them.
                    shiftReport = ShiftReport(
                        totalRevenue = totalRev,
                        orderCount = paidOrders.size,
                        totalCustomers = totalCust,
                        totalItemsSold = totalItems,
                        revenueByPaymentMethod = pmMap,
                        orders = orders.sortedWith(CreatedAtDescendingComparator(this@ShiftActivity))
                    )
                    runOnUiThread { updateUI(restaurantId) }
                }
            } catch (e: CancellationException) {
                // CancellationException is rethrown so a cancelled load ends as cancelled rather
                // than showing an error toast; any other failure during the fetch or setup is
                // shown as a toast.
                throw e
            } catch (e: Exception) {
                Toast.makeText(this@ShiftActivity, "Lỗi: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }


    /**
     * Converts the shapes a Firestore time field may have into epoch milliseconds. A map counts
     * only its seconds, so seconds 90 gives 90000; null or any other type gives 0.
     */
    fun toMillis(ts: Any?): Long = when (ts) {
        null -> 0L
        is Timestamp -> ts.toDate().time
        is Long -> ts
        is Map<*, *> -> (ts["seconds"] as? Number)?.toLong()?.times(1000) ?: 0L
        else -> 0L
    }

    /**
     * Renders the whole screen from the fields alone, so it can be called again at any time; the
     * adapter is rebuilt on each call rather than updated.
     */
    private fun updateUI(restaurantId: String) {
        // Cập nhật phần trạng thái ca
        if (isShiftOpen) {
            statusLabel.text = "Ca làm việc hiện tại đang mở."
            statusLabel.setTextColor(resources.getColor(android.R.color.holo_green_dark, theme))
            btnOpenShift.visibility = View.GONE
            btnCloseShift.visibility = View.VISIBLE
            
            textShiftStartedAt.visibility = View.VISIBLE
            textShiftStartedBy.visibility = View.VISIBLE
            textShiftStartingCash.visibility = View.VISIBLE
            
            textShiftStartedAt.text = "Bắt đầu lúc: ${formatTimestamp(shiftStartTime)}"
            textShiftStartedBy.text = "Bắt đầu bởi: $shiftStartBy"
            // Cash is grouped with Locale.JAPAN, e.g. 50000 shows as 50,000円.
            val cashFormatted = String.format(Locale.JAPAN, "%,d", shiftStartingCash)
            textShiftStartingCash.text = "Tiền mặt ban đầu: ${cashFormatted}円"
        } else {
            statusLabel.text = "Ca đã đóng."
            statusLabel.setTextColor(resources.getColor(android.R.color.holo_red_dark, theme))
            btnOpenShift.visibility = View.VISIBLE
            btnCloseShift.visibility = View.GONE
            
            textShiftStartedAt.visibility = View.GONE
            textShiftStartedBy.visibility = View.GONE
            textShiftStartingCash.visibility = View.GONE
        }

        // Cập nhật phần báo cáo
        val report = shiftReport
        if (report != null) {
            // Revenue is shown with no decimals and with grouping, e.g. 12345.0 shows as 12,345円.
            textTotalRevenue.text = String.format(Locale.JAPAN, "%,.0f円", report.totalRevenue)
            textPaidCount.text = report.orderCount.toString()
            textTotalCustomers.text = report.totalCustomers.toString()
            textTotalItems.text = report.totalItemsSold.toString()
            
            if (report.revenueByPaymentMethod.isEmpty()) {
                textRevenueByPayment.text = "Chưa có dữ liệu"
            } else {
                // Each payment method becomes one line through entryLabelFormatter.
                textRevenueByPayment.text = report.revenueByPaymentMethod.entries.joinToString("\n", transform = entryLabelFormatter)
            }

            // Pending orders open PaymentActivity with the id under order_id so they can be paid;
            // any other status opens the detail dialog instead.
            val adapter = ShiftOrderAdapter(
                report.orders,
                onOrderClick = { item ->
                    if (item.status == "pending") {
                        startActivity(
                            Intent(this, PaymentActivity::class.java)
                                .putExtra("order_id", item.id)
                        )
                    } else {
                        showOrderDetailDialog(item)
                    }
                },
                onCancelOrder = { item ->
                    confirmAndCancelOrder(item)
                }
            )
            ordersRecycler.adapter = adapter
            // The list and the empty message are shown one at a time, based on all orders rather
            // than only the paid ones.
            ordersRecycler.visibility = if (report.orders.isEmpty()) View.GONE else View.VISIBLE
            textOrdersEmpty.visibility = if (report.orders.isEmpty()) View.VISIBLE else View.GONE
        } else {
            // Without a report, the summary shows zero placeholders and the adapter is detached.
            textTotalRevenue.text = "0円"
            textPaidCount.text = "0"
            textTotalCustomers.text = "0"
            textTotalItems.text = "0"
            textRevenueByPayment.text = "Chưa có dữ liệu"
            ordersRecycler.adapter = null
            ordersRecycler.visibility = View.GONE
            textOrdersEmpty.visibility = View.VISIBLE
        }
    }

    /**
     * Gives the full date and time for the header. Null or an unknown type gives -, while a map
     * without seconds falls back to 0 ms.
     */
    private fun formatTimestamp(ts: Any?): String {
        val ms = ts?.let {
            when (it) {
                is Timestamp -> it.toDate().time
                is Long -> it
                is Map<*, *> -> (it["seconds"] as? Number)?.toLong()?.times(1000) ?: 0L
                else -> return "-"
            }
        } ?: return "-"
        val sdf = SimpleDateFormat("yyyy/M/d HH:mm:ss", Locale.JAPAN)
        return sdf.format(Date(ms))
    }

    private fun formatTime(ts: Any?): String {
        if (ts == null) return "--:--"
        val ms = toMillis(ts)
        return SimpleDateFormat("HH:mm:ss", Locale.JAPAN).format(Date(ms))
    }

    override fun onStart() {
        super.onStart()
        // Button listeners are set on every start, after onCreate has bound the views; each call
        // replaces the previous listeners.
        btnOpenShift.setOnClickListener { showOpenShiftDialog() }
        btnCloseShift.setOnClickListener { showCloseShiftConfirm() }
    }

    private fun showOpenShiftDialog() {
        // Does nothing without a selected restaurant; otherwise the keypad's amount is passed to
        // openShift.
        val restaurantId = prefs.selectedRestaurantId ?: return
        OpenShiftKeypad.show(this) { cash -> openShift(restaurantId, cash) }
    }

    private fun openShift(restaurantId: String, startingCash: Long) {
        progressBar.visibility = View.VISIBLE
        val user = FirebaseAuth.getInstance().currentUser
        val task = db.runTransaction { transaction ->
            val shiftRef = db.collection(FirestorePaths.shiftsPath(restaurantId)).document()
            val stateRef = db.document(FirestorePaths.shiftStatePath(restaurantId))
            val stateSnap = transaction.get(stateRef)
            if (stateSnap.exists() && stateSnap.getString("status") == "open") {
                throw IllegalStateException("Ca đang mở rồi")
            }
            val startBy = user?.email ?: "N/A"
            transaction.set(shiftRef, mapOf(
                "status" to "open",
                "startTime" to FieldValue.serverTimestamp(),
                "startBy" to startBy,
                "startingCash" to startingCash
            ))
            transaction.set(stateRef, mapOf(
                "activeShiftId" to shiftRef.id,
                "status" to "open"
            ))
        }
        task.addOnSuccessListener {
            progressBar.visibility = View.GONE
            Toast.makeText(this, "Đã mở ca", Toast.LENGTH_SHORT).show()
        }.addOnFailureListener { e ->
            progressBar.visibility = View.GONE
            Toast.makeText(this, "Lỗi: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun showCloseShiftConfirm() {
        // Needs both a selected restaurant and a known active shift id; if either is missing, the
        // button does nothing.
        val restaurantId = prefs.selectedRestaurantId ?: return
        val shiftId = activeShiftId ?: return
        MaterialAlertDialogBuilder(this)
            .setTitle("Đóng ca")
            .setMessage("Bạn có chắc muốn đóng ca? Sau khi đóng sẽ không thể gọi món hay thanh toán.")
            .setPositiveButton("Đóng ca") { _, _ -> closeShift(restaurantId, shiftId) }
            .setNegativeButton("Hủy", null)
            .show()
    }

    /**
     * Closes the shift atomically: it marks the shift closed with the server end time and user,
     * sets the state to closed with no active shift, and resets the takeout counter to 0. The
     * takeout document is read first and updated only if it exists, because update on a missing
     * document fails and would abort the whole transaction.
     */
    private fun closeShift(restaurantId: String, shiftId: String) {
        progressBar.visibility = View.VISIBLE
        val user = FirebaseAuth.getInstance().currentUser
        val task = db.runTransaction { transaction ->
            val shiftRef = db.collection(FirestorePaths.shiftsPath(restaurantId)).document(shiftId)
            val stateRef = db.document(FirestorePaths.shiftStatePath(restaurantId))
            val takeoutRef = db.document("${FirestorePaths.systemStatePath(restaurantId)}/takeout")
            val takeoutSnap = transaction.get(takeoutRef)
            val endBy = user?.email ?: "N/A"
            transaction.update(shiftRef, mapOf(
                "status" to "closed",
                "endTime" to FieldValue.serverTimestamp(),
                "endBy" to endBy
            ))
            transaction.set(stateRef, mapOf(
                "activeShiftId" to null,
                "status" to "closed"
            ))
            if (takeoutSnap.exists()) transaction.update(takeoutRef, "counter", 0)
        }
        task.addOnSuccessListener {
            progressBar.visibility = View.GONE
            Toast.makeText(this, "Đã đóng ca", Toast.LENGTH_SHORT).show()
            // Cập nhật UI ngay lập tức
            isShiftOpen = false
            activeShiftId = null
            shiftReport = null
            updateUI(restaurantId)
            // Print on main thread
            PrintShiftHelper.enqueueShiftReportPrint(this, restaurantId, shiftId)
        }.addOnFailureListener { e ->
            progressBar.visibility = View.GONE
            Toast.makeText(this, "Lỗi: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onDestroy() {
        // Both Firestore listeners are detached here so no callbacks reach the views after
        // destroy.
        shiftListener?.remove()
        ordersListener?.remove()
        super.onDestroy()
    }

    /**
     * Holds only the list and the two callbacks; the activity replaces the whole adapter whenever
     * the report is re-rendered.
     */
    class ShiftOrderAdapter(
        private val items: List<ShiftOrderItem>,
        private val onOrderClick: (ShiftOrderItem) -> Unit,
        private val onCancelOrder: (ShiftOrderItem) -> Unit
    ) : RecyclerView.Adapter<ShiftOrderAdapter.VH>() {

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val textOrderCode: TextView = v.findViewById(R.id.textOrderCode)
            val textTotal: TextView = v.findViewById(R.id.textTotal)
            val textTable: TextView = v.findViewById(R.id.textTable)
            val textTimeStart: TextView = v.findViewById(R.id.textTimeStart)
            val textTimeEnd: TextView = v.findViewById(R.id.textTimeEnd)
            val textPaymentMethod: TextView = v.findViewById(R.id.textPaymentMethod)
            val textStatus: TextView = v.findViewById(R.id.textStatus)
            val btnCancelOrder: MaterialButton = v.findViewById(R.id.btnCancelOrder)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_shift_order, parent, false)
            return VH(v)
        }

        /**
         * Click listeners are set on every bind, so a recycled row acts on the item bound to it
         * last.
         */
        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            val ctx = holder.itemView.context
            
            holder.textOrderCode.text = item.orderCode
            holder.textTotal.text = String.format(Locale.JAPAN, "%,.0f円", item.total)
            holder.textTable.text = item.tableName
            
            // Thời gian bắt đầu và kết thúc
            holder.textTimeStart.text = formatTime(item.createdAt)
            // An end time is shown only for completed orders; other orders show ---.
            holder.textTimeEnd.text = if (item.status == "completed") {
                formatTime(item.completedAt)
            } else {
                "---"
            }
            
            // Hình thức thanh toán
            holder.textPaymentMethod.text = if (item.tenders.isNotEmpty()) {
                // Each tender becomes a label through paymentLabelFormatter, and the labels are
                // joined by commas; an order with no tenders shows the unpaid text.
                item.tenders.joinToString(", ", transform = paymentLabelFormatter)
            } else {
                "Chưa thanh toán"
            }
            
            // Trạng thái
            val (statusText, statusBgColor) = when (item.status) {
                "completed" -> "Đã thanh toán" to R.color.status_badge_completed
                "pending" -> "Đang tiến hành" to R.color.status_badge_pending
                "canceled" -> "Đã hủy" to R.color.status_badge_canceled
                else -> item.status to R.color.md_surface_variant
            }
            // Known statuses map to a label and a badge color; any other status shows its raw text
            // on the surface-variant color.
            holder.textStatus.text = statusText
            holder.textStatus.setBackgroundColor(ContextCompat.getColor(ctx, statusBgColor))
            
            // Hiển thị nút hủy đơn chỉ cho đơn pending hoặc completed
            holder.btnCancelOrder.visibility = if (item.status == "pending" || item.status == "completed") View.VISIBLE else View.GONE
            holder.btnCancelOrder.setOnClickListener {
                // The callback reaches confirmAndCancelOrder in the activity, which asks before
                // writing.
                onCancelOrder(item)
            }
            
            // Click để xem chi tiết
            holder.itemView.setOnClickListener {
                onOrderClick(item)
            }
        }

        override fun getItemCount() = items.size

        /**
         * Same conversion as the activity's toMillis, except that null gives --:--; a map without
         * seconds and unknown types fall back to 0 ms.
         */
        private fun formatTime(ts: Any?): String {
            val ms = when (ts) {
                null -> return "--:--"
                is Timestamp -> ts.toDate().time
                is Long -> ts
                is Map<*, *> -> (ts["seconds"] as? Number)?.toLong()?.times(1000) ?: 0L
                else -> 0L
            }
            return SimpleDateFormat("HH:mm:ss", Locale.JAPAN).format(Date(ms))
        }
    }

    private fun confirmAndCancelOrder(item: ShiftOrderItem) {
        // Nothing is written until the positive button is pressed.
        MaterialAlertDialogBuilder(this)
            .setTitle("Hủy đơn")
            .setMessage("Bạn có chắc muốn hủy đơn #${item.orderCode}?")
            .setPositiveButton("Hủy đơn") { _, _ -> cancelOrder(item.id) }
            .setNegativeButton("Không", null)
            .show()
    }

    /**
     * Only the status field changes. The orders listener then recomputes the report, and the
     * canceled order leaves the totals because only completed orders count. Without a selected
     * restaurant, nothing happens.
     */
    private fun cancelOrder(orderId: String) {
        val restaurantId = prefs.selectedRestaurantId ?: return
        val ordersRef = db.collection(FirestorePaths.ordersPath(restaurantId))
        ordersRef.document(orderId)
            .update("status", "canceled")
            .addOnSuccessListener { Toast.makeText(this, "Đã hủy đơn", Toast.LENGTH_SHORT).show() }
            .addOnFailureListener { e -> Toast.makeText(this, "Lỗi: ${e.message}", Toast.LENGTH_SHORT).show() }
    }

    private fun showOrderDetailDialog(item: ShiftOrderItem) {
        // Relies on a selected restaurant, which onCreate required before any listener could
        // deliver orders. When the dialog's callback runs, the screen is re-rendered from the
        // current report.
        val restaurantId = prefs.selectedRestaurantId!!
        OrderDetailDialog.show(this, restaurantId, item.id, item.orderCode) {
            updateUI(prefs.selectedRestaurantId!!)
        }
    }
}
