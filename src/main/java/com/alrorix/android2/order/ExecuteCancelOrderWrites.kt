/*
 * Cancels an order, then frees its table, as two separate awaited updates rather than one
 * transaction, stamping the cancel time with the server's clock.
 */
package com.alrorix.android2.order

import com.alrorix.android2.data.FirestorePaths
import com.alrorix.android2.data.TableModel
import kotlinx.coroutines.tasks.await

/**
 * Marks the order as cancelled, then frees the table and clears its order and timing fields.
 */
suspend fun TableListActivity.executeCancelOrderWrites(restaurantId: String, orderId: String, table: TableModel): Void? {
    val ordersDoc = db.collection(FirestorePaths.ordersPath(restaurantId)).document(orderId)
    val updateOrderData = mapOf(
        "status" to "canceled",
        "cancelledAt" to com.google.firebase.firestore.FieldValue.serverTimestamp()
    )
    // Awaiting here orders the writes: if the order update fails, the exception propagates and the
    // table is never reset.
    ordersDoc.update(updateOrderData).await()

    val tablesDoc = db.collection(FirestorePaths.tablesPath(restaurantId)).document(table.id)
    // delete() removes these fields rather than storing nulls.
    val updateTableData = mapOf(
        "status" to "available",
        "orderId" to com.google.firebase.firestore.FieldValue.delete(),
        "tableTimeStartedAt" to com.google.firebase.firestore.FieldValue.delete(),
        "tableTimeStoppedAt" to com.google.firebase.firestore.FieldValue.delete()
    )
    return tablesDoc.update(updateTableData).await()
}
