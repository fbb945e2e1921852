package com.alrorix.android2.payment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import com.alrorix.android2.R

/**
 * Adapter hiển thị các item trong hoá đơn thanh toán.
 *
 * @param items Danh sách GroupedItem cần hiển thị.
 * @param logoUrlProvider Hàm trả về URL logo nhà hàng (String), dùng khi item không có imageUrl.
 * @param onQuantityClick Bắt buộc: click vào SL để sửa.
 * @param onPriceClick Bắt buộc: click vào Đơn giá để sửa.
 * @param onDeleteClick Bắt buộc: click icon xoá để xoá item.
 * @param onToppingQuantityClick Optional: click vào SL topping để sửa.
 * @param onToppingPriceClick Optional: click vào Giá topping để sửa.
 */
internal class PaymentItemsAdapter(
    private val items: List<GroupedItem>,
    private val logoUrlProvider: () -> String,
    private val onQuantityClick: (GroupedItem) -> Unit,
    private val onPriceClick: (GroupedItem) -> Unit,
    private val onDeleteClick: (GroupedItem) -> Unit,
    private val onToppingQuantityClick: ((GroupedItem, Int) -> Unit)? = null,
    private val onToppingPriceClick: ((GroupedItem, Int) -> Unit)? = null
) : RecyclerView.Adapter<PaymentItemsAdapter.VH>() {

    class VH(v: View) : RecyclerView.ViewHolder(v)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        /**
         * Built in code rather than inflated, because bind fills it with one main row plus one row
         * per topping.
         */
        val container = LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            ).apply {
                // Raw pixels, not dp.
                bottomMargin = 8
            }
        }
        return VH(container)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        val container = holder.itemView as LinearLayout
        // Recycled holders still hold the previous item's rows, so they are cleared before
        // rebuilding.
        container.removeAllViews()

        // inflate main view
        val mainView = LayoutInflater.from(container.context)
            .inflate(R.layout.item_payment_line, container, false)

        // === Tính thành tiền ===
        val unitPrice = item.price
        val qty = item.totalQuantity
        // Toppings are added once and are not multiplied by the item quantity. With price 500,
        // quantity 2 and a topping of 100 × 3, the total is 1000 + 300 = 1300.
        var toppingsTotal = 0.0
        for (top in item.selectedToppings) {
            // A missing price counts as 0 and a missing quantity as 1. The topping rows below use
            // the same defaults, so both must change together.
            val p = (top["price"] as? Number)?.toDouble() ?: 0.0
            val tq = (top["quantity"] as? Number)?.toInt() ?: 1
            toppingsTotal += p * tq
        }
        val lineTotal = unitPrice * qty + toppingsTotal

        // === Bind dữ liệu dòng chính ===
        // Tên
        mainView.findViewById<TextView>(R.id.nameText).text = item.name

        // SL
        val qtyTv = mainView.findViewById<TextView>(R.id.qtyText)
        qtyTv.text = item.totalQuantity.toString()
        qtyTv.setOnClickListener {
            onQuantityClick(item)
        }

        // Đơn giá
        val priceTv = mainView.findViewById<TextView>(R.id.priceText)
        // Uses the default locale's grouping and rounds to whole units.
        priceTv.text = "%,.0f".format(item.price)
        priceTv.setOnClickListener {
            onPriceClick(item)
        }

        // Thành tiền
        mainView.findViewById<TextView>(R.id.lineTotal).text = "%,.0f 円".format(lineTotal)

        // Extras text (options)
        val optionsDescription = item.selectedOptions.mapNotNull { it["optionName"] as? String }.joinToString(", ")
        // Nullable lookup, so the row still binds when the layout has no extrasText view.
        mainView.findViewById<TextView?>(R.id.extrasText)?.let { tv ->
            if (optionsDescription.isNotBlank()) {
                tv.text = optionsDescription
                tv.visibility = View.VISIBLE
            } else tv.visibility = View.GONE
        }

        // Xoá item
        mainView.findViewById<View>(R.id.btnDeleteItem).setOnClickListener {
            onDeleteClick(item)
        }

        // Ảnh (itemImage ở item_payment_line)
        val imgView = mainView.findViewById<ImageView>(R.id.itemImage)
        // The logo replaces only a null imageUrl. A blank imageUrl skips the logo and shows the
        // launcher icon.
        val imageUrl = item.imageUrl ?: logoUrlProvider()
        if (!imageUrl.isNullOrBlank()) {
            val loader = Coil.imageLoader(imgView.context)
            val req = ImageRequest.Builder(imgView.context)
                .data(imageUrl)
                .target(imgView)
                .crossfade(false)
                .placeholder(R.drawable.ic_launcher_atpos)
                .error(R.drawable.ic_launcher_atpos)
                .build()
            loader.enqueue(req)
        } else {
            imgView.setImageResource(R.drawable.ic_launcher_atpos)
        }

        // add main line view
        container.addView(mainView)

        // === Render topping rows ===
        item.selectedToppings.forEachIndexed { index, top ->
            val topView = LayoutInflater.from(container.context)
                .inflate(R.layout.item_topping_line, container, false)

            val name = top["name"] as? String ?: "Topping"
            val price = (top["price"] as? Number)?.toDouble() ?: 0.0
            val quantity = (top["quantity"] as? Number)?.toInt() ?: 1
            val total = price * quantity

            // Tên
            topView.findViewById<TextView>(R.id.toppingName).text = "+ $name"

            // SL topping
            val tQty = topView.findViewById<TextView>(R.id.toppingQty)
            tQty.text = quantity.toString()
            // Tapping does nothing when no topping callback was given. The index refers to
            // selectedToppings.
            tQty.setOnClickListener {
                onToppingQuantityClick?.invoke(item, index)
            }

            // Giá topping
            val tPrice = topView.findViewById<TextView>(R.id.toppingPrice)
            tPrice.text = "%,.0f".format(price)
            tPrice.setOnClickListener {
                onToppingPriceClick?.invoke(item, index)
            }

            // Thành tiền topping
            val tTotal = topView.findViewById<TextView>(R.id.toppingTotal)
            tTotal.text = "%,.0f 円".format(total)

            container.addView(topView)
        }
    }

    override fun getItemCount(): Int = items.size
}
