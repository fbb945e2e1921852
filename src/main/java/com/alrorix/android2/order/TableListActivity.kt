/*
 * Shows the restaurant's floor as a list or grid rebuilt from state that three Firestore listeners
 * fill: the tables, the pending orders (cached by id, with takeout ones split out newest first),
 * and whether the shift is open. Each listener callback stores its data and calls render, which
 * builds a fresh adapter for the current tab. A table tap passes through a customer count dialog
 * and then time-billing dialogs, and ends either in a Firestore write through launchWrite or in
 * OrderActivity. Most long-press actions need the table's current orderId and hand their writes to
 * helpers such as TableMergeTransaction, run on activityScope, which onDestroy cancels after the
 * listeners are removed.
 */
package com.alrorix.android2.order

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.alrorix.android2.R
import com.alrorix.android2.data.CartItemModel
import com.alrorix.android2.data.FirestorePaths
import com.alrorix.android2.data.PrefsRepository
import com.alrorix.android2.data.ShiftRepository
import com.alrorix.android2.data.TableModel
import com.alrorix.android2.databinding.ActivityTableListBinding
import com.alrorix.android2.databinding.DialogPerGuestOpenBinding
import com.alrorix.android2.databinding.DialogTableActionsBinding
import com.alrorix.android2.databinding.DialogTablePickerBinding
import com.alrorix.android2.databinding.DialogTimeBillingBinding
import com.alrorix.android2.print.BillRenderer
import com.alrorix.android2.print.PrintHelper
import com.alrorix.android2.printer.PrinterMainActivity
import com.alrorix.android2.product.ProductActivity
import com.alrorix.android2.restaurant.RestaurantPickerActivity
import com.alrorix.android2.shift.OpenShiftKeypad
import com.alrorix.android2.shift.ShiftActivity
import com.alrorix.android2.util.ScreenHelper
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import java.util.Locale
import java.util.UUID
import kotlin.jvm.internal.Ref

/**
 * The floor plan: the restaurant's tables and its takeout orders, live from Firestore, with the
 * header leading to ordering, the shift, the menu and the settings. A tap opens a table, a long
 * press its actions (transfer, merge, reprint, QR, clean, cancel).
 */
class TableListActivity : AppCompatActivity() {

    /**
     * Row type handed to TableAdapter. Table is its only variant, and onItemClick still checks for
     * it before opening a table.
     */
    sealed class TableListItem {
        data class Table(val table: TableModel) : TableListItem()
    }

    /**
     * Set in onCreate before any listener starts. It is not private, because extension functions
     * in this package and TableMergeTransaction reach Firestore through it.
     */
    lateinit var db: FirebaseFirestore
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others. Dispatchers.Main lets
     * code after each await touch views and the caches directly.
     */
    val activityScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var binding: ActivityTableListBinding
    private lateinit var restaurantId: String
    /**
     * Holds every live registration from startListening. stopListening removes and empties it, so
     * a refresh never leaves duplicate listeners behind.
     */
    private val listeners = mutableListOf<ListenerRegistration>()

    /**
     * The latest table snapshot, each table copied with its document id. It is replaced whole on
     * every snapshot.
     */
    private var tables: List<TableModel> = emptyList()
    /**
     * Maps an order id to the order's fields plus an _id entry. The same map object is passed to
     * TableAdapter, and onTableClick reads the customer count from it.
     */
    private val orderCache = mutableMapOf<String, Map<String, Any?>>()
    /**
     * Orders read one at a time by fetchMissingOrder. They survive every orderCache rebuild
     * because the listener copies them back in first.
     */
    private val fetchedOrders = mutableMapOf<String, Map<String, Any?>>()
    /**
     * Ids already requested. stopListening never clears it, so each missing order is asked for at
     * most once for the activity's life, even across refreshes.
     */
    private val requestedOrders = mutableSetOf<String>()
    /**
     * Starts false and is set only by the shift listener. Until its first callback, opening a new
     * table or a takeout order asks to open a shift.
     */
    private var isShiftOpen = false
    private var takeoutOrders: List<Map<String, Any?>> = emptyList()
    private var showingTakeout = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTableListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        db = FirebaseFirestore.getInstance()

