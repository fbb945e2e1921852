/*
 * Draws a kitchen ticket for one order as a white bitmap sized for 58 mm or 80 mm thermal paper.
 * render first picks width, padding and font scale from the paper size. It then estimates a canvas
 * height by measuring the same wrapped lines it will later draw, allocates that canvas, and writes
 * header, items and footer top to bottom while advancing one baseline cursor y. Quantity and
 * amount totals are summed during the item pass, so the footer must be drawn after it. Finally the
 * bitmap is cropped to the height actually used.
 */
package com.alrorix.android2.print

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import com.alrorix.android2.data.CartItemModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds no mutable state; every Paint and date formatter is created inside each render call.
 */
object KitchenRenderer {

    /**
     * Pixel widths and side paddings of the printable area for each paper size.
     */
    private const val WIDTH_80MM = 576
    private const val WIDTH_58MM = 384
    private const val PADDING_80MM = 24
    private const val PADDING_58MM = 16

    /**
     * Each helper compares the raw string, so anything other than exactly "58mm", such as "58MM"
     * or an empty string, gets the 80 mm layout.
     */
    private fun width(paperSize: String) = if (paperSize == "58mm") WIDTH_58MM else WIDTH_80MM
    private fun padding(paperSize: String) = if (paperSize == "58mm") PADDING_58MM else PADDING_80MM
    /**
     * Count of box-drawing characters in the divider, fixed per width rather than measured against
     * the font.
     */
    private fun dividerRepeat(paperSize: String) = if (paperSize == "58mm") 18 else 26
    /**
     * Multiplier applied to every font size, e.g. item text becomes 34 × 0.8 = 27.2 px on 58 mm
     * paper.
     */
    private fun scale(paperSize: String) = if (paperSize == "58mm") 0.8f else 1.0f

    /**
     * Centers by measured width; text wider than w gets a negative x and is clipped on both sides.
     */
    private fun drawCentered(canvas: Canvas, text: String, y: Float, paint: Paint, w: Int) {
        val tw = paint.measureText(text)
        canvas.drawText(text, (w - tw) / 2f, y, paint)
    }

    /**
     * Left text starts at the padding and right text ends at the padding; nothing stops the two
     * overlapping when both are long.
     */
    private fun drawTwoColLine(canvas: Canvas, left: String, right: String, y: Float, paint: Paint, w: Int, pad: Int) {
        val rightW = paint.measureText(right)
        canvas.drawText(left, pad.toFloat(), y, paint)
        canvas.drawText(right, w - pad - rightW, y, paint)
    }

    /**
     * Splits text into lines no wider than maxWidth by dropping characters from the end one at a
     * time, so it breaks mid-word and also works for text without spaces. For example, on 58 mm
     * paper maxWidth is 384 − 2 × 16 = 352 px.
     */
    private fun wrapText(text: String, maxWidth: Float, paint: Paint): List<String> {
        if (paint.measureText(text) <= maxWidth) return listOf(text)
        val lines = mutableListOf<String>()
        var remaining = text
        while (remaining.isNotEmpty()) {
            var end = remaining.length
            // Re-measures the shrinking prefix on every pass, so the cost grows with the square of
            // the line length.
            while (end > 0 && paint.measureText(remaining.substring(0, end)) > maxWidth) end--
            if (end == 0) end = 1 // avoid infinite loop on very narrow maxWidth
            lines.add(remaining.substring(0, end))
            // Leading whitespace of the continuation is dropped so wrapped lines don't start with
            // a space.
            remaining = remaining.substring(end).trimStart()
        }
        return lines
    }

