/*
 * Exercises ShiftActivity under Robolectric against the database from
 * FirebaseFirestore.getInstance(), whose writes commit at once and whose snapshot listeners are
 * posted to the main thread. Helpers seed an open shift, the shift-state document that points at
 * it, and orders shaped as other screens write them. The tests then start the activity after
 * saving the restaurant id in prefs. Each test uses its own restaurant id, so its documents don't
 * mix with other tests'. Views are reached by polling with waitUntil, by their text inside
 * dialogs, and through a forced RecyclerView layout.
 */
package com.alrorix.android2.shift

import android.app.Dialog
import android.content.DialogInterface
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.alrorix.android2.R
import com.alrorix.android2.data.FirestorePaths
import com.alrorix.android2.data.PrefsRepository
import com.alrorix.android2.nextStarted
import com.alrorix.android2.payment.PaymentActivity
import com.alrorix.android2.printer.FakePrinter
import com.alrorix.android2.printer.has
import com.alrorix.android2.waitUntil
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ShiftActivityTest {
    private val db = FirebaseFirestore.getInstance()
    /**
     * Gives a Timestamp min minutes before now; for example, ago(60) is one hour earlier. The
     * 60_000L keeps the product in Long.
     */
    private val ago = { min: Int -> Timestamp(Date(System.currentTimeMillis() - min * 60_000L)) }

    /**
     * The restaurant id must be in prefs before the activity is built. Two calls give two
     * independent screens on the same restaurant, as two devices would have.
     */
    private fun start(rid: String): ShiftActivity {
        PrefsRepository(RuntimeEnvironment.getApplication()).selectedRestaurantId = rid
        return Robolectric.buildActivity(ShiftActivity::class.java).setup().get()
    }

    /** An open shift as OpenShift writes it, started an hour ago. */
    private fun openShift(rid: String) {
        // Shift s1 started 60 minutes ago, so orders created earlier than that fall outside it.
        db.document("${FirestorePaths.shiftsPath(rid)}/s1").set(mapOf("status" to "open", "startTime" to ago(60), "startBy" to "a@b", "startingCash" to 10000))
        // activeShiftId links the state document to s1; both say open.
        db.document(FirestorePaths.shiftStatePath(rid)).set(mapOf("activeShiftId" to "s1", "status" to "open"))
    }

    /** An order in the shape PaymentActivity completes it. */
    private fun order(rid: String, id: String, status: String, total: Int, minAgo: Int, tenders: List<Pair<String, Int>> = emptyList(),
                      items: List<Triple<String, Int, Int>> = emptyList(), customers: Int? = null) =
        db.document("${FirestorePaths.ordersPath(rid)}/$id").set(mapOf("status" to status, "total" to total, "orderCode" to id.uppercase(),
            "tableName" to "T1", "createdAt" to ago(minAgo), "completedAt" to ago(minAgo - 1), "customerCount" to customers,
            "tenders" to tenders.map { mapOf("method" to it.first, "amount" to it.second) },
            "items" to items.map { mapOf("id" to it.first, "name" to it.first, "quantity" to it.second, "price" to it.third) }))

    /**
     * Visible text of a view in the activity, as a plain String for comparisons.
     */
    private fun text(a: ShiftActivity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun dialog() = ShadowDialog.getLatestDialog()
    /**
     * Depth-first search of a view tree for the first TextView whose text equals text exactly;
     * returns null when none matches.
     */
    private fun find(v: View, text: String): View? = if (v is TextView && v.text.toString() == text) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), text) } }
    /**
     * Taps each label in turn, e.g. keypad keys and then the confirm button; a missing label
     * throws on the !!.
     */
    private fun Dialog.click(vararg keys: String) = keys.forEach { find(window!!.decorView, it)!!.performClick() }
    private fun rows(a: ShiftActivity): List<View> {
        val r = a.findViewById<RecyclerView>(R.id.ordersRecycler)
        // RecyclerView only creates and binds child rows during layout, so the test forces a
        // measure and a layout pass. The 4000 px height leaves room for every row these tests
        // create.
        r.measure(0, 0); r.layout(0, 0, 1080, 4000)
        return (0 until r.childCount).map { r.getChildAt(it) }
    }
    /**
     * Throws NoSuchElementException when no row shows that order code.
     */
    private fun row(a: ShiftActivity, code: String) = rows(a).first { it.findViewById<TextView>(R.id.textOrderCode).text == code }

    @Test
    fun opensWithKeypadCashAndRefusesASecondOpen() {
        // The signed-in e-mail is what the screen shows as the shift's opener.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("staff@example.com", "staff1234")
        val rid = "shift-open"
        val a = start(rid); val b = start(rid)
        waitUntil { a.findViewById<View>(R.id.btnOpenShift).isShown && b.findViewById<View>(R.id.btnOpenShift).isShown }
        // b's keypad is opened first and kept; a's dialog then becomes the latest one.
        b.findViewById<View>(R.id.btnOpenShift).performClick(); val late = dialog()
        a.findViewById<View>(R.id.btnOpenShift).performClick()
        // Keys 5, 00, 00 type 50000, which is shown as 50,000円 and stored as startingCash.
        dialog().click("5", "00", "00", "Mở ca")
        waitUntil { text(a, R.id.textShiftStartingCash) == "Tiền mặt ban đầu: 50,000円" }
        assertEquals("Ca làm việc hiện tại đang mở.", text(a, R.id.statusLabel))
        assertEquals("Bắt đầu bởi: staff@example.com", text(a, R.id.textShiftStartedBy))
        // get() here returns an already completed Task, so result can be read without waiting.
        val state = db.document(FirestorePaths.shiftStatePath(rid)).get().result
        val shift = db.document("${FirestorePaths.shiftsPath(rid)}/${state.getString("activeShiftId")}").get().result
        assertEquals(listOf("open", "open", 50000L), listOf(state.getString("status"), shift.getString("status"), shift.get("startingCash")))
        assertNotNull(shift.getTimestamp("startTime"))

        // Another device opened the shift while this keypad was up: the transaction refuses it.
        late.click("1", "Mở ca")
        // The refused open surfaces only as a toast.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Lỗi: Ca đang mở rồi" }
        // Only one shift document exists, so the refused transaction wrote nothing.
        assertEquals(1, db.collection(FirestorePaths.shiftsPath(rid)).get().result.size())
        // The FirebaseAuth instance is shared, so the test signs out to keep its user out of other
        // tests.
        FirebaseAuth.getInstance().signOut()
    }

    @Test
    fun liveTotalsCountOnlyCompletedOrdersOfTheShift() {
        val rid = "shift-totals"
        openShift(rid)
        // Order codes are the id in upper case (O1). completedAt is one minute after createdAt.
        // This order has two customers.
        order(rid, "o1", "completed", 1500, 30, listOf("Tiền mặt" to 1000, "Card" to 500), listOf(Triple("A", 2, 500), Triple("B", 1, 500)), 2)
        order(rid, "o2", "completed", 800, 20, listOf("Tiền mặt" to 800), listOf(Triple("A", 1, 800)))
        order(rid, "o3", "pending", 999, 10, items = listOf(Triple("C", 5, 1)))
        order(rid, "old", "completed", 7000, 120, listOf("Tiền mặt" to 7000))
        val a = start(rid)
        // Revenue is 1500 + 800 = 2300. o3 is still pending, and old was created 120 minutes ago,
        // before the shift's start 60 minutes ago, so neither counts.
        waitUntil { text(a, R.id.textTotalRevenue) == "2,300円" }
        // Paid count is 2. The 3 customers are o1's 2 plus 1 for o2, which has no customerCount.
        // Items are 2 + 1 + 1 = 4, and cash is 1000 + 800.
        assertEquals(listOf("2", "3", "4", "Tiền mặt: 1,800円\nCard: 500円"),
            listOf(R.id.textPaidCount, R.id.textTotalCustomers, R.id.textTotalItems, R.id.textRevenueByPayment).map { text(a, it) })
        // Newest first. Pending O3 is listed though it isn't counted, while old, from before the
        // shift, is not listed.
        assertEquals(listOf("O3", "O2", "O1"), rows(a).map { it.findViewById<TextView>(R.id.textOrderCode).text.toString() })

        order(rid, "o4", "completed", 700, 5, listOf("Card" to 700), listOf(Triple("D", 1, 700)))
        // Adding o4 must update the live totals: 2300 + 700 = 3000.
        waitUntil { text(a, R.id.textTotalRevenue) == "3,000円" }
        // Card is 500 + 700; it is the second line because cash comes first.
        assertEquals("Card: 1,200円", text(a, R.id.textRevenueByPayment).lines()[1])

        // The screen is left, or the shift closes, while the shift is still loading (a transaction holds the
        // database): neither screen listens to the orders afterwards.
        val gone = db.runTransaction { Robolectric.buildActivity(ShiftActivity::class.java).setup().destroy().get() }.result
        // The state document flips to closed before the transaction, and so the database hold,
        // ends.
        val closed = db.runTransaction { start(rid).also { db.document(FirestorePaths.shiftStatePath(rid)).set(mapOf("status" to "closed")) } }.result
        // waitUntil must time out within 2 s; runCatching turns that timeout into a failure, which
        // shows neither screen ever reached 3,000円.
        assertTrue(runCatching { waitUntil(2000) { listOf(gone, closed).any { text(it, R.id.textTotalRevenue) == "3,000円" } } }.isFailure)
    }

    @Test
    fun closeAfterConfirmPrintsTheShiftReportOnTheBillPrinter() {
        // FakePrinter listens on a local port, and use closes it at the end. The printer_settings
        // prefs point the bill printer at that port.
        FakePrinter().use { printer ->
            RuntimeEnvironment.getApplication().getSharedPreferences("printer_settings", Context.MODE_PRIVATE).edit()
                .putString("billIP", "127.0.0.1").putInt("billPort", printer.port).commit()
            val rid = "shift-close"
            openShift(rid)
            // A takeout counter of 5 gives the close something to reset.
            db.document("${FirestorePaths.systemStatePath(rid)}/takeout").set(mapOf("counter" to 5))
            order(rid, "o1", "completed", 1500, 30, listOf("Tiền mặt" to 1500))
            val a = start(rid)
            // Waiting for the totals as well makes the close act on a fully loaded shift.
            waitUntil { a.findViewById<View>(R.id.btnCloseShift).isShown && text(a, R.id.textTotalRevenue) == "1,500円" }
            a.findViewById<View>(R.id.btnCloseShift).performClick()
            (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            // The negative button leaves the shift open.
            assertEquals("open", db.document(FirestorePaths.shiftStatePath(rid)).get().result.getString("status"))

            a.findViewById<View>(R.id.btnCloseShift).performClick()
            (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // The positive button closes the shift; the label change shows the close has finished.
            waitUntil { text(a, R.id.statusLabel) == "Ca đã đóng." }
            val shift = db.document("${FirestorePaths.shiftsPath(rid)}/s1").get().result
            assertEquals("closed", shift.getString("status"))
            assertNotNull(shift.getTimestamp("endTime"))
            // Closing the shift resets the takeout counter to 0.
            assertEquals(0L, db.document("${FirestorePaths.systemStatePath(rid)}/takeout").get().result.get("counter"))
            // The on-screen totals reset once the shift is closed.
            assertEquals("0円", text(a, R.id.textTotalRevenue))
            // Printing reaches the socket later than the database writes, so this wait is longer.
            waitUntil(20_000) { printer.received.isNotEmpty() }
            assertTrue(printer.received[0].has(0x1B, 0x40, 0x1B, 0x33, 0x00, 0x1D, 0x76, 0x30))
        }
    }

    @Test
    fun orderListOpensPaymentOrTheGroupedDetailThatPrintsTheReceipt() {
        val rid = "shift-list"
        openShift(rid)
        // A appears twice, 1 × 500 and 2 × 500, so the detail must merge it into one line of
        // quantity 3.
        order(rid, "o1", "completed", 1800, 30, listOf("Tiền mặt" to 1800), listOf(Triple("A", 1, 500), Triple("B", 1, 300), Triple("A", 2, 500)))
        order(rid, "o2", "pending", 500, 20)
        val a = start(rid)
        waitUntil { rows(a).size == 2 }
        assertEquals("Tiền mặt: 1,800円", row(a, "O1").findViewById<TextView>(R.id.textPaymentMethod).text)
        row(a, "O2").performClick()
        // Tapping a pending order hands it to payment, passing its id as order_id.
        val intent = nextStarted(a)
        assertEquals(PaymentActivity::class.java.name, intent.component?.className)
        assertEquals("o2", intent.getStringExtra("order_id"))

        row(a, "O1").performClick()
        val d = dialog().window!!.decorView
        val receipt = d.findViewById<View>(R.id.btnPrintReceipt)
        // The receipt button is shown once the detail has loaded.
        waitUntil { receipt.isShown }
        // The table is the second child of tabContent; row 0 is skipped by the loop below as the
        // header.
        val table = (d.findViewById<ViewGroup>(R.id.tabContent)).getChildAt(1) as TableLayout
        // Each row is name|quantity|unit price|line total: A is 3 × 500 = 1,500, and B is 1 × 300.
        assertEquals(listOf("A|3|500円|1,500円", "B|1|300円|300円"), (1 until table.childCount).map { i ->
            (table.getChildAt(i) as TableRow).let { r -> (0 until r.childCount).joinToString("|") { (r.getChildAt(it) as TextView).text } } })
        receipt.performClick()
        val jobs = db.collection(FirestorePaths.printJobsV2Path(rid))
        // Printing the receipt queues a job document in printJobsV2 rather than writing to a
        // socket.
        waitUntil { jobs.get().result.size() == 1 }
        val job = jobs.get().result.documents[0]
        assertEquals(listOf("bill", "o1", "pending"), listOf(job.getString("type"), job.getString("orderId"), job.getString("status")))
        assertTrue(job.getString("imageBase64")!!.isNotEmpty())

        // The invoice button queues the 領収書, not a second bill.
        d.findViewById<View>(R.id.btnPrintInvoice).performClick()
        // The invoice button adds a second job document.
        waitUntil { jobs.get().result.size() == 2 }
        // Jobs get random ids and a collection lists its documents in path order, so the types are
        // sorted before they are compared.
        assertEquals(listOf("bill", "vat-invoice"), jobs.get().result.documents.map { it.getString("type") }.sorted())
    }

    @Test
    fun cancelFromTheListTakesACompletedOrderOutOfTheTotals() {
        val rid = "shift-cancel"
        openShift(rid)
        order(rid, "o1", "completed", 1500, 30, listOf("Tiền mặt" to 1500))
        order(rid, "o2", "canceled", 900, 20)
        val a = start(rid)
        // Only o1 counts, because o2 is already canceled; both orders are still listed.
        waitUntil { text(a, R.id.textTotalRevenue) == "1,500円" && rows(a).size == 2 }
        // A canceled order offers no cancel button.
        assertEquals(View.GONE, row(a, "O2").findViewById<View>(R.id.btnCancelOrder).visibility)
        row(a, "O1").findViewById<View>(R.id.btnCancelOrder).performClick()
        (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // After the confirmation, o1 leaves the totals, which drop from 1,500円 to 0円.
        waitUntil { text(a, R.id.textTotalRevenue) == "0円" }
        assertEquals("canceled", db.document("${FirestorePaths.ordersPath(rid)}/o1").get().result.getString("status"))
        // The row itself relabels the order as canceled.
        assertEquals("Đã hủy", row(a, "O1").findViewById<TextView>(R.id.textStatus).text)
    }
}
