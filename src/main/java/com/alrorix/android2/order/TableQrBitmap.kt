/*
 * Encodes a URL as a QR image at size 512, which matches the print layout.
 */
package com.alrorix.android2.order

import android.graphics.Bitmap

internal fun tableQrBitmap(url: String): Bitmap =
    TableListActivity.generateQrBitmap(url, 512)
