/*
 * Lists tables as selectable cards and keeps track of the picked ids. Binding sets the name, an
 * occupied table's total, and a highlighted or plain style taken from the selected set. A tap
 * updates that set, reports the tapped id through onSelect and rebinds all rows. Single-select
 * replaces the selection, while multi-select toggles the id.
 */
package com.alrorix.android2.order

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.alrorix.android2.R
import com.alrorix.android2.data.TableModel
import com.google.android.material.card.MaterialCardView

class TablePickAdapter(
    private val tables: List<TableModel>,
    private val multiSelect: Boolean,
    private val onSelect: (String) -> Unit
) : RecyclerView.Adapter<TablePickAdapter.VH>() {

    /**
     * Selection is held only here, keyed by table id.
     */
    private val selectedIds = mutableSetOf<String>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_table_pick, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val t = tables[position]
        holder.nameText.text = t.name
        val total = t.totalAmount
        if (t.isOccupied && total != null) {
            // Shown only for occupied tables that have a total; the amount is truncated to a whole
            // number, so 1234.9 shows as 1,234 with default-locale grouping.
            holder.infoText.text = String.format("%,.0f", total.toLong().toDouble())
            holder.infoText.visibility = View.VISIBLE
        } else {
            holder.infoText.visibility = View.GONE
        }

        val isSelected = t.id in selectedIds
        // The item layout root must be a MaterialCardView, or this cast throws.
        val card = holder.itemView as MaterialCardView
        val ctx = holder.itemView.context
        if (isSelected) {
            card.setCardBackgroundColor(ContextCompat.getColor(ctx, R.color.md_primary_container))
            card.setStrokeColor(ContextCompat.getColor(ctx, R.color.md_primary))
            card.strokeWidth = 2
        } else {
            card.setCardBackgroundColor(ContextCompat.getColor(ctx, R.color.md_surface))
            card.setStrokeColor(ContextCompat.getColor(ctx, R.color.md_outline_variant))
            card.strokeWidth = 1
        }

        holder.itemView.setOnClickListener {
            if (multiSelect) {
                if (t.id in selectedIds) selectedIds.remove(t.id) else selectedIds.add(t.id)
            } else {
                selectedIds.clear()
                selectedIds.add(t.id)
            }
            // Also fires when multi-select removes the id, so the callback gets the tapped id
            // rather than the resulting selection.
            onSelect(t.id)
            notifyDataSetChanged()
        }
    }

    override fun getItemCount() = tables.size

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val nameText: TextView = v.findViewById(R.id.pickTableName)
        val infoText: TextView = v.findViewById(R.id.pickTableInfo)
    }
}
