/*
 * Loads every topping document for a restaurant and returns id and name pairs, skipping documents
 * whose name is missing or null.
 */
package com.alrorix.android2.product

import com.alrorix.android2.data.FirestorePaths
import kotlinx.coroutines.tasks.await

// --- Loader for toppings (id + name) ---
class ToppingsLoader(
    private val activity: ProductActivity,
    private val restaurantId: String) {
    suspend fun load(): List<Pair<String,String>> {
        val snap = activity.db.collection(FirestorePaths.toppingsPath(restaurantId)).get().await()
        return snap.documents.mapNotNull { doc -> doc.getString("name")?.let { doc.id to it } }
    }
}
