/*
 * Appends items to an existing order in one Firestore transaction, reading the stored order,
 * adding the new items, subtotal and item count, and writing them back together.
 */
package com.alrorix.android2.order

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.Transaction
import kotlinx.coroutines.tasks.await

/**
 * Appends selected items to an existing open order using a Firestore transaction
 * that atomically updates subtotal, total(with discount preserved), and totalItems.
 */
internal suspend fun OrderActivity.appendToExistingOrder(
    orderRef: DocumentReference,
    newItems: List<HashMap<String, Any>>,
    newSubtotal: Double,
    newTotalItems: Int
): Transaction =
    db.runTransaction { tx ->
        val snap = tx.get(orderRef)
        // Absent or mistyped fields fall back to an empty list or zero.
        val ex = snap.get("items") as? List<HashMap<String, Any>> ?: emptyList()
        val exSub = (snap.get("subtotal") as? Number)?.toDouble() ?: 0.0
        val exDis = (snap.get("discount") as? Number)?.toDouble() ?: 0.0
        val exTI = (snap.get("totalItems") as? Number)?.toInt() ?: 0
        val merged = ex + newItems
        val mSub = exSub + newSubtotal
        // The stored discount is kept: subtotal 1000 plus 500, less discount 200, gives total
        // 1300, and the total never drops below zero.
        val mTot = (mSub - exDis).coerceAtLeast(0.0)
        val mTI = exTI + newTotalItems
        tx.update(orderRef, "items", merged, "subtotal", mSub, "total", mTot, "totalItems", mTI)
    }.await()
