/*
 * Reads the restaurant document at the path FirestorePaths builds from restaurantId, suspending
 * until done.
 */
package com.alrorix.android2.order

import com.alrorix.android2.data.FirestorePaths
import kotlinx.coroutines.tasks.await

suspend fun restaurantLogoQuery(activity: OrderActivity, restaurantId: String) = activity.db
    .document(FirestorePaths.restaurantPath(restaurantId)).get().await()
