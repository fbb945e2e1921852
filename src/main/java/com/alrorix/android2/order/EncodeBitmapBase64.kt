/*
 * Encodes a bitmap as lossless PNG and returns it as one-line Base64 text.
 */
package com.alrorix.android2.order

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream

internal fun encodeBitmapBase64(printBmp: Bitmap): String {
    val baos = ByteArrayOutputStream()
    printBmp.compress(Bitmap.CompressFormat.PNG, 100, baos)
    // The caller's bitmap can't be used after this.
    printBmp.recycle()
    return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
}
