/*
 * Fetches every document at menuPath unsorted, suspending until Firestore answers.
 */
package com.alrorix.android2.order

import kotlinx.coroutines.tasks.await

suspend fun menuQuery(activity: OrderActivity, menuPath: String) = activity.db
    .collection(menuPath).get().await()
