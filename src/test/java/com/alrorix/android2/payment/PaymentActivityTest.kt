/*
 * Robolectric tests of the payment screen for a single order. open seeds table t1 and its pending
 * order o1 under a per-test restaurant, selects that restaurant, starts PaymentActivity with
 * order_id o1 and waits until the activity holds the loaded order. Tests then tap screen views,
 * type on keypad dialogs by button id (keys with digits), and read the stored order back with
 * stored or the print job documents with printJobs. The last test also runs a local socket in
 * place of the bill printer and collects what the app sends to it.
 */
package com.alrorix.android2.payment

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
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
import com.alrorix.android2.waitUntil
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class PaymentActivityTest {
    private val db = FirebaseFirestore.getInstance()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set by open; every test calls open before any helper that reads rid or activity.
     */
    private lateinit var rid: String
    private lateinit var activity: PaymentActivity

    /** Seeds table t1 and order o1 (on t1, pending) under a restaurant of its own and opens the payment screen. */
    private fun open(restaurant: String, order: Map<String, Any?>, table: Map<String, Any?> = emptyMap()) {
        rid = restaurant
        PrefsRepository(app).selectedRestaurantId = rid
        // + puts the caller's fields after the defaults, so they override name, status or orderId.
        db.collection(FirestorePaths.tablesPath(rid)).document("t1").set(mapOf("name" to "A1", "status" to "occupied", "orderId" to "o1") + table)
        db.collection(FirestorePaths.ordersPath(rid)).document("o1")
            .set(mapOf("tableId" to "t1", "tableName" to "A1", "status" to "pending", "orderCode" to "123456") + order)
        activity = Robolectric.buildActivity(PaymentActivity::class.java,
            Intent(app, PaymentActivity::class.java).putExtra("order_id", "o1")).setup().get()
        // The screen loads the order asynchronously; tests that read views must wait until it has
        // arrived.
        waitUntil { activity.order != null }
    }

    /**
     * extra pairs add fields such as selectedOptions, selectedToppings, roundId or customPrice to
     * one item.
     */
    private fun item(name: String, price: Int, qty: Int, uid: String, vararg extra: Pair<String, Any>) =
        mapOf("id" to name, "name" to name, "price" to price, "quantity" to qty, "uid" to uid) + extra

    /**
     * Reads o1 again on each call, so each assertion sees the latest write.
     */
    private fun stored() = db.collection(FirestorePaths.ordersPath(rid)).document("o1").get().result.data!!
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = activity.findViewById<View>(id).performClick()
    /** Clicks the given views of the dialog shown last. */
    private fun keys(vararg ids: Int) = ShadowDialog.getLatestDialog().let { d -> ids.forEach { d.findViewById<View>(it).performClick() } }
    private fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    /** Views of payment method row [row] (0 cash, 1 card): 0 pays at once, 1 is the tender amount. */
    private fun method(row: Int, part: Int) = (activity.findViewById<ViewGroup>(R.id.paymentMethodsContainer).getChildAt(row) as ViewGroup).getChildAt(part)
    /**
     * Only digit characters work: c - '0' is used as an index into DIGITS.
     */
    private fun digits(s: String) = s.map { DIGITS[it - '0'] }.toIntArray()
    private fun printJobs() = db.collection(FirestorePaths.printJobsV2Path(rid)).get().result.documents.map { it.data!! }

    private companion object {
        /**
         * Ordered so the list index equals the digit on the button.
         */
        val DIGITS = listOf(R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9)
    }

    @Test
    fun groupsLinesWithOptionsAndToppingsAndDeletesALine() {
        val large = mapOf("groupName" to "Size", "optionName" to "Lớn", "optionPrice" to 100)
        // u1 and u2 share name, price and options but differ in roundId; they still show as one
        // row.
        open("pay-items", mapOf("items" to listOf(
            item("Phở", 500, 1, "u1", "selectedOptions" to listOf(large), "roundId" to "r1"),
            item("Phở", 500, 2, "u2", "selectedOptions" to listOf(large)),
            item("Trà", 300, 1, "u3", "selectedToppings" to listOf(mapOf("name" to "Trân châu", "price" to 50, "quantity" to 2))))))
        val recycler = activity.findViewById<RecyclerView>(R.id.itemsRecycler)
        recycler.measure(0, 0); recycler.layout(0, 0, 1080, 1920)
        assertEquals(2, recycler.childCount)
        val pho = recycler.getChildAt(0)
        // Quantity 1 + 2 = 3; unit price 500 + 100 for the large size = 600; line total 3 × 600 =
        // 1,800.
        assertEquals(listOf("Phở", "3", "600", "1.800 円", "Lớn"), listOf(R.id.nameText, R.id.qtyText, R.id.priceText, R.id.lineTotal, R.id.extrasText)
            .map { pho.findViewById<TextView>(it).text.toString() })
        assertEquals("+ Trân châu", recycler.getChildAt(1).findViewById<TextView>(R.id.toppingName).text)
        // Subtotal 1,800 plus tea 300 + 2 × 50 topping = 400, giving 2,200.
        assertEquals("Tạm tính: 2,200円", text(R.id.subtotalText))
        assertEquals("Tổng cộng: 2,200円", text(R.id.totalText))

        recycler.getChildAt(1).findViewById<View>(R.id.btnDeleteItem).performClick()
        confirm()
        waitUntil { text(R.id.totalText) == "Tổng cộng: 1,800円" }
        // Deleting the grouped tea row removes only u3; u1 keeps its roundId.
        val items = stored()["items"] as List<Map<String, Any?>>
        assertEquals(listOf("u1", "u2"), items.map { it["uid"] })
        assertEquals("r1", items[0]["roundId"])
        assertEquals(1800.0, stored()["total"])
    }

    @Test
    @Config(qualifiers = PHONE)
    fun discountInYenAndInPercent() {
        open("pay-discount", mapOf("items" to listOf(item("Cơm", 1000, 1, "u1"))))
        assertOnScreen(activity, R.id.headerBackButton, R.id.tabOrder, R.id.tabPayment, R.id.btnShift, R.id.btnProducts, R.id.btnPrinterSettings)
        click(R.id.discountText)
        // A discount of 200 yen off 1000 leaves 800.
        keys(*digits("200"), R.id.btnConfirm)
        assertEquals("200", text(R.id.discountText))
        assertEquals("Tổng cộng: 800円", text(R.id.totalText))

        click(R.id.discountText)
        // Percent mode is chosen, the old value is cleared, and 10 % of 1000 gives a discount of
        // 100.
        keys(R.id.btnTypePercent, R.id.btnClear, *digits("10"), R.id.btnConfirm)
        assertEquals(100L, activity.discountValue)
        assertEquals("Tổng cộng: 900円", text(R.id.totalText))
    }

    @Test
    fun tendersBySeveralMethodsAndRefusedAmounts() {
        open("pay-tenders", mapOf("items" to listOf(item("Cơm", 1000, 3, "u1"))))
        click(R.id.completeButton)
        // Completing with no tender entered is refused with a toast.
        assertEquals("Vui lòng nhập số tiền khách đưa", ShadowToast.getTextOfLatestToast())

        method(0, 1).performClick()
        // Row 0 part 1 is the cash tender amount; 1000 of the 3 × 1000 = 3000 total leaves 2000 to
        // pay.
        keys(*digits("1000"), R.id.btnConfirm)
        assertEquals("1.000", (method(0, 1) as TextView).text.toString())
        assertEquals("Khách đưa: 1,000円", text(R.id.customerPaidText))
        assertEquals("Còn lại: 2,000円", text(R.id.remainingText))
        click(R.id.completeButton)
        assertEquals("Khách đưa chưa đủ, còn thiếu 2,000円", ShadowToast.getTextOfLatestToast())
        // A short payment leaves the order pending.
        assertEquals("pending", stored()["status"])

        method(1, 1).performClick()
        // Card 2500 brings the paid amount to 3500, which is 500 over 3000, shown as change.
        keys(*digits("2500"), R.id.btnConfirm)
        assertEquals("Tiền thừa: 500円", text(R.id.remainingText))
        click(R.id.completeButton)
        waitUntil { stored()["status"] == "completed" }
        // Each tender is stored with its method label and amount as a Long.
        assertEquals(listOf(mapOf("method" to "Tiền mặt", "amount" to 1000L), mapOf("method" to "Thẻ", "amount" to 2500L)), stored()["tenders"])
        assertEquals(500.0, stored()["change"])
    }

    @Test
    fun tableTimeFromStartWithEditableBlocksStartAndRemoval() {
        val now = System.currentTimeMillis()
        // As the floor plan opens a time-billed table: the first block is an item, the rest runs from tableTimeStartedAt.
        open("pay-table-time", mapOf("tableTimeStartedAt" to Timestamp(Date(now - 105 * 60000)), "items" to listOf(item("Bia", 1000, 1, "u1"),
            item(PaymentActivity.FIRST_BLOCK_ID, 1000, 1, "tb1", "customPrice" to 1000))),
            mapOf("timeBillingEnabled" to true, "firstBlockMinutes" to 60, "firstBlockPrice" to 1000, "secondBlockMinutes" to 30,
                "secondBlockPrice" to 500, "thirdBlockMinutes" to 10, "thirdBlockPrice" to 200))
        // 105 min: first block 1000, second block 500, 15 min over it = 2 × 200.
        assertTrue(activity.findViewById<View>(R.id.timeBillingRow).isShown)
        // One row: the first-block item is kept out of the item list and shown in the time billing
        // row.
        assertEquals(1, activity.findViewById<RecyclerView>(R.id.itemsRecycler).adapter!!.itemCount)
        assertEquals("1,900円", text(R.id.timeBillingAmount))
        // 1000 for the beer plus 1900 for table time.
        assertEquals("Tổng cộng: 2,900円", text(R.id.totalText))

        click(R.id.timeBillingFirstBlockPrice)
        keys(*digits("1200"), R.id.btnConfirm)
        waitUntil { text(R.id.timeBillingAmount) == "2,100円" }
        // A new first-block price is stored as customPrice on the first-block item (index 1).
        assertEquals(1200.0, (stored()["items"] as List<Map<String, Any?>>)[1]["customPrice"])
        click(R.id.timeBillingSecondBlockPrice)
        keys(*digits("800"), R.id.btnConfirm)
        // 1200 + 800 + 2 × 200 = 2400.
        assertEquals("2,400円", text(R.id.timeBillingAmount))

        // 65 minutes ago, with seconds and milliseconds cleared because the keypad takes only
        // ddMMHHmm.
        val start = Calendar.getInstance().apply { timeInMillis = now - 65 * 60000; set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
        click(R.id.timeBillingStartTime)
        keys(R.id.dateField, *digits(SimpleDateFormat("ddMMHHmm", Locale.US).format(Date(start))), R.id.btnConfirm)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Đã cập nhật giờ bắt đầu" }
        assertEquals(start, (stored()["tableTimeStartedAt"] as Timestamp).toDate().time)
        // 65 minutes fall in the second block: 1200 + 800 = 2000.
        assertEquals("2,000円", text(R.id.timeBillingAmount))

        click(R.id.btnDeleteTimeBilling)
        confirm()
        waitUntil { !activity.findViewById<View>(R.id.timeBillingRow).isShown }
        // Removing time billing deletes tableTimeStartedAt and the first-block item, leaving u1
        // and its 1000.
        assertFalse(stored().containsKey("tableTimeStartedAt"))
        assertEquals(listOf("u1"), (stored()["items"] as List<Map<String, Any?>>).map { it["uid"] })
        assertEquals("Tổng cộng: 1,000円", text(R.id.totalText))
    }

    @Test
    fun perGuestTimesEditedInTheTabsDialogAndGuestsAdded() {
        // 2 January of the current year at 10:00; the end time typed below is on the same day.
        val start = Calendar.getInstance().apply { set(Calendar.MONTH, 0); set(Calendar.DAY_OF_MONTH, 2); set(Calendar.HOUR_OF_DAY, 10); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0) }
        open("pay-guests", mapOf("timeBillingMode" to "per_guest",
            "guests" to listOf(mapOf("guestId" to "g1", "startTime" to Timestamp(start.time), "status" to "playing"),
                mapOf("guestId" to "g2", "status" to "playing"))), // no start time: no fee
            mapOf("timeBillingEnabled" to true, "timeBillingMode" to "per_guest", "firstBlockMinutes" to 60, "firstBlockPrice" to 1000,
                "nextBlockMinutes" to 30, "nextBlockPrice" to 500))
        val list = activity.findViewById<ViewGroup>(R.id.timeBillingGuestsList)
        assertEquals(2, list.childCount)
        list.getChildAt(0).performClick()
        keys(R.id.tabGuestEnd)
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.contentGuestEnd).isShown)
        // 10:00 to 11:45 is 105 minutes: the first hour 1000, then two started half hours × 500.
        keys(R.id.endDateField, R.id.endBtn0, R.id.endBtn2, R.id.endBtn0, R.id.endBtn1, R.id.endBtn1, R.id.endBtn1, R.id.endBtn4, R.id.endBtn5, R.id.btnGuestEditSave)
        waitUntil { (stored()["guests"] as List<Map<String, Any?>>)[0]["status"] == "finished" }
        assertEquals(2000.0, (stored()["guests"] as List<Map<String, Any?>>)[0]["closedAmount"])
        // The total is guest g1's closed amount alone, since g2 has no start time.
        assertEquals("Tổng cộng: 2,000円", text(R.id.totalText))

        click(R.id.btnAddGuest)
        // Adding a guest adds a row and a stored guest entry.
        waitUntil { list.childCount == 3 }
        assertEquals(3, (stored()["guests"] as List<*>).size)
    }

    @Test
    fun completePaymentFreesTableAndPrintsBillAndReceipt() {
        val received = CopyOnWriteArrayList<ByteArray>()
        // Port 0 lets the system pick a free loopback port, which is saved as the bill printer
        // below.
        val printer = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            // Each connection is read to its end and its bytes kept; accept fails after close() at
            // the end of the test, which ends the loop.
            while (true) { val s = runCatching { printer.accept() }.getOrNull() ?: break; s.use { it.shutdownOutput(); received += it.getInputStream().readBytes() } }
        }
        app.getSharedPreferences("printer_settings", Context.MODE_PRIVATE).edit()
            .putString("billIP", "127.0.0.1").putInt("billPort", printer.localPort).commit()
        open("pay-complete", mapOf("items" to listOf(item("Gà", 1200, 2, "u1"))))
        // A temporary bill becomes a print job with no openDrawer field.
        click(R.id.printTempButton)
        waitUntil { printJobs().size == 1 }
        assertEquals(listOf("bill", "o1", null), printJobs()[0].let { listOf(it["type"], it["orderId"], it["openDrawer"]) })

        // Part 0 of the cash row pays at once: the keypad amount is tendered and the order
        // completes without the complete button.
        method(0, 0).performClick()
        keys(*digits("5000"), R.id.btnConfirm)
        waitUntil { stored()["status"] == "completed" }
        val order = stored()
        // Total 2 × 1200 = 2400; paid 5000; change 5000 - 2400 = 2600.
        assertEquals(listOf(2400.0, 5000L, 2600.0, listOf(mapOf("method" to "Tiền mặt", "amount" to 5000L))),
            listOf(order["total"], order["totalPaid"], order["change"], order["tenders"]))
        assertTrue(order["completedAt"] is Timestamp)
        val table = db.collection(FirestorePaths.tablesPath(rid)).document("t1").get().result.data!!
        // A paid table goes to needs_cleaning and loses its orderId.
        assertEquals("needs_cleaning", table["status"])
        assertFalse(table.containsKey("orderId"))
        waitUntil { ShadowDialog.getLatestDialog().findViewById<TextView?>(R.id.successChange) != null }
        assertEquals("Tiền thừa: 2,600円", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.successChange).text)

        // The bill printed from the success dialog is the one job that sets openDrawer, and it
        // sets it to true.
        keys(R.id.btnPrintBill)
        waitUntil { printJobs().size == 2 }
        assertEquals(true, printJobs().single { it["openDrawer"] != null }["openDrawer"])
        keys(R.id.btnPrintReceipt)
        // The receipt is sent straight to the bill printer socket, so this wait is given a longer
        // limit.
        waitUntil(20000) { ShadowToast.getTextOfLatestToast() == "Đã in 領収書" }
        // A payload over 100 bytes shows that more than a short command reached the socket.
        waitUntil { received.any { it.size > 100 } }
        printer.close()
    }
}
