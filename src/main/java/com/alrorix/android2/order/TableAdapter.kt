/*
 * Binds table list items into cards and styles each by state, with needs-cleaning checked before
 * occupied and everything else shown as empty. For occupied tables it reads the total, guest count
 * and start time from an order cache keyed by order id, and falls back to fields on the table
 * itself. A cache miss is reported through onOrderMissing so the caller can load that order. An
 * assistance request shows a tappable overlay that calls onClearAssistance, a long press passes
 * the table to onLongClick, and a tap passes the item to onItemClick.
 */
package com.alrorix.android2.order

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.alrorix.android2.R
import com.alrorix.android2.data.TableModel
import com.google.android.material.card.MaterialCardView
import com.google.firebase.Timestamp

class TableAdapter(
    private val items: List<TableListActivity.TableListItem>,
    private val orderCache: Map<String, Map<String, Any?>>,
    private val activity: TableListActivity,
    private val onItemClick: (TableListActivity.TableListItem) -> Unit,
    private val onLongClick: (TableModel) -> Unit,
    private val onOrderMissing: ((String) -> Unit)? = null,
    private val onClearAssistance: ((TableModel) -> Unit)? = null
) : RecyclerView.Adapter<TableAdapter.TableVH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TableVH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_table, parent, false)
        return TableVH(v)
    }

    override fun onBindViewHolder(holder: TableVH, position: Int) {
        val item = items[position]
        val ctx = holder.itemView.context
        // Only Table items get text, colours and the overlay set here; other item kinds receive
        // only the click listener at the end.
        if (item is TableListActivity.TableListItem.Table) {
            val t = item.table
            holder.nameText.text = t.name
            // Each branch sets stroke, visibility and text style itself because a holder can be
            // reused for a table in a different state.
            if (t.isNeedsCleaning) {
                holder.cardRoot.setCardBackgroundColor(ContextCompat.getColor(ctx, R.color.table_card_cleaning))
                holder.cardRoot.strokeColor = ContextCompat.getColor(ctx, R.color.table_card_cleaning_border)
                holder.cardRoot.strokeWidth = 2
                holder.layoutOccupied.visibility = View.GONE
                holder.guestsText.visibility = View.GONE
                holder.statusText.visibility = View.VISIBLE
                holder.statusText.text = ctx.getString(R.string.needs_cleaning)
                holder.statusText.setTextColor(ContextCompat.getColor(ctx, R.color.md_error))
                holder.statusText.setTypeface(holder.statusText.typeface, Typeface.BOLD)
            } else if (t.isOccupied) {
                holder.cardRoot.setCardBackgroundColor(ContextCompat.getColor(ctx, R.color.table_card_occupied))
                holder.cardRoot.strokeColor = ContextCompat.getColor(ctx, R.color.table_card_occupied_border)
                holder.cardRoot.strokeWidth = 2
                holder.statusText.visibility = View.GONE
                holder.layoutOccupied.visibility = View.VISIBLE
                holder.guestsText.visibility = View.VISIBLE

                val orderId = t.orderId
                val order = orderId?.let { orderCache[it] }
                
                // ✅ Nếu có orderId nhưng cache miss → báo thiếu order
                if (orderId != null && order == null) {
                    onOrderMissing?.invoke(orderId)
                }

                // ✅ Lấy tổng tiền từ order.total trước, fallback về subtotal rồi totalAmount
                val totalAmount = order?.get("total") as? Number ?: order?.get("subtotal") as? Number ?: t.totalAmount
                // If every fallback yields null, the amount shows a dash.
                holder.amountText.text = totalAmount?.let { activity.formatPrice(it.toDouble()) } ?: "—"
                // The guest count prefers the order's customerCount, then the table's own value,
                // and defaults to 1.
                val guests = (order?.get("customerCount") as? Number)?.toInt() ?: t.customerCount ?: 1
                holder.guestsText.text = "${guests} ${ctx.getString(R.string.guests_short)}"
                // The start time prefers tableTimeStartedAt, then the order's createdAt, then the
                // table's lastOrderAt.
                val timeRaw = order?.get("tableTimeStartedAt") ?: order?.get("createdAt") ?: t.lastOrderAt
                holder.timeText.text = formatElapsedTime(timeRaw)
            } else {
                holder.cardRoot.setCardBackgroundColor(ContextCompat.getColor(ctx, R.color.md_surface))
                holder.cardRoot.strokeColor = 0
                holder.cardRoot.strokeWidth = 0
                holder.layoutOccupied.visibility = View.GONE
                holder.guestsText.visibility = View.GONE
                holder.statusText.visibility = View.VISIBLE
                holder.statusText.text = ctx.getString(R.string.empty_table)
                holder.statusText.setTextColor(ContextCompat.getColor(ctx, R.color.md_on_surface_variant))
                // This explicitly sets the normal style to undo the bold that the cleaning branch
                // may have left on a recycled view.
                holder.statusText.setTypeface(Typeface.create(holder.statusText.typeface, Typeface.NORMAL))
            }

            // Assistance Request overlay
            val overlay = holder.assistanceOverlay
            // Only the exact values "help" and "payment" show the overlay; null or any other value
            // hides it.
            if (t.assistanceRequest == "help") {
                overlay.visibility = View.VISIBLE
                overlay.setBackgroundColor(0x66F8BBD0)
                holder.assistanceText.text = "Khách đang gọi"
                holder.assistanceText.setTextColor(0xFFC2185B.toInt())
            } else if (t.assistanceRequest == "payment") {
                overlay.visibility = View.VISIBLE
                overlay.setBackgroundColor(0x66C8E6C9)
                holder.assistanceText.text = "Yêu cầu thanh toán"
                holder.assistanceText.setTextColor(0xFF2E7D32.toInt())
            } else {
                overlay.visibility = View.GONE
            }

            // Allow tapping the overlay to clear assistance for this table
            overlay.setOnClickListener { onClearAssistance?.invoke(t) }

            // Returning true marks the long press as handled, so the normal click does not also
            // fire.
            holder.cardRoot.setOnLongClickListener {
                onLongClick(t)
                true
            }
        }
        holder.itemView.setOnClickListener { onItemClick(item) }
    }

    override fun getItemCount() = items.size

    /**
     * Accepts a Firestore Timestamp, epoch milliseconds as a Long, or a map holding "seconds", and
     * returns a dash for anything else. For example, a start 125 minutes ago gives 2 hours and 5
     * minutes, which formats as "02:05". Hours are not capped, so 30 hours shows "30:00".
     */
    private fun formatElapsedTime(createdAt: Any?): String {
        val startMs = when (createdAt) {
            is Timestamp -> createdAt.toDate().time
            is Long -> createdAt
            is Map<*, *> -> {
                val seconds = createdAt["seconds"] as? Number
                seconds?.toLong()?.times(1000)
            }
            else -> null
        } ?: return "—"

        val elapsedMs = System.currentTimeMillis() - startMs
        // A start time in the future is clamped so it shows "00:00" rather than a negative time.
        val totalMinutes = (elapsedMs / 60000).coerceAtLeast(0)
        val hours = totalMinutes / 60
        val mins = totalMinutes % 60
        return String.format("%02d:%02d", hours, mins)
    }

    /**
     * Looks up each view once per holder so that binding does not search the layout again.
     */
    class TableVH(v: View) : RecyclerView.ViewHolder(v) {
        val nameText: TextView = v.findViewById(R.id.tableName)
        val statusText: TextView = v.findViewById(R.id.tableStatus)
        val layoutOccupied: View = v.findViewById(R.id.layoutOccupied)
        val amountText: TextView = v.findViewById(R.id.tableAmount)
        val guestsText: TextView = v.findViewById(R.id.tableGuests)
        val timeText: TextView = v.findViewById(R.id.tableTime)
        val cardRoot: MaterialCardView = v.findViewById(R.id.cardRoot)
        val assistanceOverlay: View = v.findViewById(R.id.assistanceOverlay)
        val assistanceText: TextView = v.findViewById(R.id.assistanceText)
    }
}
