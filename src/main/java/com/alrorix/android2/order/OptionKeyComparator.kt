/*
 * Orders option maps by a "groupName-optionName" string, compared as text; a missing entry prints
 * as "null".
 */
package com.alrorix.android2.order

import kotlin.comparisons.compareValues

class OptionKeyComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val keyA = "${(a as Map<*,*>)["groupName"]}-${a["optionName"]}"
        val keyB = "${(b as Map<*,*>)["groupName"]}-${b["optionName"]}"
        return compareValues(keyA, keyB)
    }
}
