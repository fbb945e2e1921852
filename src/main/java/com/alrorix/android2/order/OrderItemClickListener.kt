package com.alrorix.android2.order

import android.view.View
import android.widget.TextView
import com.alrorix.android2.data.MenuItemModel
import kotlin.jvm.internal.Ref

/**
 * OnClickListener wrapper for menu item views.
 */
class OrderItemClickListener(
    private val counter: Ref.IntRef,
    private val qtyView: TextView,
    private val totalView: TextView,
    private val quantities: Map<MenuItemModel, Ref.IntRef>,
    private val selected: List<Pair<MenuItemModel, String>>,
    private val item: MenuItemModel,
    private val prices: Map<MenuItemModel, TextView>
) : View.OnClickListener {
    /**
     * Hands the same Ref holders to onOrderItemClicked on every click, so values kept in them
     * outlive a single click.
     */
    override fun onClick(v: View?) {
        onOrderItemClicked(counter, qtyView, totalView, quantities, selected, item, prices, v)
    }
}

/**
 * One more of the clicked item: counter is that item's count, shown in qtyView, with its line
 * price in prices; totalView sums price times count over every selected item, each item once.
 */
internal fun onOrderItemClicked(
    counter: Ref.IntRef,
    qtyView: TextView,
    totalView: TextView,
    quantities: Map<MenuItemModel, Ref.IntRef>,
    selected: List<Pair<MenuItemModel, String>>,
    item: MenuItemModel,
    prices: Map<MenuItemModel, TextView>,
    v: View?
) {
    counter.element++
    qtyView.text = counter.element.toString()
    prices[item]?.text = String.format("%,.0f円", item.price * counter.element)
    val total = selected.map { it.first }.distinct().sumOf { it.price * (quantities[it]?.element ?: 0) }
    totalView.text = String.format("%,.0f円", total)
}
