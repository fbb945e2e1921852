/*
 * Finds at most one open shift; an empty snapshot means none.
 */
package com.alrorix.android2.order

import kotlinx.coroutines.tasks.await

suspend fun openShiftQuery(activity: OrderActivity, shiftsPath: String) = activity.db.collection(shiftsPath)
    .whereEqualTo("status", "open").limit(1).get().await()
