/*
 * Reads all bytes behind a content URI into memory. It throws IllegalStateException when the
 * resolver opens no stream.
 */
package com.alrorix.android2.product

import android.net.Uri
import kotlinx.coroutines.CoroutineScope

internal class ProductActivityPickImageBytes(
    private val activity: ProductActivity,
    private val uri: Uri
) {
    suspend operator fun CoroutineScope.invoke(): ByteArray {
        return activity.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IllegalStateException("Cannot read image")
    }
}
