/*
 * Holds one table's status, order link, time-billing block settings and request fields, and
 * derives two flags from status.
 */
package com.alrorix.android2.data

/**
 * Every field has a default, so TableModel() yields an available table with time billing off.
 */
data class TableModel(
    val id: String = "",
    val name: String = "",
    val order: Long = 0,
    val status: String = "available",  // 小文字
    val orderId: String? = null,
    val totalAmount: Long? = null,
    val customerCount: Int? = null,
    val lastOrderAt: Any? = null,
    val timeBillingEnabled: Boolean = false,
    val timeBillingMode: String = "table",
    val firstBlockMinutes: Int = 60,
    val firstBlockPrice: Double = 0.0,
    val secondBlockMinutes: Int = 30,
    val secondBlockPrice: Double = 0.0,
    val thirdBlockMinutes: Int = 10,
    val thirdBlockPrice: Double = 0.0,
    val nextBlockMinutes: Int = 30,
    val nextBlockPrice: Double = 0.0,
    val assistanceRequest: String? = null,
    val qrToken: String? = null
) {
    /**
     * The comparison is exact and case-sensitive, so "Occupied" gives false.
     */
    val isOccupied get() = status == "occupied"
    /**
     * A status matching neither string leaves both flags false.
     */
    val isNeedsCleaning get() = status == "needs_cleaning"
}
