/*
 * Robolectric tests of OrderActivity against Firestore data seeded under a separate restaurant id
 * per test, so the tests share no documents. They cover category filtering, the inline cart and a
 * new dine-in order, options and toppings appended to an existing order, takeout numbering, the
 * closed shift and time billing. Results are read back from the order, table, shift and kitchen
 * print-job documents.
 */
package com.alrorix.android2.order

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alrorix.android2.PHONE
import com.alrorix.android2.R
import com.alrorix.android2.assertOnScreen
import com.alrorix.android2.data.FirestorePaths
import com.alrorix.android2.data.PrefsRepository
import com.alrorix.android2.nextStarted
import com.alrorix.android2.payment.PaymentActivity
import com.alrorix.android2.waitUntil
import com.google.android.material.chip.ChipGroup
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Qualifiers of a large screen, where the menu is a grid with the cart inline; tests without a
 * config run on Robolectric's default, compact screen.
 */
private const val TABLET = "sw800dp-w1280dp-h800dp"

@RunWith(RobolectricTestRunner::class)
class OrderActivityTest {
    private val db = FirebaseFirestore.getInstance()

    /** Seeds food (pho, rice subs) and childless drinks, the shift state and table A1, then opens the screen with the floor plan's extras. */
    private fun open(rid: String, shift: String = "open", tableId: String = "t1", orderId: String? = null): OrderActivity {
        // The screen opens for the restaurant saved here, so it is saved before building.
        PrefsRepository(RuntimeEnvironment.getApplication()).selectedRestaurantId = rid
        val cats = db.collection(FirestorePaths.categoriesPath(rid))
        // None of these writes is awaited; open relies on the waitUntil at its end for the data to
        // reach the screen.
        cats.document("c1").set(mapOf("name" to "Đồ ăn", "order" to 1))
        cats.document("c2").set(mapOf("name" to "Đồ uống", "order" to 2))
        // s1 and s2 are subcategories of c1 through parentId; c2 has none, so drinks show no
        // subcategory chips.
        cats.document("s1").set(mapOf("name" to "Phở", "parentId" to "c1", "order" to 1))
        cats.document("s2").set(mapOf("name" to "Cơm", "parentId" to "c1", "order" to 2))
        val menu = db.collection(FirestorePaths.menuPath(rid))
        menu.document("m1").set(mapOf("name" to "Phở bò", "price" to 800, "subCategoryId" to "s1", "order" to 1))
        menu.document("m2").set(mapOf("name" to "Cơm gà", "price" to 700, "subCategoryId" to "s2", "order" to 2))
        menu.document("m3").set(mapOf("name" to "Trà", "price" to 300, "subCategoryId" to "c2", "order" to 3))
        // With status false, m4 is a disabled item the menu must leave out.
        menu.document("m4").set(mapOf("name" to "Phở gà", "price" to 750, "subCategoryId" to "s1", "order" to 4, "status" to false))
        db.document(FirestorePaths.shiftStatePath(rid)).set(mapOf("status" to shift))
        db.document(FirestorePaths.tablesPath(rid) + "/t1").set(mapOf("name" to "A1", "status" to "available"))
        val intent = Intent(RuntimeEnvironment.getApplication(), OrderActivity::class.java)
            .putExtra(OrderActivity.EXTRA_TABLE_ID, tableId).putExtra(OrderActivity.EXTRA_TABLE_NAME, if (tableId == "takeout") "Mang về" else "A1")
            .putExtra(OrderActivity.EXTRA_CUSTOMER_COUNT, 2).putExtra(OrderActivity.EXTRA_IS_TAKEOUT, tableId == "takeout")
        // Only with an order id does the screen add to an existing order; without one, submitting
        // creates a new order.
        orderId?.let { intent.putExtra(OrderActivity.EXTRA_ORDER_ID, it) }
        val activity = Robolectric.buildActivity(OrderActivity::class.java, intent).setup().get()
        waitUntil { rows(activity.findViewById(R.id.menuRecycler)).isNotEmpty() }
        return activity
    }

    private fun rows(recycler: RecyclerView): List<View> {
        // A RecyclerView creates no child rows until it is measured and laid out; a fixed
        // 1080×1920 box holds every row of these small menus.
        recycler.measure(0, 0); recycler.layout(0, 0, 1080, 1920)
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
    }

