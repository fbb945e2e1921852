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
