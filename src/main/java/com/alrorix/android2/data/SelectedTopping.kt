/*
 * Describes a topping picked for an item, with its unit price and count, parsed from a map.
 */
package com.alrorix.android2.data

data class SelectedTopping(
    val toppingId: String,
    val name: String,
    val price: Double,
    val quantity: Int
) {
    companion object {
        /**
         * Quantity defaults to 1 when absent and is truncated through toInt, so 2.7 becomes 2.
         * Price falls back to 0.0, and the strings fall back to empty.
         */
        fun fromMap(map: Map<String, Any?>): SelectedTopping =
            SelectedTopping(
                toppingId = map["toppingId"] as? String ?: "",
                name = map["name"] as? String ?: "",
                price = (map["price"] as? Number)?.toDouble() ?: 0.0,
                quantity = (map["quantity"] as? Number)?.toInt() ?: 1
            )
    }
}
