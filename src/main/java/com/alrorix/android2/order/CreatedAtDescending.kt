/*
 * Sorts map records newest first by createdAt, read as epoch milliseconds from a Timestamp or a
 * Long.
 */
package com.alrorix.android2.order

import com.google.firebase.Timestamp

class CreatedAtDescending : Comparator<Map<String, Any>> {
    override fun compare(a: Map<String, Any>, b: Map<String, Any>): Int {
        // Any other or missing value becomes 0, so those records sort last.
        val timeB = when (val ct = b["createdAt"]) {
            is Timestamp -> ct.toDate().time
            is Long -> ct
            else -> 0L
        }
        val timeA = when (val ct = a["createdAt"]) {
            is Timestamp -> ct.toDate().time
            is Long -> ct
            else -> 0L
        }
        return compareValues(timeB, timeA)
    }
}
