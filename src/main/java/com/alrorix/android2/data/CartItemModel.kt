/*
 * Defines a cart line that is built either from a menu item or from a loosely typed map such as
 * stored document data. Both factories assign a random cartItemId when none is supplied, so two
 * lines for the same menu id stay distinct. fromMap reads each field leniently, falling back to
 * defaults instead of failing on missing or mistyped values.
 */
package com.alrorix.android2.data

import java.util.UUID

data class CartItemModel(
    val cartItemId: String,
    val id: String,
    val name: String,
    val kitchenName: String? = null,
    val price: Double,
    val quantity: Int,
    val imageUrl: String? = null,
    val selectedOptions: List<SelectedOption> = emptyList(),
    val selectedToppings: List<SelectedTopping> = emptyList(),
    val totalPrice: Double,
    val notes: String = ""
) {
    /**
     * Alias with no storage of its own; always equals price.
     */
    val basePrice: Double get() = price

    companion object {
        /**
         * Options, toppings and notes stay empty; for example, price 4.5 with qty 2 gives
         * totalPrice 9.0.
         */
        fun fromMenuItem(item: MenuItemModel, qty: Int = 1): CartItemModel {
            val total = item.price * qty
            return CartItemModel(
                cartItemId = UUID.randomUUID().toString(),
                id = item.id,
                name = item.name,
                kitchenName = item.kitchenName,
                price = item.price,
                imageUrl = item.imageUrl,
                quantity = qty,
                totalPrice = total
            )
        }

        fun fromMap(map: Map<String, Any>): CartItemModel {
            // A list element that is not a map makes the cast throw.
            val opts = (map["selectedOptions"] as? List<*>)?.map { SelectedOption.fromMap(it as Map<String, Any>) } ?: emptyList()
            val tops = (map["selectedToppings"] as? List<*>)?.map { SelectedTopping.fromMap(it as Map<String, Any>) } ?: emptyList()

            // Falls back to "basePrice" when "price" is missing
            val priceVal = (map["price"] as? Number)?.toDouble() ?: (map["basePrice"] as? Number)?.toDouble() ?: 0.0
            // Any Number is accepted and truncated, so 2.0 becomes 2.
            val qtyVal = (map["quantity"] as? Number)?.toInt() ?: 1

            // A stored totalPrice wins even if it disagrees with quantity times price; without it,
            // qty 3 at price 2.5 gives 7.5.
            return CartItemModel(
                cartItemId = map["cartItemId"] as? String ?: UUID.randomUUID().toString(),
                id = map["id"] as? String ?: "",
                name = map["name"] as? String ?: "",
                kitchenName = map["kitchenName"] as? String,
                price = priceVal,
                quantity = qtyVal,
                imageUrl = map["imageUrl"] as? String,
                selectedOptions = opts,
                selectedToppings = tops,
                totalPrice = (map["totalPrice"] as? Number)?.toDouble() ?: (qtyVal * priceVal), // Use calculated price if totalPrice missing
                notes = map["notes"] as? String ?: ""
            )
        }
    }
}
