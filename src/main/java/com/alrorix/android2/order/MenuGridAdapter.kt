/*
 * Shows menu items in a grid with name, yen price and an image loaded through Coil, using the shop
 * logo URL when an item has no image and a bundled drawable when there is no URL. The update
 * method swaps in a new list and rebinds every row. Any layout passed as layoutRes must contain
 * the three view ids that VH looks up.
 */
package com.alrorix.android2.order

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.dispose
import coil.request.ImageRequest
import coil.size.Size

import com.alrorix.android2.R
import com.alrorix.android2.data.MenuItemModel

class MenuGridAdapter(
    private var items: List<MenuItemModel>,
    private val logoUrlProvider: () -> String?,
    private val layoutRes: Int = R.layout.item_menu,
    private val onItemClick: (MenuItemModel) -> Unit
) : RecyclerView.Adapter<MenuGridAdapter.VH>() {
    /**
     * Replaces the list by reference and redraws all rows, with no diffing or item animations.
     */
    fun update(list: List<MenuItemModel>) {
        items = list
        notifyDataSetChanged()
    }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val imageView: ImageView = v.findViewById(R.id.menuItemImage)
        val nameText: TextView = v.findViewById(R.id.nameText)
        val priceText: TextView = v.findViewById(R.id.priceText)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.nameText.text = item.name
        // Same rounding and grouping as a plain "%,.0f", with the yen sign appended after the
        // number.
        holder.priceText.text = String.format("%,.0f円", item.price)
        holder.itemView.setOnClickListener { onItemClick(item) }

        // Items without their own image fall back to the shop logo
        val urlCandidate: String? = item.imageUrl ?: logoUrlProvider()
        // An empty but non-null item imageUrl does not fall back to the logo; it skips loading and
        // takes the drawable branch.
        if (!urlCandidate.isNullOrBlank()) {
            // The fixed size keeps each decoded bitmap to about 300 by 250, and a failed load
            // shows the same drawable as the placeholder.
            val req = ImageRequest.Builder(holder.imageView.context)
                .data(urlCandidate)
                .target(holder.imageView)
                .crossfade(false)
                .size(Size(300, 250))
                .placeholder(R.drawable.ic_launcher_atpos)
                .error(R.drawable.ic_launcher_atpos)
                .build()
            // The request is loaded off the main thread, so the placeholder stays visible until
            // the image arrives.
            Coil.imageLoader(holder.imageView.context).enqueue(req)
        } else {
            // Set explicitly so a recycled view does not keep the previous row's image; the
            // previous row's load, if still running, is cancelled so it cannot land here later.
            holder.imageView.dispose()
            holder.imageView.setImageResource(R.drawable.ic_launcher_atpos)
        }
    }

    override fun getItemCount(): Int = items.size
}
