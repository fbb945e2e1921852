/*
 * Draws a white printable ticket with the table name as its header, the QR image below it and
 * fixed footer text lines at the bottom.
 */
package com.alrorix.android2.order

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.alrorix.android2.data.TableModel

internal fun printTableBitmap(totalW: Int, totalH: Int, table: TableModel, qrBmp: Bitmap, padding: Int, headerHeight: Int): Bitmap {
    val b = Bitmap.createBitmap(totalW, totalH, Bitmap.Config.RGB_565)
    val c = Canvas(b); c.drawColor(Color.WHITE)
    val p = Paint().apply { color = Color.BLACK; textSize = 48f; textAlign = Paint.Align.CENTER; isFakeBoldText = true }
    c.drawText(table.name, totalW / 2f, 56f, p)
    // The QR bitmap is recycled right after drawing, so callers must not use it afterwards.
    c.drawBitmap(qrBmp, padding.toFloat(), headerHeight.toFloat(), null); qrBmp.recycle()
    val pf = Paint().apply { color = Color.BLACK; textSize = 28f; textAlign = Paint.Align.CENTER }
    // The footer starts 20px below a 512px QR area, so a header of 80 and padding of 20 give 632.
    val footerY = headerHeight + 512 + padding + 20f
    c.drawText("QRを読み取りからご注文してください。", totalW / 2f, footerY, pf)
    c.drawText("Scan QR to Order", totalW / 2f, footerY + 36f, pf)
    val ps = Paint().apply { color = Color.GRAY; textSize = 24f; textAlign = Paint.Align.CENTER }
    c.drawText("ATPOS - セルフオーダーシステム", totalW / 2f, footerY + 80f, ps)
    return b
}
