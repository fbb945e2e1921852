/*
 * Suspends until the Firestore update of the given fields on the order document finishes; a failed
 * task makes await throw.
 */
package com.alrorix.android2.payment

import com.google.firebase.firestore.DocumentReference
import kotlinx.coroutines.tasks.await

internal suspend fun saveOrderUpdates(
    orderRef: DocumentReference,
    updates: HashMap<String, Any>
): Void? {
    return orderRef.update(updates).await()
}
