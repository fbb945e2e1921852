/*
 * Holds the restaurant's name, address, phone and tax number, and builds one from a loosely typed
 * map.
 */
package com.alrorix.android2.data

data class RestaurantInfo(
    val name: String = "ATPOS Restaurant",
    val address: String = "",
    val phone: String = "",
    val taxNumber: String = ""
) {
    companion object {
        const val KEY_NAME = "restaurant_name"
        const val KEY_ADDRESS = "restaurant_address"
        const val KEY_PHONE = "restaurant_phone"
        const val KEY_TAX_NUMBER = "restaurant_tax_number"

        /**
         * Reads the keys name, address, phone and taxNumber, not the KEY_ constants above. Any
         * missing or non-string value falls back to the constructor default.
         */
        fun fromMap(map: Map<String, Any?>): RestaurantInfo =
            RestaurantInfo(
                name = map["name"] as? String ?: "ATPOS Restaurant",
                address = map["address"] as? String ?: "",
                phone = map["phone"] as? String ?: "",
                taxNumber = map["taxNumber"] as? String ?: ""
            )
    }
}
