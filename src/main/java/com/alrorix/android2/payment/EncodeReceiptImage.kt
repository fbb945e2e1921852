/*
 * Turns a rendered receipt bitmap into a Base64 string using BillRenderer.
 */
package com.alrorix.android2.payment

import android.graphics.Bitmap
import com.alrorix.android2.print.BillRenderer

internal fun encodeReceiptImage(bitmap: Bitmap): String {
    return BillRenderer.bitmapToBase64(bitmap)
}
