/*
 * Reads one order document by id through the activity's db, suspending until Firestore answers;
 * read failures surface as exceptions from await.
 */
package com.alrorix.android2.order

import com.alrorix.android2.data.FirestorePaths
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.tasks.await

internal suspend fun TableListActivity.fetchOrderDocument(
    restaurantId: String,
    orderId: String
): DocumentSnapshot {
    return db.collection(FirestorePaths.ordersPath(restaurantId))
        .document(orderId)
        .get()
        .await()
}
