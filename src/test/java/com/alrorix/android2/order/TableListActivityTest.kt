/*
 * Robolectric tests of the floor-plan screen, driven against the Firestore instance the app uses.
 * Each test seeds tables, orders and usually an open shift under its own restaurant id through
 * floor, which also selects that restaurant and waits until the list shows every seeded table. The
 * test then taps rows, long-presses them to reach the per-table action dialog, answers pickers and
 * confirm dialogs, and checks the stored documents, the started intents or the latest toast.
 * Firestore listeners update the screen later than the write that triggers them, so assertions on
 * changed data sit behind waitUntil polls.
 */
package com.alrorix.android2.order

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.alrorix.android2.PHONE
import com.alrorix.android2.R
import com.alrorix.android2.assertOnScreen
import com.alrorix.android2.data.FirestorePaths
import com.alrorix.android2.data.PrefsRepository
import com.alrorix.android2.nextStarted
import com.alrorix.android2.payment.PaymentActivity
import com.alrorix.android2.printer.FakePrinter
import com.alrorix.android2.printer.PrinterMainActivity
import com.alrorix.android2.printer.raster
import com.alrorix.android2.product.ProductActivity
import com.alrorix.android2.shift.ShiftActivity
import com.alrorix.android2.waitUntil
import com.google.android.material.button.MaterialButton
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Base64
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class TableListActivityTest {
    /**
     * Shared with the activity; the read helpers below take a task's result at once without
     * awaiting it, so most reads follow a waitUntil.
     */
    private val db = FirebaseFirestore.getInstance()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Collection references under the restaurant's paths from FirestorePaths, so each test's
     * documents stay under its own rid.
     */
    private fun tables(rid: String) = db.collection(FirestorePaths.tablesPath(rid))
    private fun orders(rid: String) = db.collection(FirestorePaths.ordersPath(rid))
    private fun table(rid: String, id: String) = tables(rid).document(id).get().result
    private fun order(rid: String, id: String) = orders(rid).document(id).get().result

    /** The floor of restaurant rid with these tables and orders (id to fields), during an open shift unless told. */
    private fun floor(rid: String, tables: Map<String, Map<String, Any>>, orders: Map<String, Map<String, Any>> = emptyMap(),
                      shiftOpen: Boolean = true): TableListActivity {
        // Selected before the activity is built, and before any data is written.
        PrefsRepository(app).selectedRestaurantId = rid
        tables.forEach { (id, f) -> tables(rid).document(id).set(f) }
        orders.forEach { (id, f) -> orders(rid).document(id).set(f) }
        // Without this document the shift counts as closed;
        // freeTableDuringAClosedShiftOpensAShiftFirst passes shiftOpen = false to get that path.
        if (shiftOpen) db.document(FirestorePaths.shiftStatePath(rid)).set(mapOf("status" to "open", "activeShiftId" to "s1"))
        // setup() runs the activity through create, start and resume, so its listeners are
        // attached when this returns.
        val activity = Robolectric.buildActivity(TableListActivity::class.java).setup().get()
        // On the dine-in tab there is one row per table, so this waits for the first snapshot to
        // arrive; with no tables it waits for a count of 0.
        waitUntil { recycler(activity).adapter?.itemCount == tables.size }
        return activity
    }

    private fun recycler(activity: TableListActivity) = activity.findViewById<RecyclerView>(R.id.recycler)

    private fun rows(recycler: RecyclerView): List<View> {
        // Robolectric attaches no row views until the recycler is measured and laid out; only the
        // rows that fit in 1080×1920 become children.
        recycler.measure(0, 0); recycler.layout(0, 0, 1080, 1920)
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
    }

    /** The texts of the views with this id that show. */
    private fun texts(recycler: RecyclerView, id: Int) = rows(recycler).mapNotNull { it.findViewById<TextView>(id)?.takeIf { v -> v.isShown }?.text?.toString() }

    /** The row (or the cell around a text) showing text, under a recycler or any view. */
    private fun row(recycler: RecyclerView, text: String) = rows(recycler).first { textView(it, text) != null }

    /**
     * Depth-first search that returns the first TextView whose whole text equals text; a partial
     * match does not count.
     */
    private fun textView(v: View, text: String): TextView? = when {
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { textView(v.getChildAt(it), text) }
        else -> null
    }

    /**
     * Looked up again on each call, so it always refers to the dialog opened most recently.
     */
    private fun dialog() = ShadowDialog.getLatestDialog()
    private fun <T : View> inDialog(id: Int) = dialog().findViewById<T>(id)
    /**
     * Idling the main looper runs the work posted by the positive button before the test goes on.
     */
    private fun confirm() {
        (dialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Long-presses the table, then taps an action of its dialog. */
    private fun action(activity: TableListActivity, name: String, button: Int) {
        // A long press opens the table's action dialog; button is the id of one action inside it.
        row(recycler(activity), name).performLongClick()
        inDialog<View>(button).performClick()
    }

    /**
     * Rows of the table picker dialog are searched with the same helpers as the floor list.
     */
    private fun pick(name: String) = row(inDialog(R.id.tablePickerRecycler), name).performClick()
    /**
     * The number is a TextView inside a cell, and the click goes to its parent view; !! fails the
     * test if no cell shows n.
     */
    private fun countCell(n: Int) = (textView(inDialog(R.id.customerCountGrid), "$n")!!.parent as View).performClick()
    /**
     * Fields of a table held by orderId; combined with + where a test needs more fields.
     */
    private val occupied = { orderId: String, name: String -> mapOf("name" to name, "status" to "occupied", "orderId" to orderId) }
    /**
     * Every item costs 100.0 and uses its id as its name, so totals in the merge test are easy to
     * trace.
     */
    private fun item(id: String, qty: Int) = mapOf("id" to id, "name" to id, "price" to 100.0, "quantity" to qty)

    @Test
    fun listsTablesAndTakeoutOrdersLive() {
        val rid = "floor-live"
        // Seeded out of order (t2, t1, t4) to show that the list follows the order field, not
        // insertion or id.
        val activity = floor(rid, mapOf(
            "t2" to mapOf("name" to "B2", "order" to 2, "status" to "available", "assistanceRequest" to "help"),
            "t1" to mapOf("name" to "A1", "order" to 1, "status" to "occupied", "orderId" to "o1"),
            "t4" to mapOf("name" to "D4", "order" to 4, "status" to "needs_cleaning")),
            mapOf("o1" to mapOf("status" to "pending", "tableId" to "t1", "total" to 1200, "customerCount" to 3)))
        val recycler = recycler(activity)
        val (dineIn, takeout) = listOf(R.id.tabDineIn, R.id.tabTakeout).map { activity.findViewById<MaterialButton>(it) }
        assertEquals(listOf(true, false), listOf(dineIn.isChecked, takeout.isChecked))
        // Only the occupied table, which has pending order o1 with total 1200, shows an amount.
        waitUntil { texts(recycler, R.id.tableAmount) == listOf("¥1,200") }
        assertEquals(listOf("A1", "B2", "D4"), texts(recycler, R.id.tableName))
        assertEquals(listOf("3 khách"), texts(recycler, R.id.tableGuests))
        // A1 is occupied and shows no status, so only B2 (available) and D4 (needs_cleaning) add a
        // status text.
        assertEquals(listOf("Bàn trống", "Cần dọn dẹp"), texts(recycler, R.id.tableStatus))
        assertEquals(listOf("Khách đang gọi"), texts(recycler, R.id.assistanceText))

        // A table added after the screen opened appears without a reload, even with no status
        // field.
        tables(rid).document("t3").set(mapOf("name" to "C3", "order" to 3))
        waitUntil { recycler.adapter?.itemCount == 4 }

        // takeoutCounter 7 is shown zero-padded to four digits, as #0007.
        orders(rid).document("o2").set(mapOf("status" to "pending", "tableId" to "takeout", "takeoutCounter" to 7, "total" to 500))
        takeout.performClick()
        assertEquals(listOf(false, true), listOf(dineIn.isChecked, takeout.isChecked))
        // Two rows for one takeout order; the second row shows no tableName text, so the check
        // below sees only #0007.
        waitUntil { recycler.adapter?.itemCount == 2 }
        assertEquals(listOf("#0007"), texts(recycler, R.id.tableName))
    }

    @Test
    @Config(qualifiers = PHONE)
    fun headerLeadsToShiftProductsAndSettings() {
        val activity = floor("floor-header", emptyMap())
        // Run with the PHONE qualifier so the header buttons are checked at phone size.
        assertOnScreen(activity, R.id.tabDineIn, R.id.tabTakeout, R.id.btnTakeout, R.id.btnShift, R.id.btnProducts, R.id.btnSettings)
        for ((id, cls) in listOf(R.id.btnShift to ShiftActivity::class.java, R.id.btnProducts to ProductActivity::class.java,
                R.id.btnSettings to PrinterMainActivity::class.java)) {
            activity.findViewById<View>(id).performClick()
            assertEquals(cls.name, nextStarted(activity).component?.className)
        }
    }

    @Test
    fun freeTableAsksCustomerCountAndOccupiedTableOpensItsOrder() {
        val activity = floor("floor-open", mapOf("t1" to mapOf("name" to "A1"), "t2" to occupied("o2", "B2")),
            mapOf("o2" to mapOf("status" to "pending", "tableId" to "t2", "customerCount" to 4)))
        row(recycler(activity), "A1").performClick()
        countCell(3)
        val free = nextStarted(activity)
        assertEquals(OrderActivity::class.java.name, free.component?.className)
        // is_takeout is read with default true and order_id is expected to be null, so a new
        // dine-in order must set false and pass no id.
        assertEquals(listOf("t1", "A1", 3, false, null), listOf(free.getStringExtra("table_id"), free.getStringExtra("table_name"),
            free.getIntExtra("customer_count", 0), free.getBooleanExtra("is_takeout", true), free.getStringExtra("order_id")))

        row(recycler(activity), "B2").performClick()
        val busy = nextStarted(activity)
        // An occupied table skips the guest count dialog; its count 4 comes from order o2.
        assertEquals(listOf("t2", 4, "o2"), listOf(busy.getStringExtra("table_id"), busy.getIntExtra("customer_count", 0), busy.getStringExtra("order_id")))
    }

    @Test
    fun timeBilledTableStartsItsClockIntoPayment() {
        val rid = "floor-time"
        // firstBlockPrice 1000.0 becomes the opening order's total once time billing is started.
        val activity = floor(rid, mapOf("t1" to mapOf("name" to "A1", "timeBillingEnabled" to true, "firstBlockPrice" to 1000.0)))
        row(recycler(activity), "A1").performClick()
        countCell(2)
        inDialog<View>(R.id.btnStartTimeBilling).performClick()
        val intent = nextStarted(activity)
        assertEquals(PaymentActivity::class.java.name, intent.component?.className)
        val orderId = intent.getStringExtra("order_id")!!
        // The order id is new, so it is read from the intent sent to PaymentActivity.
        val order = order(rid, orderId)
        assertNotNull(order.get("tableTimeStartedAt"))
        // The first block is added as an item with this fixed id, and the guest count 2 from the
        // grid is stored on the order.
        assertEquals(listOf("time-billing-first-block", 1000.0, 2), listOf(((order.get("items") as List<*>)[0] as Map<*, *>)["id"],
            order.getDouble("total"), order.getLong("customerCount")?.toInt()))
        assertEquals(listOf("occupied", orderId), listOf(table(rid, "t1").getString("status"), table(rid, "t1").getString("orderId")))
    }

    @Test
    fun perGuestTableOpensWithItsGuestsIntoPayment() {
        val rid = "floor-guest"
        // In per_guest mode the guest count decides how many entries the new order's guests list
        // gets (2 here).
        val activity = floor(rid, mapOf("t1" to mapOf("name" to "A1", "timeBillingEnabled" to true, "timeBillingMode" to "per_guest")))
        row(recycler(activity), "A1").performClick()
        countCell(2)
        inDialog<View>(R.id.btnPerGuestOpen).performClick()
        val intent = nextStarted(activity)
        assertEquals(PaymentActivity::class.java.name, intent.component?.className)
        val order = order(rid, intent.getStringExtra("order_id")!!)
        assertEquals(listOf("per_guest", 2), listOf(order.getString("timeBillingMode"), (order.get("guests") as List<*>).size))
        assertEquals("occupied", table(rid, "t1").getString("status"))
    }

    @Test
    fun cancelOrderFreesTheTable() {
        val rid = "floor-cancel"
        // tableTimeStartedAt is seeded so the test can show that cancelling removes it.
        val activity = floor(rid, mapOf("t1" to occupied("o1", "A1") + ("tableTimeStartedAt" to 5L)),
            mapOf("o1" to mapOf("status" to "pending", "tableId" to "t1")))
        action(activity, "A1", R.id.btnCancelOrder)
        confirm()
        waitUntil { order(rid, "o1").getString("status") == "canceled" }
        val t1 = table(rid, "t1")
        // contains is false, so the fields are deleted from the table, not set to null.
        assertEquals(listOf("available", false, false), listOf(t1.getString("status"), t1.contains("orderId"), t1.contains("tableTimeStartedAt")))
    }

    @Test
    fun cleanTableAndClearAssistance() {
        val rid = "floor-clean"
        val activity = floor(rid, mapOf("t1" to mapOf("name" to "A1", "status" to "needs_cleaning"),
            "t2" to mapOf("name" to "B2", "assistanceRequest" to "payment")))
        // A tap on a needs_cleaning table opens the clean dialog, not the guest count grid.
        row(recycler(activity), "A1").performClick()
        assertEquals("A1", inDialog<TextView>(R.id.cleanTableName).text.toString())
        inDialog<View>(R.id.btnConfirmClean).performClick()
        waitUntil { table(rid, "t1").getString("status") == "available" }

        // The click goes to the overlay inside the row; it removes the assistanceRequest field
        // instead of clearing its value.
        row(recycler(activity), "B2").findViewById<View>(R.id.assistanceOverlay).performClick()
        waitUntil { !table(rid, "t2").contains("assistanceRequest") }
    }

    @Test
    fun transferMovesTheOrderToAFreeTable() {
        val rid = "floor-transfer"
        val activity = floor(rid, mapOf("t1" to occupied("o1", "A1"), "t2" to mapOf("name" to "B2"), "t3" to occupied("o3", "C3")),
            mapOf("o1" to mapOf("status" to "pending", "tableId" to "t1", "tableName" to "A1")))
        action(activity, "A1", R.id.btnTransfer)
        // The picker lists only free tables: A1 is the source and C3 is occupied, which leaves B2.
        assertEquals(listOf("B2"), texts(inDialog(R.id.tablePickerRecycler), R.id.pickTableName))
        pick("B2")
        confirm()
        // The order keeps its id; only its tableId and tableName move.
        waitUntil { order(rid, "o1").getString("tableId") == "t2" }
        assertEquals("B2", order(rid, "o1").getString("tableName"))
        assertEquals(listOf("available", "occupied", "o1"), listOf(table(rid, "t1").getString("status"),
            table(rid, "t2").getString("status"), table(rid, "t2").getString("orderId")))
    }

    @Test
    fun mergeJoinsTheOrdersOnTheFirstTable() {
        val rid = "floor-merge"
        // Both orders carry the same sugar topping on tea, and pho carries a spice option that
        // differs between them.
        val sugar = "selectedToppings" to listOf(mapOf("name" to "sugar", "price" to 10.0, "quantity" to 1))
        val spice = { name: String -> "selectedOptions" to listOf(mapOf("groupName" to "Cay", "optionName" to name, "optionPrice" to 0.0)) }
        val activity = floor(rid, mapOf("t1" to occupied("o1", "A1"), "t2" to occupied("o2", "B2")), mapOf(
            "o1" to mapOf("status" to "pending", "tableId" to "t1", "customerCount" to 1, "items" to listOf(item("pho", 1) + spice("Ít"), item("tea", 1) + sugar)),
            "o2" to mapOf("status" to "pending", "tableId" to "t2", "customerCount" to 2, "items" to listOf(item("pho", 2) + spice("Nhiều"), item("tea", 1) + sugar))))
        action(activity, "A1", R.id.btnMerge)
        pick("B2")
        confirm()
        // The merged order has a new id on t1; o1 and o2 are both cancelled below.
        waitUntil { table(rid, "t1").getString("orderId") != "o1" }
        val merged = order(rid, table(rid, "t1").getString("orderId")!!)
        // Total: pho 3 × 100 = 300, plus tea 2 × (100 + 10 sugar) = 220, gives 520; guests 1 + 2 =
        // 3; items 1 + 1 + 2 + 1 = 5.
        assertEquals(listOf(520.0, 3L, 5L), listOf(merged.getDouble("total"), merged.getLong("customerCount"), merged.getLong("totalItems")))
        val items = (merged.get("items") as List<*>).map { it as Map<*, *> }
        assertEquals(listOf(1, 2), items.filter { it["id"] == "pho" }.map { (it["quantity"] as Number).toInt() }) // other options: other lines
        assertEquals(220.0, items.single { it["id"] == "tea" }["totalPrice"]) // each line's sugar
        // The second table is freed after its order is folded into the merged one.
        assertEquals(listOf("canceled", "canceled", "available"), listOf(order(rid, "o1").getString("status"),
            order(rid, "o2").getString("status"), table(rid, "t2").getString("status")))
    }

    @Test
    fun refusedActionsShowTheirMessage() {
        val rid = "floor-refused"
        val activity = floor(rid, mapOf("t1" to occupied("o1", "A1"), "t2" to occupied("o2", "B2"), "t3" to mapOf("name" to "C3")),
            mapOf("o1" to mapOf("status" to "pending", "tableId" to "t1"),
                "o2" to mapOf("status" to "pending", "tableId" to "t2", "timeBillingMode" to "per_guest")))
        action(activity, "A1", R.id.btnMerge)
        pick("B2")
        confirm()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Lỗi: Chức năng gộp bàn chưa hỗ trợ bàn tính giờ theo khách." }
        // The refused merge leaves the target order pending.
        assertEquals("pending", order(rid, "o2").getString("status"))

        // With C3 occupied too, no table is free; the wait below confirms the list no longer shows
        // the available-status text.
        tables(rid).document("t3").set(mapOf("name" to "C3", "status" to "occupied", "orderId" to "o9"))
        waitUntil { texts(recycler(activity), R.id.tableStatus).none { it == "Bàn trống" } }
        action(activity, "A1", R.id.btnTransfer)
        // With no free table the transfer picker shows its empty view.
        assertEquals(View.VISIBLE, inDialog<View>(R.id.emptyText).visibility)

        tables(rid).document("t3").set(mapOf("name" to "C3"))
        waitUntil { "Bàn trống" in texts(recycler(activity), R.id.tableStatus) }
        // C3 is free and has no order, so cancelling it shows a toast instead of a confirm dialog.
        action(activity, "C3", R.id.btnCancelOrder)
        assertEquals("Bàn chưa có đơn", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun reprintKitchenTicketQueuesAPrintJob() {
        val rid = "floor-kitchen"
        val activity = floor(rid, mapOf("t1" to occupied("o1", "A1")),
            mapOf("o1" to mapOf("status" to "pending", "tableId" to "t1", "tableName" to "A1", "orderCode" to "123456", "items" to listOf(item("pho", 2)),
                "notes" to "Ít cay, không hành. ".repeat(100))))
        action(activity, "A1", R.id.btnPrintKitchen)
        val jobs = db.collection(FirestorePaths.printJobsV2Path(rid))
        waitUntil { !jobs.get().result.isEmpty }
        val job = jobs.get().result.documents.single()
        assertEquals(listOf("kitchen", "123456", "A1", true), listOf(job.getString("type"), job.getString("orderCode"),
            job.getString("tableName"), !job.getString("imageBase64").isNullOrEmpty()))
        // Twice the notes, wrapped onto more lines, make a longer ticket (none are cropped away).
        val height = { j: DocumentSnapshot -> ImageIO.read(Base64.getDecoder().decode(j.getString("imageBase64")).inputStream()).height }
        // Deleting the first job lets single() below find only the new one; the job snapshot keeps
        // the first image for comparison.
        job.reference.delete()
        // Doubled notes should wrap onto more lines and give a taller ticket.
        orders(rid).document("o1").update("notes", "Ít cay, không hành. ".repeat(200))
        action(activity, "A1", R.id.btnPrintKitchen)
        waitUntil { !jobs.get().result.isEmpty }
        assertTrue(height(jobs.get().result.documents.single()) > height(job))
    }

    @Test
    fun printsTheTableQrCodeOnTheBillPrinter() {
        val rid = "floor-qr"
        FakePrinter().use { printer ->
            app.getSharedPreferences("printer_settings", Context.MODE_PRIVATE).edit()
                .putString("billIP", "127.0.0.1").putInt("billPort", printer.port).commit()
            val activity = floor(rid, mapOf("t1" to mapOf("name" to "A1")))
            action(activity, "A1", R.id.btnPrintQR)
            // Printing goes over a socket, so this wait is given a longer limit than the default.
            waitUntil(20000) { ShadowToast.getTextOfLatestToast() == "Đã in QR A1" && printer.received.isNotEmpty() }
            assertNotNull(printer.received.single().raster())
            // Printing the QR code also leaves a qrToken on the table.
            assertNotNull(table(rid, "t1").getString("qrToken"))
        }
    }

    @Test
    fun takeoutOrdersAreCreatedAndOpened() {
        val rid = "floor-takeout"
        // One takeout order with counter 1, shown as #0001 on the takeout tab.
        val activity = floor(rid, emptyMap(), mapOf("o1" to mapOf("status" to "pending", "tableId" to "takeout", "takeoutCounter" to 1)))
        activity.findViewById<View>(R.id.btnTakeout).performClick()
        val created = nextStarted(activity)
        // The header takeout button starts a new order with table_id takeout, not a specific
        // table.
        assertEquals(listOf(OrderActivity::class.java.name, "takeout", true), listOf(created.component?.className,
            created.getStringExtra("table_id"), created.getBooleanExtra("is_takeout", false)))

        activity.findViewById<View>(R.id.tabTakeout).performClick()
        // Two rows: the takeout order and the row that creates a new one.
        waitUntil { recycler(activity).adapter?.itemCount == 2 }
        row(recycler(activity), "#0001").performClick()
        val opened = nextStarted(activity)
        // An existing takeout order opens straight into payment.
        assertEquals(listOf(PaymentActivity::class.java.name, "o1"), listOf(opened.component?.className, opened.getStringExtra("order_id")))
        row(recycler(activity), "+ Tạo đơn mang về").performClick()
        assertEquals("takeout", nextStarted(activity).getStringExtra("table_id"))
    }

    @Test
    fun freeTableDuringAClosedShiftOpensAShiftFirst() {
        val rid = "floor-shift"
        // With no shift state the shift counts as closed, so a tap on a free table asks to open a
        // shift first.
        val activity = floor(rid, mapOf("t1" to mapOf("name" to "A1")), shiftOpen = false)
        row(recycler(activity), "A1").performClick()
        confirm()
        // After the confirm, the cash keypad is the latest dialog; its buttons are found by their
        // text.
        val keypad = dialog().window!!.decorView
        textView(keypad, "+¥10,000")!!.performClick()
        textView(keypad, "Mở ca")!!.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Đã mở ca" }
        val state = db.document(FirestorePaths.shiftStatePath(rid)).get().result
        assertEquals("open", state.getString("status"))
        // activeShiftId points to the new shift document, whose startingCash is the one +¥10,000
        // tap.
        val shift = db.collection(FirestorePaths.shiftsPath(rid)).document(state.getString("activeShiftId")!!).get().result
        assertEquals(10000L, shift.getLong("startingCash"))

        row(recycler(activity), "A1").performClick()
        // With the shift open, the same tap now shows the guest count grid.
        assertNotNull(inDialog<View>(R.id.customerCountGrid))
    }
}