        // Nothing can be queried without a chosen restaurant, so the picker opens and this screen
        // closes before any listener starts. restaurantId stays unset on that path.
        val rid = PrefsRepository(this).selectedRestaurantId
        if (rid.isNullOrBlank()) {
            startActivity(Intent(this, RestaurantPickerActivity::class.java))
            finish()
            return
        }
        restaurantId = rid
        setupHeader()
        binding.versionLabel.text = "ATPOS"
        // Compact screens get a single column, and larger ones a four-column grid.
        binding.recycler.layoutManager = if (ScreenHelper.isCompact(this)) LinearLayoutManager(this)
            else GridLayoutManager(this, 4)
        // Pulling down drops all registrations and registers them again. The refresh spinner is
        // cleared at once, and progressBar shows loading until the new tables snapshot arrives.
        binding.swipeRefresh.setOnRefreshListener {
            stopListening()
            startListening()
            binding.swipeRefresh.isRefreshing = false
        }
        startListening()
    }

    /**
     * Listeners are removed first, so no further snapshot reaches render. Cancelling the scope
     * then stops pending reads and writes whose results would touch the views.
     */
    override fun onDestroy() {
        stopListening()
        activityScope.cancel()
        super.onDestroy()
    }

    private fun setupHeader() {
        val h = binding.unifiedHeader
        ScreenHelper.adaptHeaderIcons(h.root, ScreenHelper.isCompact(this))
        h.headerBackButton.visibility = View.GONE
        h.headerTitle.text = "Sơ đồ bàn"
        // The tabs only switch which list render shows. Both data sets keep updating while hidden.
        h.tabDineIn.setOnClickListener { showTakeout(false) }
        h.tabTakeout.setOnClickListener { showTakeout(true) }
        h.btnTakeout.setOnClickListener { createTakeoutOrder() }
        h.btnShift.setOnClickListener { startActivity(Intent(this, ShiftActivity::class.java)) }
        h.btnProducts.setOnClickListener { startActivity(Intent(this, ProductActivity::class.java)) }
        h.btnSettings.setOnClickListener { startActivity(Intent(this, PrinterMainActivity::class.java)) }
    }

    /**
     * Keeps both tab check states in step with the flag and rebuilds the adapter at once.
     */
    private fun showTakeout(takeout: Boolean) {
        showingTakeout = takeout
        binding.unifiedHeader.tabDineIn.isChecked = !takeout
        binding.unifiedHeader.tabTakeout.isChecked = takeout
        render()
    }

    private fun startListening() {
        binding.progressBar.visibility = View.VISIBLE
        listeners += db.collection(FirestorePaths.tablesPath(restaurantId))
            .addSnapshotListener { snap, e ->
                if (e != null || snap == null) return@addSnapshotListener
                // Documents that don't map to TableModel are dropped. The id comes from the
                // document id, not from the stored fields.
                tables = snap.documents.mapNotNull { it.toObject(TableModel::class.java)?.copy(id = it.id) }
                binding.progressBar.visibility = View.GONE
                render()
            }
        // Only orders whose status is pending are watched here.
        listeners += db.collection(FirestorePaths.ordersPath(restaurantId)).whereEqualTo("status", "pending")
            .addSnapshotListener { snap, e ->
                if (e != null || snap == null) return@addSnapshotListener
                // Clearing first makes orders that left pending status disappear. fetchedOrders go
                // back in next, and then each pending document, with its id under _id, replaces
                // any older single-read copy of the same order.
                orderCache.clear()
                orderCache.putAll(fetchedOrders)
                for (doc in snap.documents) orderCache[doc.id] = (doc.data ?: emptyMap()) + ("_id" to doc.id)
                // Takeout orders are those whose tableId is the literal "takeout". Comparing b
                // before a sorts by createdAt with the newest first. An unreadable createdAt gives
                // null, which compareValues ranks lowest, so those orders come last.
                takeoutOrders = orderCache.values.filter { it["tableId"] == "takeout" }
                    .sortedWith { a, b -> compareValues(timestampToMs(b["createdAt"]), timestampToMs(a["createdAt"])) }
                render()
            }
        // Only the open flag is kept; the second callback argument is ignored.
        listeners += ShiftRepository.listenShift(db, restaurantId) { open, _ -> isShiftOpen = open }
    }

    private fun stopListening() {
        listeners.forEach { it.remove() }
        listeners.clear()
    }

    /**
     * A new adapter is built on every call, so each snapshot and each tab switch redraws the whole
     * list. Tables are wrapped as TableListItem rows and ordered by TableOrderComparator.
     */
    private fun render() {
        binding.recycler.adapter = if (showingTakeout) {
            TakeoutAdapter(takeoutOrders, this, { order -> openTakeoutOrder(order) }, TakeoutCreateAction(this))
        } else {
            TableAdapter(tables.map { TableListItem.Table(it) }.sortedWith(TableOrderComparator()), orderCache, this,
                onItemClick = { item -> if (item is TableListItem.Table) onTableClick(item.table) },
                onLongClick = { showTableActions(it) },
                onOrderMissing = { fetchMissingOrder(it) },
                onClearAssistance = { clearAssistance(it) })
        }
    }

    /** An occupied table's order that the pending-orders listener does not hold is read once. */
    private fun fetchMissingOrder(orderId: String) {
        // add returns false for an id already requested, which stops repeated reads when render
        // runs many times while the same order is still missing.
        if (!requestedOrders.add(orderId)) return
        activityScope.launch {
            // A failed read is swallowed and ends the coroutine, and the id stays in
            // requestedOrders.
            val doc = runCatching { fetchOrderDocument(restaurantId, orderId) }.getOrNull() ?: return@launch
            if (!doc.exists()) return@launch
            // Stored with the same _id key the listener adds, then copied into orderCache so the
            // table can show it before the next snapshot.
            fetchedOrders[orderId] = (doc.data ?: emptyMap()) + ("_id" to orderId)
            orderCache.putAll(fetchedOrders)
            render()
        }
    }

    /**
     * The cases are checked in this order. A table needing cleaning always goes to the clean
     * prompt, even when occupied. An occupied table with an order opens without any shift check.
     * Only a new opening is blocked by a closed shift.
     */
    private fun onTableClick(table: TableModel) {
        val orderId = table.orderId
        when {
            table.isNeedsCleaning -> confirmClean(table)
            table.isOccupied && !orderId.isNullOrBlank() -> openOrder(table,
                (orderCache[orderId]?.get("customerCount") as? Number)?.toInt() ?: table.customerCount ?: 1, orderId)
            !isShiftOpen -> askOpenShift()
            else -> showCustomerCount(table)
        }
    }

    /**
     * EXTRA_ORDER_ID is added only for an existing order; new openings pass null.
     */
    private fun openOrder(table: TableModel, customerCount: Int, orderId: String?) {
        val intent = Intent(this, OrderActivity::class.java)
            .putExtra(OrderActivity.EXTRA_TABLE_ID, table.id)
            .putExtra(OrderActivity.EXTRA_TABLE_NAME, table.name)
            .putExtra(OrderActivity.EXTRA_CUSTOMER_COUNT, customerCount)
            .putExtra(OrderActivity.EXTRA_IS_TAKEOUT, false)
        if (orderId != null) intent.putExtra(OrderActivity.EXTRA_ORDER_ID, orderId)
        startActivity(intent)
    }

    /** The customer count grid (dialog_customer_count): one cell per count, rows of four. */
    private fun showCustomerCount(table: TableModel) {
        val view = layoutInflater.inflate(R.layout.dialog_customer_count, null)
        val grid = view.findViewById<LinearLayout>(R.id.customerCountGrid)
        // The cells' listeners capture the dialog before it exists.
        val dialogRef = Ref.ObjectRef<Dialog>()
        // A placeholder row that the first loop pass replaces.
        var row = LinearLayout(this)
        for (n in 1..12) {
            // n % 4 == 1 holds for 1, 5 and 9, so the twelve cells make three rows.
            if (n % 4 == 1) row = LinearLayout(this).also { grid.addView(it) }
            val icon = ImageView(this).apply { setImageResource(R.drawable.ic_table) }
            val label = TextView(this).apply { text = n.toString(); textSize = 20f; gravity = Gravity.CENTER }
            val cell = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setPadding(0, 16, 0, 16)
                setBackgroundResource(R.drawable.bg_input_field); addView(icon); addView(label)
            }
            // Each cell gets its own label, whose text later becomes the chosen count.
            cell.setOnClickListener(TableClickListener(dialogRef, this, table.name, table, label, icon))
            row.addView(cell, cellLayoutParams())
        }
        // The dialog is assigned only after every cell is built. A cell's click reads it through
        // the shared ref.
        dialogRef.element = MaterialAlertDialogBuilder(this).setTitle("Số khách — ${table.name}").setView(view)
            .setNegativeButton(R.string.cancel, null).show()
    }

    /**
     * A customer count cell's click, from TableClickListener: closes the count dialog, then opens
     * the table by its billing mode.
     */
    fun handleTableClick(ref: Ref.ObjectRef<*>, activity: TableListActivity, name: String, table: TableModel,
                         textView: TextView, imageView: ImageView, v: View?) {
        (ref.element as? Dialog)?.dismiss()
        // The count is read back from the tapped label's text, or 1 if that text is not a number.
        val count = textView.text.toString().toIntOrNull() ?: 1
        when {
            // per_guest is tested first, because both time-billing branches need
            // timeBillingEnabled. A table with billing off opens a plain order even when its mode
            // is per_guest.
            table.timeBillingEnabled && table.timeBillingMode == "per_guest" -> activity.showPerGuestOpen(table, count)
            table.timeBillingEnabled -> activity.showTimeBilling(table, count)
            else -> activity.openOrder(table, count, null)
        }
    }

    /**
     * A full-screen translucent dialog. A tap on the backdrop closes it, and the empty listener on
     * the card takes taps there so they never reach the backdrop.
     */
    private fun overlayDialog(root: View, card: View): Dialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar).apply {
        setContentView(root)
        root.setOnClickListener { dismiss() }
        card.setOnClickListener { }
    }

    private fun showTimeBilling(table: TableModel, count: Int) {
        val b = DialogTimeBillingBinding.inflate(layoutInflater)
        val dialog = overlayDialog(b.root, b.timeBillingCard)
        b.timeBillingTitle.text = "${table.name} — Tính giờ"
        b.timeBillingDesc.text = "$count ${getString(R.string.guests_short)}"
        b.timeBillingPriceInfo.text = "${table.firstBlockMinutes} phút đầu: ${formatPrice(table.firstBlockPrice)}\n" +
            "${table.secondBlockMinutes} phút tiếp: ${formatPrice(table.secondBlockPrice)}\n" +
            "Mỗi ${table.thirdBlockMinutes} phút sau: ${formatPrice(table.thirdBlockPrice)}"
        b.btnStartTimeBilling.setOnClickListener {
            dialog.dismiss()
            // The first block is charged up front as one item priced at firstBlockPrice, with
            // subtotal and total equal to it. TableMergeTransaction looks for the item id
            // time-billing-first-block.
            val price = table.firstBlockPrice
            val data = newOrderData(table, count).apply {
                put("items", listOf(hashMapOf("id" to "time-billing-first-block", "name" to "Tính giờ (${table.firstBlockMinutes} phút đầu)",
                    "price" to price, "customPrice" to price, "quantity" to 1, "totalPrice" to price, "uid" to "tb-${UUID.randomUUID()}")))
                put("subtotal", price); put("total", price); put("totalItems", 1)
                // The start time uses the device clock, unlike createdAt, which the server fills
                // in.
                put("tableTimeStartedAt", Timestamp.now())
            }
            // There is no success toast here; only a failure shows a message.
            launchWrite { saveTimeBillingOrder(restaurantId, table, data) }
        }
        // Opens the order screen without starting any timer.
        b.btnOrderFirst.setOnClickListener { dialog.dismiss(); openOrder(table, count, null) }
        b.btnCancelTimeBilling.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    private fun showPerGuestOpen(table: TableModel, count: Int) {
        val b = DialogPerGuestOpenBinding.inflate(layoutInflater)
        val dialog = overlayDialog(b.root, b.perGuestCard)
        b.perGuestTitle.text = "${table.name} — Tính giờ theo khách"
        b.perGuestDesc.text = "$count ${getString(R.string.guests_short)} · ${table.firstBlockMinutes} phút đầu: " +
            "${formatPrice(table.firstBlockPrice)} · mỗi ${table.nextBlockMinutes} phút: ${formatPrice(table.nextBlockPrice)}"
        b.btnPerGuestOpen.setOnClickListener {
            dialog.dismiss()
            val now = Timestamp.now()
            val data = newOrderData(table, count).apply {
                // Marks the order for per-guest timing. TableMergeTransaction refuses to merge an
                // order that carries this mode.
                put("timeBillingMode", "per_guest")
                // One guest entry per count, all playing from the same moment. For example, a
                // count of 3 gives guest-1, guest-2 and guest-3.
                put("guests", (1..count).map { hashMapOf("guestId" to "guest-$it", "startTime" to now, "status" to "playing") })
            }
            launchWrite { savePerGuestOrder(restaurantId, table, data) }
        }
        b.btnPerGuestCancel.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * The base fields shared by both time-billing openings: an empty, pending, dine-in order tied
     * to the table. (0..899999).random() + 100000 falls in 100000..999999, so the code is always
     * six digits.
     */
    private fun newOrderData(table: TableModel, count: Int) = hashMapOf<String, Any?>(
        "orderCode" to ((0..899999).random() + 100000).toString(),
        "items" to emptyList<Any>(), "subtotal" to 0.0, "total" to 0.0, "totalItems" to 0,
        "customerCount" to count, "status" to "pending", "createdAt" to FieldValue.serverTimestamp(),
        "type" to "dine-in", "tableId" to table.id, "tableName" to table.name)

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    /** Runs a write on the activity scope; a failure (a refusal the write checks) shows its message. */
    private fun launchWrite(success: String? = null, block: suspend () -> Unit) {
        activityScope.launch {
            // The success toast appears only after block returns without throwing, and a null
            // success shows nothing.
            try { block(); success?.let { toast(it) } } catch (e: Exception) { toast("Lỗi: ${e.message}") }
        }
    }

    private fun showTableActions(table: TableModel) {
        val b = DialogTableActionsBinding.inflate(layoutInflater)
        b.actionTitle.text = table.name
        val dialog = MaterialAlertDialogBuilder(this).setView(b.root).show()
        // Every action closes the dialog first and then runs.
        fun on(button: View, action: () -> Unit) = button.setOnClickListener { dialog.dismiss(); action() }
        // Actions that need an order go through withOrder, so on a free table they only show a
        // toast.
        on(b.btnTransfer) { withOrder(table) { showTransferPicker(table, it) } }
        on(b.btnMerge) { withOrder(table) { showMergePicker(table, it) } }
        on(b.btnPrintKitchen) { withOrder(table) { reprintKitchen(table, it) } }
        on(b.btnPrintQR) { printTableQr(table) }
        on(b.btnClean) { confirmClean(table) }
        on(b.btnCancelOrder) { withOrder(table) { confirmCancel(table, it) } }
    }

    /**
     * Uses the same occupied-with-orderId test as onTableClick.
     */
    private fun withOrder(table: TableModel, action: (String) -> Unit) {
        val orderId = table.orderId
        if (table.isOccupied && !orderId.isNullOrBlank()) action(orderId) else toast(getString(R.string.table_no_order))
    }

    /**
     * Shared by transfer and merge. The caller's adapter records the choice, and onConfirm reads
     * it when the positive button is pressed. An empty list shows the empty text, and the dialog
     * still opens.
     */
    private fun showPicker(title: Int, desc: Int, empty: Int, list: List<TableModel>, adapter: TablePickAdapter, onConfirm: () -> Unit) {
        val b = DialogTablePickerBinding.inflate(layoutInflater)
        b.dialogTitle.setText(title)
        b.dialogDesc.setText(desc)
        b.emptyText.setText(empty)
        b.emptyText.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        b.tablePickerRecycler.layoutManager = GridLayoutManager(this, 3)
        b.tablePickerRecycler.adapter = adapter
        MaterialAlertDialogBuilder(this).setView(b.root).setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.confirm) { _, _ -> onConfirm() }.show()
    }

    /** Only free tables are offered as the target. */
    private fun showTransferPicker(table: TableModel, orderId: String) {
        // Leaves out the table itself, occupied tables, and tables waiting to be cleaned.
        val free = tables.filter { it.id != table.id && !it.isOccupied && !it.isNeedsCleaning }
        val target = TransferTargetSelector()
        showPicker(R.string.transfer_table_title, R.string.transfer_table_desc, R.string.no_available_table, free,
            TablePickAdapter(free, false, target)) {
            // Confirming with nothing picked, or with an id not in the list, does nothing.
            val targetTable = free.firstOrNull { it.id == target.selectedTargetId } ?: return@showPicker
            launchWrite(getString(R.string.transfer_success)) {
                executeTransferBatch(restaurantId, orderId, table, targetTable.id, targetTable)
            }
        }
    }

    /** The other occupied tables' orders are merged into a new order on this table. */
    private fun showMergePicker(table: TableModel, orderId: String) {
        // The others must be occupied and have a non-blank orderId, so every selected table
        // contributes an order id.
        val others = tables.filter { it.id != table.id && it.isOccupied && !it.orderId.isNullOrBlank() }
        val selected = mutableSetOf<String>()
        showPicker(R.string.merge_table_title, R.string.merge_table_desc, R.string.no_occupied_table, others,
            TablePickAdapter(others, true, toggleTableSelection(selected))) {
            // With nothing selected there is no merge. This table's own order comes first, then
            // the picked ones in the order they appear in tables.
            if (selected.isEmpty()) return@showPicker
            val orderIds = listOf(orderId) + others.filter { it.id in selected }.mapNotNull { it.orderId }
            launchWrite(getString(R.string.merge_success)) {
                // The transaction object is invoked like a function. If it rejects the merge, such
                // as for a per-guest order, the write fails and launchWrite shows the message.
                TableMergeTransaction(this, orderIds, restaurantId, tables, table)()
            }
        }
    }

    /** The kitchen ticket of the table's order, rendered again into the print queue. */
    private fun reprintKitchen(table: TableModel, orderId: String) = launchWrite {
        // A deleted order ends in a toast, and nothing is printed.
        val doc = fetchKitchenOrderDocument(restaurantId, orderId)
        if (!doc.exists()) { toast(getString(R.string.table_no_order)); return@launchWrite }
        @Suppress("UNCHECKED_CAST")
        val items = (doc.get("items") as? List<*>).orEmpty().mapNotNull { it as? Map<String, Any> }.map { CartItemModel.fromMap(it) }
        // Fallbacks let printing go ahead on partial data. The last six characters of the id are
        // used when orderCode is missing, the table's own name when tableName is missing, and the
        // takeout fields default to false, 0 and empty.
        PrintHelper.enqueueKitchenPrint(this, restaurantId, doc.getString("orderCode") ?: orderId.takeLast(6),
            doc.getString("tableName") ?: table.name, items,
            isTakeout = doc.getBoolean("isTakeout") ?: false,
            takeoutCounter = doc.getLong("takeoutCounter")?.toInt() ?: 0,
            takeoutSource = doc.getString("takeoutSource") ?: "",
            orderNotes = doc.getString("notes") ?: "")
    }

    /** A table without a QR token gets one first, kept on the table document. */
    private fun printTableQr(table: TableModel) {
        // The coroutine captures token. It takes the new value only when the update succeeds; if
        // the update fails, sendTableQr gets the original value.
        var token = table.qrToken
        activityScope.launch {
            // The new token is a random UUID, written to the table document before printing.
            if (token.isNullOrBlank()) UUID.randomUUID().toString().let { t ->
                val ref = db.collection(FirestorePaths.tablesPath(restaurantId)).document(table.id)
                if (runCatching { ref.update("qrToken", t).await() }.isSuccess) token = t
            }
            sendTableQr(token, restaurantId, table)
        }
    }

    private fun confirmCancel(table: TableModel, orderId: String) {
        MaterialAlertDialogBuilder(this).setTitle("Hủy đơn").setMessage("Hủy đơn của ${table.name}?")
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.confirm) { _, _ ->
                launchWrite("Đã hủy đơn") { executeCancelOrderWrites(restaurantId, orderId, table) }
            }.show()
    }

    /**
     * Cleaning only sets the status back to available; no other table field is written here.
     */
    private fun confirmClean(table: TableModel) {
        val view = layoutInflater.inflate(R.layout.dialog_confirm_clean, null)
        view.findViewById<TextView>(R.id.cleanTableName).text = table.name
        val dialog = MaterialAlertDialogBuilder(this).setView(view).show()
        view.findViewById<View>(R.id.btnCancelClean).setOnClickListener { dialog.dismiss() }
        view.findViewById<View>(R.id.btnConfirmClean).setOnClickListener {
            dialog.dismiss()
            launchWrite("Đã dọn ${table.name}") {
                db.collection(FirestorePaths.tablesPath(restaurantId)).document(table.id).update("status", "available").await()
            }
        }
    }

    /**
     * Removes the assistanceRequest field entirely rather than writing null.
     */
    private fun clearAssistance(table: TableModel) = launchWrite {
        db.collection(FirestorePaths.tablesPath(restaurantId)).document(table.id)
            .update("assistanceRequest", FieldValue.delete()).await()
    }

    /** Tables are opened only during a shift: one can be opened from here. */
    private fun askOpenShift() {
        // Opening takes two steps: this prompt, then the cash keypad, whose amount goes to
        // openShift. isShiftOpen changes only when the shift listener reports the new state.
        MaterialAlertDialogBuilder(this).setTitle(R.string.shift_closed).setMessage("Mở ca để bắt đầu bán hàng?")
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton("Mở ca") { _, _ -> OpenShiftKeypad.show(this) { cash -> openShift(restaurantId, cash) } }
            .show()
    }

    @Suppress("UNCHECKED_CAST")
    private fun openTakeoutOrder(order: Map<String, Any?>) {
        // Null values are removed first, so the map can be cast to non-null values for
        // TakeoutOrderOpener.
        TakeoutOrderOpener(this)(order.filterValues { it != null } as Map<String, Any>)
    }

    /** A new takeout order starts on the order screen under the "takeout" table. */
    fun createTakeoutOrder() {
        // Uses the same shift gate as new tables. This screen writes nothing for a new takeout
        // order; it only passes the takeout extras with one customer.
        if (!isShiftOpen) { askOpenShift(); return }
        startActivity(Intent(this, OrderActivity::class.java)
            .putExtra(OrderActivity.EXTRA_TABLE_ID, "takeout")
            .putExtra(OrderActivity.EXTRA_TABLE_NAME, "Mang về")
            .putExtra(OrderActivity.EXTRA_CUSTOMER_COUNT, 1)
            .putExtra(OrderActivity.EXTRA_IS_TAKEOUT, true))
    }

    /**
     * Yen with digit grouping and no decimals, so 12500.0 gives ¥12,500.
     */
    fun formatPrice(value: Double): String = String.format(Locale.JAPAN, "¥%,.0f", value)

    /** A Timestamp, epoch milliseconds or a {seconds} map, in milliseconds. */
    fun timestampToMs(value: Any?): Long? = BillRenderer.timestampToMs(value)

    /**
     * Static QR helpers, usable without an activity instance.
     */
    companion object {
        /** The self-order address a table's QR code opens. */
        fun buildQrUrl(restaurantId: String, table: TableModel, token: String): String =
            "atpos://order?restaurant=$restaurantId&table=${table.id}&token=$token"

        // QRCodeWriter returns a size-by-size module matrix for the content.
        fun generateQrBitmap(content: String, size: Int): Bitmap {
            val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size)
            // Pixels are filled row by row: index i maps to column i % size and row i / size. With
            // size 200, index 401 is column 1, row 2. Set modules become black.
            val pixels = IntArray(size * size) { i -> if (matrix.get(i % size, i / size)) Color.BLACK else Color.WHITE }
            // RGB_565 carries no alpha channel, which pure black and white pixels don't need.
            return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.RGB_565)
        }
    }
}
