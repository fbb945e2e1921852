/*
 * Loads one order and, for an order at a table, that table's time-billing settings, then shows
 * grouped lines, discount, time fees and per-method tenders as totals on screen. Time billing has
 * two modes: table mode derives timeFee from the start and stop stamps and three block prices,
 * while per_guest mode sums a fee for each guest. Edits to lines, guests or stamps are written to
 * the order document first, and the screen rebinds only after the write succeeds. completePayment
 * checks the tenders against a freshly recomputed total, closes running guests and table time,
 * writes the completed order, sets the table's status and opens a success dialog with print
 * buttons. Helper callback classes receive the activity itself and work through its public fields
 * and methods.
 */
package com.alrorix.android2.payment

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import com.alrorix.android2.R
import com.alrorix.android2.data.FirestorePaths
import com.alrorix.android2.data.OrderItemModel
import com.alrorix.android2.data.OrderModel
import com.alrorix.android2.data.PrefsRepository
import com.alrorix.android2.data.RestaurantInfo
import com.alrorix.android2.data.TableModel
import com.alrorix.android2.data.TimeBillingGuest
import com.alrorix.android2.databinding.ActivityPaymentBinding
import com.alrorix.android2.databinding.DialogGuestEditTimeTabsBinding
import com.alrorix.android2.databinding.DialogPaymentSuccessBinding
import com.alrorix.android2.order.OrderActivity
import com.alrorix.android2.order.TableListActivity
import com.alrorix.android2.print.BillRenderer
import com.alrorix.android2.print.PrintHelper
import com.alrorix.android2.printer.PrinterMainActivity
import com.alrorix.android2.product.ProductActivity
import com.alrorix.android2.shift.ShiftActivity
import com.alrorix.android2.util.DateTimeNumpadDialog
import com.alrorix.android2.util.DiscountNumpadDialog
import com.alrorix.android2.util.NumpadDialog
import com.alrorix.android2.util.ScreenHelper
import com.google.android.gms.tasks.Task
import com.google.android.material.button.MaterialButton
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.ceil

/**
 * The payment screen (extra "order_id"): the order's lines, discount, tenders by payment method,
 * the table's or the guests' time fees, completion (order completed, table freed) and printing.
 */
class PaymentActivity : AppCompatActivity() {
    /**
     * The key is the localized method name: it is the button text, the key into paymentAmounts and
     * the method written into each tender.
     */
    class PaymentMethodDef(val key: String)

