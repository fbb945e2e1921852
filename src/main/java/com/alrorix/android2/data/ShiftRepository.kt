/*
 * Watches a restaurant's shift-state document in Firestore and passes a callback, on every
 * snapshot, whether a shift is open and which shift is active.
 */
package com.alrorix.android2.data

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration

object ShiftRepository {
    fun listenShift(
        db: FirebaseFirestore,
        restaurantId: String,
        onUpdate: (isOpen: Boolean, shiftId: String?) -> Unit
    ): ListenerRegistration {
        val ref = db.document(FirestorePaths.shiftStatePath(restaurantId))
        // The error argument is ignored. A null snapshot or a missing document gives no data, so
        // the status reads as closed and the callback gets false and null. Removing the returned
        // registration stops the updates.
        return ref.addSnapshotListener { snap, _ ->
            val data = snap?.data
            val status = data?.get("status") as? String ?: "closed"
            val activeId = data?.get("activeShiftId") as? String
            // The active shift id is only reported while the shift is open
            onUpdate(status == "open", if (activeId != null && status == "open") activeId else null)
        }
    }
}
