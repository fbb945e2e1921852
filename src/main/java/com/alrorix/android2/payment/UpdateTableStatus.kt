/*
 * Sets a table's status and removes its orderId in one Firestore update, suspending until it
 * finishes; a failure throws from await.
 */
package com.alrorix.android2.payment

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import kotlinx.coroutines.tasks.await

internal suspend fun updateTableStatus(tableRef: DocumentReference, newStatus: String): Void? {
    return tableRef
        .update(
            "status", newStatus,
            "orderId", FieldValue.delete()
        )
        .await()
}
