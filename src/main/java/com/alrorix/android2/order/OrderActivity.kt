/*
 * The activity where staff build an order for a table or for takeout, write it to Firestore and
 * then open PaymentActivity. onCreate reads the table and order extras, wires the header, menu
 * list and inline cart, and starts independent loads of the logo, categories, menu items, option
 * groups and toppings for the selected restaurant. A menu tap either adds the item to the
 * in-memory cart straight away or opens an option and topping dialog whose running price comes
 * from calcTotal. Each cart row keeps its own totalPrice, recomputed on every quantity change.
 * Submitting turns the cart into item maps that share one round id, then appends them to the
 * existing order or creates a new dine-in or takeout order, queues a kitchen print and moves to
 * payment, with isShiftOpen and isSubmitting gating each step.
 */
package com.alrorix.android2.order

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import coil.Coil
import coil.request.ImageRequest
import com.alrorix.android2.R
import com.alrorix.android2.data.CartItemModel
import com.alrorix.android2.data.CategoryModel
import com.alrorix.android2.data.FirestorePaths
import com.alrorix.android2.data.MenuItemModel
import com.alrorix.android2.data.PrefsRepository
import com.alrorix.android2.data.SelectedOption
import com.alrorix.android2.data.SelectedTopping
import com.alrorix.android2.data.ShiftRepository
import com.alrorix.android2.payment.PaymentActivity
import com.alrorix.android2.print.PrintHelper
import com.alrorix.android2.printer.PrinterMainActivity
import com.alrorix.android2.product.ProductActivity
import com.alrorix.android2.shift.ShiftActivity
import com.alrorix.android2.util.ScreenHelper
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

class OrderActivity : AppCompatActivity() {

    /**
     * Warms Coil's image cache. Menu image URLs are deduplicated and capped at 50 before the logo
     * is appended, so at most 51 requests are enqueued. A null or blank logo becomes null through
     * takeIf and is then dropped by filterNotNull. Every request asks for a 300×250 image and no
     * result is read back, so this only affects how fast images appear later.
     */
    internal fun preloadMenuImages(items: List<MenuItemModel>, logoUrl: String?) {
        val imageLoader = Coil.imageLoader(applicationContext)
        // toSet keeps first-seen order, so take(50) keeps the first 50 distinct URLs in list
        // order. For example, 70 items with 60 URLs of which 40 are distinct give 40 requests,
        // plus one more for the logo if it is present.
        val urls = items.mapNotNull { it.imageUrl }.toSet().take(50)
        urls.plus(logoUrl.takeIf { !it.isNullOrBlank() }).filterNotNull().forEach { url ->
            val request = ImageRequest.Builder(applicationContext)
                .data(url)
                .size(300, 250)
                .build()
            imageLoader.enqueue(request)
        }
    }
    /**
     * Intent extra keys. Callers use them to start this screen, and EXTRA_ORDER_ID is also the key
     * this screen passes when it starts PaymentActivity.
     */
    companion object {
        const val EXTRA_TABLE_ID = "table_id"
        const val EXTRA_TABLE_NAME = "table_name"
        const val EXTRA_IS_TAKEOUT = "is_takeout"
        const val EXTRA_CUSTOMER_COUNT = "customer_count"
        const val EXTRA_ORDER_ID = "order_id"
        const val EXTRA_TIME_BILLING = "time_billing"
    }

    private lateinit var prefs: PrefsRepository
    internal lateinit var db: FirebaseFirestore
    /**
     * Empty when the extra is missing. The value "takeout" selects the takeout branch in
     * createNewOrder, which checks this field and not isTakeout.
     */
    private var tableId: String = ""
    private var tableName: String = ""
    /**
     * Only checkTimeBillingEligibility reads this flag; order creation decides between takeout and
     * dine-in from tableId.
     */
    private var isTakeout: Boolean = false
    /**
     * Defaults to 1. It is written only into newly created orders; appends leave the stored count
     * unchanged.
     */
    private var customerCount: Int = 1
    /**
     * A non-blank value switches submitOrder to append mode, lets the payment tab open
     * PaymentActivity and allows time billing to start. It is internal, so code elsewhere in the
     * module can read it.
     */
    internal var existingOrderId: String? = null

    // Views
    private lateinit var tabOrder: MaterialButton
    private lateinit var tabPayment: MaterialButton

    private lateinit var headerTitle: TextView
    /**
     * Internal because the category-loading code outside this class fills it with one chip per
     * root category.
     */
    internal lateinit var categoryChips: ChipGroup
    private lateinit var subCategoryChips: ChipGroup
    private lateinit var menuRecycler: RecyclerView

    private lateinit var cartRecycler: RecyclerView
    private lateinit var cartTotalText: TextView
    private lateinit var submitOrderButton: MaterialButton
    internal lateinit var menuAdapter: MenuGridAdapter
    private lateinit var cartAdapter: InlineCartAdapter
    // Compact mode
    private var isCompact = false
    /**
     * Both stay null unless setupCompactCartMode ran. updateCartFabBadge returns early while
     * cartFab is null, so the tablet layout never touches the badge.
     */
    private var cartFab: View? = null
    private var cartBadgeView: TextView? = null

    /**
     * The only cart state. The same list object is handed to each InlineCartAdapter built here.
     * Rows are replaced through copy instead of being changed in place, and each change is
     * followed by notifyDataSetChanged and updateCartTotal.
     */
    private val cart = mutableListOf<CartItemModel>()
    internal var allCategories = listOf<CategoryModel>()
    /**
     * Root categories, with their children in subByParent. Sub categories that have no parentId
     * are grouped under the empty-string key.
     */
    internal var rootCategories = listOf<CategoryModel>() // main
    internal var subByParent = mapOf<String, List<CategoryModel>>() // mainId -> subs
    internal var allMenuItems = listOf<MenuItemModel>()
    /**
     * What the menu adapter currently shows. applyCategoryFilter reassigns it; it is never mutated
     * in place.
     */
    internal var filteredMenuItems = listOf<MenuItemModel>()
    /**
     * The current main and sub selection. applyCategoryFilter does nothing while selectedMainId is
     * still null.
     */
    private var selectedMainId: String? = null
    private var selectedSubId: String? = null
    // Option groups + toppings keyed by menuItemId; filled on an IO thread, read on the main one
    private val menuOptionGroups = ConcurrentHashMap<String, List<Map<String, Any?>>>()
    /**
     * Each value is a list of plain maps. For option groups the keys are id, name, required,
     * maxSelection and options; for toppings they are id, name, price, maxQuantity and status.
     * Writers always put a fresh list rather than adding to the stored one.
     */
    private val menuToppings = ConcurrentHashMap<String, List<Map<String, Any?>>>()

    /**
     * Runs on the main dispatcher. SupervisorJob keeps one failed launch from cancelling the
     * others. The scope is cancelled in onDestroy, after which no code following an await in a
     * pending coroutine runs, including printing and navigation.
     */
    internal val activityScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var shiftListener: ListenerRegistration? = null
    /**
     * Starts true, so ordering is allowed until the shift listener first reports a closed shift.
     * Menu taps and submitOrder both check it.
     */
    private var isShiftOpen = true
    // Set while a submitted order is being written; a failed write clears it again
    private var isSubmitting = false

