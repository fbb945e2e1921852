/*
 * Labels a name-to-amount entry in whole yen, e.g. 1234.5 becomes "key: 1,235円".
 */
package com.alrorix.android2.shift

import java.util.Locale

internal val entryLabelFormatter = { entry: Map.Entry<String, Double> ->
    val key = entry.key
    val value = entry.value
    "$key: ${String.format(Locale.JAPAN, "%,.0f", value)}円"
}
