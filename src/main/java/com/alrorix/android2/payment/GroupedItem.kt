/*
 * Holds order items merged under one key, with shared details, summed quantity and the merged
 * source items.
 */
package com.alrorix.android2.payment

import com.alrorix.android2.data.OrderItemModel

data class GroupedItem(
    val key: String,
    val name: String,
    val price: Double,
    val totalQuantity: Int,
    val imageUrl: String?,
    val selectedOptions: List<Map<String, Any>>,
    val selectedToppings: List<Map<String, Any>>,
    val originalItems: List<OrderItemModel>
)
