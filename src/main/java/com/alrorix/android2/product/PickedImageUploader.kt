/*
 * Uploads a picked image for a menu item. It reads the bytes on the IO dispatcher and stores them
 * under menu_images by item id. It then saves the download URL on the activity for the edit dialog
 * and previews the image in the given view. Any failure shows a toast with the message.
 */
package com.alrorix.android2.product

import android.net.Uri
import android.widget.ImageView
import android.widget.Toast
import coil.Coil
import coil.request.ImageRequest
import com.google.firebase.storage.FirebaseStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

class PickedImageUploader(
    private val activity: ProductActivity,
    private val uri: Uri,
    private val imgView: ImageView,
    private val itemId: String
) {
    suspend fun upload() {
        try {
            val bytes = withContext(Dispatchers.IO) {
                with(ProductActivityPickImageBytes(activity, uri)) { invoke() }
            }
            // Object name comes only from itemId, so picking again for the same item overwrites the
            // same stored file.
            val storageRef = FirebaseStorage.getInstance().reference.child("menu_images").child("${itemId}.jpeg")
            storageRef.putBytes(bytes).await()
            val downloadUrl = storageRef.downloadUrl.await().toString()
            // This is set only after both the upload and the URL fetch succeed, so a failure keeps
            // the previous URL.
            activity.currentEditDialogImageUrl = downloadUrl

            // The preview loads from the local uri, not from the uploaded file.
            val request = ImageRequest.Builder(imgView.context)
                .data(uri)
                .target(imgView)
                .crossfade(true)
                .build()
            Coil.imageLoader(imgView.context).enqueue(request)
            Toast.makeText(activity, "Đã chọn ảnh", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(activity, "Lỗi: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