    /**
     * tableName is drawn only when isTakeout is false and the name is not blank; takeoutCounter
     * and takeoutSource are used only when isTakeout is true.
     */
    fun render(orderCode: String, tableName: String, items: List<CartItemModel>, paperSize: String = "80mm", isTakeout: Boolean = false, takeoutCounter: Int = 0, takeoutSource: String = "", orderNotes: String = ""): Bitmap {
        val w = width(paperSize)
        val pad = padding(paperSize)
        val sf = scale(paperSize)
        val ls = 6f        // line spacing
        val sectionGap = 12f
        // Usable line width inside both paddings, e.g. 576 − 48 = 528 px on 80 mm paper.
        val textWidth = (w - pad * 2).toFloat()

        val div = "─".repeat(dividerRepeat(paperSize))

        // Fonts; scaled down for 58mm
        val paintOrderNum = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 30f * sf; typeface = Typeface.DEFAULT_BOLD }
        val paintDate = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 28f * sf }
        val paintTable = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 32f * sf; typeface = Typeface.DEFAULT_BOLD }
        val paintTakeout = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 40f * sf; typeface = Typeface.DEFAULT_BOLD }
        val paintItem = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 34f * sf; typeface = Typeface.DEFAULT_BOLD }
        val paintOption = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 30f * sf }
        val paintDivider = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 28f * sf }
        val paintTotal = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 32f * sf; typeface = Typeface.DEFAULT_BOLD }
        val paintCount = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 30f * sf }
        val paintNotes = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 30f * sf }
        val paintNotesBold = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 30f * sf; typeface = Typeface.DEFAULT_BOLD }

        // Estimate height (accounting for multi-line item names)
        var estimatedH = pad * 2f +
            paintOrderNum.textSize + ls +
            (paintDate.textSize + ls) +
            sectionGap +
            (paintTable.textSize + ls) +
            (paintDivider.textSize + ls)
        // The estimate must mirror the drawing loop row for row; a row drawn but not counted here
        // can fall past the bottom edge, because the final crop never enlarges the canvas.
        for (item in items) {
            val nameLines = wrapText("${item.quantity} x ${item.name}", textWidth, paintItem)
            estimatedH += nameLines.size * (paintItem.textSize + 2f)
            if (item.notes.isNotBlank()) estimatedH += paintOption.textSize + 2f
            estimatedH += item.selectedOptions.size * (paintOption.textSize + 2f)
            estimatedH += item.selectedToppings.size * (paintOption.textSize + 2f)
            estimatedH += sectionGap  // gap between items
        }
        estimatedH += paintDivider.textSize + ls +
            (paintTotal.textSize + ls) +
            (paintCount.textSize + ls)
        // Order notes add their heading plus every wrapped line, measured with the same paint used
        // when drawing them.
        if (orderNotes.isNotBlank()) estimatedH += (paintNotesBold.textSize + ls) +
            wrapText(orderNotes, textWidth, paintNotes).size * (paintNotes.textSize + 2f)
        // Slack for the half-gaps and the trailing footer gap.
        estimatedH += sectionGap * 6
        // A floor of 300 px gives an empty order a usable canvas.
        val height = estimatedH.toInt().coerceAtLeast(300)

        val bitmap = Bitmap.createBitmap(w, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)

        // 1. Order number — centered
        var y = pad + paintOrderNum.textSize
        // drawText places text by its baseline, so starting y at pad plus the text size puts the
        // top of the first line near the padding.
        drawCentered(canvas, "注文番号: $orderCode", y, paintOrderNum, w)
        y += paintOrderNum.textSize + ls

        // 2. Date — centered
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN)
        drawCentered(canvas, "受付: ${sdf.format(Date())}", y, paintDate, w)
        y += paintDate.textSize + sectionGap

        // 3. Table / Takeout number — centered
        if (isTakeout) {
            // The prefix depends on the source, and the counter is zero-padded to four digits but
            // never cut. For example, counter 7 from "qr" gives QR#0007, and 12345 with an unknown
            // source gives #12345.
            val takeoutNumber = when {
                // Zero or negative counters print a fixed placeholder whatever the source.
                takeoutCounter <= 0 -> "#0000"
                takeoutSource == "qr" -> "QR#${takeoutCounter.toString().padStart(4, '0')}"
                takeoutSource == "kiosk_offline" -> "KF#${takeoutCounter.toString().padStart(4, '0')}"
                takeoutSource == "kiosk" -> "K#${takeoutCounter.toString().padStart(4, '0')}"
                else -> "#${takeoutCounter.toString().padStart(4, '0')}"
            }
            drawCentered(canvas, takeoutNumber, y, paintTakeout, w)
            y += paintTakeout.textSize + ls
        } else if (tableName.isNotBlank()) {
            drawCentered(canvas, "テーブル: $tableName", y, paintTable, w)
            y += paintTable.textSize + ls
        }

        // 4. Divider
        drawCentered(canvas, div, y, paintDivider, w)
        y += paintDivider.textSize + sectionGap

        // 5. Items — with multi-line wrapping (no truncation)
        var totalQuantity = 0
        var totalAmount = 0.0

        // The half-gap comes only before the second and later items, so the first item sits right
        // under the divider.
        items.forEachIndexed { idx, item ->
            if (idx > 0) y += sectionGap / 2 // half-gap between items

            // Item name: multi-line wrap, bold, large
            val nameLines = wrapText("${item.quantity} x ${item.name}", textWidth, paintItem)
            for (line in nameLines) {
                canvas.drawText(line, pad.toFloat(), y, paintItem)
                y += paintItem.textSize + 2f
            }

            // Notes
            if (item.notes.isNotBlank()) {
                // Notes, options and toppings are indented 16 px past the padding, under the item
                // name.
                canvas.drawText("※ ${item.notes}", (pad + 16).toFloat(), y, paintOption)
                y += paintOption.textSize + 2f
            }
            // Options
            for (opt in item.selectedOptions) {
                canvas.drawText("+ ${opt.optionName}", (pad + 16).toFloat(), y, paintOption)
                y += paintOption.textSize + 2f
            }
            // Toppings
            for (topping in item.selectedToppings) {
                canvas.drawText("• ${topping.quantity} x ${topping.name}", (pad + 16).toFloat(), y, paintOption)
                y += paintOption.textSize + 2f
            }

            totalQuantity += item.quantity
            // Toppings are added once per line, not per item quantity
            val baseWithOpts = item.basePrice + item.selectedOptions.sumOf { it.optionPrice }
            val toppingsSub = item.selectedToppings.sumOf { it.price * it.quantity }
            // Example: quantity 2, base 500, one option at 100 and a topping priced 50 with
            // quantity 3 gives 2 × 600 + 150 = 1350.
            totalAmount += item.quantity * baseWithOpts + toppingsSub
        }

        // 6. Footer
        y += sectionGap / 2
        drawCentered(canvas, div, y, paintDivider, w)
        y += paintDivider.textSize + ls

        // Rounds to whole units with Japanese thousands grouping, so 1350.0 prints as ¥1,350.
        val totalStr = "¥${String.format(Locale.JAPAN, "%,.0f", totalAmount)}"
        drawTwoColLine(canvas, "合計", totalStr, y, paintTotal, w, pad)
        y += paintTotal.textSize + ls

        drawTwoColLine(canvas, "商品数", "$totalQuantity 個", y, paintCount, w, pad)
        y += paintCount.textSize + ls

        if (orderNotes.isNotBlank()) {
            y += sectionGap / 2
            canvas.drawText("特記事項:", pad.toFloat(), y, paintNotesBold)
            y += paintNotesBold.textSize + ls
            val noteLines = wrapText(orderNotes, textWidth, paintNotes)
            for (line in noteLines) {
                canvas.drawText(line, pad.toFloat(), y, paintNotes)
                y += paintNotes.textSize + 2f
            }
        }

        // Adds footer space below the last row and keeps at least 200 px.
        val finalHeight = (y + sectionGap * 4).toInt().coerceAtLeast(200)
        // Crops to the used height but never beyond the allocated one, because a sub-region larger
        // than the source makes createBitmap throw. If the estimate was short, the bottom of the
        // ticket is cut off rather than the call failing.
        return Bitmap.createBitmap(bitmap, 0, 0, w, finalHeight.coerceAtMost(height))
    }

    /**
     * Hands the bitmap to BillRenderer.bitmapToBase64 and returns its result unchanged.
     */
    fun bitmapToBase64(bitmap: Bitmap): String = BillRenderer.bitmapToBase64(bitmap)
}
