/*
 * Records one chosen option, with its price, within a named option group, parsed from a map.
 */
package com.alrorix.android2.data

data class SelectedOption(
    val groupName: String,
    val optionName: String,
    val optionPrice: Double
) {
    companion object {
        /**
         * Missing or non-string names become empty. Any Number price converts to Double, so an Int
         * 2 gives 2.0; otherwise the price is 0.0.
         */
        fun fromMap(map: Map<String, Any?>): SelectedOption =
            SelectedOption(
                groupName = map["groupName"] as? String ?: "",
                optionName = map["optionName"] as? String ?: "",
                optionPrice = (map["optionPrice"] as? Number)?.toDouble() ?: 0.0
            )
    }
}
