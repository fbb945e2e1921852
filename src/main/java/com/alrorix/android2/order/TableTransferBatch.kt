/*
 * Moves an order to another table in one atomic batch: the order takes the target's id and name,
 * the source is freed and the target marked occupied.
 */
package com.alrorix.android2.order

import com.alrorix.android2.data.FirestorePaths
import com.alrorix.android2.data.TableModel
import kotlinx.coroutines.tasks.await

internal suspend fun TableListActivity.executeTransferBatch(
    restaurantId: String,
    orderId: String,
    sourceTable: TableModel,
    targetTableId: String,
    targetTable: TableModel
) {
    val batch = db.batch()

    val orderRef = db.collection(FirestorePaths.ordersPath(restaurantId)).document(orderId)
    val sourceRef = db.collection(FirestorePaths.tablesPath(restaurantId)).document(sourceTable.id)
    val targetRef = db.collection(FirestorePaths.tablesPath(restaurantId)).document(targetTableId)

    batch.update(orderRef, mapOf("tableId" to targetTableId, "tableName" to targetTable.name))
    batch.update(sourceRef, mapOf("status" to "available", "orderId" to ""))
    batch.update(targetRef, mapOf("status" to "occupied", "orderId" to orderId))

    // Suspends until all three updates commit together; if any updated document is missing, the
    // whole batch fails and throws.
    batch.commit().await()
}
