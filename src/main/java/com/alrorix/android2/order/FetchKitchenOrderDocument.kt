/*
 * Suspends while reading one order by id from the restaurant's orders collection; a missing order
 * yields a snapshot whose exists() is false.
 */
package com.alrorix.android2.order

import com.alrorix.android2.data.FirestorePaths
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.tasks.await

internal suspend fun TableListActivity.fetchKitchenOrderDocument(
    restaurantId: String,
    orderId: String
): DocumentSnapshot {
    return db.collection(FirestorePaths.ordersPath(restaurantId))
        .document(orderId)
        .get()
        .await()
}
