/*
 * Opens a cash shift in one Firestore transaction that checks a single shift-state document,
 * creates a new shift record and points the state at it. Success and failure each show a toast.
 */
package com.alrorix.android2.order

import android.widget.Toast
import com.alrorix.android2.data.FirestorePaths
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore

internal fun TableListActivity.openShift(restaurantId: String, cash: Long) {
    val db = FirebaseFirestore.getInstance()
    val currentUser = FirebaseAuth.getInstance().currentUser
    db.runTransaction { transaction ->
        val shiftRef = db.collection(FirestorePaths.shiftsPath(restaurantId)).document()
        val stateRef = db.document(FirestorePaths.shiftStatePath(restaurantId))
        // The read must come before the writes, as Firestore transactions require.
        val stateSnap = transaction.get(stateRef)

        // Refuse to open a second shift while one is still open
        if (stateSnap.exists() && stateSnap.getString("status") == "open") {
            // Throwing aborts the transaction and sends this message to the failure toast.
            throw IllegalStateException("Ca đang mở rồi")
        }

        transaction.set(shiftRef, mapOf(
            "status" to "open",
            "startTime" to FieldValue.serverTimestamp(),
            "startBy" to (currentUser?.email ?: "N/A"),
            "startingCash" to cash
        ))
        transaction.set(stateRef, mapOf("activeShiftId" to shiftRef.id, "status" to "open"))
    }.addOnSuccessListener(shiftOpenedToast())
        .addOnFailureListener { e ->
            Toast.makeText(this, "Lỗi: ${e.message}", Toast.LENGTH_SHORT).show()
        }
}