    /**
     * Null until loadOrder succeeds; handlers that need it return early while it is null.
     */
    var order: OrderModel? = null
    /**
     * Read straight from the order document, not from the model. A null start means no table time
     * is running; a start with a null stop means time is counted up to now.
     */
    var orderTableTimeStartedAt: Timestamp? = null
    var orderTableTimeStoppedAt: Timestamp? = null
    /** The table's time-billing prices, null unless the order's table has time billing enabled. */
    var tableTimeBillingConfig: TableModel? = null
    /** Table mode: the fee past the first block, plus the first block when no first-block item carries it. */
    var timeFee: Double = 0.0
    /**
     * Whole yen taken off the pre-discount total in updateTotalAndRemaining; loadOrder seeds it
     * from the stored discount, zero when absent.
     */
    var discountValue: Long = 0
    /**
     * Assigned in onCreate before any listener or load can run.
     */
    lateinit var discountText: TextView
    /**
     * Tender per method key, in whole yen. The sum is what the customer paid, and only entries
     * above zero become tenders on completion.
     */
    val paymentAmounts: MutableMap<String, Long> = mutableMapOf()
    /**
     * Coroutines run on the main thread, so views may be touched after each await; SupervisorJob
     * keeps one failing child from cancelling the others.
     */
    val activityScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private lateinit var binding: ActivityPaymentBinding
    private lateinit var prefs: PrefsRepository
    private lateinit var db: FirebaseFirestore
    private lateinit var restaurantId: String
    private lateinit var orderRef: DocumentReference
    /** The stored item maps by uid, so fields the model lacks survive when the items are rewritten. */
    private var rawItems: Map<Any?, Map<String, Any?>> = emptyMap()
    /**
     * Amount due after discount, never below zero. Set by updateTotalAndRemaining and read by the
     * pay buttons, the remaining text, completion and the temporary bill.
     */
    private var total = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPaymentBinding.inflate(layoutInflater)
        setContentView(binding.root)
        prefs = PrefsRepository(this)
        db = FirebaseFirestore.getInstance()
        discountText = binding.discountText
        // A restaurant id and an order id are both required; without either the screen closes
        // before restaurantId or orderRef is assigned.
        val rid = prefs.selectedRestaurantId
        val oid = intent.getStringExtra("order_id")
        if (rid.isNullOrBlank() || oid.isNullOrBlank()) {
            toast("Không tìm thấy đơn"); finish(); return
        }
        restaurantId = rid
        orderRef = db.collection(FirestorePaths.ordersPath(rid)).document(oid)
        setupHeader()
        // Three payment rows are built in this order: cash, card, PayPay. The cash label is also
        // the key printCompletedBill looks up to decide whether to open the drawer.
        listOf(R.string.payment_method_cash, R.string.payment_method_card, R.string.payment_method_paypay)
            .forEach { addPaymentMethod(PaymentMethodDef(getString(it))) }
        with(binding) {
            itemsRecycler.layoutManager = LinearLayoutManager(this@PaymentActivity)
            swipeRefresh.setOnRefreshListener { loadOrder() }
            // The discount dialog starts from the pre-discount amount (line totals plus time fees)
            // and from the current discount; nothing opens before the order has loaded.
            discountText.setOnClickListener {
                val o = order ?: return@setOnClickListener
                DiscountNumpadDialog(this@PaymentActivity, itemsSubtotal(o.items) + timeTotal(o), discountValue,
                    DiscountValueCallback(this@PaymentActivity)).show()
            }
            timeBillingStartTime.setOnClickListener { editStartTime() }
            // The numpad starts from the first-block line's unit price when such a line exists,
            // otherwise from the table's configured first-block price.
            timeBillingFirstBlockPrice.setOnClickListener {
                NumpadDialog(this@PaymentActivity, firstBlockPrice().toLong(), FirstBlockPriceListener(this@PaymentActivity)).show()
            }
            // Second and third block prices start from the table config, or zero when there is
            // none.
            timeBillingSecondBlockPrice.setOnClickListener {
                NumpadDialog(this@PaymentActivity, (tableTimeBillingConfig?.secondBlockPrice ?: 0.0).toLong(),
                    SecondBlockPriceListener(this@PaymentActivity)).show()
            }
            timeBillingThirdBlockPrice.setOnClickListener {
                NumpadDialog(this@PaymentActivity, (tableTimeBillingConfig?.thirdBlockPrice ?: 0.0).toLong(),
                    ThirdBlockPriceListener(this@PaymentActivity)).show()
            }
            // Both buttons stamp the device's current time onto the order through setTableTime.
            btnStartTimeBilling.setOnClickListener { setTableTime("tableTimeStartedAt") }
            stopTimeBillingButton.setOnClickListener { setTableTime("tableTimeStoppedAt") }
            // Deletion runs only after the user confirms.
            btnDeleteTimeBilling.setOnClickListener { confirm("Xóa tính giờ?") { deleteTimeBilling() } }
            btnAddGuest.setOnClickListener { addGuest() }
            printTempButton.setOnClickListener { printTempBill() }
            completeButton.setOnClickListener { completePayment() }
        }
        loadOrder()
    }

    override fun onDestroy() {
        // Cancels every coroutine launched from activityScope when the screen is destroyed.
        activityScope.cancel()
        super.onDestroy()
    }

    private fun setupHeader() = with(binding.unifiedHeader) {
        // Header icons adapt to compact screens. The Payment tab gets the selected colours and the
        // Order tab the plain ones.
        ScreenHelper.adaptHeaderIcons(root, ScreenHelper.isCompact(this@PaymentActivity))
        headerBackButton.setOnClickListener { backToTables() }
        tabOrder.setBackgroundColor(Color.TRANSPARENT)
        tabOrder.setTextColor(ContextCompat.getColor(this@PaymentActivity, R.color.md_on_surface_variant))
        tabPayment.setBackgroundColor(ContextCompat.getColor(this@PaymentActivity, R.color.md_primary))
        tabPayment.setTextColor(ContextCompat.getColor(this@PaymentActivity, R.color.md_on_primary))
        tabOrder.setOnClickListener {
            // Reopens the order screen with the order's id, table and customer count, then
            // finishes this screen so it does not stay underneath. Nothing happens before the
            // order has loaded.
            val o = order ?: return@setOnClickListener
            startActivity(Intent(this@PaymentActivity, OrderActivity::class.java)
                .putExtra(OrderActivity.EXTRA_ORDER_ID, o.id)
                .putExtra(OrderActivity.EXTRA_TABLE_ID, o.tableId ?: "")
                .putExtra(OrderActivity.EXTRA_TABLE_NAME, o.tableName ?: "")
                .putExtra(OrderActivity.EXTRA_IS_TAKEOUT, o.isTakeout)
                .putExtra(OrderActivity.EXTRA_CUSTOMER_COUNT, o.customerCount))
            finish()
        }
        btnShift.setOnClickListener { startActivity(Intent(this@PaymentActivity, ShiftActivity::class.java)) }
        btnProducts.setOnClickListener { startActivity(Intent(this@PaymentActivity, ProductActivity::class.java)) }
        btnPrinterSettings.setOnClickListener { startActivity(Intent(this@PaymentActivity, PrinterMainActivity::class.java)) }
    }

    private fun backToTables() {
        // CLEAR_TOP brings back an existing table list in the task and drops the screens above it.
        startActivity(Intent(this, TableListActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }

    /** A row per method: its name pays the rest at once, its amount takes one tender of several. */
    private fun addPaymentMethod(method: PaymentMethodDef) {
        // Tapping the amount opens a numpad on this method's stored amount; the handler receives
        // the method and this view so it can record and show the entered tender.
        val amountView = TextView(this).apply {
            hint = "0"; textSize = 18f; gravity = Gravity.END or Gravity.CENTER_VERTICAL
            setBackgroundResource(R.drawable.bg_input_field)
            setOnClickListener {
                NumpadDialog(this@PaymentActivity, paymentAmounts[method.key] ?: 0L,
                    PaymentMethodDialogAmountHandler(this@PaymentActivity, method, this)).apply { methodLabel = method.key }.show()
            }
        }
        val payButton = MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
            text = method.key
            setOnClickListener {
                // What this method must cover is the total minus every other method's tender,
                // rounded up to whole yen and floored at zero. For example, with total 1500 and
                // 500 on card, cash is offered 1000; a total of 999.2 with no other tenders gives
                // 1000.
                val required = ceil(total - paymentAmounts.filterKeys { it != method.key }.values.sum()).toLong().coerceAtLeast(0L)
                // The constructor's result callback does nothing here. The tender goes through
                // onPayment, with the method label and required amount set before the dialog is
                // shown.
                NumpadDialog(this@PaymentActivity, required) {}.apply {
                    methodLabel = method.key; paymentMode = true; requiredAmount = required
                    onPayment = PaymentMethodAmountHandler(this@PaymentActivity, method, amountView)
                }.show()
            }
        }
        // Weight 1 on each child splits the row width evenly between the button and the amount;
        // the amount is held at touch-target height.
        binding.paymentMethodsContainer.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(payButton, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(amountView, LinearLayout.LayoutParams(0, resources.getDimensionPixelSize(R.dimen.touch_target), 1f))
        })
    }

    private fun loadOrder() {
        // The finally block hides the progress bar again whatever the outcome.
        binding.progressBar.isVisible = true
        activityScope.launch {
            try {
                val doc = orderRef.get().await()
                // A missing document shows a toast and leaves the screen as it was; finally still
                // stops both spinners.
                val data = doc.data ?: run { toast("Không tìm thấy đơn"); return@launch }
                // Only item maps carrying a uid are kept, indexed by uid so itemMap can merge
                // their stored fields back in; with a duplicate uid, the later map wins.
                rawItems = (data["items"] as? List<*>).orEmpty().mapNotNull { @Suppress("UNCHECKED_CAST") (it as? Map<String, Any?>) }
                    .filter { it["uid"] != null }.associateBy { it["uid"] }
                orderTableTimeStartedAt = data["tableTimeStartedAt"] as? Timestamp
                orderTableTimeStoppedAt = data["tableTimeStoppedAt"] as? Timestamp
                // The document id and createdAt in milliseconds are added before mapping; on the
                // right of +, they replace any stored values under those keys.
                val o = OrderModel.fromMap(data + mapOf("id" to doc.id, "createdAt" to BillRenderer.timestampToMs(data["createdAt"])))
                val tableId = o.tableId
                // Takeout orders and blank or "takeout" table ids skip the table read, so no
                // time-billing config is loaded for them.
                val tableDoc = if (o.isTakeout || tableId.isNullOrBlank() || tableId == "takeout") null
                    else db.collection(FirestorePaths.tablesPath(restaurantId)).document(tableId).get().await()
                // Only a table with timeBillingEnabled supplies a config. Without one,
                // recalculateTimeFee yields zero, guest fees are zero and the block rows show
                // zeros.
                tableTimeBillingConfig = tableDoc?.toObject(TableModel::class.java)?.takeIf { it.timeBillingEnabled }
                // The start button is offered only while a table-mode order has no time running.
                if (orderTableTimeStartedAt == null && o.timeBillingMode != "per_guest") {
                    TimeBillingVisibilityUpdater(binding.btnStartTimeBilling, binding.paymentSubBar)(tableDoc)
                }
                // order is set before the stored discount (zero if absent) goes through the same
                // callback the discount dialog uses, and before bindOrder renders.
                order = o
                DiscountValueCallback(this@PaymentActivity)((data["discount"] as? Number)?.toLong() ?: 0L)
                bindOrder(o)
            } catch (e: Exception) {
                // Any failure in either read or in mapping ends in a toast. Fields already
                // assigned before the failure keep their new values.
                toast("Lỗi: ${e.message}")
            } finally {
                // Runs on every path, so both the progress bar and the pull-to-refresh spinner
                // stop.
                binding.progressBar.isVisible = false
                binding.swipeRefresh.isRefreshing = false
            }
        }
    }

    fun bindOrder(order: OrderModel) {
        // Rendering order matters: the lines are shown first, then recalculateTimeFee sets
        // timeFee, then updateTimeBillingUI reads it and refreshes the totals.
        this.order = order
        binding.unifiedHeader.headerTitle.text = order.tableName ?: getString(R.string.takeout)
        // Without an order code, the last six characters of the document id are shown.
        binding.orderCodeSmallText.text = "#${order.orderCode ?: order.id.takeLast(6)}"
        // The first time block is shown on the time-billing card, not as a line.
        val groups = groupItems(order.items.filter { it.id != FIRST_BLOCK_ID })
        // Counts units across all groups, not the number of groups.
        binding.itemsSummaryLabel.text = "${groups.sumOf { it.totalQuantity }} món"
        // Each edit from the list rewrites all items through saveItems. A price edit sets the same
        // customPrice on every line of the group, which unitPrice then prefers; delete removes the
        // group's lines by equality after confirmation.
        binding.itemsRecycler.adapter = PaymentItemsAdapter(groups, { "" },
            onQuantityClick = { g ->
                NumpadDialog(this, g.totalQuantity.toLong()) { q ->
                    saveItems(order.items.mapNotNull {
                        // The new quantity goes on the group's first line, matched by identity,
                        // and the group's other lines are dropped. For example, lines of 2 and 3
                        // show 5; entering 4 leaves one line of 4, and entering 0 removes them
                        // all.
                        when {
                            it === g.originalItems.first() -> if (q > 0) it.copy(quantity = q.toInt()) else null
                            it in g.originalItems -> null
                            else -> it
                        }
                    })
                }.show()
            },
            onPriceClick = { g ->
                NumpadDialog(this, g.price.toLong()) { p ->
                    saveItems(order.items.map { if (it in g.originalItems) it.copy(customPrice = p.toDouble()) else it })
                }.show()
            },
            onDeleteClick = { g -> confirm("Xóa ${g.name}?") { saveItems(order.items - g.originalItems.toSet()) } })
        // The fee must be recalculated before updateTimeBillingUI reads timeFee.
        recalculateTimeFee()
        updateTimeBillingUI()
    }

    /** Lines merge when name, unit price, options and toppings match, as on the bill. */
    private fun groupItems(items: List<OrderItemModel>): List<GroupedItem> = items.groupBy { i ->
        val options = i.selectedOptions.map { "${it["groupName"]}:${it["optionName"]}" }.sorted()
        val toppings = i.selectedToppings.map { "${it["name"]}:${it["quantity"]}" }.sorted()
        "${i.name}|${unitPrice(i)}|$options|$toppings"
    }.map { (key, list) ->
        val f = list.first()
        // The group shows the first line's name, image and choices, sums the quantities, and keeps
        // every original line for later edits.
        GroupedItem(key, f.name, unitPrice(f), list.sumOf { it.quantity }, f.imageUrl, f.selectedOptions, f.selectedToppings, list)
    }

    /**
     * A custom price replaces both the base price and the option surcharges. For example, price
     * 800 with options of 100 and 50 gives 950, but a customPrice of 900 gives 900.
     */
    private fun unitPrice(i: OrderItemModel) =
        i.customPrice ?: (i.price + i.selectedOptions.sumOf { (it["optionPrice"] as? Number)?.toDouble() ?: 0.0 })

    /**
     * Toppings are added once per line, not per unit, and a topping without a quantity counts
     * once. For example, unit 950 × 2 plus a 100 topping × 3 gives 2200.
     */
    private fun lineTotal(i: OrderItemModel) = unitPrice(i) * i.quantity +
        i.selectedToppings.sumOf { ((it["price"] as? Number)?.toDouble() ?: 0.0) * ((it["quantity"] as? Number)?.toInt() ?: 1) }

    private fun itemsSubtotal(items: List<OrderItemModel>) = items.sumOf(::lineTotal)

    /**
     * The stored map comes first, so the listed fields overwrite it while any other stored keys
     * survive; totalPrice is recomputed from lineTotal on every write.
     */
    private fun itemMap(i: OrderItemModel): Map<String, Any?> = (i.uid?.let { rawItems[it] } ?: emptyMap()) + mapOf(
        "id" to i.id, "name" to i.name, "price" to i.price, "quantity" to i.quantity, "imageUrl" to i.imageUrl,
        "customPrice" to i.customPrice, "kitchenName" to i.kitchenName, "selectedOptions" to i.selectedOptions,
        "selectedToppings" to i.selectedToppings, "totalPrice" to lineTotal(i), "uid" to i.uid, "notes" to i.notes
    )

    private fun writeItems(items: List<OrderItemModel>, vararg more: Pair<String, Any>): Task<Void> {
        // The total written here subtracts the discount held on the order model, not
        // discountValue, and is floored at zero; extra pairs join the same single update.
        val sub = itemsSubtotal(items)
        val updates = mapOf<String, Any>("items" to items.map(::itemMap), "subtotal" to sub,
            "total" to (sub - (order?.discount ?: 0.0)).coerceAtLeast(0.0)) + more
        // Failures only toast; callers attach their own success handling to the returned task.
        return orderRef.update(updates).addOnFailureListener { toast("Lỗi: ${it.message}") }
    }

    private fun saveItems(items: List<OrderItemModel>) {
        val o = order ?: return
        // The screen rebinds from a copy of the order holding the new items, and only once the
        // write has succeeded.
        writeItems(items).addOnSuccessListener { bindOrder(o.copy(items = items, subtotal = itemsSubtotal(items))) }
    }

    fun updateTotalAndRemaining() {
        val o = order ?: return
        val before = itemsSubtotal(o.items) + timeTotal(o)
        total = (before - discountValue).coerceAtLeast(0.0)
        binding.subtotalText.text = "Tạm tính: ${yen(before)}"
        binding.totalText.text = "Tổng cộng: ${yen(total)}"
        updateRemainingAndPaid()
    }

    fun updateRemainingAndPaid() {
        // paid is whole yen, total may hold fractions. With paid at or above total the difference
        // shows as change, otherwise as the remainder; for example, total 3700 and paid 5000 show
        // 1,300円 of change.
        val paid = paymentAmounts.values.sum()
        binding.customerPaidText.text = "${getString(R.string.customer_paid)}: ${yen(paid.toDouble())}"
        binding.remainingText.text = if (paid >= total) "Tiền thừa: ${yen(paid - total)}"
            else "${getString(R.string.remaining)}: ${yen(total - paid)}"
    }

    // ── Time billing ────────────────────────────────────────────────────────

    private fun timeTotal(o: OrderModel, now: Long = System.currentTimeMillis()) =
        if (o.timeBillingMode == "per_guest") o.guests.filter { !it.deleted }.sumOf { guestFee(it, now) } else timeFee

    private fun elapsedMinutes(): Long {
        // Whole minutes from start to stop, or to now while running, rounded down; zero without a
        // start, and never negative if the stop or clock is earlier than the start. For example,
        // 90.5 minutes gives 90.
        val start = orderTableTimeStartedAt ?: return 0L
        val end = orderTableTimeStoppedAt?.toDate()?.time ?: System.currentTimeMillis()
        return ((end - start.toDate().time) / 60000).coerceAtLeast(0L)
    }

    /**
     * The first-block line's unit price wins; otherwise the table's configured price, otherwise
     * zero.
     */
    private fun firstBlockPrice(): Double = order?.items?.find { it.id == FIRST_BLOCK_ID }?.let(::unitPrice)
        ?: tableTimeBillingConfig?.firstBlockPrice ?: 0.0

    /** The first block, then the second block once, then each started third block (as in a merge). */
    fun recalculateTimeFee() {
        val cfg = tableTimeBillingConfig
        // With no config, no start, or in per-guest mode, the table fee is zero.
        if (cfg == null || orderTableTimeStartedAt == null || order?.timeBillingMode == "per_guest") {
            timeFee = 0.0; return
        }
        // With a 60-minute first block, a 30-minute second block at 500 and 15-minute third blocks
        // at 300: 130 minutes is 70 over, giving 500 + ceil(40/15) × 300 = 1400; 80 minutes is 20
        // over, giving 500; exactly 60 gives 0.
        val over = elapsedMinutes() - cfg.firstBlockMinutes
        val extra = when {
            over <= 0 -> 0.0
            over <= cfg.secondBlockMinutes -> cfg.secondBlockPrice
            else -> cfg.secondBlockPrice + ceil((over - cfg.secondBlockMinutes).toDouble() / cfg.thirdBlockMinutes) * cfg.thirdBlockPrice
        }
        // The first block price is added only when no first-block line exists, because such a line
        // already carries it in the line totals.
        timeFee = extra + if (order?.items?.any { it.id == FIRST_BLOCK_ID } == true) 0.0 else cfg.firstBlockPrice
    }

    fun updateTimeBillingUI() {
        val o = order ?: return
        val perGuest = o.timeBillingMode == "per_guest"
        val cfg = tableTimeBillingConfig
        val firstItem = o.items.find { it.id == FIRST_BLOCK_ID }
        val start = orderTableTimeStartedAt
        // The table card shows in table mode once time has started or a first-block line exists;
        // the guest list shows only in per-guest mode.
        binding.timeBillingRow.isVisible = !perGuest && (start != null || firstItem != null)
        binding.timeBillingGuestsRow.isVisible = perGuest
        if (binding.timeBillingRow.isVisible) with(binding) {
            timeBillingStartTime.text = "Bắt đầu: ${start?.let { hm(it.toDate().time) } ?: "--:--"}" +
                (orderTableTimeStoppedAt?.let { " → ${hm(it.toDate().time)}" } ?: "") + " (${elapsedMinutes()} phút)"
            // timeFee leaves out the first block when a first-block line exists, so that line's
            // total is added back to show the whole time charge.
            timeBillingAmount.text = yen(timeFee + (firstItem?.let(::lineTotal) ?: 0.0))
            timeBillingFirstBlockLabel.text = "Block đầu (${cfg?.firstBlockMinutes ?: 0} phút)"
            timeBillingFirstBlockPrice.text = yen(firstBlockPrice())
            timeBillingSecondBlockLabel.text = "Block 2 (${cfg?.secondBlockMinutes ?: 0} phút)"
            timeBillingSecondBlockPrice.text = yen(cfg?.secondBlockPrice ?: 0.0)
            timeBillingThirdBlockLabel.text = "Mỗi ${cfg?.thirdBlockMinutes ?: 0} phút tiếp theo"
            timeBillingThirdBlockPrice.text = yen(cfg?.thirdBlockPrice ?: 0.0)
            // Stop is offered only while time is running.
            stopTimeBillingButton.isVisible = start != null && orderTableTimeStoppedAt == null
        }
        if (perGuest) renderGuests(o)
        // Every path ends by refreshing totals, so each rebind also updates the amount due and the
        // remainder.
        updateTotalAndRemaining()
    }

    /** A first-block item takes the new price on the order; otherwise the table's price changes here only. */
    fun updateFirstBlockPrice(price: Long) {
        val o = order ?: return
        if (o.items.any { it.id == FIRST_BLOCK_ID }) {
            // Both price and customPrice are set, so unitPrice, which prefers customPrice, returns
            // the new amount; the change is saved with the items.
            saveItems(o.items.map { if (it.id == FIRST_BLOCK_ID) it.copy(price = price.toDouble(), customPrice = price.toDouble()) else it })
        } else updateBlockPrices { it.copy(firstBlockPrice = price.toDouble()) }
    }

    /**
     * Second and third block prices change only the in-memory table config; nothing is written to
     * the table document.
     */
    fun updateSecondBlockPrice(price: Long) = updateBlockPrices { it.copy(secondBlockPrice = price.toDouble()) }

    fun updateThirdBlockPrice(price: Long) = updateBlockPrices { it.copy(thirdBlockPrice = price.toDouble()) }

    private fun updateBlockPrices(change: (TableModel) -> TableModel) {
        // With no config loaded, the change is dropped and only the recalculation and redraw run.
        tableTimeBillingConfig = tableTimeBillingConfig?.let(change)
        recalculateTimeFee()
        updateTimeBillingUI()
    }

    /** Stamps the order's table time start or stop with now. */
    private fun setTableTime(field: String) {
        // Device clock time; it goes into local state only after the write succeeds.
        val ts = Timestamp.now()
        orderRef.update(field, ts).addOnSuccessListener {
            if (field == "tableTimeStartedAt") {
                orderTableTimeStartedAt = ts
                // Once time runs, the start bar is hidden straight away.
                binding.paymentSubBar.isVisible = false
            } else orderTableTimeStoppedAt = ts
            // Rebinding recalculates the fee from the new stamp.
            order?.let(::bindOrder)
        }
    }

    private fun editStartTime() {
        // Only an order whose table time has started can have its start edited;
        // EditStartTimeCallback receives the new stamp after the write succeeds.
        val start = orderTableTimeStartedAt ?: return
        DateTimeNumpadDialog(this, start.toDate().time, { ms ->
            val ts = Timestamp(Date(ms))
            orderRef.update("tableTimeStartedAt", ts).addOnSuccessListener(EditStartTimeCallback(this, ts))
        }, "Giờ bắt đầu").show()
    }

    private fun deleteTimeBilling() {
        // Removes the first-block line and both stamps in one write; on success the callback gets
        // the remaining items, their subtotal, and a total after the screen's discount floored at
        // zero.
        val items = (order ?: return).items.filter { it.id != FIRST_BLOCK_ID }
        val sub = itemsSubtotal(items)
        writeItems(items, "tableTimeStartedAt" to FieldValue.delete(), "tableTimeStoppedAt" to FieldValue.delete())
            .addOnSuccessListener(DeleteTimeBillingItemCallback(this, items, sub, (sub - discountValue).coerceAtLeast(0.0)))
    }

    private fun guestFee(g: TimeBillingGuest, now: Long): Double {
        // A finished guest keeps its closed amount; a running guest is charged from its start up
        // to now, and with no table config the fee is zero.
        if (g.status == "finished") return g.closedAmount
        val cfg = tableTimeBillingConfig ?: return 0.0
        return feeBetween(BillRenderer.timestampToMs(g.startTime) ?: now, now, cfg)
    }

    /**
     * Per-guest fees use the first and next block settings, not the second and third blocks used
     * by table mode.
     */
    private fun feeBetween(startMs: Long, endMs: Long, cfg: TableModel) = BillRenderer.calcGuestFee(
        startMs, endMs, cfg.firstBlockMinutes, cfg.firstBlockPrice, cfg.nextBlockMinutes, cfg.nextBlockPrice)

    private fun renderGuests(o: OrderModel) {
        val list = binding.timeBillingGuestsList
        // The list is rebuilt from scratch on each render.
        list.removeAllViews()
        // One shared now keeps each row's fee consistent with the total below.
        val now = System.currentTimeMillis()
        var n = 0
        // Deleted guests are skipped but keep their index, so a click edits o.guests[index], while
        // the number shown counts only visible guests.
        o.guests.forEachIndexed { index, g ->
            if (g.deleted) return@forEachIndexed
            val start = BillRenderer.timestampToMs(g.startTime)?.let(::hm) ?: "--:--"
            // A finished guest without an end time shows --:--.
            val end = if (g.status == "finished") g.endTime?.let(BillRenderer::timestampToMs)?.let(::hm) else "đang chơi"
            list.addView(TextView(this).apply {
                text = "Khách ${++n}   $start - ${end ?: "--:--"}   ${yen(guestFee(g, now))}"
                minHeight = resources.getDimensionPixelSize(R.dimen.touch_target)
                gravity = Gravity.CENTER_VERTICAL
                setOnClickListener { editGuest(index) }
            })
        }
        binding.timeBillingGuestsTotalLabel.text = "Phí tính giờ theo khách ($n): ${yen(timeTotal(o, now))}"
    }

    private fun saveGuests(guests: List<TimeBillingGuest>) {
        val o = order ?: return
        // The whole guest list is written each time; the screen rebinds from a copy only on
        // success.
        orderRef.update("guests", guests.map(::guestMap))
            .addOnSuccessListener { bindOrder(o.copy(guests = guests)) }
            .addOnFailureListener { toast("Lỗi: ${it.message}") }
    }

    private fun guestMap(g: TimeBillingGuest) = mapOf("guestId" to g.guestId, "startTime" to g.startTime, "endTime" to g.endTime,
        "status" to g.status, "closedAmount" to g.closedAmount, "deleted" to g.deleted)

    private fun addGuest() {
        val o = order ?: return
        // A new guest starts now and is running; its id is built from the current time in
        // milliseconds.
        saveGuests(o.guests + TimeBillingGuest("g-${System.currentTimeMillis()}", Timestamp.now()))
    }

    /** Start and end of one guest, each on its own tab; a new end closes the guest with its fee. */
    private fun editGuest(index: Int) {
        val o = order ?: return
        val g = o.guests[index]
        val b = DialogGuestEditTimeTabsBinding.inflate(layoutInflater)
        val dialog = AlertDialog.Builder(this).setView(b.root).create()
        val on = ContextCompat.getColor(this, R.color.md_primary)
        val onText = ContextCompat.getColor(this, R.color.md_on_primary)
        val offText = ContextCompat.getColor(this, R.color.md_on_surface_variant)
        // Each tab's listener shows its own content, hides the other, and swaps the selected and
        // plain colours.
        b.tabGuestStart.setOnClickListener(GuestTimeTabClickListener(b.contentGuestStart, b.contentGuestEnd,
            b.tabGuestStart, on, onText, b.tabGuestEnd, Color.TRANSPARENT, offText))
        b.tabGuestEnd.setOnClickListener(GuestTimeTabClickListener(b.contentGuestEnd, b.contentGuestStart,
            b.tabGuestEnd, on, onText, b.tabGuestStart, Color.TRANSPARENT, offText))
        // Clicking the start tab programmatically puts the dialog in its initial state with the
        // start tab selected.
        b.tabGuestStart.performClick()
        // Only a finished guest has an end to start from; otherwise the end tab starts at now.
        val oldEnd = if (g.status == "finished") g.endTime?.let(BillRenderer::timestampToMs) else null
        val start = with(b) {
            TimeTab(BillRenderer.timestampToMs(g.startTime) ?: System.currentTimeMillis(), startDateField, startTimeField,
                listOf(startBtn0, startBtn1, startBtn2, startBtn3, startBtn4, startBtn5, startBtn6, startBtn7, startBtn8, startBtn9, startBtn00), startBtnClear)
        }
        val end = with(b) {
            TimeTab(oldEnd ?: System.currentTimeMillis(), endDateField, endTimeField,
                listOf(endBtn0, endBtn1, endBtn2, endBtn3, endBtn4, endBtn5, endBtn6, endBtn7, endBtn8, endBtn9, endBtn00), endBtnClear)
        }
        b.btnGuestEditCancel.setOnClickListener { dialog.dismiss() }
        b.btnGuestEditSave.setOnClickListener {
            val s = start.millis()
            // An end is used if the guest already had one or the end tab's digits changed. A
            // running guest with the end untouched saves only the new start and stays running.
            val e = if (oldEnd != null || end.edited) end.millis() else null
            // The save is refused if the start is invalid or a required end does not parse.
            if (s == null || (e == null && (oldEnd != null || end.edited))) {
                toast("Vui lòng nhập đầy đủ ngày và giờ hợp lệ"); return@setOnClickListener
            }
            val cfg = tableTimeBillingConfig
            // A new end closes the guest with the fee from the edited start to end; without a
            // table config the previous closed amount stays.
            val updated = if (e == null) g.copy(startTime = Timestamp(Date(s)))
                else g.copy(startTime = Timestamp(Date(s)), endTime = Timestamp(Date(e)), status = "finished",
                    closedAmount = cfg?.let { feeBetween(s, e, it) } ?: g.closedAmount)
            // Only the guest at this index is replaced; the other guests, deleted ones included,
            // are kept as they are.
            saveGuests(o.guests.mapIndexed { i, it -> if (i == index) updated else it })
            dialog.dismiss()
        }
        dialog.show()
    }

    /** One tab's date (ddMM) and time (HHmm) fields with their numpad; the year is the initial time's. */
    private class TimeTab(private val initialMs: Long, dateField: TextView, timeField: TextView, keys: List<View>, clear: View) {
        /**
         * Starts false, so the time field is active until the date field is tapped.
         */
        private val dateActive = Ref.BooleanRef()
        /**
         * Both replace flags start true, so the first digit typed replaces the preset value rather
         * than appending to it.
         */
        private val dateFirst = Ref.BooleanRef().apply { element = true }
        private val timeFirst = Ref.BooleanRef().apply { element = true }
        private val dateValue = Ref.ObjectRef<String>().apply { element = format("ddMM", initialMs) }
        private val timeValue = Ref.ObjectRef<String>().apply { element = format("HHmm", initialMs) }
        private val initial = dateValue.element + timeValue.element
        /**
         * Compares the text, so retyping the same digits counts as not edited.
         */
        val edited get() = dateValue.element + timeValue.element != initial

        init {
            // Tapping a field makes it active and re-arms its replace flag.
            dateField.setOnClickListener { dateActive.element = true; dateFirst.element = true; showTimeFields(dateActive, dateValue, timeValue, dateField, timeField) }
            timeField.setOnClickListener { dateActive.element = false; timeFirst.element = true; showTimeFields(dateActive, dateValue, timeValue, dateField, timeField) }
            val digit = GuestTimeDigitClickListener(dateActive, dateFirst, dateValue, timeFirst, timeValue, dateField, timeField)
            keys.forEach { it.setOnClickListener(digit) }
            clear.setOnClickListener(GuestTimeClearClickListener(dateActive, dateFirst, dateValue, timeFirst, timeValue, dateField, timeField))
            // First render of the preset values, with the time field highlighted.
            showTimeFields(dateActive, dateValue, timeValue, dateField, timeField)
        }

        /**
         * Both fields must hold four digits. Non-lenient parsing rejects an impossible day or
         * month, or an hour past 23, and returns null; the year always comes from initialMs.
         */
        fun millis(): Long? = if (dateValue.element.length != 4 || timeValue.element.length != 4) null else runCatching {
            SimpleDateFormat("ddMMyyyyHHmm", Locale.US).apply { isLenient = false }
                .parse(dateValue.element + format("yyyy", initialMs) + timeValue.element)!!.time
        }.getOrNull()

        /**
         * Formats in the device's default time zone, as parsing in millis() does.
         */
        private fun format(pattern: String, ms: Long) = SimpleDateFormat(pattern, Locale.US).format(Date(ms))
    }

    // ── Completion and printing ─────────────────────────────────────────────

    /** The lines as billed: a running table time fee becomes one fixed line. */
    private fun billItems(o: OrderModel): List<OrderItemModel> = if (timeFee <= 0.0) o.items else o.items + OrderItemModel(
        id = "time-billing-fee", name = "Phí tính giờ (${elapsedMinutes()} phút)", price = timeFee, quantity = 1,
        customPrice = timeFee, totalPrice = timeFee, uid = "time-billing-fee")

    fun completePayment() {
        val o = order ?: return
        // Fee and total are recomputed at the moment of payment, so running time is charged up to
        // now.
        recalculateTimeFee()
        updateTotalAndRemaining()
        val paid = paymentAmounts.values.sum()
        // Zero paid is accepted only when nothing is due.
        if (paid <= 0L && total > 0.0) { toast("Vui lòng nhập số tiền khách đưa"); return }
        // For example, with a total of 3700.5, a payment of 3700 is refused.
        if (paid < total) { toast("Khách đưa chưa đủ, còn thiếu ${yen(total - paid)}"); return }
        val now = Timestamp.now()
        // Running guests are closed at now with their fee; deleted and finished guests stay
        // unchanged.
        val guests = o.guests.map { g ->
            if (g.deleted || g.status == "finished") g
            else g.copy(endTime = now, status = "finished", closedAmount = guestFee(g, now.toDate().time))
        }
        val items = billItems(o)
        val change = paid - total
        // Only methods with a positive amount become tenders.
        val tenders = paymentAmounts.filterValues { it > 0 }.map { (method, amount) -> mapOf("method" to method, "amount" to amount) }
        val updates = hashMapOf<String, Any>(
            "status" to "completed", "completedAt" to FieldValue.serverTimestamp(), "items" to items.map(::itemMap),
            "subtotal" to itemsSubtotal(items), "discount" to discountValue, "total" to total,
            "tenders" to tenders, "totalPaid" to paid, "change" to change
        )
        // Guests are written only in per-guest mode.
        if (o.timeBillingMode == "per_guest") updates["guests"] = guests.map(::guestMap)
        // Table time still running is stopped with the same now.
        if (orderTableTimeStartedAt != null && orderTableTimeStoppedAt == null) updates["tableTimeStoppedAt"] = now
        // The button stays disabled unless the write or the table update fails.
        binding.completeButton.isEnabled = false
        binding.progressBar.isVisible = true
        activityScope.launch {
            try {
                saveOrderUpdates(orderRef, updates)
                val tableId = o.tableId
                // The table's status is set only for a real table: needs_cleaning with the
                // cleaning preference on, available otherwise.
                if (!o.isTakeout && !tableId.isNullOrBlank() && tableId != "takeout") {
                    updateTableStatus(db.collection(FirestorePaths.tablesPath(restaurantId)).document(tableId),
                        if (prefs.showTableCleaningStatus) "needs_cleaning" else "available")
                }
                // The dialog receives the order with the closed guests, the tenders and the
                // discount, plus the billed lines.
                showSuccessDialog(o.copy(discount = discountValue.toDouble(), guests = guests, tenders = tenders), items, paid.toDouble(), change)
            } catch (e: Exception) {
                // Any failure, in the order write or the table update, toasts and re-enables the
                // button.
                toast("Lỗi: ${e.message}")
                binding.completeButton.isEnabled = true
            } finally {
                binding.progressBar.isVisible = false
            }
        }
    }

    private fun showSuccessDialog(o: OrderModel, items: List<OrderItemModel>, paid: Double, change: Double) {
        val b = DialogPaymentSuccessBinding.inflate(layoutInflater)
        b.successTotal.text = "Tổng cộng: ${yen(total)}"
        b.successPaid.text = "${getString(R.string.customer_paid)}: ${yen(paid)}"
        b.successChange.text = "Tiền thừa: ${yen(change)}"
        // The receipt prints from a completed copy that carries the billed lines, the totals and
        // the change.
        val done = o.copy(items = items, subtotal = itemsSubtotal(items), total = total, status = "completed", totalPaid = paid, change = change)
        b.btnPrintReceipt.setOnClickListener { activityScope.launch { printPaymentReceipt(done, prefs.restaurantInfo, prefs.billPaperSize) } }
        b.btnPrintBill.setOnClickListener(PrintCompletedBillClickListener(this, o, total, items, paid, change, restaurantId))
        // Not cancelable, so Done is the only way out, and it returns to the table list.
        val dialog = AlertDialog.Builder(this).setView(b.root).setCancelable(false).create()
        b.btnDone.setOnClickListener { dialog.dismiss(); backToTables() }
        dialog.show()
    }

    /** The bill before payment (会計伝票), through the print queue. */
    private fun printTempBill() {
        val o = order ?: return
        // Prints the billed lines with the screen's discount and its current total, passing the
        // per-guest block settings when a config exists.
        val cfg = tableTimeBillingConfig
        PrintHelper.enqueueBillPrint(this, restaurantId, o.id,
            o.copy(items = billItems(o), discount = discountValue.toDouble(), total = total), prefs.restaurantInfo,
            perGuestFirstBlockMinutes = cfg?.firstBlockMinutes, perGuestFirstBlockPrice = cfg?.firstBlockPrice,
            perGuestNextBlockMinutes = cfg?.nextBlockMinutes, perGuestNextBlockPrice = cfg?.nextBlockPrice)
    }

    fun createReceiptBitmap(order: OrderModel, info: RestaurantInfo, paperSize: String): Bitmap = renderReceiptBitmap(order, info, paperSize)
    fun encodeBitmapBase64(bitmap: Bitmap): String = encodeReceiptImage(bitmap)
    fun handlePrintResult(ok: Boolean, message: String?) = showPrintResultToast(this, ok, message)

    private fun confirm(message: String, action: () -> Unit) {
        AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(R.string.confirm) { _, _ -> action() }
            .setNegativeButton(R.string.cancel, null).show()
    }

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    companion object {
        /** The order line that carries a time-billed table's first block. */
        const val FIRST_BLOCK_ID = "time-billing-first-block"

        // Rounds to whole yen with grouping; for example, 1234.5 gives 1,235円.
        private fun yen(v: Double) = String.format(Locale.JAPAN, "%,.0f円", v)
        // Hours and minutes in the device's default time zone.
        private fun hm(ms: Long) = SimpleDateFormat("HH:mm", Locale.JAPAN).format(Date(ms))

        /** The success dialog's bill: the completed order through the print queue, opening the drawer after cash. */
        @JvmStatic
        fun printCompletedBill(activity: PaymentActivity, order: OrderModel, total: Double, items: List<OrderItemModel>, totalPaid: Double, change: Double, restaurantId: String, v: View) {
            // The printed order carries the billed lines, the totals and the change, with status
            // completed.
            val completed = order.copy(items = items, total = total,
                totalPaid = totalPaid, change = change, status = "completed")
            // The drawer opens only when the tender under the cash label is above zero, found by
            // the same localized string used as its key.
            val cash = (activity.paymentAmounts[activity.getString(R.string.payment_method_cash)] ?: 0L) > 0L
            PrintHelper.enqueueBillPrint(activity, restaurantId, order.id, completed, PrefsRepository(activity).restaurantInfo,
                forceFinalReceipt = true, openDrawer = cash)
        }

        /** A tab of the guest time dialog: shows its content and takes the selected colours, the other tab the plain ones. */
        @JvmStatic
        fun selectGuestTimeTab(shown: View, hidden: View, selected: MaterialButton, selectedBg: Int, selectedText: Int, other: MaterialButton, otherBg: Int, otherText: Int, v: View) {
            shown.visibility = View.VISIBLE
            hidden.visibility = View.GONE
            selected.setBackgroundColor(selectedBg); selected.setTextColor(selectedText)
            other.setBackgroundColor(otherBg); other.setTextColor(otherText)
        }

        /** A digit key of a guest time tab: fills the active field (4 digits); a full date moves on to the time. */
        @JvmStatic
        fun enterGuestTimeDigit(dateActive: Ref.BooleanRef, dateFirst: Ref.BooleanRef, dateValue: Ref.ObjectRef<String>, timeFirst: Ref.BooleanRef, timeValue: Ref.ObjectRef<String>, dateField: TextView, timeField: TextView, v: View) {
            // Date or time, together with its replace flag, is chosen by dateActive.
            val onDate = dateActive.element
            val first = if (onDate) dateFirst else timeFirst
            val value = if (onDate) dateValue else timeValue
            // The first key after a field is chosen replaces its value.
            if (first.element) { value.element = ""; first.element = false }
            // Digits beyond four are ignored; the 00 key adds two, trimmed by take(4). For
            // example, 12 then 00 gives 1200, and 123 then 00 gives 1230.
            if (value.element.length < 4) value.element = (value.element + (v as TextView).text).take(4)
            // A full date hands over to the time field and re-arms its replace flag; a full time
            // stays active.
            if (onDate && value.element.length == 4) { dateActive.element = false; timeFirst.element = true }
            showTimeFields(dateActive, dateValue, timeValue, dateField, timeField)
        }

        /** The clear key of a guest time tab: empties the active field. */
        @JvmStatic
        fun clearGuestTimeField(dateActive: Ref.BooleanRef, dateFirst: Ref.BooleanRef, dateValue: Ref.ObjectRef<String>, timeFirst: Ref.BooleanRef, timeValue: Ref.ObjectRef<String>, dateField: TextView, timeField: TextView, v: View) {
            // Clearing also drops the replace flag, so the next digits append to the empty field.
            if (dateActive.element) { dateValue.element = ""; dateFirst.element = false }
            else { timeValue.element = ""; timeFirst.element = false }
            showTimeFields(dateActive, dateValue, timeValue, dateField, timeField)
        }

        private fun showTimeFields(dateActive: Ref.BooleanRef, dateValue: Ref.ObjectRef<String>, timeValue: Ref.ObjectRef<String>, dateField: TextView, timeField: TextView) {
            // Values are padded to four characters before splitting, so 123 shows as 12:3 followed
            // by a space; an empty value shows the placeholder.
            fun shown(raw: String, empty: String, sep: Char) = raw.let { if (it.isEmpty()) empty else it.padEnd(4).let { p -> "${p.take(2)}$sep${p.drop(2)}" } }
            dateField.text = shown(dateValue.element, "dd/mm", '/')
            timeField.text = shown(timeValue.element, "hh:mm", ':')
            // The active field gets the highlighted background, the other the plain one.
            dateField.setBackgroundResource(if (dateActive.element) R.drawable.bg_input_field_active else R.drawable.bg_input_field)
            timeField.setBackgroundResource(if (dateActive.element) R.drawable.bg_input_field else R.drawable.bg_input_field_active)
        }
    }
}
