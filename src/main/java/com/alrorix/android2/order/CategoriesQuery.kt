/*
 * Suspends until Firestore returns the collection at catsPath, sorted ascending by order.
 */
package com.alrorix.android2.order

import com.google.firebase.firestore.Query
import kotlinx.coroutines.tasks.await

suspend fun categoriesQuery(activity: OrderActivity, catsPath: String) = activity.db.collection(catsPath)
    .orderBy("order", Query.Direction.ASCENDING).get().await()
