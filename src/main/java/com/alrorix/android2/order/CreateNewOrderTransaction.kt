package com.alrorix.android2.order

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.tasks.await

/**
 * Runs a Firestore transaction to create a new order atomically.
 * Also writes the shift's takeoutCounter when takeoutCounter is non-null.
 * @param ordersRef The document reference for the new order.
 * @param orderData The order data map.
 * @param takeoutCounter The new shift takeout counter (null = don't update).
 * @param shiftDoc The current shift document snapshot (its reference is updated).
 */
internal suspend fun OrderActivity.createNewOrderTransaction(
    ordersRef: DocumentReference,
    orderData: HashMap<String, Any>,
    takeoutCounter: Long?,
    shiftDoc: DocumentSnapshot
) {
    // The order write and the counter update commit together or not at all.
    db.runTransaction { tx ->
        tx.set(ordersRef, orderData)
        // A null counter skips the shift update, so only the order is written.
        if (takeoutCounter != null) {
            tx.update(shiftDoc.reference, "takeoutCounter", takeoutCounter)
        }
        Unit
    }.await()
}
