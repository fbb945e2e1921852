/*
 * Deletes one menu item's Firestore document, found at the restaurant's menu path plus the item
 * id, and shows a short toast either on success or with the exception message.
 */
package com.alrorix.android2.product

import android.widget.Toast
import com.alrorix.android2.data.FirestorePaths
import com.alrorix.android2.data.MenuItemModel
import kotlinx.coroutines.tasks.await

class MenuItemDeleter(
    private val activity: ProductActivity,
    private val restaurantId: String,
    private val item: MenuItemModel
) {
    suspend fun delete() {
        try {
             // A failed delete makes await throw, so the success toast is skipped.
             activity.db.document("${FirestorePaths.menuPath(restaurantId)}/${item.id}").delete().await()
             Toast.makeText(activity, "Đã xóa", Toast.LENGTH_SHORT).show()
        } catch(e:Exception){
             Toast.makeText(activity, "Lỗi: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
