/*
 * Turns the raw option and topping maps gathered on the order screen into typed cart entries and
 * passes them to OrderActivity.addToCart when invoked as a no-argument function. The quantity is
 * read from the shared Ref.IntRef only at call time, so changes made after construction are still
 * used.
 */
package com.alrorix.android2.order

import com.alrorix.android2.data.MenuItemModel
import com.alrorix.android2.data.SelectedOption
import com.alrorix.android2.data.SelectedTopping
import kotlin.jvm.internal.Ref

internal class AddToCartAction(
    private val selectedOptions: MutableMap<String, MutableList<Map<String, Any?>>>,
    private val toppings: List<Map<String, Any?>>?,
    private val activity: OrderActivity,
    private val menuItem: MenuItemModel,
    private val quantity: Ref.IntRef,
    private val selectedToppingsQty: Map<String, Int>
) : () -> Unit {
    override fun invoke() {
        val selOpts = selectedOptions.flatMap { (groupName, opts) ->
            opts.map { opt ->
                SelectedOption(groupName, opt["name"] as? String ?: "", (opt["price"] as? Number)?.toDouble() ?: 0.0)
            }
        }
        val selTops = toppings?.mapNotNull { top ->
            val id = top["id"] as String
            val q = selectedToppingsQty[id] ?: 0
            // Toppings with no entry or a count of zero or less are dropped; a missing name
            // becomes an empty string and a missing price becomes 0.0.
            if (q > 0) SelectedTopping(id, top["name"] as? String ?: "", (top["price"] as? Number)?.toDouble() ?: 0.0, q) else null
        } ?: emptyList()
        activity.addToCart(menuItem, quantity.element, selOpts, selTops)
    }
}
