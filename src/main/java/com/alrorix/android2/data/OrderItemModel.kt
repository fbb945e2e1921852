/*
 * Represents one line of an order and rebuilds it from a loosely typed map of stored data, filling
 * defaults for any field that is missing or of the wrong type.
 */
package com.alrorix.android2.data

data class OrderItemModel(
    val id: String,
    val name: String,
    val price: Double,
    val quantity: Int,
    val imageUrl: String? = null,
    val customPrice: Double? = null,
    val kitchenName: String? = null,
    val selectedOptions: List<Map<String, Any>> = emptyList(),
    val selectedToppings: List<Map<String, Any>> = emptyList(),
    val totalPrice: Double = 0.0,
    val uid: String? = null,
    val notes: String? = null
) {
    companion object {
        /**
         * Numbers are read as any Number, so a stored 3 (Long) or 3.0 (Double) both give 3.0. A
         * missing quantity becomes 1 rather than 0. The list casts only confirm the value is a
         * List, so the element types are not checked here.
         */
        fun fromMap(map: Map<String, Any?>): OrderItemModel {
            return OrderItemModel(
                id = map["id"] as? String ?: "",
                name = map["name"] as? String ?: "",
                price = (map["price"] as? Number)?.toDouble() ?: 0.0,
                quantity = (map["quantity"] as? Number)?.toInt() ?: 1,
                imageUrl = map["imageUrl"] as? String,
                customPrice = (map["customPrice"] as? Number)?.toDouble(),
                kitchenName = map["kitchenName"] as? String,
                selectedOptions = map["selectedOptions"] as? List<Map<String, Any>> ?: emptyList(),
                selectedToppings = map["selectedToppings"] as? List<Map<String, Any>> ?: emptyList(),
                totalPrice = (map["totalPrice"] as? Number)?.toDouble() ?: 0.0,
                uid = map["uid"] as? String,
                notes = map["notes"] as? String
            )
        }
    }
}
