/*
 * Shows takeout orders in a RecyclerView, with an extra leading card that starts a new takeout
 * order. Positions are shifted by one: position 0 binds the built-in create card, and position n
 * binds orders[n - 1], so getItemCount adds one to the list size. Order rows reuse the table item
 * layout and TableAdapter.TableVH. They fill the name, amount and time views from map keys and
 * hide the views used only for tables. Clicks go back to the caller through onNewTakeout, or
 * through onItemClick with the order's map.
 */
package com.alrorix.android2.order

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrorix.android2.R
import com.google.android.material.card.MaterialCardView
import com.google.firebase.Timestamp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * RecyclerView adapter cho màn Đơn mang về.
 * Position 0 = card "Tạo đơn mang về" (TYPE_NEW), position 1+ = các takeout orders.
 * Tái dùng bố cục item_table.xml từ TableAdapter.
 */
class TakeoutAdapter(
    private val orders: List<Map<String, Any?>>,
    private val activity: TableListActivity,
    private val onItemClick: (Map<String, Any?>) -> Unit,
    private val onNewTakeout: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val TYPE_NEW = 0
    private val TYPE_ORDER = 1

    /**
     * The type depends only on position, so the create card stays at 0 even when orders is empty,
     * and the list then has one row.
     */
    override fun getItemViewType(position: Int) = if (position == 0) TYPE_NEW else TYPE_ORDER

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_NEW) {
            // Card "Tạo đơn mang về"
            val card = MaterialCardView(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    bottomMargin = 8; marginStart = 6; marginEnd = 6
                }
                // Radius and stroke width are scaled by screen density, while the margins and text
                // padding below are raw pixels.
                radius = 16 * resources.displayMetrics.density
                strokeWidth = (2 * resources.displayMetrics.density).toInt()
                setStrokeColor(0xFF408CFF.toInt())
                setCardBackgroundColor(0xFFEEF4FF.toInt())
                cardElevation = 0f
                isClickable = true; isFocusable = true
            }
            val tv = TextView(parent.context).apply {
                text = "+ Tạo đơn mang về"
                textSize = 16f
                setTextColor(0xFF408CFF.toInt())
                gravity = android.view.Gravity.CENTER
                setPadding(16, 32, 16, 32)
                setTypeface(typeface, android.graphics.Typeface.BOLD)
            }
            card.addView(tv)
            // An anonymous holder is enough because binding the create card looks up no child
            // views.
            object : RecyclerView.ViewHolder(card) {}
        } else {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_table, parent, false)
            TableAdapter.TableVH(v)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position == 0) {
            holder.itemView.setOnClickListener { onNewTakeout() }
            return
        }

        val orderData = orders[position - 1]
        // This cast holds because onCreateViewHolder makes a TableVH for every view type except
        // TYPE_NEW, and only position 0 gets TYPE_NEW.
        val vh = holder as TableAdapter.TableVH

        // Số đơn + prefix nguồn
        val num         = (orderData["takeoutCounter"] as? Number)?.toInt()
        val source      = orderData["takeoutSource"] as? String
        // A missing or non-numeric counter shows as 0000, and padStart only pads. For example,
        // counter 7 with source "kiosk" becomes K#0007, while 12345 stays five digits.
        val numStr      = num?.toString()?.padStart(4, '0') ?: "0000"
        val displayName = when (source) {
            "qr"            -> "QR#$numStr"
            "kiosk"         -> "K#$numStr"
            "kiosk_offline" -> "KF#$numStr"
            else            -> "#$numStr"
        }
        vh.nameText.text = displayName

        // Màu nền & viền
        vh.cardRoot.setCardBackgroundColor(0xFFEFF6FF.toInt())
        vh.cardRoot.setStrokeColor(0xFFBFDBFE.toInt())
        vh.cardRoot.strokeWidth = 2

        // Card đơn mang về: ẩn trạng thái, số khách và overlay hỗ trợ
        vh.statusText.visibility       = android.view.View.GONE
        vh.layoutOccupied.visibility   = android.view.View.VISIBLE
        vh.guestsText.visibility       = android.view.View.GONE
        vh.assistanceOverlay.visibility = android.view.View.GONE

        // Thành tiền — đọc "total", nếu không có thì "subtotal"
        val total = (orderData["total"] as? Number)?.toDouble()
            ?: (orderData["subtotal"] as? Number)?.toDouble()
        // When neither key holds a number, the amount shows a dash instead of a formatted price.
        vh.amountText.text = total?.let { activity.formatPrice(it) } ?: "—"

        // Thời gian
        val createdAt = orderData["createdAt"]
        // createdAt may be a Firestore Timestamp or epoch milliseconds as a Long; any other type
        // leaves the time as a dash.
        val ts = when (createdAt) {
            is Timestamp -> createdAt.toDate().time
            is Long -> createdAt
            else -> null
        }
        vh.timeText.text = ts?.let {
            // A new formatter is built on each bind, and it formats in the device's default time
            // zone.
            SimpleDateFormat("HH:mm", Locale.JAPAN)
                .format(Date(it))
        } ?: "—"

        // The listener is reset on every bind so a recycled view reports the order now bound to
        // it.
        holder.itemView.setOnClickListener { onItemClick(orderData) }
    }

    override fun getItemCount() = orders.size + 1
}