    /**
     * The order of setup matters. headerTitle must be looked up before setupUnifiedHeader sets its
     * text, and menuAdapter must exist before any load callback calls notifyDataSetChanged or
     * update on it. When no restaurant is selected, the activity finishes only after the views are
     * built and before any Firestore read starts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Prevent screen sleep while ordering
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_order)
        // Decided once from the screen; every compact-dependent branch below reads this value.
        isCompact = ScreenHelper.isCompact(this)

        prefs = PrefsRepository(this)
        db = FirebaseFirestore.getInstance()
        tableId = intent.getStringExtra(EXTRA_TABLE_ID) ?: ""
        tableName = intent.getStringExtra(EXTRA_TABLE_NAME) ?: ""
        isTakeout = intent.getBooleanExtra(EXTRA_IS_TAKEOUT, false)
        // Defaults to 1 when the caller passes no count.
        customerCount = intent.getIntExtra(EXTRA_CUSTOMER_COUNT, 1)
        // When null, the activity runs in "create new order" mode
        existingOrderId = intent.getStringExtra(EXTRA_ORDER_ID)

        // Unified header
        val header = findViewById<View>(R.id.unifiedHeader)
        // The header view is shared with other screens; the tabs, title and action buttons are
        // looked up inside it, not from the activity root.
        ScreenHelper.adaptHeaderIcons(header, isCompact)
        tabOrder = header.findViewById(R.id.tabOrder)
        tabPayment = header.findViewById(R.id.tabPayment)

        headerTitle = header.findViewById(R.id.headerTitle)

        categoryChips = findViewById(R.id.categoryChips)
        subCategoryChips = findViewById(R.id.subCategoryChips)
        menuRecycler = findViewById(R.id.menuRecycler)
        cartRecycler = findViewById(R.id.cartRecycler)
        cartTotalText = findViewById(R.id.cartTotalText)
        submitOrderButton = findViewById(R.id.submitOrderButton)

        headerTitle.text = tableName
        setupUnifiedHeader()
        // A no-op, so tapping the current tab does nothing.
        tabOrder.setOnClickListener { } // already on order

        tabPayment.setOnClickListener { onTabPaymentClick() }

        // Time billing button — only for dine-in, not takeout
        val btnStartTimeBilling = findViewById<MaterialButton>(R.id.btnStartTimeBilling)
        // The button always has a listener, but startTimeBilling refuses to run until an order
        // exists.
        btnStartTimeBilling.setOnClickListener { startTimeBilling() }

        // Compact screens get a single-column list layout; larger ones get a 4-column grid of
        // cards.
        val menuLayout = if (isCompact) R.layout.item_menu_list else R.layout.item_menu
        // The logo is passed as a lambda so the adapter reads restaurantLogoUrl each time instead
        // of the null it holds at this point. While the shift is closed, a tap only shows a toast
        // and never opens the option dialog.
        menuAdapter = MenuGridAdapter(
            filteredMenuItems,
            { restaurantLogoUrl },
            menuLayout
        ) { item ->
            if (!isShiftOpen) {
                Toast.makeText(this, getString(R.string.shift_closed), Toast.LENGTH_SHORT).show()
                return@MenuGridAdapter
            }
            showItemOptionDialog(item)
        }
        menuRecycler.layoutManager = if (isCompact)
            LinearLayoutManager(this)   // list
        else
            GridLayoutManager(this, 4)  // 4-column grid on tablet
        // Fixed size is allowed because item changes do not resize the RecyclerView itself. The
        // 32-view cache keeps recently scrolled rows bound without rebinding them.
        menuRecycler.setHasFixedSize(true)
        menuRecycler.setItemViewCacheSize(32)
        menuRecycler.adapter = menuAdapter

        // Increment and decrement rebuild the row's total and refresh the shared totals through
        // incrementCart and decrementCart.
        cartAdapter = InlineCartAdapter(
            cart,
            onIncrement = { item -> incrementCart(item) },
            onDecrement = { item -> decrementCart(item) }
        )
        cartRecycler.layoutManager = LinearLayoutManager(this)
        // The inline cart grows and shrinks with its content, so fixed size is turned off here,
        // unlike for the menu.
        cartRecycler.setHasFixedSize(false)
        cartRecycler.adapter = cartAdapter

        submitOrderButton.setOnClickListener { submitOrder() }
        // Run once with the empty cart, which disables the submit button until the first item is
        // added.
        updateCartTotal()

        // Hide cart panel in compact mode, use FAB + bottom sheet
        if (isCompact) {
            setupCompactCartMode()
        }

        // Every Firestore path used below is built from this id, so without it the screen cannot
        // load anything and closes.
        val restaurantId = prefs.selectedRestaurantId
        if (restaurantId.isNullOrBlank()) {
            Toast.makeText(this, "Chưa chọn nhà hàng", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        val swipeRefresh = findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // Pull to refresh reruns the same three loads. The spinner is cleared straight away
        // instead of when the loads finish, because each load is asynchronous and reports nothing
        // back here.
        swipeRefresh.setOnRefreshListener {
            loadCategoriesAndMenu(restaurantId)
            loadRestaurantLogo(restaurantId)
            checkTimeBillingEligibility(restaurantId)
            swipeRefresh.isRefreshing = false
        }

        // The three loads run in parallel and none waits for another. Whichever finishes last
        // decides what the menu shows first, and the logo callback only refreshes already-bound
        // cards. The shift listener registered next sets isShiftOpen on every change, and
        // onDestroy removes it.
        loadRestaurantLogo(restaurantId)
        loadCategoriesAndMenu(restaurantId)
        checkTimeBillingEligibility(restaurantId)

        // Track shift status — ordering is blocked while the shift is closed
        shiftListener = ShiftRepository.listenShift(db, restaurantId) { open, _ ->
            isShiftOpen = open
        }
    }

    /**
     * The system back press is ignored (see onBackPressed), so this button is the way back.
     * FLAG_ACTIVITY_CLEAR_TOP returns to an existing table list and clears the activities above
     * it, and finish closes this screen.
     */
    private fun setupUnifiedHeader() {
        val header = findViewById<View>(R.id.unifiedHeader)
        header.findViewById<View>(R.id.headerBackButton).visibility = View.VISIBLE
        header.findViewById<View>(R.id.headerBackButton).setOnClickListener {
            startActivity(Intent(this, TableListActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            finish()
        }
        headerTitle.text = tableName
        // Highlight the order tab
        styleOrderTabSelected(header)
        // Action buttons
        header.findViewById<MaterialButton>(R.id.btnShift).setOnClickListener {
            // The header shortcuts open their screens on top of this one without finishing it, so
            // the cart survives a trip there and back.
            startActivity(Intent(this, ShiftActivity::class.java))
        }
        header.findViewById<MaterialButton>(R.id.btnProducts).setOnClickListener {
            startActivity(Intent(this, ProductActivity::class.java))
        }
        header.findViewById<MaterialButton>(R.id.btnPrinterSettings).setOnClickListener {
            startActivity(Intent(this, PrinterMainActivity::class.java))
        }
    }

    /**
     * The order tab gets the filled primary colours and the payment tab a transparent background
     * with the variant text colour, marking this screen as the order tab.
     */
    private fun styleOrderTabSelected(header: View) {
        val primary = ContextCompat.getColor(this, R.color.md_primary)
        val onPrimary = ContextCompat.getColor(this, R.color.md_on_primary)
        val variant = ContextCompat.getColor(this, R.color.md_on_surface_variant)
        header.findViewById<MaterialButton>(R.id.tabOrder).apply {
            setBackgroundColor(primary); setTextColor(onPrimary)
        }
        header.findViewById<MaterialButton>(R.id.tabPayment).apply {
            setBackgroundColor(Color.TRANSPARENT); setTextColor(variant)
        }
    }

    /**
     * Payment needs an order id, so a brand-new table with nothing submitted only gets a toast.
     * Otherwise this screen finishes and PaymentActivity replaces it.
     */
    private fun onTabPaymentClick() {
        val oid = existingOrderId
        if (!oid.isNullOrBlank()) {
            startActivity(Intent(this, PaymentActivity::class.java).putExtra(EXTRA_ORDER_ID, oid))
            finish()
        } else {
            Toast.makeText(this, "Chưa có đơn hàng", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Null until loadRestaurantLogo succeeds. The menu adapter lambda and preloadMenuImages both
     * read it.
     */
    internal var restaurantLogoUrl: String? = null

    /**
     * A single read of the restaurant document. There is no failure listener, so on failure the
     * logo stays null.
     */
    private fun loadRestaurantLogo(restaurantId: String) {
        db.document(FirestorePaths.restaurantPath(restaurantId)).get()
            .addOnSuccessListener { doc ->
                restaurantLogoUrl = doc?.getString("logoUrl")
                // A full refresh, so every bound card picks up the logo through the adapter's
                // lambda.
                menuAdapter.notifyDataSetChanged()
            }
    }

    // The screen loads through the fuller extension in LoadCategoriesAndMenu.kt (parentId tree, as
    // ProductActivity stores categories); this categoryType variant is kept but not called.
    private fun loadCategoriesAndMenuByType(restaurantId: String) {
        activityScope.launch {
            try {
                val catSnap = db.collection(FirestorePaths.categoriesPath(restaurantId)).get().await()
                val categories = catSnap.documents.mapNotNull { doc ->
                    CategoryModel(
                        id = doc.id,
                        name = doc.getString("name") ?: return@mapNotNull null,
                        description = doc.getString("description") ?: "",
                        categoryType = doc.getString("categoryType") ?: "main",
                        parentId = doc.getString("parentId"),
                        imageUrl = doc.getString("imageUrl")
                    )
                }
                allCategories = categories
                // Filter out disabled items client-side
                val menuSnap = db.collection(FirestorePaths.menuPath(restaurantId)).get().await()
                val items = menuSnap.documents
                    .filter { doc -> doc.getBoolean("status")?.not() != true }
                    .sortedBy { it.getLong("order") ?: 999999L }
                    .mapNotNull { doc ->
                    MenuItemModel(
                        id = doc.id,
                        name = doc.getString("name") ?: return@mapNotNull null,
                        price = (doc.get("price") as? Number)?.toDouble() ?: 0.0,
                        kitchenName = doc.getString("kitchenName") ?: "",
                        description = doc.getString("description") ?: "",
                        categoryId = doc.getString("categoryId") ?: "",
                        subCategoryId = doc.getString("subCategoryId") ?: "",
                        imageUrl = doc.getString("imageUrl"),
                        order = doc.getLong("order") ?: 999999L,
                        optionGroupIds = (doc.get("optionGroupIds") as? List<*>)?.mapNotNull { it as? String } ?: emptyList(),
                        toppingIds = (doc.get("toppingIds") as? List<*>)?.mapNotNull { it as? String } ?: emptyList()
                    )
                }
                allMenuItems = items

                // Load option groups + toppings for all menu items in the background
                loadOptionsAndToppings(restaurantId)

                // Build category hierarchy
                rootCategories = categories.filter { it.categoryType == "main" }
                subByParent = categories.filter { it.categoryType == "sub" }.groupBy { it.parentId ?: "" }

                categoryChips.removeAllViews()
                for ((i, cat) in rootCategories.withIndex()) {
                    val chip = Chip(this@OrderActivity)
                    chip.text = cat.name
                    chip.isCheckable = true
                    chip.isChecked = i == 0
                    chip.textSize = 14f
                    chip.chipMinHeight = 40f
                    chip.chipStartPadding = 12f
                    chip.chipEndPadding = 12f
                    chip.shapeAppearanceModel = chip.shapeAppearanceModel.toBuilder()
                        .setAllCornerSizes(20f)
                        .build()
                    chip.setOnClickListener { onMainCategorySelected(cat.id) }
                    categoryChips.addView(chip)
                }
                if (rootCategories.isNotEmpty()) {
                    onMainCategorySelected(rootCategories.first().id)
                } else {
                    filteredMenuItems = allMenuItems
                    menuAdapter.update(filteredMenuItems)
                }
                // Preload up to 50 menu images + logo asynchronously
                preloadMenuImages(filteredMenuItems, restaurantLogoUrl)
            } catch (e: Exception) {
                Toast.makeText(this@OrderActivity, "Lỗi: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Fills both maps on an IO thread in three passes. The first pass covers option groups that
     * name a menuItemId, the second covers toppings that name one or more menu items, and the
     * third follows each menu item's optionGroupIds and toppingIds with one awaited get per id.
     * That pass costs one round trip per reference, one after another. Any exception ends the job
     * silently, leaving whatever was filled so far, and items without entries are added to the
     * cart directly.
     */
    internal fun loadOptionsAndToppings(restaurantId: String) {
        activityScope.launch(Dispatchers.IO) {
            try {
                val optSnap = db.collection(FirestorePaths.optionsPath(restaurantId)).get().await()
                // A reload (pull to refresh) empties each map before filling it, or every group and
                // topping would be added again.
                menuOptionGroups.clear()
                // Option documents without a menuItemId are skipped here through the continue
                // below; they can still arrive later through a menu item's optionGroupIds.
                for (doc in optSnap.documents) {
                    // Groups linked directly to a menu item via menuItemId
                    val groupMenuItemId = doc.getString("menuItemId") ?: continue
                    // maxSelection defaults to 1, which makes the dialog render the group as radio
                    // buttons; required is stored but not read by the dialog.
                    val group = mutableMapOf<String, Any?>(
                        "id" to doc.id,
                        "name" to (doc.getString("name") ?: ""),
                        "required" to (doc.getBoolean("required") ?: false),
                        "maxSelection" to (doc.getLong("maxSelection") ?: 1L)
                    )
                    // Options that are not maps are dropped. Missing fields default to an empty id
                    // and name, price 0.0 and status true, which means available.
                    val opts = (doc.get("options") as? List<*>)?.mapNotNull { o ->
                        val m = o as? Map<*, *> ?: return@mapNotNull null
                        mapOf<String, Any?>(
                            "id" to (m["id"] ?: ""),
                            "name" to (m["name"] ?: ""),
                            "price" to ((m["price"] as? Number)?.toDouble() ?: 0.0),
                            "status" to ((m["status"] as? Boolean) ?: true)
                        )
                    } ?: emptyList()
                    group["options"] = opts
                    // Copy-on-write: getOrPut stores an empty list for a new key, toMutableList
                    // copies the stored list, and the put replaces it. If the key held [A], a
                    // reader on the main thread keeps seeing [A] until the put stores [A, B].
                    val groups = menuOptionGroups.getOrPut(groupMenuItemId) { mutableListOf() }.toMutableList()
                    groups.add(group)
                    menuOptionGroups[groupMenuItemId] = groups
                }

                val topSnap = db.collection(FirestorePaths.toppingsPath(restaurantId)).get().await()
                menuToppings.clear()
                for (doc in topSnap.documents) {
                    // A menuItemIds list takes precedence. Otherwise the single menuItemId is
                    // wrapped in a list, and a document with neither is skipped by continue. An
                    // empty menuItemIds list attaches the topping to no item.
                    val toppingMenuItemIds = (doc.get("menuItemIds") as? List<*>)?.mapNotNull { it as? String }
                        ?: listOf(doc.getString("menuItemId") ?: continue)
                    // One map instance is shared by every menu item this topping names.
                    // maxQuantity defaults to 99 and status defaults to available.
                    val topping = mapOf<String, Any?>(
                        "id" to doc.id,
                        "name" to (doc.getString("name") ?: ""),
                        "price" to ((doc.get("price") as? Number)?.toDouble() ?: 0.0),
                        "maxQuantity" to (doc.getLong("maxQuantity") ?: 99L),
                        "status" to (doc.getBoolean("status") ?: true)
                    )
                    for (menuItemId in toppingMenuItemIds) {
                        val tops = menuToppings.getOrPut(menuItemId) { mutableListOf() }.toMutableList()
                        tops.add(topping)
                        menuToppings[menuItemId] = tops
                    }
                }

                // Also load option groups + toppings referenced by menu items' optionGroupIds/toppingIds
                for (item in allMenuItems) {
                    // The ids come from the snapshot of allMenuItems taken at this point.
                    // Documents that no longer exist are skipped without an error.
                    if (item.optionGroupIds.isNotEmpty()) {
                        for (gid in item.optionGroupIds) {
                            // Each get is awaited before the next one starts, so an item with
                            // three groups costs three sequential reads.
                            val gDoc = db.collection(FirestorePaths.optionsPath(restaurantId)).document(gid).get().await()
                            if (gDoc.exists()) {
                                val group = mutableMapOf<String, Any?>(
                                    "id" to gDoc.id,
                                    "name" to (gDoc.getString("name") ?: ""),
                                    "required" to (gDoc.getBoolean("required") ?: false),
                                    "maxSelection" to (gDoc.getLong("maxSelection") ?: 1L)
                                )
                                val opts = (gDoc.get("options") as? List<*>)?.mapNotNull { o ->
                                    val m = o as? Map<*, *> ?: return@mapNotNull null
                                    mapOf<String, Any?>(
                                        "id" to (m["id"] ?: ""),
                                        "name" to (m["name"] ?: ""),
                                        "price" to ((m["price"] as? Number)?.toDouble() ?: 0.0),
                                        "status" to ((m["status"] as? Boolean) ?: true)
                                    )
                                } ?: emptyList()
                                group["options"] = opts
                                val groups = menuOptionGroups.getOrPut(item.id) { mutableListOf() }.toMutableList()
                                groups.add(group)
                                menuOptionGroups[item.id] = groups
                            }
                        }
                    }
                    if (item.toppingIds.isNotEmpty()) {
                        for (tid in item.toppingIds) {
                            // The same per-id lookup as for option groups, with the topping
                            // defaults used in the second pass.
                            val tDoc = db.collection(FirestorePaths.toppingsPath(restaurantId)).document(tid).get().await()
                            if (tDoc.exists()) {
                                val topping = mapOf<String, Any?>(
                                    "id" to tDoc.id,
                                    "name" to (tDoc.getString("name") ?: ""),
                                    "price" to ((tDoc.get("price") as? Number)?.toDouble() ?: 0.0),
                                    "maxQuantity" to (tDoc.getLong("maxQuantity") ?: 99L),
                                    "status" to (tDoc.getBoolean("status") ?: true)
                                )
                                val tops = menuToppings.getOrPut(item.id) { mutableListOf() }.toMutableList()
                                tops.add(topping)
                                menuToppings[item.id] = tops
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // silent
            }
        }
    }

    /**
     * Reads the maps at tap time. If the background load has not stored anything for this item
     * yet, the item goes straight into the cart with no options. The dialog's state lives in local
     * variables captured by the listeners: quantity, selectedOptions keyed by group name, and
     * selectedToppingsQty keyed by topping id. addToCartAction reads all of them when Add is
     * pressed.
     */
    private fun showItemOptionDialog(menuItem: MenuItemModel) {
        val optionGroups = menuOptionGroups[menuItem.id]
        val itemToppings = menuToppings[menuItem.id]

        // An item with no groups and no toppings skips the dialog and adds one plain unit, which
        // addToCart may merge into an existing plain row.
        if ((optionGroups.isNullOrEmpty()) && (itemToppings.isNullOrEmpty())) {
            addToCart(menuItem, 1, emptyList(), emptyList())
            return
        }

        val dialogView = layoutInflater.inflate(R.layout.dialog_item_options, null)
        dialogView.findViewById<TextView>(R.id.itemNameText).text = menuItem.name
        // Formatted with grouping, no decimals and a yen sign, so 1200.0 becomes "1,200円", with
        // locale-dependent separators.
        dialogView.findViewById<TextView>(R.id.itemPriceText).text = String.format("%,.0f円", menuItem.price)

        val container = dialogView.findViewById<LinearLayout>(R.id.optionsContainer)
        val qtyText = dialogView.findViewById<TextView>(R.id.qtyText)
        val totalPrice = dialogView.findViewById<TextView>(R.id.totalPriceText)

        var quantity = 1
        val selectedOptions = mutableMapOf<String, MutableList<Map<String, Any?>>>()
        val selectedToppingsQty = mutableMapOf<String, Int>() // toppingId -> quantity

        // Quantity controls
        dialogView.findViewById<MaterialButton>(R.id.btnQtyMinus).setOnClickListener {
            // The quantity never drops below 1; the dialog has no way to add zero units.
            if (quantity > 1) { quantity--; updateTotal(qtyText, quantity, totalPrice, selectedOptions, itemToppings, menuItem, selectedToppingsQty) }
        }
        dialogView.findViewById<MaterialButton>(R.id.btnQtyPlus).setOnClickListener {
            quantity++; updateTotal(qtyText, quantity, totalPrice, selectedOptions, itemToppings, menuItem, selectedToppingsQty)
        }

        // Build option groups as radio/checkbox
        optionGroups?.forEach { group ->
            val groupName = group["name"] as? String ?: ""
            // A value of 1 renders radio buttons; any other value renders checkboxes capped at
            // that many checks.
            val maxSel = (group["maxSelection"] as? Number)?.toInt() ?: 1
            @Suppress("UNCHECKED_CAST")
            val options = (group["options"] as? List<*>)?.mapNotNull { it as? Map<String, Any?> } ?: emptyList()

            val title = TextView(this).apply {
                text = groupName + if (maxSel == 1) " (chọn 1)" else " (chọn tối đa $maxSel)"
                textSize = 14f
                setTextColor(0xFF333333.toInt())
                setPadding(0, 16, 0, 6)
                setTypeface(typeface, Typeface.BOLD)
            }
            container.addView(title)

            if (maxSel == 1) {
                val radioGroup = RadioGroup(this)
                options.forEach { opt ->
                    val optName = opt["name"] as? String ?: ""
                    // The price defaults to 0.0 and the status to true, the same defaults the
                    // loader writes, so an option missing these fields shows as free and
                    // available.
                    val optPrice = (opt["price"] as? Number)?.toDouble() ?: 0.0
                    val optStatus = opt["status"] as? Boolean ?: true
                    val isDisabled = !optStatus
                    // Only a positive price is shown, with a plus sign: a 200-yen "Large" option
                    // reads "Large (+200)".
                    val displayName = if (optPrice > 0) "$optName (+${"%,.0f".format(optPrice)})" else optName
                    val rb = RadioButton(this).apply {
                        // Unavailable options get a marker suffix and are disabled and dimmed, so
                        // they cannot be picked.
                        text = if (isDisabled) "$displayName [売切れ]" else displayName
                        textSize = 14f
                        // RadioGroup tracks the checked button by view id, and the listener below
                        // maps that id back to a child index, so each button needs its own id.
                        id = View.generateViewId()
                        isEnabled = !isDisabled
                        alpha = if (isDisabled) 0.6f else 1.0f
                    }
                    radioGroup.addView(rb)
                    // The first enabled radio is pre-checked: the option auto-selected below. The
                    // checked-change listener is attached afterwards, so this does not fill
                    // selectedOptions.
                    if (!isDisabled && radioGroup.checkedRadioButtonId == View.NO_ID) rb.isChecked = true
                }
                // Buttons are added one per option in list order, so the child index found here is
                // also the index into options. Picking a button replaces the group's selection
                // with that single option.
                radioGroup.setOnCheckedChangeListener { group, checkedId ->
                    val checkedIdx = (0 until group.childCount).first { group.getChildAt(it).id == checkedId }
                    selectedOptions[groupName] = mutableListOf(options[checkedIdx])
                    updateTotal(qtyText, quantity, totalPrice, selectedOptions, itemToppings, menuItem, selectedToppingsQty)
                }
                // Auto-select first non-disabled option
                if (options.isNotEmpty()) {
                    // Mirrors the pre-check above without firing the listener. For options [A
                    // unavailable, B, C], B is both checked and selected, so the initial total
                    // already includes B's price.
                    val firstAvailable = options.firstOrNull { it["status"] as? Boolean != false }
                    if (firstAvailable != null) selectedOptions[groupName] = mutableListOf(firstAvailable)
                }
                container.addView(radioGroup)
            } else {
                options.forEach { opt ->
                    val optName = opt["name"] as? String ?: ""
                    val optPrice = (opt["price"] as? Number)?.toDouble() ?: 0.0
                    val optStatus = opt["status"] as? Boolean ?: true
                    val isDisabled = !optStatus
                    val label = if (optPrice > 0) "$optName (+${"%,.0f".format(optPrice)})" else optName
                    val cb = CheckBox(this).apply {
                        text = if (isDisabled) "$label [売切れ]" else label
                        textSize = 14f
                        isEnabled = !isDisabled
                        alpha = if (isDisabled) 0.6f else 1.0f
                        setOnCheckedChangeListener { _, checked ->
                            val sel = selectedOptions.getOrPut(groupName) { mutableListOf() }
                            // Checking beyond maxSel immediately unchecks the box. That uncheck
                            // fires this listener again with checked false, and the name-based
                            // removal finds nothing to remove. With maxSel 2 and A and B checked,
                            // checking C leaves the selection at [A, B].
                            if (checked) {
                                if (sel.size < maxSel) sel.add(opt)
                                else { this.isChecked = false }
                            } else {
                                // Removal matches on the option's name, not on the map instance.
                                sel.removeIf { it["name"] == opt["name"] }
                            }
                            updateTotal(qtyText, quantity, totalPrice, selectedOptions, itemToppings, menuItem, selectedToppingsQty)
                        }
                    }
                    container.addView(cb)
                }
            }
        }

        // Build toppings section
        if (!itemToppings.isNullOrEmpty()) {
            // Toppings come after all option groups, with one row per topping: the name, a minus
            // button, the count and a plus button.
            val title = TextView(this).apply {
                text = "Topping"
                textSize = 14f
                setTextColor(0xFF333333.toInt())
                setPadding(0, 16, 0, 6)
                setTypeface(typeface, Typeface.BOLD)
            }
            container.addView(title)

            itemToppings.forEach { topping ->
                val tid = topping["id"] as? String ?: ""
                val tname = topping["name"] as? String ?: ""
                val tprice = (topping["price"] as? Number)?.toDouble() ?: 0.0
                // The quantity cap defaults to 99; the plus button stops at this value.
                val tmax = (topping["maxQuantity"] as? Number)?.toInt() ?: 99
                val tstatus = topping["status"] as? Boolean ?: true
                val isTopDisabled = !tstatus

                val row = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(0, 6, 0, 6)
                    alpha = if (isTopDisabled) 0.6f else 1.0f
                }
                val nameLabel = TextView(this).apply {
                    // Toppings show their price in parentheses without a plus sign, and
                    // unavailable ones get the same marker suffix.
                    text = if (tprice > 0) "$tname (${"%,.0f".format(tprice)})" else tname
                    if (isTopDisabled) text = "$text [売切れ]"
                    textSize = 14f
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                }
                val minusBtn = MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                    text = "-"
                    textSize = 12f
                    minWidth = 0; minimumWidth = 0
                    // LayoutParams take raw pixels, so these buttons measure 48 px regardless of
                    // screen density.
                    layoutParams = LinearLayout.LayoutParams(48, 48)
                    insetTop = 0; insetBottom = 0
                    setPadding(0, 0, 0, 0)
                }
                val qtyLabel = TextView(this).apply {
                    text = "0"
                    textSize = 14f
                    gravity = Gravity.CENTER
                    layoutParams = LinearLayout.LayoutParams(64, LinearLayout.LayoutParams.WRAP_CONTENT)
                }
                val plusBtn = MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                    text = "+"
                    textSize = 12f
                    minWidth = 0; minimumWidth = 0
                    layoutParams = LinearLayout.LayoutParams(48, 48)
                    insetTop = 0; insetBottom = 0
                    setPadding(0, 0, 0, 0)
                }
                // Disable topping buttons if disabled
                minusBtn.isEnabled = !isTopDisabled
                // Unavailable toppings have both buttons disabled, and the click handlers check
                // the flag again as well.
                plusBtn.isEnabled = !isTopDisabled
                minusBtn.setOnClickListener {
                    if (isTopDisabled) return@setOnClickListener
                    // A topping has no entry until it is first touched, and a missing entry counts
                    // as 0. The value stays between 0 and tmax because both handlers check their
                    // bound before changing it.
                    val cur = selectedToppingsQty[tid] ?: 0
                    if (cur > 0) { selectedToppingsQty[tid] = cur - 1; qtyLabel.text = "${cur - 1}"; updateTotal(qtyText, quantity, totalPrice, selectedOptions, itemToppings, menuItem, selectedToppingsQty) }
                }
                plusBtn.setOnClickListener {
                    if (isTopDisabled) return@setOnClickListener
                    val cur = selectedToppingsQty[tid] ?: 0
                    // The label and the map are updated together, so the count shown always
                    // matches what addToCartAction will read.
                    if (cur < tmax) { selectedToppingsQty[tid] = cur + 1; qtyLabel.text = "${cur + 1}"; updateTotal(qtyText, quantity, totalPrice, selectedOptions, itemToppings, menuItem, selectedToppingsQty) }
                }

                row.addView(nameLabel)
                row.addView(minusBtn)
                row.addView(qtyLabel)
                row.addView(plusBtn)
                container.addView(row)
            }
        }

        updateTotal(qtyText, quantity, totalPrice, selectedOptions, itemToppings, menuItem, selectedToppingsQty)

        // Runs only when Add is pressed. Options flatten into one SelectedOption per chosen
        // option, tagged with its group name. Toppings follow itemToppings order and keep only
        // those with a count above 0: toppings [Egg ×2, Cheese ×0] yield one SelectedTopping, Egg
        // with quantity 2.
        val addToCartAction = {
            // Convert selected options + toppings to models
            val selectedOptionModels = selectedOptions.flatMap { (groupName, opts) ->
                opts.map { opt ->
                    SelectedOption(
                        groupName = groupName,
                        optionName = opt["name"] as? String ?: "",
                        optionPrice = (opt["price"] as? Number)?.toDouble() ?: 0.0
                    )
                }
            }
            val selectedToppingModels = itemToppings?.mapNotNull { top ->
                val tid = top["id"] as? String ?: return@mapNotNull null
                // Toppings the user never touched have no entry and count as 0, so they are left
                // out of the cart row.
                val qty = selectedToppingsQty[tid] ?: 0
                if (qty > 0) SelectedTopping(
                    toppingId = tid,
                    name = top["name"] as? String ?: "",
                    price = (top["price"] as? Number)?.toDouble() ?: 0.0,
                    quantity = qty
                ) else null
            } ?: emptyList()
            addToCart(menuItem, quantity, selectedOptionModels, selectedToppingModels)
        }

        // On compact screens the picker is a bottom sheet that opens fully expanded and skips the
        // collapsed state, so one swipe down dismisses it.
        if (isCompact) {
            // Bottom sheet — slides up from bottom
            val sheet = BottomSheetDialog(this)
            sheet.setContentView(dialogView)
            // Expanded from the start so the Add button is visible without dragging.
            sheet.behavior.state = BottomSheetBehavior.STATE_EXPANDED
            sheet.behavior.skipCollapsed = true
            dialogView.findViewById<MaterialButton>(R.id.btnAddToCart).setOnClickListener {
                addToCartAction()
                sheet.dismiss()
            }
            sheet.show()
        } else {
            // Dialog — centered modal
            val dialog = AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(true)
                .create()
            // Sized once the dialog is showing, because its window exists only then. The size is
            // 55% of the screen width, at least 280 px, and 75% of the height, at least 400 px. A
            // 1920×1200 screen gives 1056×900.
            dialog.setOnShowListener {
                val dm = resources.displayMetrics
                dialog.window?.setLayout(
                    maxOf((dm.widthPixels * 0.55).toInt(), 280),
                    maxOf((dm.heightPixels * 0.75).toInt(), 400)
                )
            }
            dialogView.findViewById<MaterialButton>(R.id.btnAddToCart).setOnClickListener {
                addToCartAction()
                dialog.dismiss()
            }
            dialog.show()
        }
    }

    /**
     * Options are priced per unit and multiplied by the item quantity, while toppings are added
     * once at their own counts. For a 500 item with options 100 and 50, quantity 2 and a topping
     * of 80 ×3, the result is (500 + 150) × 2 + 240 = 1540. addToCart, incrementCart and
     * decrementCart use the same formula.
     */
    private fun calcTotal(
        selectedOptions: Map<String, List<Map<String, Any?>>>,
        toppings: List<Map<String, Any?>>?,
        menuItem: MenuItemModel,
        quantity: Int,
        selectedToppingsQty: Map<String, Int>
    ): Double {
        var optTotal = 0.0
        // All selected options count, whichever group they belong to.
        selectedOptions.values.flatten().forEach { optTotal += (it["price"] as? Number)?.toDouble() ?: 0.0 }
        var topTotal = 0.0
        toppings?.forEach { top ->
            val qty = selectedToppingsQty[top["id"] as String] ?: 0
            // A topping's price is multiplied only by its own count, never by the item quantity.
            topTotal += ((top["price"] as? Number)?.toDouble() ?: 0.0) * qty
        }
        return (menuItem.price + optTotal) * quantity + topTotal
    }

    /**
     * Called after every change in the dialog: quantity, options and topping counts. It rewrites
     * both the quantity label and the formatted total.
     */
    private fun updateTotal(
        qtyText: TextView,
        quantity: Int,
        totalPrice: TextView,
        selectedOptions: Map<String, List<Map<String, Any?>>>,
        toppings: List<Map<String, Any?>>?,
        menuItem: MenuItemModel,
        selectedToppingsQty: Map<String, Int>
    ) {
        qtyText.text = quantity.toString()
        totalPrice.text = String.format("%,.0f円", calcTotal(selectedOptions, toppings, menuItem, quantity, selectedToppingsQty))
    }

    /**
     * Switching the main category resets the sub selection. Sub chips are rebuilt sorted by their
     * order field, and the first one is checked and becomes the selection. With no subs the chip
     * row is hidden and selectedSubId stays null.
     */
    internal fun onMainCategorySelected(mainId: String) {
        selectedMainId = mainId
        selectedSubId = null
        // A main category without subs gives an empty list, which hides the sub row below.
        val subs = subByParent[mainId]?.sortedBy { it.order } ?: emptyList()

        subCategoryChips.removeAllViews()
        if (subs.isNotEmpty()) {
            subCategoryChips.visibility = View.VISIBLE
            subs.forEachIndexed { i, sub ->
                val chip = Chip(this).apply {
                    text = sub.name
                    isCheckable = true
                    isChecked = i == 0
                    textSize = 14f
                    chipMinHeight = 40f
                    chipStartPadding = 12f
                    chipEndPadding = 12f
                    shapeAppearanceModel = this.shapeAppearanceModel.toBuilder()
                        .setAllCornerSizes(20f)
                        .build()
                    setOnClickListener { onSubCategorySelected(sub.id) }
                }
                subCategoryChips.addView(chip)
            }
            // Keeps the selection in step with the chip checked above, so the filter uses the
            // first sub right away.
            selectedSubId = subs.first().id
        } else {
            subCategoryChips.visibility = View.GONE
        }

        applyCategoryFilter()
    }

    private fun onSubCategorySelected(subId: String) {
        selectedSubId = subId
        applyCategoryFilter()
    }

    /**
     * Filter by subCategoryId. If no sub is selected:
     * - match all subs of the selected main
     * - if no subs exist, fall back to the main id only
     * If nothing matches, show all menu items.
     */
    private fun applyCategoryFilter() {
        // The filter does nothing until a main category has been chosen, which can only happen
        // after categories load.
        val mainId = selectedMainId ?: return
        val subs = subByParent[mainId]
        // The match is always against subCategoryId, including the fallback to mainId below. For
        // the fallback to find anything, an item's subCategoryId must hold the main category's id.
        val idsToMatch: List<String?> = if (selectedSubId != null) {
            listOf(selectedSubId!!)
        } else if (!subs.isNullOrEmpty()) {
            subs.map { it.id }
        } else {
            listOf(mainId)
        }
        // The result is sorted by order, so the menu always shows in the stored order within the
        // chosen category.
        val filtered = allMenuItems.filter { it.subCategoryId in idsToMatch }.sortedBy { it.order }
        // When nothing matches, the whole menu is shown instead of an empty list. A category whose
        // items all moved elsewhere therefore shows every item.
        filteredMenuItems = if (filtered.isEmpty()) {
            allMenuItems.sortedBy { it.order }
        } else filtered
        menuAdapter.update(filteredMenuItems)
    }

    /**
     * Only plain items merge: tapping a plain item twice gives one row with quantity 2. Items with
     * options or toppings always get a new row with a random cartItemId, so two identical
     * configured items are two rows. Row totals use the calcTotal formula: a 500 item with one 100
     * option, quantity 1, and toppings 80 ×2 gives 600 + 160 = 760.
     */
    internal fun addToCart(item: MenuItemModel, qty: Int, options: List<SelectedOption>, toppings: List<SelectedTopping>) {
        if (options.isEmpty() && toppings.isEmpty()) {
            // Try to merge with an existing cart row for the same item without options
            val existing = cart.firstOrNull { it.id == item.id && it.selectedOptions.isEmpty() && it.selectedToppings.isEmpty() }
            // The merge target must also be plain, so a plain tap never joins a row that has
            // options.
            if (existing != null) {
                val idx = cart.indexOf(existing)
                val newQ = existing.quantity + qty
                // For a plain row the total is just price × quantity, for example 500 × 3 = 1500.
                cart[idx] = existing.copy(quantity = newQ, totalPrice = existing.price * newQ)
                cartAdapter.notifyDataSetChanged()
                updateCartTotal()
                return
            }
        }
        val topTotal = toppings.sumOf { it.price * it.quantity }
        // Options scale with quantity and toppings do not, matching calcTotal.
        val itemTotal = (item.price + options.sumOf { it.optionPrice }) * qty + topTotal
        cart.add(
            CartItemModel(
                cartItemId = UUID.randomUUID().toString(),
                id = item.id,
                name = item.name,
                kitchenName = item.kitchenName,
                price = item.price,
                quantity = qty,
                imageUrl = item.imageUrl,
                selectedOptions = options,
                selectedToppings = toppings,
                totalPrice = itemTotal
            )
        )
        cartAdapter.notifyDataSetChanged()
        updateCartTotal()
    }

    private fun incrementCart(item: CartItemModel) {
        // The row is found by equals on CartItemModel. If the row was replaced since the adapter
        // bound it, indexOf returns -1 and the tap does nothing.
        val idx = cart.indexOf(item)
        if (idx >= 0) {
            val newQ = item.quantity + 1
            val topTotal = item.selectedToppings.sumOf { it.price * it.quantity }
            // The total is recomputed from the row's stored price, options and toppings. Topping
            // counts stay fixed while the item quantity changes.
            cart[idx] = item.copy(quantity = newQ, totalPrice = (item.price + item.selectedOptions.sumOf { it.optionPrice }) * newQ + topTotal)
            cartAdapter.notifyDataSetChanged()
            updateCartTotal()
        }
    }

    private fun decrementCart(item: CartItemModel) {
        val idx = cart.indexOf(item)
        if (idx >= 0) {
            // Decrementing a row at quantity 1 removes it instead of leaving a zero-quantity row.
            if (item.quantity <= 1) { cart.removeAt(idx) }
            else {
                val newQ = item.quantity - 1
                val topTotal = item.selectedToppings.sumOf { it.price * it.quantity }
                cart[idx] = item.copy(quantity = newQ, totalPrice = (item.price + item.selectedOptions.sumOf { it.optionPrice }) * newQ + topTotal)
            }
            cartAdapter.notifyDataSetChanged()
            updateCartTotal()
        }
    }

    private fun updateCartTotal() {
        // The cart total is the sum of the row totals, shown without a currency sign: 760 and 1500
        // display as "2,260".
        val total = cart.sumOf { it.totalPrice }
        cartTotalText.text = String.format("%,.0f", total)
        // Submitting is only possible with a non-empty cart and no submission pending.
        submitOrderButton.isEnabled = cart.isNotEmpty() && !isSubmitting
        // Runs after every cart change and after a failed submit, which is how the inline submit
        // button gets re-enabled.
        updateCartFabBadge()
    }

    /** Update the cart FAB badge with the item count. */
    private fun updateCartFabBadge() {
        // Does nothing on the tablet layout. The count is the sum of quantities, not rows, so two
        // rows of 2 show "4", and an empty cart hides the badge.
        if (cartFab == null) return
        val count = cart.sumOf { it.quantity }
        cartBadgeView?.text = if (count > 0) "$count" else ""
        cartBadgeView?.visibility = if (count > 0) View.VISIBLE else View.GONE
        // Bounce animation on FAB when items change
        if (count > 0) {
            // Any change that leaves items in the cart bounces the button, decrements included.
            animateCartBounce()
        }
    }

    /**
     * The button scales to 1.2 over 120 ms and back over another 120 ms. withEndAction chains the
     * second step after the first.
     */
    private fun animateCartBounce() {
        val fab = cartFab ?: return
        fab.animate().scaleX(1.2f).scaleY(1.2f).setDuration(120).withEndAction {
            fab.animate().scaleX(1.0f).scaleY(1.0f).setDuration(120).start()
        }.start()
    }

    /** Set up compact mode: hide cart panel, show FAB + bottom sheet. */
    private fun setupCompactCartMode() {
        // In compact mode the cart panel is hidden and the menu panel widened. The floating cart
        // button and its badge are added over the activity content, and the cart is shown in a
        // bottom sheet on demand.
        val orderBody = findViewById<LinearLayout>(R.id.orderBody)
        val menuPanel = findViewById<View>(R.id.menuPanel)
        val cartPanel = findViewById<View>(R.id.cartPanel)

        // Hide cart panel
        cartPanel.visibility = View.GONE

        // Make menu panel fill width
        (menuPanel.layoutParams as LinearLayout.LayoutParams).apply {
            // Widening alone is not enough in a weighted row; weight 1 makes the menu take all the
            // space the hidden cart panel left.
            width = LinearLayout.LayoutParams.MATCH_PARENT
            weight = 1f
        }

        // Add floating cart FAB in bottom-end corner
        val root = findViewById<ViewGroup>(android.R.id.content)
        // Sizes here are given in dp and converted with density: a 72 dp container at density 2.0
        // is 144 px.
        val density = resources.displayMetrics.density

        // FAB container
        val fabContainer = FrameLayout(this).apply {
            // The container is larger than the button so the badge can sit on its top-end corner;
            // it is pinned bottom-end with 12 dp margins.
            layoutParams = FrameLayout.LayoutParams(
                (72 * density).toInt(),
                (72 * density).toInt()
            ).apply {
                gravity = Gravity.BOTTOM or Gravity.END
                setMargins((12 * density).toInt(), (12 * density).toInt(), (12 * density).toInt(), (12 * density).toInt())
            }
        }

        // FAB button
        val fab = FloatingActionButton(this).apply {
            // A white cart icon on an orange background, centred in the container.
            setImageResource(R.drawable.ic_cart)
            imageTintList = ColorStateList.valueOf(Color.WHITE)
            backgroundTintList = ColorStateList.valueOf(Color.parseColor("#D4520A"))
            size = FloatingActionButton.SIZE_NORMAL
            elevation = 8f * density
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
            }
            setOnClickListener { showCartBottomSheet() }
        }

        // Badge
        val badge = TextView(this).apply {
            // A 22 dp round badge at the top-end corner, hidden until updateCartFabBadge shows a
            // count. Its elevation of 12 dp is above the button's 8 dp; on its own the later child
            // order would not beat the button's elevation.
            setBackgroundResource(R.drawable.bg_cart_badge)
            setTextColor(Color.WHITE)
            textSize = 11f
            setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.CENTER
            layoutParams = FrameLayout.LayoutParams(
                (22 * density).toInt(),
                (22 * density).toInt()
            ).apply {
                gravity = Gravity.TOP or Gravity.END
                topMargin = (2 * density).toInt()
                marginEnd = (2 * density).toInt()
            }
            visibility = View.GONE
            elevation = 12f * density
        }

        // cartBadgeView is set before cartFab, but updateCartFabBadge checks only cartFab, so the
        // badge is reachable as soon as the button is registered.
        cartBadgeView = badge
        fabContainer.addView(fab)
        fabContainer.addView(badge)
        // Ensure badge renders on top of the FAB
        badge.bringToFront()
        // Clip children off so the FAB/badge elevation isn't cut by parent bounds
        fabContainer.clipChildren = false
        fabContainer.clipToPadding = false
        // Added to the content root rather than the layout, so the button floats over the menu
        // list.
        root.addView(fabContainer)
        // From here on updateCartFabBadge reaches the button and the badge.
        cartFab = fab
    }

    /** Show bottom sheet with full cart contents. */
    private fun showCartBottomSheet() {
        // A fresh sheet is built on every open. Its adapter wraps the same cart list, and its
        // callbacks go through incrementCart and decrementCart, which update the inline adapter,
        // the main total and the badge, then refresh the sheet's own total and list.
        val sheet = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.bottom_sheet_cart, null)
        sheet.setContentView(view)
        sheet.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        sheet.behavior.skipCollapsed = true
        // The sheet grows with its content up to 90% of the screen height, then scrolls inside.
        sheet.behavior.maxHeight = (resources.displayMetrics.heightPixels * 0.9).toInt()

        val sheetCartRecycler = view.findViewById<RecyclerView>(R.id.sheetCartRecycler)
        val sheetCartTotal = view.findViewById<TextView>(R.id.sheetCartTotal)
        val sheetSubmitButton = view.findViewById<MaterialButton>(R.id.sheetSubmitButton)

        val sheetAdapter = InlineCartAdapter(
            cart,
            onIncrement = { item ->
                incrementCart(item)
                sheetCartTotal.text = String.format("%,.0f", cart.sumOf { it.totalPrice })
                sheetCartRecycler.adapter?.notifyDataSetChanged()
            },
            onDecrement = { item ->
                decrementCart(item)
                sheetCartTotal.text = String.format("%,.0f", cart.sumOf { it.totalPrice })
                sheetCartRecycler.adapter?.notifyDataSetChanged()
            }
        )
        sheetCartRecycler.layoutManager = LinearLayoutManager(this)
        sheetCartRecycler.adapter = sheetAdapter

        // Initial setup
        val total = cart.sumOf { it.totalPrice }
        sheetCartTotal.text = String.format("%,.0f", total)
        // Uses the same rule as updateCartTotal at the moment the sheet opens.
        sheetSubmitButton.isEnabled = cart.isNotEmpty() && !isSubmitting

        sheetSubmitButton.setOnClickListener {
            // The sheet closes before submitOrder runs, so its guards show their toasts over the
            // order screen.
            sheet.dismiss()
            submitOrder()
        }

        sheet.show()
    }

    /**
     * The guards run in order: shift open, cart not empty, restaurant selected, no submission
     * pending. Only after all of them pass is isSubmitting set and the button disabled. On success
     * the activity finishes, so only the failure paths clear the flag.
     */
    private fun submitOrder() {
        if (!isShiftOpen) {
            Toast.makeText(this, getString(R.string.shift_closed), Toast.LENGTH_SHORT).show()
            return
        }
        // An empty cart can still reach here through the compact sheet's button, so this toast is
        // a real guard and not only a fallback.
        if (cart.isEmpty()) { Toast.makeText(this, "Giỏ trống", Toast.LENGTH_SHORT).show(); return }

        // Without a selected restaurant the submit returns silently.
        val restaurantId = prefs.selectedRestaurantId ?: return
        // A second tap while the write is pending would write the order twice.
        if (isSubmitting) return
        // Set before any coroutine starts, so a second tap in the same frame already sees it.
        isSubmitting = true
        submitOrderButton.isEnabled = false
        // One round id for every item in this submission, for example "r-<millis>-4821". Each
        // item's uid adds a random UUID to it, so two identical items in one round are still
        // distinct maps, which arrayUnion needs in order to store both.
        val roundId = "r-${System.currentTimeMillis()}-${(0..999999).random()}"
        // A client-side timestamp shared by every item of the round as orderedAt. In the payload
        // built next, customPrice is the unit price with options but without toppings: 500 + 100
        // gives 600.
        val now = Timestamp.now()

        // Build order items payload
        val orderItems = cart.map { item ->
            hashMapOf<String, Any?>(
                "id" to item.id,
                "name" to item.name,
                "kitchenName" to item.kitchenName,
                "price" to item.price,
                "quantity" to item.quantity,
                "imageUrl" to item.imageUrl,
                "selectedOptions" to item.selectedOptions.map { opt ->
                    hashMapOf("groupName" to opt.groupName, "optionName" to opt.optionName, "optionPrice" to opt.optionPrice)
                },
                "selectedToppings" to item.selectedToppings.map { top ->
                    hashMapOf("toppingId" to top.toppingId, "name" to top.name, "price" to top.price, "quantity" to top.quantity)
                },
                "totalPrice" to item.totalPrice,
                "customPrice" to (item.price + item.selectedOptions.sumOf { it.optionPrice }),
                "uid" to "$roundId-" + UUID.randomUUID().toString(),
                "roundId" to roundId,
                "orderedAt" to now
            )
        }

        // A non-blank existing order id means this is a later round for an open order; otherwise a
        // new order document is created.
        val appendId = existingOrderId
        if (!appendId.isNullOrBlank()) {
            appendToExistingOrder(restaurantId, appendId, orderItems)
        } else {
            createNewOrder(restaurantId, orderItems)
        }
    }

    /**
     * The totals are taken from the cart before the coroutine starts. The update adds the round's
     * items with arrayUnion and raises subtotal, total and totalItems through server-side
     * increments. Two devices appending at once therefore both add to the totals instead of
     * overwriting each other.
     */
    private fun appendToExistingOrder(restaurantId: String, orderId: String, newItems: List<HashMap<String, Any?>>) {
        val newSubtotal = cart.sumOf { it.totalPrice }
        val newTotalItems = cart.sumOf { it.quantity }

        // The update and the read are awaited in order, so the print only uses the order after the
        // append has been accepted.
        activityScope.launch {
            try {
                val ref = db.collection(FirestorePaths.ordersPath(restaurantId)).document(orderId)
                withContext(Dispatchers.IO) {
                    // The four field changes go into a single update call, so they are applied
                    // together or not at all.
                    ref.update(
                        "items", FieldValue.arrayUnion(*newItems.toTypedArray()),
                        "subtotal", FieldValue.increment(newSubtotal),
                        "total", FieldValue.increment(newSubtotal),
                        "totalItems", FieldValue.increment(newTotalItems.toDouble())
                    ).await()
                }

                // Fetch orderCode + tableName for print
                val doc = ref.get().await()
                // If the order has no orderCode, the last 6 characters of its id are used; the
                // table name falls back to this screen's name.
                val orderCode = doc.getString("orderCode") ?: orderId.takeLast(6)
                val tblName = doc.getString("tableName") ?: tableName
                // Only this round's cart goes to the kitchen, not the whole order.
                PrintHelper.enqueueKitchenPrint(this@OrderActivity, restaurantId, orderCode, tblName, cart)

                // Navigate to Payment
                startActivity(Intent(this@OrderActivity, PaymentActivity::class.java)
                    .putExtra(EXTRA_ORDER_ID, orderId))
                // isSubmitting is left set, so nothing can submit again while the activity closes.
                finish()
            } catch (e: Exception) {
                // The cart is left untouched on failure. Clearing the flag and calling
                // updateCartTotal re-enables the inline submit button so the same round can be
                // retried.
                isSubmitting = false
                updateCartTotal()
                Toast.makeText(this@OrderActivity, "Lỗi: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Creates the order in one of three ways. A staff takeout during an open shift gets the next
     * takeout number; a takeout with no open shift gets a fixed table name; a dine-in order is
     * written together with its table. A kitchen print is queued for the whole cart in each case,
     * and the screen then moves to payment with the new id.
     */
    private fun createNewOrder(restaurantId: String, orderItems: List<HashMap<String, Any?>>) {
        val subtotal = cart.sumOf { it.totalPrice }
        // Always six digits: random values 0..899999 plus 100000 give 100000..999999, so 5 becomes
        // "100005".
        val orderCode = ((0..899999).random() + 100000).toString()
        val totalItems = cart.sumOf { it.quantity }

        activityScope.launch {
            try {
                // document() creates the id on the client, so ref.id is known for navigation
                // without reading anything back.
                val ref = db.collection(FirestorePaths.ordersPath(restaurantId)).document()

                // The branch depends on the table id, not the isTakeout extra.
                if (tableId == "takeout") {
                    // Takeout (staff): increment shift takeoutCounter, tableName = "#NNNN"
                    var takeoutCounter: Long? = null
                    // openShiftQuery receives the shifts collection path; only its first result is
                    // used below.
                    val shiftsPath = FirestorePaths.shiftsPath(restaurantId)
                    // An open shift is one whose status is "open", as ShiftActivity writes it.
                    val shiftSnap = withContext(Dispatchers.IO) { openShiftQuery(this@OrderActivity, shiftsPath) }
                    // With an open shift, the order takes that shift's next takeout number.
                    if (!shiftSnap.isEmpty) {
                        val shiftDoc = shiftSnap.documents[0]
                        // The counter is read from the shift and incremented on the client: a
                        // stored 41 gives 42, and a missing field gives 1.
                        takeoutCounter = (shiftDoc.getLong("takeoutCounter") ?: 0L) + 1
                        // Padded to at least four digits: 42 becomes "#0042", while 12345 stays
                        // "#12345" because padStart never truncates.
                        val takeoutTableName = "#${takeoutCounter.toString().padStart(4, '0')}"
                        val orderData = hashMapOf(
                            "orderCode" to orderCode,
                            "items" to orderItems,
                            "subtotal" to subtotal,
                            "total" to subtotal,
                            "totalItems" to totalItems,
                            "customerCount" to customerCount,
                            "status" to "pending",
                            "createdAt" to FieldValue.serverTimestamp(),
                            "type" to "takeout",
                            "tableId" to "takeout",
                            "tableName" to takeoutTableName,
                            "isTakeout" to true,
                            "takeoutSource" to "staff"
                        )
                        // The new counter is also stored on the order itself.
                        takeoutCounter?.let { orderData["takeoutCounter"] = it }
                        withContext(Dispatchers.IO) {
                            // The batch commits the new order and the shift's counter together, so
                            // the order and the takeout number are written together or not at all.
                            db.runBatch { b ->
                                b.set(ref, orderData)
                                b.update(shiftDoc.reference, "takeoutCounter", takeoutCounter)
                            }.await()
                        }
                        val tblName = orderData["tableName"] as? String ?: ""
                        // The print receives the takeout number and the staff source, matching the
                        // fields written on the order.
                        PrintHelper.enqueueKitchenPrint(this@OrderActivity, restaurantId, orderCode, tblName, cart,
                            isTakeout = true, takeoutCounter = takeoutCounter.toInt(), takeoutSource = "staff")
                    } else {
                        // No open shift — plain takeout order
                        val orderData = hashMapOf(
                            "orderCode" to orderCode,
                            "items" to orderItems,
                            "subtotal" to subtotal,
                            "total" to subtotal,
                            "totalItems" to totalItems,
                            "customerCount" to customerCount,
                            "status" to "pending",
                            "createdAt" to FieldValue.serverTimestamp(),
                            "type" to "takeout",
                            "tableId" to "takeout",
                            "tableName" to "Mang đi",
                            "isTakeout" to true,
                            "takeoutSource" to "staff"
                        )
                        // Without an open shift there is no number and no counter update; the
                        // order is written alone.
                        withContext(Dispatchers.IO) { ref.set(orderData).await() }
                        PrintHelper.enqueueKitchenPrint(this@OrderActivity, restaurantId, orderCode, "Mang đi", cart, isTakeout = true)
                    }
                } else {
                    // Create the order and link it to the table
                    val tableRef = db.collection(FirestorePaths.tablesPath(restaurantId)).document(tableId)
                    // Dine-in orders carry the table id and name from the intent extras.
                    val orderData = hashMapOf(
                        "orderCode" to orderCode,
                        "items" to orderItems,
                        "subtotal" to subtotal,
                        "total" to subtotal,
                        "totalItems" to totalItems,
                        "customerCount" to customerCount,
                        "status" to "pending",
                        "createdAt" to FieldValue.serverTimestamp(),
                        "type" to "dine-in",
                        "tableId" to tableId,
                        "tableName" to tableName
                    )
                    // The table is marked occupied and linked through orderId in the same
                    // transaction; a missing table document fails it, so no order is created.
                    withContext(Dispatchers.IO) { setOrderAndOccupyTable(ref, orderData, tableRef) }
                    // Queued only after the order and table write returns, so a failed write never
                    // prints.
                    PrintHelper.enqueueKitchenPrint(this@OrderActivity, restaurantId, orderCode, tableName, cart)
                }

                // Navigate to Payment
                startActivity(Intent(this@OrderActivity, PaymentActivity::class.java)
                    .putExtra(EXTRA_ORDER_ID, ref.id))
                // After a successful create the activity finishes; isSubmitting stays set until
                // then.
                finish()
            } catch (e: Exception) {
                // Same recovery as for appends: the flag is cleared and the button re-enabled with
                // the cart intact.
                isSubmitting = false
                updateCartTotal()
                Toast.makeText(this@OrderActivity, "Lỗi: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /** Check if time billing should show for this table. */
    private fun checkTimeBillingEligibility(restaurantId: String) {
        // Takeout orders and screens without a real table id never check eligibility, so the time
        // billing button keeps whatever visibility the layout gives it.
        if (isTakeout || tableId.isBlank() || tableId == "takeout") return
        val btnStartTimeBilling = findViewById<MaterialButton>(R.id.btnStartTimeBilling)
        val subBar = findViewById<View>(R.id.orderSubBar)
        // Reads the table document once and hands it to TimeBillingEligibilityCheck together with
        // the button and the sub bar. There is no failure listener.
        db.collection(FirestorePaths.tablesPath(restaurantId)).document(tableId).get()
            .addOnSuccessListener { doc ->
                TimeBillingEligibilityCheck(btnStartTimeBilling, subBar, this, restaurantId)(doc)
            }
    }

    /** Start time billing on the existing order after confirmation. */
    private fun startTimeBilling() {
        // Both a restaurant and an existing order are required, because the start time is written
        // onto the order document.
        val restaurantId = prefs.selectedRestaurantId ?: return
        val oid = existingOrderId
        if (oid.isNullOrBlank()) {
            Toast.makeText(this, "Cần tạo đơn trước khi bắt đầu tính giờ", Toast.LENGTH_SHORT).show()
            return
        }

        // Nothing is written until the user confirms; cancelling the dialog leaves the order
        // unchanged.
        AlertDialog.Builder(this)
            .setTitle("Xác nhận tính giờ")
            .setMessage("Bạn có chắc muốn bắt đầu tính giờ cho bàn này?")
            .setPositiveButton("Bắt đầu") { _, _ ->
                executeStartTimeBilling(restaurantId, oid)
            }
            .setNegativeButton("Hủy", null)
            .show()
    }

    /**
     * Writes a client Timestamp into tableTimeStartedAt on the order, and
     * TimeBillingStartedListener handles success.
     */
    private fun executeStartTimeBilling(restaurantId: String, orderId: String) {
        val btnStartTimeBilling = findViewById<MaterialButton>(R.id.btnStartTimeBilling)
        // Disabled while the write is pending; hidden on success, re-enabled on failure.
        btnStartTimeBilling.isEnabled = false
        val now = Timestamp.now()
        val orderRef = db.collection(FirestorePaths.ordersPath(restaurantId))
            .document(orderId)

        // Only the tableTimeStartedAt field is changed; the rest of the order is left as it is.
        orderRef.update("tableTimeStartedAt", now).addOnSuccessListener(TimeBillingStartedListener(btnStartTimeBilling, this))
            .addOnFailureListener { e ->
                btnStartTimeBilling.isEnabled = true
                Toast.makeText(this, "Lỗi: ${e.message}", Toast.LENGTH_SHORT).show()
            }
    }

    /**
     * Removing the shift listener stops further isShiftOpen updates. Cancelling the scope stops
     * every pending load and submit coroutine at its next suspension point, before it reaches
     * later UI steps.
     */
    override fun onDestroy() {
        shiftListener?.remove()
        activityScope.cancel()
        super.onDestroy()
    }

    /**
     * The system back press is ignored. The screen is left through the header back button, the
     * payment tab or a successful submit.
     */
    @Deprecated("Back button disabled")
    override fun onBackPressed() { }
}
