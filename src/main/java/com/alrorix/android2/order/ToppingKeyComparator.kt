/*
 * Orders topping maps by a "toppingId-quantity" string; quantity compares as text, so "10" sorts
 * before "9".
 */
package com.alrorix.android2.order

import kotlin.comparisons.compareValues

class ToppingKeyComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val keyA = "${(a as Map<*,*>)["toppingId"]}-${a["quantity"]}"
        val keyB = "${(b as Map<*,*>)["toppingId"]}-${b["quantity"]}"
        return compareValues(keyA, keyB)
    }
}
