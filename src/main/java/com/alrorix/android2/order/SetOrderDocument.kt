package com.alrorix.android2.order

import com.google.firebase.firestore.DocumentReference
import kotlinx.coroutines.tasks.await

/** Saves an order document directly (no transaction). */
internal suspend fun OrderActivity.setOrderDocument(
    ordersRef: DocumentReference,
    orderData: HashMap<String, Any>
): Void? =
    db.document(ordersRef.path).set(orderData).await()
