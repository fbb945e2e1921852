package com.alrorix.android2.order

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.Transaction
import kotlinx.coroutines.tasks.await

/**
 * Atomically creates a new order document and marks the selected table as occupied.
 */
internal suspend fun OrderActivity.setOrderAndOccupyTable(
    ordersRef: DocumentReference,
    orderData: HashMap<String, Any>,
    tableRef: DocumentReference
): Transaction =
    db.runTransaction { tx ->
        tx.set(ordersRef, orderData)
        // Mark the table occupied and link it to the new order.
        tx.update(tableRef, "status", "occupied", "orderId", ordersRef.id)
    }.await()
