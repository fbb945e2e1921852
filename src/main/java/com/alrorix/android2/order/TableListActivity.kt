package com.alrorix.android2.order

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.alrorix.android2.data.FirestorePaths
import com.alrorix.android2.data.PrefsRepository
import com.alrorix.android2.data.TableModel
import com.alrorix.android2.databinding.ActivityTableListBinding
import com.alrorix.android2.printer.PrinterMainActivity
import com.alrorix.android2.product.ProductActivity
import com.alrorix.android2.restaurant.RestaurantPickerActivity
import com.alrorix.android2.shift.ShiftActivity
import com.alrorix.android2.util.ScreenHelper
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * The floor plan: the restaurant's tables and its takeout orders, live from Firestore, with the
 * header leading to ordering, the shift, the menu and the settings.
 */
class TableListActivity : AppCompatActivity() {

    sealed class TableListItem {
        data class Table(val table: TableModel) : TableListItem()
    }

    lateinit var db: FirebaseFirestore
    val activityScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var binding: ActivityTableListBinding
    private lateinit var restaurantId: String
    private val listeners = mutableListOf<ListenerRegistration>()

    private var tables: List<TableModel> = emptyList()
    private val orderCache = mutableMapOf<String, Map<String, Any?>>()
    private var takeoutOrders: List<Map<String, Any?>> = emptyList()
    private var showingTakeout = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTableListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        db = FirebaseFirestore.getInstance()

        val rid = PrefsRepository(this).selectedRestaurantId
        if (rid.isNullOrBlank()) {
            startActivity(Intent(this, RestaurantPickerActivity::class.java))
            finish()
            return
        }
        restaurantId = rid
        setupHeader()
        binding.versionLabel.text = "ATPOS"
        binding.recycler.layoutManager = if (ScreenHelper.isCompact(this)) LinearLayoutManager(this)
            else GridLayoutManager(this, 4)
        binding.swipeRefresh.setOnRefreshListener {
            stopListening()
            startListening()
            binding.swipeRefresh.isRefreshing = false
        }
        startListening()
    }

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
        h.tabDineIn.setOnClickListener { showTakeout(false) }
        h.tabTakeout.setOnClickListener { showTakeout(true) }
        h.btnTakeout.setOnClickListener { createTakeoutOrder() }
        h.btnShift.setOnClickListener { startActivity(Intent(this, ShiftActivity::class.java)) }
        h.btnProducts.setOnClickListener { startActivity(Intent(this, ProductActivity::class.java)) }
        h.btnSettings.setOnClickListener { startActivity(Intent(this, PrinterMainActivity::class.java)) }
    }

    private fun showTakeout(takeout: Boolean) {
        showingTakeout = takeout
        binding.unifiedHeader.tabDineIn.isChecked = !takeout
        binding.unifiedHeader.tabTakeout.isChecked = takeout
        render()
    }

    private fun startListening() {
        binding.progressBar.visibility = View.VISIBLE
        listeners += db.collection(FirestorePaths.tablesPath(restaurantId)).orderBy("order")
            .addSnapshotListener { snap, e ->
                if (e != null || snap == null) return@addSnapshotListener
                tables = snap.documents.mapNotNull { it.toObject(TableModel::class.java)?.copy(id = it.id) }
                binding.progressBar.visibility = View.GONE
                render()
            }
        listeners += db.collection(FirestorePaths.ordersPath(restaurantId)).whereEqualTo("status", "pending")
            .addSnapshotListener { snap, e ->
                if (e != null || snap == null) return@addSnapshotListener
                orderCache.clear()
                for (doc in snap.documents) orderCache[doc.id] = (doc.data ?: emptyMap()) + ("_id" to doc.id)
                takeoutOrders = orderCache.values.filter { it["tableId"] == "takeout" }
                    .sortedWith { a, b -> compareValues(timestampToMs(b["createdAt"]), timestampToMs(a["createdAt"])) }
                render()
            }
    }

    private fun stopListening() {
        listeners.forEach { it.remove() }
        listeners.clear()
    }

    private fun render() {
        binding.recycler.adapter = if (showingTakeout) {
            TakeoutAdapter(takeoutOrders, this, { order -> openTakeoutOrder(order) }, { createTakeoutOrder() })
        } else {
            TableAdapter(tables.map { TableListItem.Table(it) }, orderCache, this,
                onItemClick = { item -> if (item is TableListItem.Table) openTable(item.table) },
                onLongClick = { })
        }
    }

    private fun openTable(table: TableModel) {
        val intent = Intent(this, OrderActivity::class.java)
            .putExtra(OrderActivity.EXTRA_TABLE_ID, table.id)
            .putExtra(OrderActivity.EXTRA_TABLE_NAME, table.name)
            .putExtra(OrderActivity.EXTRA_IS_TAKEOUT, false)
        if (table.isOccupied && !table.orderId.isNullOrBlank()) intent.putExtra(OrderActivity.EXTRA_ORDER_ID, table.orderId)
        startActivity(intent)
    }

    @Suppress("UNCHECKED_CAST")
    private fun openTakeoutOrder(order: Map<String, Any?>) {
        TakeoutOrderOpener(this).invoke(order.filterValues { it != null } as Map<String, Any>)
    }

    /**
     * A table view's click, from TableClickListener: opens the table.
     */
    fun handleTableClick(ref: Ref.ObjectRef<*>, activity: TableListActivity, name: String, table: TableModel,
                         textView: TextView, imageView: ImageView, v: View?) {
        activity.openTable(table)
    }

    /** A new takeout order starts on the order screen under the "takeout" table. */
    fun createTakeoutOrder() {
        startActivity(Intent(this, OrderActivity::class.java)
            .putExtra(OrderActivity.EXTRA_TABLE_ID, "takeout")
            .putExtra(OrderActivity.EXTRA_TABLE_NAME, "Mang về")
            .putExtra(OrderActivity.EXTRA_IS_TAKEOUT, true))
    }

    fun formatPrice(value: Double): String = String.format(Locale.JAPAN, "¥%,.0f", value)

    /** A Timestamp, a Date, epoch milliseconds or a {seconds} map, in milliseconds. */
    fun timestampToMs(value: Any?): Long? = when (value) {
        is Timestamp -> value.toDate().time
        is Date -> value.time
        is Number -> value.toLong()
        is Map<*, *> -> (value["seconds"] as? Number)?.toLong()?.times(1000)
        else -> null
    }

    companion object {
        /** The self-order address a table's QR code opens. */
        fun buildQrUrl(restaurantId: String, table: TableModel, token: String): String =
            "atpos://order?restaurant=$restaurantId&table=${table.id}&token=$token"

        fun generateQrBitmap(content: String, size: Int): Bitmap {
            val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size)
            val pixels = IntArray(size * size) { i -> if (matrix.get(i % size, i / size)) Color.BLACK else Color.WHITE }
            return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.RGB_565)
        }
    }
}
