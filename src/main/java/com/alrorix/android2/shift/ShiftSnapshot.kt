/*
 * Suspends until one shift document is read from the restaurant's shifts collection; a failed read
 * throws from await.
 */
package com.alrorix.android2.shift

import com.alrorix.android2.data.FirestorePaths
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.tasks.await

internal suspend fun ShiftActivity.fetchShiftSnapshot(restaurantId: String, shiftId: String): DocumentSnapshot =
    db.collection(FirestorePaths.shiftsPath(restaurantId))
        .document(shiftId)
        .get()
        .await()
