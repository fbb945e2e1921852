/*
 * Fetches every option group document for a restaurant and turns each into an id and name pair for
 * the caller.
 */
package com.alrorix.android2.product

import com.alrorix.android2.data.FirestorePaths
import kotlinx.coroutines.tasks.await

// --- Loader for option groups (id + name) ---
class OptionGroupsLoader(
    private val activity: ProductActivity,
    private val restaurantId: String
) {
    suspend fun load(): List<Pair<String,String>> {
        val snap = activity.db.collection(FirestorePaths.optionsPath(restaurantId)).get().await()
        // Documents whose name is missing or null are dropped instead of failing the load.
        return snap.documents.mapNotNull { doc -> doc.getString("name")?.let { doc.id to it } }
    }
}
