/*
 * Shows a mutable list of menu items as cards, binding each row's name, price, availability
 * switch, out-of-stock overlay, image and edit/delete buttons. User actions go out through the
 * constructor callbacks and are not handled here. The adapter keeps the list instance it was
 * given, so replaceItems changes that same list. setLogoUrl changes the fallback image and rebinds
 * every row.
 */
package com.alrorix.android2.product

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import com.alrorix.android2.R
import com.alrorix.android2.data.MenuItemModel
import com.google.android.material.materialswitch.MaterialSwitch

class ProductAdapter(
    private val items: MutableList<MenuItemModel>,
    private var logoUrl: String?,
    private val layoutRes: Int = R.layout.item_product_card,
    private val onStatusChange: (MenuItemModel, Boolean) -> Unit,
    private val onEdit: (MenuItemModel) -> Unit,
    private val onDelete: (MenuItemModel) -> Unit
) : RecyclerView.Adapter<ProductAdapter.VH>() {

    class VH(val view: View) : RecyclerView.ViewHolder(view)

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)
        return VH(v)
    }

    /**
     * Resets the image to the placeholder so a reused row does not show the previous item's
     * picture while a new load is pending.
     */
    override fun onViewRecycled(holder: VH) {
        super.onViewRecycled(holder)
        holder.view.findViewById<ImageView>(R.id.productImage).setImageResource(R.drawable.ic_cart)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]

        holder.view.findViewById<TextView>(R.id.nameText).text = item.name
        // Uses grouping with no decimals, so 1234.6 becomes "1,235円"; the separator follows the
        // default locale.
        holder.view.findViewById<TextView>(R.id.priceText).text =
            String.format("%,.0f円", item.price)

        holder.view.findViewById<MaterialSwitch>(R.id.statusSwitch).apply {
            // Drop the recycled row's listener so setting the state does not report it for the previous item
            setOnCheckedChangeListener(null)
            isChecked = item.status
            // The listener captures the item from this bind, so a toggle reports that item and the
            // new checked state.
            setOnCheckedChangeListener { _, checked -> onStatusChange(item, checked) }
        }

        // The overlay and label both follow status: true hides both and false shows both.
        holder.view.findViewById<View>(R.id.outOfStockOverlay).visibility =
            if (item.status) View.GONE else View.VISIBLE
        holder.view.findViewById<TextView>(R.id.outOfStockLabel).visibility =
            if (!item.status) View.VISIBLE else View.GONE

        // Ảnh: ưu tiên item.imageUrl, nếu null thì dùng logo nhà hàng
        val img = holder.view.findViewById<ImageView>(R.id.productImage)
        // Whitespace-only values trim to empty and fall through, so an imageUrl of " " uses the
        // logo instead; null means neither gave a usable URL.
        val url = item.imageUrl?.trim().takeIf { !it.isNullOrEmpty() } ?: logoUrl?.trim().takeIf { !it.isNullOrEmpty() }
        if (!url.isNullOrBlank()) {
            val request = ImageRequest.Builder(img.context)
                .data(url)
                .target(img)
                .crossfade(true)
                .placeholder(R.drawable.ic_cart)
                .error(R.drawable.ic_cart)
                .build()
            // Loading is asynchronous: the placeholder shows until it finishes, and a failure
            // shows the error drawable.
            Coil.imageLoader(img.context).enqueue(request)
        } else {
            img.setImageResource(R.drawable.ic_cart)
        }

        // Listeners are set again on every bind so the buttons point at the row's current item.
        holder.view.findViewById<ImageButton>(R.id.btnEdit).setOnClickListener { onEdit(item) }
        holder.view.findViewById<ImageButton>(R.id.btnDelete).setOnClickListener { onDelete(item) }
    }

    fun replaceItems(newItems: List<MenuItemModel>) {
        items.clear()
        items.addAll(newItems)
        // Every row is rebound because no per-item change is computed.
        notifyDataSetChanged()
    }

    fun setLogoUrl(url: String?) {
        logoUrl = url
        notifyDataSetChanged()
    }
}
