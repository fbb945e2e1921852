/*
 * Shows and edits one restaurant's menu, with Firestore as the source. Snapshot listeners on the
 * categories and menu collections fill the in-memory lists. The chip groups set selectedMainId and
 * selectedSubId, and applyFilter turns those two into the rows handed to ProductAdapter. Row
 * actions either write to Firestore directly (status) or open dialogs (edit, delete), and the new
 * data comes back through the same listeners. The edit dialog shares its item, image view and
 * image URL with the image-picker callback through the currentEdit fields, which
 * showEditItemDialog sets and the dialog's dismiss listener clears.
 */
package com.alrorix.android2.product

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import coil.load

import com.alrorix.android2.R
import com.alrorix.android2.data.CategoryModel
import com.alrorix.android2.data.FirestorePaths
import com.alrorix.android2.data.MenuItemModel
import com.alrorix.android2.data.PrefsRepository
import com.alrorix.android2.order.TableListActivity
import com.alrorix.android2.printer.PrinterMainActivity
import com.alrorix.android2.shift.ShiftActivity
import com.alrorix.android2.util.ScreenHelper
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Quản trị Products / Menu: danh mục, món ăn, bật/tắt trạng thái, sửa nhanh.
 */
class ProductActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any listener or coroutine uses it; internal so code outside the
     * class in this module can reach Firestore through the activity.
     */
    internal lateinit var db: FirebaseFirestore
    private lateinit var prefs: PrefsRepository

    private lateinit var mainCategoryChips: ChipGroup
    private lateinit var subCategoryChips: ChipGroup
    private lateinit var productRecycler: RecyclerView
    private lateinit var adapter: ProductAdapter

    /**
     * Kept so that swipe-to-refresh and onDestroy can detach the listeners; re-registering without
     * removing them would leave two listeners feeding the same lists.
     */
    private var categoriesListener: ListenerRegistration? = null
    private var menuListener: ListenerRegistration? = null
    /**
     * The coroutine that parses the latest menu snapshot; held so the next snapshot can cancel it.
     */
    private var menuParseJob: Job? = null

    /**
     * Rebuilt whole on every categories snapshot: all categories, the roots, and the children
     * keyed by parent id, each group sorted by order.
     */
    private var allCategories: List<CategoryModel> = emptyList()
    private var rootCategories: List<CategoryModel> = emptyList()
    private var subByParent: Map<String, List<CategoryModel>> = emptyMap()
    /**
     * Every parsed menu item, unfiltered; applyFilter derives filteredMenuItems from it on each
     * selection or data change.
     */
    internal var allMenuItems: List<MenuItemModel> = emptyList()
    private var filteredMenuItems: List<MenuItemModel> = emptyList()
    /**
     * A null selectedSubId means show every subcategory of the selected main category; a null
     * selectedMainId means show nothing.
     */
    private var selectedMainId: String? = null
    private var selectedSubId: String? = null
    private var restaurantLogoUrl: String? = null
    /**
     * SupervisorJob keeps one failing launch from cancelling the others, and the Main dispatcher
     * lets every launched block touch views and fields without switching threads.
     */
    private val activityScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product)
        prefs = PrefsRepository(this)
        db = FirebaseFirestore.getInstance()

        mainCategoryChips = findViewById(R.id.mainCategoryChips)
        subCategoryChips = findViewById(R.id.subCategoryChips)
        productRecycler = findViewById(R.id.productRecycler)

        val restaurantId = prefs.selectedRestaurantId
        // A missing restaurant ends the screen before the adapter and listeners exist. onDestroy
        // then only calls remove on null listeners, so no uninitialized lateinit field is read.
        if (restaurantId.isNullOrBlank()) {
            Toast.makeText(this, "Chưa chọn nhà hàng", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        setupHeader()
        // The launched body is dispatched to the main looper rather than run inline, so it resumes
        // after onCreate returns and adapter, assigned below, is already set when setLogoUrl is
        // called.
        loadRestaurantLogo(restaurantId)

        val isCompact = ScreenHelper.isCompact(this)
        val layoutRes = if (isCompact) R.layout.item_product_list else R.layout.item_product_card
        // The adapter starts with a null logo because the fetch above has not finished; setLogoUrl
        // supplies it later.
        adapter = ProductAdapter(
            items = mutableListOf(),
            logoUrl = restaurantLogoUrl,
            layoutRes = layoutRes,
            onStatusChange = { item, newStatus -> updateItemStatus(restaurantId, item.id, newStatus) },
            onEdit = { item -> showEditItemDialog(restaurantId, item) },
            onDelete = { item -> showDeleteConfirm(restaurantId, item) }
        )
        if (isCompact) {
            productRecycler.layoutManager = LinearLayoutManager(this)
        } else {
            // Responsive grid: số cột theo chiều rộng màn hình, giới hạn 4–5 cột
            val w = resources.displayMetrics.widthPixels
            val density = resources.displayMetrics.density
            val minItemWidthDp = 140f
            // Example: 1080 px at density 2.0 gives 1080 / 280 = 3.86, truncated to 3 and raised
            // to 4; 2560 px at density 2.0 gives 9, capped at 5. The result is therefore only ever
            // 4 or 5.
            val spanCount = (w / (minItemWidthDp * density)).toInt().coerceIn(4, 5)
            productRecycler.layoutManager = GridLayoutManager(this, spanCount)
        }
        // Không fixed size, cache view holder
        productRecycler.setHasFixedSize(false)
        // Up to 20 off-screen item views are kept bound before they go to the recycler pool.
        productRecycler.setItemViewCacheSize(20)
        productRecycler.adapter = adapter

        // An empty checkedIds (the chip was unchecked) returns early, so the previous selection
        // and list stay as they were.
        mainCategoryChips.setOnCheckedStateChangeListener { _, checkedIds ->
            val id = checkedIds.firstOrNull() ?: return@setOnCheckedStateChangeListener
            val chip = mainCategoryChips.findViewById<Chip>(id) ?: return@setOnCheckedStateChangeListener
            val mainId = chip.tag as? String ?: return@setOnCheckedStateChangeListener
            onMainCategorySelected(mainId)
        }

        // Restarts both listeners, so each sends a fresh first snapshot. The spinner is hidden at
        // once, without waiting for those snapshots.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            categoriesListener?.remove()
            menuListener?.remove()
            listenCategories(restaurantId)
            listenMenu(restaurantId)
            findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
        }

        listenCategories(restaurantId)
        listenMenu(restaurantId)
    }

    private fun setupHeader() {
        val h = findViewById<View>(R.id.unifiedHeader)
        ScreenHelper.adaptHeaderIcons(h, ScreenHelper.isCompact(this))
        // The back button returns to the table list with CLEAR_TOP, so an existing instance of
        // that screen in the task is brought back with the screens above it removed, and this one
        // finishes.
        h.findViewById<View>(R.id.headerBackButton).visibility = View.VISIBLE
        h.findViewById<View>(R.id.headerBackButton).setOnClickListener {
            startActivity(
                Intent(this, TableListActivity::class.java).setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
            )
            finish()
        }
        h.findViewById<TextView>(R.id.headerTitle).text = getString(R.string.products)
        h.findViewById<TextView>(R.id.headerTitle).visibility = View.VISIBLE
        // The tab container and settings button are looked up with ?. because they may be missing
        // from the header layout in use.
        h.findViewById<View>(R.id.tabContainer)?.visibility = View.GONE
        h.findViewById<MaterialButton>(R.id.btnShift).setOnClickListener {
            startActivity(Intent(this, ShiftActivity::class.java))
        }
        h.findViewById<MaterialButton>(R.id.btnProducts).setOnClickListener { /* đang ở Products */ }
        h.findViewById<MaterialButton>(R.id.btnSettings)?.setOnClickListener {
            openPrinterSettings()
        }
    }

    /** Cài đặt: mở màn hình cấu hình máy in. */
    private fun openPrinterSettings() {
        startActivity(Intent(this, PrinterMainActivity::class.java))
    }

    private fun loadRestaurantLogo(restaurantId: String) {
        activityScope.launch {
            try {
                val doc = db.document(FirestorePaths.restaurantPath(restaurantId)).get().await()
                // A missing field gives null, which the adapter receives like a failed fetch; any
                // exception is swallowed and the logo stays unset.
                restaurantLogoUrl = doc.getString("logoUrl")
                adapter.setLogoUrl(restaurantLogoUrl)
            } catch (_: Exception) { }
        }
    }

    private fun listenCategories(restaurantId: String) {
        categoriesListener = db.collection(FirestorePaths.categoriesPath(restaurantId))
            .orderBy("order")
            .addSnapshotListener { snapshot, e ->
                if (e != null) return@addSnapshotListener
                // Documents without a name are dropped; a missing order counts as 0 and a missing
                // status as true.
                val list = snapshot?.documents?.mapNotNull { d ->
                    CategoryModel(
                        id = d.id,
                        name = d.getString("name") ?: return@mapNotNull null,
                        parentId = d.getString("parentId"),
                        order = d.getLong("order") ?: 0L,
                        status = d.getBoolean("status") ?: true
                    )
                } ?: emptyList()
                allCategories = list
                // Roots are categories whose parentId is null or blank.
                rootCategories = list.filter { it.parentId.isNullOrBlank() }.sortedBy { it.order }
                subByParent = list.filter { it.parentId != null }.groupBy { it.parentId!! }
                    .mapValues { it.value.sortedBy { c -> c.order } }
                // Only the first non-empty snapshot picks a default main category. Later snapshots
                // keep the current selection so that live updates do not reset the user's choice.
                if (selectedMainId == null && rootCategories.isNotEmpty()) {
                    selectedMainId = rootCategories.first().id
                    selectedSubId = null
                }
                bindMainChips()
                bindSubChips()
                // bindSubChips has just rebuilt the sub chips and set their visibility, so the
                // listener is attached only when there is something to click.
                if (subCategoryChips.visibility == View.VISIBLE) {
                    subCategoryChips.setOnCheckedStateChangeListener { _, checkedIds ->
                        val id = checkedIds.firstOrNull() ?: return@setOnCheckedStateChangeListener
                        val chip = subCategoryChips.findViewById<Chip>(id) ?: return@setOnCheckedStateChangeListener
                        val subId = chip.tag as? String
                        // A chip with an empty tag clears selectedSubId, which applyFilter reads
                        // as all subcategories of the main category.
                        selectedSubId = subId?.takeIf { it.isNotEmpty() }
                        applyFilter()
                    }
                }
                applyFilter()
            }
    }

    private fun bindMainChips() {
        mainCategoryChips.removeAllViews()
        rootCategories.forEach { cat ->
            val chip = Chip(this).apply {
                text = cat.name
                isCheckable = true
                isChecked = cat.id == selectedMainId
                tag = cat.id
                setChipMinHeightResource(R.dimen.touch_target)
            }
            mainCategoryChips.addView(chip)
        }
        // Lần đầu không có danh mục nào được chọn → mặc định chọn chip đầu tiên
        if (mainCategoryChips.childCount > 0 && selectedMainId == null && rootCategories.isNotEmpty()) {
            selectedMainId = rootCategories.first().id
            (mainCategoryChips.getChildAt(0) as? Chip)?.isChecked = true
        }
    }

    /**
     * Switching main category always resets the subcategory, then preselects the first child when
     * there is one. After a switch the list shows that first child, not all children.
     */
    private fun onMainCategorySelected(mainId: String) {
        selectedMainId = mainId
        selectedSubId = null
        val subs = (subByParent[mainId] ?: emptyList()).sortedBy { it.order }
        subCategoryChips.removeAllViews()
        if (subs.isEmpty()) {
            subCategoryChips.visibility = View.GONE
        } else {
            subCategoryChips.visibility = View.VISIBLE
            subs.forEachIndexed { idx, cat ->
                val chip = Chip(this).apply {
                    text = cat.name
                    isCheckable = true
                    isChecked = idx == 0
                    tag = cat.id
                    setChipMinHeightResource(R.dimen.touch_target)
                }
                subCategoryChips.addView(chip)
            }
            // Matches the chip checked at index 0 above, so the filter and the visible check
            // agree.
            selectedSubId = subs.first().id
            subCategoryChips.setOnCheckedStateChangeListener { _, checkedIds ->
                val id = checkedIds.firstOrNull() ?: return@setOnCheckedStateChangeListener
                val chip = subCategoryChips.findViewById<Chip>(id) ?: return@setOnCheckedStateChangeListener
                val subId = chip.tag as? String
                selectedSubId = subId?.takeIf { it.isNotEmpty() }
                applyFilter()
            }
        }
        applyFilter()
    }

    /**
     * Unlike onMainCategorySelected, keeps an existing selectedSubId across snapshots and falls
     * back to the first child only when none is set.
     */
    private fun bindSubChips() {
        val mainId = selectedMainId ?: return
        val subs = (subByParent[mainId] ?: emptyList()).sortedBy { it.order }
        subCategoryChips.removeAllViews()
        if (subs.isEmpty()) {
            subCategoryChips.visibility = View.GONE
        } else {
            subCategoryChips.visibility = View.VISIBLE
            subs.forEachIndexed { idx, cat ->
                val chip = Chip(this).apply {
                    text = cat.name
                    isCheckable = true
                    // When selectedSubId names no current child, no chip is checked and
                    // selectedSubId keeps its value.
                    isChecked = if (selectedSubId != null) cat.id == selectedSubId else idx == 0
                    tag = cat.id
                    setChipMinHeightResource(R.dimen.touch_target)
                }
                subCategoryChips.addView(chip)
            }
            if (selectedSubId == null && subs.isNotEmpty()) selectedSubId = subs.first().id
        }
    }

    private fun listenMenu(restaurantId: String) {
        menuListener = db.collection(FirestorePaths.menuPath(restaurantId))
            .orderBy("order")
            .addSnapshotListener { snapshot, e ->
                if (e != null) return@addSnapshotListener
                val docs = snapshot?.documents ?: emptyList()
                // Parse trên background thread để tránh ANR khi nhiều docs. A newer snapshot cancels
                // the parse of the older one, so an older list never lands after a newer one.
                menuParseJob?.cancel()
                // The snapshot's document list is captured here and handed with the activity to
                // the block run in the coroutine.
                menuParseJob = activityScope.launch { with(ProductActivityListenMenuBlock(docs, this@ProductActivity)) { invoke() } }
            }
    }

    /**
     * Example: main m1 with children s1 and s2 and no sub selected matches items in s1 or s2. With
     * s2 selected it matches only s2. A main with no children matches items whose subCategoryId is
     * m1 or empty, so items with an empty subCategoryId appear under every childless main
     * category.
     */
    internal fun applyFilter() {
        val mainId = selectedMainId ?: run {
            adapter.replaceItems(emptyList())
            return
        }
        val subIds = when {
            selectedSubId != null -> listOf(selectedSubId!!)
            else -> subByParent[mainId]?.map { it.id } ?: emptyList()
        }
        val filtered = if (subIds.isEmpty()) {
            allMenuItems.filter { it.subCategoryId == mainId || it.subCategoryId.isEmpty() }
        } else {
            allMenuItems.filter { it.subCategoryId in subIds }
        }
        // The result is ordered by the item's order field whatever order allMenuItems has.
        filteredMenuItems = filtered.sortedBy { it.order }
        adapter.replaceItems(filteredMenuItems)
    }

    private fun updateItemStatus(restaurantId: String, itemId: String, status: Boolean) {
        activityScope.launch {
            try {
                // Only the status field is written; the row changes when the menu listener
                // delivers the new snapshot.
                db.document(FirestorePaths.menuPath(restaurantId) + "/" + itemId)
                    .update("status", status)
                    .await()
                Toast.makeText(this@ProductActivity, "Đã cập nhật", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(this@ProductActivity, "Lỗi: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showEditItemDialog(restaurantId: String, item: MenuItemModel) {
        // Stored on the activity because pickImageLauncher's callback has no other way to know
        // which dialog and item it belongs to.
        currentEditRestaurantId = restaurantId
        currentEditItemId = item.id
        currentEditDialogImageUrl = item.imageUrl
        val selectedOptionIds = item.optionGroupIds.toMutableList()
        val selectedToppingIds = item.toppingIds.toMutableList()
        val dialogView = layoutInflater.inflate(R.layout.dialog_edit_product_item, null)
        currentEditDialogImageView = dialogView.findViewById(R.id.editProductImage)
        val imageView = dialogView.findViewById<ImageView>(R.id.editProductImage)
        // A blank or whitespace URL is treated as no image and shows the cart icon.
        val imgUrl = item.imageUrl?.trim()?.takeIf { it.isNotEmpty() }
        if (!imgUrl.isNullOrBlank()) {
            imageView.load(imgUrl) {
                placeholder(R.drawable.ic_cart)
                error(R.drawable.ic_cart)
                crossfade(true)
            }
        } else {
            imageView.setImageResource(R.drawable.ic_cart)
        }
        dialogView.findViewById<MaterialButton>(R.id.btnSelectImage).setOnClickListener {
            pickImageLauncher.launch("image/*")
        }
        dialogView.findViewById<TextInputEditText>(R.id.editName).setText(item.name)
        // The price is shown rounded to a whole number, e.g. 45000.0 becomes "45000" and 12.5
        // becomes "13", so confirming without touching the field saves the rounded value.
        dialogView.findViewById<TextInputEditText>(R.id.editPrice).setText("%.0f".format(item.price))
        dialogView.findViewById<TextInputEditText>(R.id.editKitchenName).setText(item.kitchenName ?: "")
        dialogView.findViewById<TextInputEditText>(R.id.editDescription).setText(item.description ?: "")
        dialogView.findViewById<TextInputEditText>(R.id.editBarcode).setText(item.barcode ?: "")
        // categoryEntries and categoryIds are filled in step so a spinner position indexes both.
        // Example: Drinks with children Coffee and Tea gives "Drinks > Coffee" and "Drinks > Tea"
        // with the child ids; Food with no children gives "Food" with its own id.
        val categoryEntries = mutableListOf<String>()
        val categoryIds = mutableListOf<String>()
        rootCategories.sortedBy { it.order }.forEach { root ->
            val subs = (subByParent[root.id] ?: emptyList()).sortedBy { it.order }
            if (subs.isEmpty()) {
                categoryEntries.add(root.name)
                categoryIds.add(root.id)
            } else {
                subs.forEach { sub ->
                    categoryEntries.add("${root.name} > ${sub.name}")
                    categoryIds.add(sub.id)
                }
            }
        }
        val catSpinner = dialogView.findViewById<Spinner>(R.id.editCategory)
        catSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, categoryEntries)
        // indexOf returns -1 when the item's subCategoryId is not in the list, which becomes 0 and
        // selects the first entry; with no categories the spinner stays empty.
        val catIdx = categoryIds.indexOf(item.subCategoryId).coerceAtLeast(0)
        catSpinner.setSelection(catIdx)

        val extraSection = dialogView.findViewById<View>(R.id.extraSection)
        dialogView.findViewById<MaterialButton>(R.id.btnToggleExtra).setOnClickListener {
            // Each tap flips the extra section between shown and gone.
            extraSection.visibility =
                if (extraSection.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }

        // The labels get a count in parentheses when any ids are selected, e.g. three option
        // groups adds "(3)".
        updateOptionButtonText(dialogView, selectedOptionIds)
        updateToppingButtonText(dialogView, selectedToppingIds)
        // The option and topping buttons get no click handler until both collections have loaded.
        // If a load fails, neither button gets one and the error is shown.
        activityScope.launch {
            // Tải danh sách nhóm tùy chọn / toppings để chọn cho món
            try {
                // The same mutable lists are passed to the options loader and to the confirm
                // listener below.
                showEditItemDialogOptions(this@ProductActivity, dialogView, restaurantId, selectedOptionIds, selectedToppingIds)
            } catch (e: Exception) {
                Toast.makeText(this@ProductActivity, "Lỗi: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle("Sửa món")
            .setView(dialogView)
            .setPositiveButton(getString(R.string.confirm), ProductActivityDialogClickListener(dialogView, categoryIds, catSpinner, item, this, selectedOptionIds, selectedToppingIds, restaurantId))
            .setNegativeButton(getString(R.string.cancel), null)
            .create()
        // Clearing these fields makes a late image-picker result with no dialog open return early
        // in pickImageLauncher's callback.
        dialog.setOnDismissListener {
            currentEditDialogImageUrl = null
            currentEditDialogImageView = null
            currentEditRestaurantId = null
            currentEditItemId = null
        }
        dialog.show()
    }

    companion object {
        /** The edit dialog's confirm button: saves the edited fields of the item. */
        internal fun onDialogClick(
            dialogView: View,
            categoryIds: List<*>,
            catSpinner: Spinner,
            item: MenuItemModel,
            activity: ProductActivity,
            selectedOptionIds: List<*>,
            selectedToppingIds: List<*>,
            restaurantId: String,
            dialog: DialogInterface,
            which: Int
        ) {
            // with(activity) gives the companion function access to the activity's members, such
            // as activityScope and currentEditDialogImageUrl.
            with(activity) {
                val name = dialogView.findViewById<TextInputEditText>(R.id.editName).text?.toString()?.trim() ?: return
                val priceStr = dialogView.findViewById<TextInputEditText>(R.id.editPrice).text?.toString() ?: return
                // A price that does not parse, such as "12,5", ends the method and nothing is
                // saved.
                val price = priceStr.toDoubleOrNull() ?: return
                val subId = (if (categoryIds.isNotEmpty()) {
                    // coerceIn maps a spinner with no selection (position -1) to index 0; the size
                    // check above keeps size - 1 from being -1.
                    categoryIds[catSpinner.selectedItemPosition.coerceIn(0, categoryIds.size - 1)]
                } else {
                    item.subCategoryId
                }) as String
                val kitchenName = dialogView.findViewById<TextInputEditText>(R.id.editKitchenName).text?.toString()?.trim()
                val description = dialogView.findViewById<TextInputEditText>(R.id.editDescription).text?.toString()?.trim()
                val barcode = dialogView.findViewById<TextInputEditText>(R.id.editBarcode).text?.toString()?.trim()
                // Read into a local now because the dismiss listener nulls the field, and that can
                // run before the launched coroutine does.
                val imageUrlToSave = currentEditDialogImageUrl
                // The option and topping lists hold whatever the choosers last confirmed. The list
                // itself refreshes through the menu snapshot listener.
                activityScope.launch {
                    // filterIsInstance turns the untyped lists back into string lists, dropping
                    // any element that is not a String.
                    saveItemUpdates(name, price, subId, kitchenName, description, barcode,
                        selectedOptionIds.filterIsInstance<String>().toMutableList(),
                        selectedToppingIds.filterIsInstance<String>().toMutableList(),
                        imageUrlToSave, activity, restaurantId, item)
                }
            }
        }
    }

    /**
     * Lets the user pick a subset of items. Each (id, name) pair becomes a checkbox, prechecked
     * when its id is in selectedIds. onResult gets the checked ids in item order and is called
     * only on confirm; cancel leaves the caller's selection alone.
     */
    internal fun showMultiChoiceDialog(
        title: String,
        items: List<Pair<String, String>>,
        selectedIds: List<String>,
        onResult: (List<String>) -> Unit
    ) {
        val checkBoxes = items.map { (id, name) ->
            CheckBox(this).apply {
                text = name
                tag = id
                isChecked = id in selectedIds
            }
        }
        val scroll = ScrollView(this)
        scroll.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            checkBoxes.forEach { addView(it) }
        })
        // Side padding of 24 dp converted to pixels, e.g. 66 px at density 2.75.
        scroll.setPadding((24 * resources.displayMetrics.density).toInt(), 0, (24 * resources.displayMetrics.density).toInt(), 0)
        MaterialAlertDialogBuilder(this)
            .setTitle(title)
            .setView(scroll)
            .setPositiveButton(getString(R.string.confirm)) { _, _ ->
                val newIds = checkBoxes.filter { it.isChecked }.map { it.tag as String }
                onResult(newIds)
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    private fun showDeleteConfirm(restaurantId: String, item: MenuItemModel) {
        // Cancelling only closes the dialog; nothing is written.
        MaterialAlertDialogBuilder(this)
            .setTitle("Xóa món")
            .setMessage("Bạn có chắc muốn xóa \"${item.name}\"?")
            .setPositiveButton("Xóa") { _, _ ->
                // The item leaves the list when the next menu snapshot arrives.
                activityScope.launch { MenuItemDeleter(this@ProductActivity, restaurantId, item).delete() }
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    /**
     * Set by showEditItemDialog to the item's current image URL and read when the edit is
     * confirmed.
     */
    internal var currentEditDialogImageUrl: String? = null
    private var currentEditDialogImageView: ImageView? = null

    private var currentEditRestaurantId: String? = null
    private var currentEditItemId: String? = null
    /**
     * Registered as a property initializer, so registration happens during construction, before
     * the activity is started, which the Activity Result API requires.
     */
    private val pickImageLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@registerForActivityResult
        if (currentEditRestaurantId == null) return@registerForActivityResult
        val itemId = currentEditItemId ?: return@registerForActivityResult
        // Without the dialog's image view there is nothing to preview into, so the picked image is
        // ignored.
        val imgView = currentEditDialogImageView ?: return@registerForActivityResult
        // Xem trước ảnh vừa chọn, tải lên Storage; URL được lưu khi xác nhận dialog
        activityScope.launch { PickedImageUploader(this@ProductActivity, uri, imgView, itemId).upload() }
    }

    /**
     * Detaching the listeners stops snapshots from calling back into a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        categoriesListener?.remove()
        menuListener?.remove()
    }
}

/**
 * Sets the option button label, appending the number of selected option groups when there is at
 * least one.
 */
internal fun updateOptionButtonText(dialogView: View, selectedOptionIds: MutableList<String>) {
    dialogView.findViewById<MaterialButton>(R.id.btnSelectOptions).text =
        "Chọn nhóm tùy chọn" + if (selectedOptionIds.isNotEmpty()) " (${selectedOptionIds.size})" else ""
}

/**
 * Same labelling as updateOptionButtonText, for the toppings button.
 */
internal fun updateToppingButtonText(dialogView: View, selectedToppingIds: MutableList<String>) {
    dialogView.findViewById<MaterialButton>(R.id.btnSelectToppings).text =
        "Chọn toppings" + if (selectedToppingIds.isNotEmpty()) " (${selectedToppingIds.size})" else ""
}
