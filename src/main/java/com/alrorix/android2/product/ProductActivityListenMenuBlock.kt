/*
 * Turns Firestore menu documents into MenuItemModel objects on a background dispatcher. It then
 * hands the finished list to the activity on the main thread. The activity stores the list as
 * allMenuItems and calls applyFilter, so the filter always runs on the complete replacement list.
 */
package com.alrorix.android2.product

import com.alrorix.android2.data.MenuItemModel
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ProductActivityListenMenuBlock(
    private val docs: List<DocumentSnapshot>,
    private val activity: ProductActivity
) {
    suspend operator fun CoroutineScope.invoke() {
        val list = withContext(Dispatchers.Default) {
            // A document with no "name" string is skipped entirely rather than shown with a blank
            // name.
            docs.mapNotNull { doc ->
                val name = doc.getString("name") ?: return@mapNotNull null
                // Missing fields get defaults: price 0.0, status true, order 0, an empty
                // subCategoryId and empty id lists. Non-string list entries are discarded.
                MenuItemModel(
                    id = doc.id,
                    name = name,
                    kitchenName = doc.getString("kitchenName"),
                    price = doc.getDouble("price") ?: 0.0,
                    // Falls back to "image" when "imageUrl" is missing or blank
                    imageUrl = (doc.getString("imageUrl")?.takeIf { it.isNotBlank() })
                        ?: doc.getString("image")?.takeIf { it.isNotBlank() },
                    subCategoryId = doc.getString("subCategoryId") ?: "",
                    status = doc.getBoolean("status") ?: true,
                    order = doc.getLong("order") ?: 0L,
                    description = doc.getString("description"),
                    barcode = doc.getString("barcode"),
                    optionGroupIds = (doc.get("optionGroupIds") as? List<*>)?.mapNotNull { it as? String } ?: emptyList(),
                    toppingIds = (doc.get("toppingIds") as? List<*>)?.mapNotNull { it as? String } ?: emptyList()
                )
            }
        }

        // The activity state is written on Main, after mapping finishes off the main thread.
        withContext(Dispatchers.Main) {
            activity.allMenuItems = list
            activity.applyFilter()
        }
    }
}