    private fun texts(recycler: RecyclerView, id: Int = R.id.nameText) = rows(recycler).map { it.findViewById<TextView>(id).text.toString() }
    private fun chips(activity: OrderActivity, id: Int) = activity.findViewById<ChipGroup>(id).let { g -> (0 until g.childCount).map { g.getChildAt(it) as TextView } }
    private fun menuItem(activity: OrderActivity, name: String) = rows(activity.findViewById(R.id.menuRecycler)).first { it.findViewById<TextView>(R.id.nameText).text == name }
    /**
     * For example, n(1600) gives "1,600" where the default locale groups with commas, so expected
     * texts match the app's formatting.
     */
    private fun n(v: Int) = String.format("%,d", v) // grouped as the app's locale does
    /**
     * Task.result is read without waiting and throws if the read has not completed.
     */
    private fun doc(path: String) = db.document(path).get().result
    private fun kitchenJobs(rid: String) = db.collection(FirestorePaths.printJobsV2Path(rid)).get().result.documents.filter { it.getString("type") == "kitchen" }
    /**
     * The view followed by all its descendants, depth first, so dynamically built dialog rows can
     * be found by type.
     */
    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    @Test
    @Config(qualifiers = TABLET)
    fun categoryChipsFilterTheMenuGrid() {
        val activity = open("order-cats")
        val recycler = activity.findViewById<RecyclerView>(R.id.menuRecycler)
        assertTrue(recycler.layoutManager is GridLayoutManager)
        // Chips follow the order field, Đồ ăn (1) before Đồ uống (2); the first subcategory, Phở,
        // starts selected.
        assertEquals(listOf("Đồ ăn", "Đồ uống"), chips(activity, R.id.categoryChips).map { it.text.toString() })
        assertEquals(listOf("Phở", "Cơm"), chips(activity, R.id.subCategoryChips).map { it.text.toString() })
        assertEquals(listOf("Phở bò"), texts(recycler)) // the disabled Phở gà is left out
        assertEquals(listOf(n(800) + "円"), texts(recycler, R.id.priceText))
        chips(activity, R.id.subCategoryChips)[1].performClick()
        assertEquals(listOf("Cơm gà"), texts(recycler))
        // Drinks have no children, so the subcategory row hides and Trà, whose subCategoryId is
        // the category itself, shows.
        chips(activity, R.id.categoryChips)[1].performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.subCategoryChips).visibility)
        assertEquals(listOf("Trà"), texts(recycler))
    }

    @Test
    @Config(qualifiers = TABLET)
    fun inlineCartThenSubmitNewOrderOccupiesTableAndQueuesKitchenTicket() {
        val rid = "order-new"
        val activity = open(rid)
        val cart = activity.findViewById<RecyclerView>(R.id.cartRecycler)
        val submit = activity.findViewById<View>(R.id.submitOrderButton)
        assertFalse(submit.isEnabled)
        repeat(2) { menuItem(activity, "Phở bò").performClick() } // no options: straight in, same row
        // Plus then minus returns the row to 2, so the total is 2 × 800 = 1,600.
        rows(cart)[0].findViewById<View>(R.id.btnPlus).performClick()
        rows(cart)[0].findViewById<View>(R.id.btnMinus).performClick()
        assertEquals(listOf("2"), texts(cart, R.id.qtyText))
        assertEquals(n(1600), activity.findViewById<TextView>(R.id.cartTotalText).text.toString())
        repeat(2) { submit.performClick() } // the second tap comes while the first write is pending
        // The button stays disabled after submitting, so the double tap makes one order, as the
        // count of 1 below confirms.
        assertFalse(submit.isEnabled)

        val started = nextStarted(activity)
        assertEquals(PaymentActivity::class.java.name, started.component?.className)
        val orderId = started.getStringExtra(OrderActivity.EXTRA_ORDER_ID)!!
        val order = doc(FirestorePaths.ordersPath(rid) + "/" + orderId)
        // A new dine-in order starts as pending with the table id and name from the intent.
        assertEquals(listOf("pending", "dine-in", "t1", "A1"), listOf("status", "type", "tableId", "tableName").map { order.getString(it) })
        assertEquals(1600.0, order.getDouble("subtotal")!!, 0.0)
        assertEquals(2L, order.getLong("customerCount"))
        val table = doc(FirestorePaths.tablesPath(rid) + "/t1")
        assertEquals("occupied" to orderId, table.getString("status") to table.getString("orderId"))
        // The kitchen ticket is queued after the order, so the order count is checked only once
        // the ticket exists.
        waitUntil { kitchenJobs(rid).isNotEmpty() }
        assertEquals(1, db.collection(FirestorePaths.ordersPath(rid)).get().result.size())
        val job = kitchenJobs(rid).single()
        assertEquals(listOf(order.getString("orderCode"), "A1", "pending"), listOf("orderCode", "tableName", "status").map { job.getString(it) })
        // Besides the order code and table name, the ticket carries a rendered image as Base64
        // text.
        assertTrue(job.getString("imageBase64")!!.isNotEmpty())
    }

    @Test
    fun optionDialogRulesThenCartSheetAppendsToExistingOrder() {
        val rid = "order-append"
        // g1 requires exactly one choice; its first option is off sale (status false), so the
        // second, Nhỏ, is preselected.
        db.collection(FirestorePaths.optionsPath(rid)).document("g1").set(mapOf("menuItemId" to "m1", "name" to "Size", "required" to true,
            "maxSelection" to 1, "options" to listOf(mapOf("name" to "Đặc biệt", "price" to 300, "status" to false),
                mapOf("name" to "Nhỏ", "price" to 0), mapOf("name" to "Lớn", "price" to 100))))
        // g2 allows two of three choices and is shown as checkboxes.
        db.collection(FirestorePaths.optionsPath(rid)).document("g2").set(mapOf("menuItemId" to "m1", "name" to "Thêm", "maxSelection" to 2,
            "options" to listOf(mapOf("name" to "Hành", "price" to 10), mapOf("name" to "Chanh", "price" to 20), mapOf("name" to "Ớt", "price" to 30))))
        // Topping Trứng applies to m1 through menuItemIds and may be added once.
        db.collection(FirestorePaths.toppingsPath(rid)).document("tp").set(mapOf("menuItemIds" to listOf("m1"), "name" to "Trứng", "price" to 50, "maxQuantity" to 1))
        db.document(FirestorePaths.ordersPath(rid) + "/o1").set(mapOf("orderCode" to "123456", "tableName" to "A1", "status" to "pending",
            "items" to listOf(mapOf("id" to "m3", "name" to "Trà", "quantity" to 1, "totalPrice" to 300)), "subtotal" to 300, "total" to 300, "totalItems" to 1))
        val activity = open(rid, orderId = "o1")
        assertFalse(activity.findViewById<RecyclerView>(R.id.menuRecycler).layoutManager is GridLayoutManager) // compact: a list
        // menuToppings is private, so it is read by reflection to tell when toppings have loaded.
        val loaded = OrderActivity::class.java.getDeclaredField("menuToppings").apply { isAccessible = true }
        waitUntil { (loaded.get(activity) as Map<*, *>).isNotEmpty() }
        // The current entry is kept so the reload can be told apart by identity; the refresh
        // listener is reached by reflection to call onRefresh without a swipe.
        val before = (loaded.get(activity) as Map<*, *>)["m1"]
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(activity.findViewById(R.id.swipeRefresh)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil { (loaded.get(activity) as Map<*, *>)["m1"].let { it != null && it !== before } } // reloaded, toppings last

        // With option groups, the tap opens an option sheet instead of adding the item directly.
        menuItem(activity, "Phở bò").performClick()
        val sheet = ShadowDialog.getLatestDialog()
        val all = views(sheet.findViewById(R.id.optionsContainer))
        val total = sheet.findViewById<TextView>(R.id.totalPriceText)
        val radios = all.filterIsInstance<RadioGroup>().single()
        assertEquals(listOf(false, true, false), (0..2).map { (radios.getChildAt(it) as RadioButton).isChecked }) // first one for sale picked
        assertFalse(radios.getChildAt(0).isEnabled) // sold out
        assertEquals(n(800) + "円", total.text.toString())
        radios.getChildAt(2).performClick()
        val boxes = all.filterIsInstance<CheckBox>()
        boxes.forEach { it.performClick() } // the third is past maxSelection 2
        assertEquals(listOf(true, true, false), boxes.map { it.isChecked })
        // The topping row is found by shape: four children, the first labelled with the topping's
        // name, the third its count, the fourth the plus control.
        val toppingRow = all.filterIsInstance<LinearLayout>().first { row -> row.childCount == 4 && (row.getChildAt(0) as? TextView)?.text?.startsWith("Trứng") == true }
        repeat(2) { toppingRow.getChildAt(3).performClick() } // capped at maxQuantity 1
        assertEquals("1", (toppingRow.getChildAt(2) as TextView).text.toString())
        sheet.findViewById<View>(R.id.btnQtyPlus).performClick()
        assertEquals(n(1910) + "円", total.text.toString()) // (800 + 100 + 10 + 20) × 2 + 50
        sheet.findViewById<View>(R.id.btnAddToCart).performClick()

        // On the compact screen the cart sheet opens from the only floating action button.
        views(activity.window.decorView).filterIsInstance<FloatingActionButton>().single().performClick()
        val cartSheet = ShadowDialog.getLatestDialog()
        val sheetCart = cartSheet.findViewById<RecyclerView>(R.id.sheetCartRecycler)
        assertEquals("Phở bò\nLớn, Hành, Chanh | Trứngx1", texts(sheetCart).single())
        rows(sheetCart)[0].findViewById<View>(R.id.btnPlus).performClick()
        // At quantity 3 the total is 930 × 3 + 50 = 2,840, since each unit costs 800 + 100 + 10 +
        // 20 and the topping is counted once.
        assertEquals(n(2840), cartSheet.findViewById<TextView>(R.id.sheetCartTotal).text.toString())
        rows(sheetCart)[0].findViewById<View>(R.id.btnMinus).performClick()
        cartSheet.findViewById<View>(R.id.sheetSubmitButton).performClick()

        assertEquals("o1", nextStarted(activity).getStringExtra(OrderActivity.EXTRA_ORDER_ID))
        val order = doc(FirestorePaths.ordersPath(rid) + "/o1")
        assertEquals(listOf("Trà", "Phở bò"), (order.get("items") as List<*>).map { (it as Map<*, *>)["name"] })
        // 2,210 = Trà 300 + Phở bò 1,910; totalItems is 1 + 2 = 3, so the topping is not counted
        // as an item.
        assertEquals(2210.0 to 3.0, order.getDouble("total") to order.getDouble("totalItems"))
        waitUntil { kitchenJobs(rid).isNotEmpty() }
        // The appended items produce one ticket, which keeps the existing order's code.
        assertEquals("123456", kitchenJobs(rid).single().getString("orderCode"))
    }

    @Test
    @Config(qualifiers = TABLET)
    fun takeoutOrderTakesTheOpenShiftsNextNumber() {
        val rid = "order-takeout"
        // The open shift has handed out 41 takeout numbers, so the next order takes 42.
        db.document(FirestorePaths.shiftsPath(rid) + "/sh1").set(mapOf("status" to "open", "takeoutCounter" to 41))
        val activity = open(rid, tableId = "takeout")
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btnStartTimeBilling).visibility)
        menuItem(activity, "Phở bò").performClick()
        activity.findViewById<View>(R.id.submitOrderButton).performClick()
        val orderId = nextStarted(activity).getStringExtra(OrderActivity.EXTRA_ORDER_ID)!!
        val order = doc(FirestorePaths.ordersPath(rid) + "/" + orderId)
        // The counter becomes the display name, padded to four digits after "#": 42 gives "#0042".
        assertEquals(listOf("#0042", "takeout", "staff"), listOf("tableName", "tableId", "takeoutSource").map { order.getString(it) })
        assertEquals(true to 42L, order.getBoolean("isTakeout") to order.getLong("takeoutCounter"))
        // The shift's counter is raised to the number used.
        assertEquals(42L, doc(FirestorePaths.shiftsPath(rid) + "/sh1").getLong("takeoutCounter"))
        waitUntil { kitchenJobs(rid).isNotEmpty() }
        assertEquals("#0042", kitchenJobs(rid).single().getString("tableName"))
    }

    @Test
    @Config(qualifiers = PHONE)
    fun orderingIsRefusedWhileTheShiftIsClosed() {
        val activity = open("order-closed", shift = "closed")
        // Even on a phone-sized screen every header control must lie whole within the width.
        assertOnScreen(activity, R.id.headerBackButton, R.id.tabOrder, R.id.tabPayment, R.id.btnShift, R.id.btnProducts, R.id.btnPrinterSettings)
        menuItem(activity, "Phở bò").performClick()
        // While the shift is closed, the tap only shows a toast and adds nothing, so the total
        // stays 0.
        assertEquals("Ca làm việc đã đóng", ShadowToast.getTextOfLatestToast())
        assertEquals("0", activity.findViewById<TextView>(R.id.cartTotalText).text.toString())
    }

    @Test
    fun startTimeBillingStampsTheOrderOnce() {
        val rid = "order-time"
        // The order has no start time yet, and open seeds table t1 without timeBillingEnabled.
        db.document(FirestorePaths.ordersPath(rid) + "/o1").set(mapOf("status" to "pending", "tableId" to "t1"))
        val activity = open(rid, orderId = "o1")
        val button = activity.findViewById<View>(R.id.btnStartTimeBilling)
        assertEquals(View.GONE, button.visibility) // the table has no time billing
        // After the flag is set, a second screen is built from the same intent, and the button is
        // expected to show there.
        db.document(FirestorePaths.tablesPath(rid) + "/t1").update("timeBillingEnabled", true)
        val again = Robolectric.buildActivity(OrderActivity::class.java, activity.intent).setup().get()
        val start = again.findViewById<View>(R.id.btnStartTimeBilling)
        waitUntil { start.visibility == View.VISIBLE }
        // The start is confirmed in a dialog before the order is stamped.
        start.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        // Once started, the button hides, so this screen cannot stamp the order a second time.
        waitUntil { start.visibility == View.GONE }
        assertNotNull(doc(FirestorePaths.ordersPath(rid) + "/o1").get("tableTimeStartedAt"))
        assertEquals(View.GONE, again.findViewById<View>(R.id.orderSubBar).visibility)
    }
}
