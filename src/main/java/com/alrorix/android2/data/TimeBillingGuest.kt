package com.alrorix.android2.data

data class TimeBillingGuest(
    val guestId: String,
    val startTime: Any?,
    val endTime: Any? = null,
    val status: String = "playing",
    val closedAmount: Double = 0.0,
    val deleted: Boolean = false
) {
    companion object {
        /**
         * Missing or wrongly typed keys fall back to defaults instead of throwing. closedAmount
         * accepts any Number, so a Long 1500 becomes 1500.0. A missing startTime stays null, so
         * no fee runs from it (a 0 would read as a start in 1970).
         */
        fun fromMap(map: Map<String, Any?>): TimeBillingGuest {
            return TimeBillingGuest(
                guestId = map["guestId"] as? String ?: "",
                startTime = map["startTime"],
                endTime = map["endTime"],
                status = map["status"] as? String ?: "playing",
                closedAmount = (map["closedAmount"] as? Number)?.toDouble() ?: 0.0,
                deleted = map["deleted"] as? Boolean ?: false
            )
        }
    }
}
