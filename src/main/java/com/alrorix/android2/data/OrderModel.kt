/*
 * Holds one order as an immutable value built from a loosely typed map by fromMap. Every field
 * gets a default when its key is missing or holds another type. Item and guest entries are handed
 * to OrderItemModel.fromMap and TimeBillingGuest.fromMap, while tenders stay as raw maps.
 */
package com.alrorix.android2.data

data class OrderModel(
    val id: String,
    val orderCode: String? = null,
    val tableName: String? = null,
    val tableId: String? = null,
    val customerCount: Int = 1,
    val items: List<OrderItemModel> = emptyList(),
    val subtotal: Double = 0.0,
    val discount: Double = 0.0,
    val total: Double = 0.0,
    val status: String = "pending",
    val isTakeout: Boolean = false,
    val takeoutCounter: Int? = null,
    val takeoutSource: String? = null,
    val createdAt: Long? = null,
    val tenders: List<Map<String, Any>> = emptyList(),
    val totalPaid: Double? = null,
    val change: Double? = null,
    val timeBillingMode: String? = null,
    val guests: List<TimeBillingGuest> = emptyList()
) {
    companion object {
        /**
         * Numeric fields are read through Number, so an Int, Long or Double in the map all
         * convert. For example, a subtotal stored as the Long 120 becomes 120.0. A missing or
         * non-string id becomes an empty string.
         */
        fun fromMap(map: Map<String, Any?>): OrderModel {
            // A missing or non-list value gives an empty list. Each element is later cast to a map
            // with a plain `as`, so a non-map element throws instead of being skipped.
            val itemsList = map["items"] as? List<*> ?: emptyList<Any>()
            val guestsList = map["guests"] as? List<*> ?: emptyList<Any>()
            val tendersList = map["tenders"] as? List<Map<String, Any>> ?: emptyList()

            // totalPaid, change, createdAt and takeoutCounter stay null when absent, whereas
            // subtotal, discount and total fall back to 0.0, customerCount to 1 and status to
            // "pending".
            return OrderModel(
                id = map["id"] as? String ?: "",
                orderCode = map["orderCode"] as? String,
                tableName = map["tableName"] as? String,
                tableId = map["tableId"] as? String,
                customerCount = (map["customerCount"] as? Number)?.toInt() ?: 1,
                items = itemsList.map { OrderItemModel.fromMap(it as Map<String, Any?>) },
                subtotal = (map["subtotal"] as? Number)?.toDouble() ?: 0.0,
                discount = (map["discount"] as? Number)?.toDouble() ?: 0.0,
                total = (map["total"] as? Number)?.toDouble() ?: 0.0,
                status = map["status"] as? String ?: "pending",
                isTakeout = map["isTakeout"] as? Boolean ?: false,
                takeoutCounter = (map["takeoutCounter"] as? Number)?.toInt(),
                takeoutSource = map["takeoutSource"] as? String,
                createdAt = (map["createdAt"] as? Number)?.toLong(),
                tenders = tendersList,
                totalPaid = (map["totalPaid"] as? Number)?.toDouble(),
                change = (map["change"] as? Number)?.toDouble(),
                timeBillingMode = map["timeBillingMode"] as? String,
                guests = guestsList.map { TimeBillingGuest.fromMap(it as Map<String, Any?>) }
            )
        }
    }
}
