/*
 * Labels a payment map as its method and whole-yen amount; a missing or non-numeric amount shows
 * 0円.
 */
package com.alrorix.android2.shift

import java.util.Locale

internal val paymentLabelFormatter = { entry: Map<String, Any?> ->
    val method = entry["method"]
    val amount = (entry["amount"] as? Number)?.toDouble() ?: 0.0
    val formatted = String.format(Locale.JAPAN, "%,.0f", amount)
    "$method: ${formatted}円"
}
