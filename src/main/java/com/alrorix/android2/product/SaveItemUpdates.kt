/*
 * Writes one menu item's edited fields to its Firestore document as a partial update, then shows a
 * toast for success or failure. Null text fields are stored as empty strings. A null image URL
 * leaves the stored imageUrl unchanged.
 */
package com.alrorix.android2.product

import android.widget.Toast
import com.alrorix.android2.data.FirestorePaths
import com.alrorix.android2.data.MenuItemModel
import kotlinx.coroutines.tasks.await

suspend fun saveItemUpdates(
    name: String,
    price: Double,
    subCategoryId: String,
    kitchenName: String?,
    description: String?,
    barcode: String?,
    selectedOptionIds: MutableList<String>,
    selectedToppingIds: MutableList<String>,
    imageUrlToSave: String?,
    activity: ProductActivity,
    restaurantId: String,
    item: MenuItemModel
) {
    try {
        val updates = mutableMapOf<String, Any>(
            "name" to name,
            "price" to price,
            "subCategoryId" to subCategoryId,
            "kitchenName" to (kitchenName ?: ""),
            "description" to (description ?: ""),
            "barcode" to (barcode ?: ""),
            "optionGroupIds" to selectedOptionIds,
            "toppingIds" to selectedToppingIds
        )
        // Added only when non-null, so an edit without a new image keeps the existing URL.
        if (imageUrlToSave != null) updates["imageUrl"] = imageUrlToSave

        // Firestore update fails if the document does not exist; it does not create one.
        activity.db.document("${FirestorePaths.menuPath(restaurantId)}/${item.id}")
            .update(updates)
            .await()

        Toast.makeText(activity, "Đã lưu", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(activity, "Lỗi: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
