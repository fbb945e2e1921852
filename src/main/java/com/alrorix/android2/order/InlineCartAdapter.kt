/*
 * Shows a fixed list of cart items as rows with the name plus chosen options and toppings, the
 * quantity and the formatted total, and passes plus and minus taps to the caller's callbacks. The
 * adapter never changes the list or the quantities, so the caller must apply the change and
 * refresh the adapter.
 */
package com.alrorix.android2.order

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alrorix.android2.R
import com.alrorix.android2.data.CartItemModel

class InlineCartAdapter(
    private val items: List<CartItemModel>,
    private val onIncrement: (CartItemModel) -> Unit,
    private val onDecrement: (CartItemModel) -> Unit
) : RecyclerView.Adapter<InlineCartAdapter.VH>() {
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val nameText: TextView = v.findViewById(R.id.nameText)
        val qtyText: TextView = v.findViewById(R.id.qtyText)
        val priceText: TextView = v.findViewById(R.id.priceText)
        val btnPlus: View = v.findViewById(R.id.btnPlus)
        val btnMinus: View = v.findViewById(R.id.btnMinus)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_cart_inline, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        val optDesc = item.selectedOptions.joinToString(", ") { it.optionName }
        val topDesc = item.selectedToppings
            .filter { it.quantity > 0 }
            .joinToString(", ") { "${it.name}x${it.quantity}" }
        // For example, options Large and toppings cheese with quantity 2 and egg with 0 give
        // "Large | cheesex2"; with no options the blank part is dropped, leaving "cheesex2".
        val details = listOf(optDesc, topDesc)
            .filter { it.isNotBlank() }
            .joinToString(" | ")
        val baseName = item.name
        holder.nameText.text = if (details.isNotBlank()) {
            "$baseName\n$details"
        } else {
            baseName
        }
        holder.qtyText.text = item.quantity.toString()
        // Rounds to a whole number with the default locale's grouping, e.g. 12345.6 shows as
        // 12,346 in an English locale.
        holder.priceText.text = String.format("%,.0f", item.totalPrice)

        // Listeners are set again on every bind so a recycled holder acts on the item it now
        // shows.
        holder.btnPlus.setOnClickListener { onIncrement(item) }
        holder.btnMinus.setOnClickListener { onDecrement(item) }
    }

    override fun getItemCount(): Int = items.size
}
