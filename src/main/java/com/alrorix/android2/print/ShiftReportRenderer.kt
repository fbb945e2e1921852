/*
 * Turns shift totals into a white bitmap for a thermal receipt printer. render works in two
 * passes: it first estimates the bitmap height from the text sizes and from which optional
 * sections exist, then allocates the bitmap and draws rows from top to bottom while moving a y
 * cursor down. ReportData.fromMap builds the input from a loosely typed map. The paper size "58mm"
 * selects a narrower width, smaller padding, a shorter divider and 0.8 text scale, and any other
 * string gets the 80mm values.
 */
package com.alrorix.android2.print

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import com.alrorix.android2.data.RestaurantInfo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Renders a shift report as a bitmap for thermal receipt printing.
 */
object ShiftReportRenderer {

    /**
     * Bitmap widths and side paddings in pixels for each paper size.
     */
    private const val WIDTH_58MM = 384
    private const val WIDTH_80MM = 576
    private const val PADDING_58MM = 16
    private const val PADDING_80MM = 24

    /**
     * Only the exact string "58mm" selects the narrow layout, so "58MM", "" or an unknown size all
     * fall back to 80mm.
     */
    private fun width(paperSize: String) = if (paperSize == "58mm") WIDTH_58MM else WIDTH_80MM
    private fun padding(paperSize: String) = if (paperSize == "58mm") PADDING_58MM else PADDING_80MM
    /**
     * Count of box-drawing characters in a divider, a fixed count that is never measured against
     * the bitmap width.
     */
    private fun dividerRepeat(paperSize: String) = if (paperSize == "58mm") 18 else 26
    /**
     * Multiplies every font size, so on 58mm the title becomes 48 × 0.8 = 38.4px.
     */
    private fun scale(paperSize: String) = if (paperSize == "58mm") 0.8f else 1.0f

    /** Shift report data for rendering. */
    data class ReportData(
        val shiftId: String,
        val startTime: Long?,
        val endTime: Long?,
        val startingCash: Double,
        val totalRevenue: Double,
        val cashRevenue: Double,
        val totalOrders: Int,
        val totalCustomers: Int,
        val totalItemsSold: Int,
        val revenueByPaymentMethod: Map<String, Double>,
        val subtotalBeforeTax: Double? = null,
        val totalTax: Double? = null,
        val subtotalFor10: Double? = null,
        val subtotalFor8: Double? = null,
        val totalTax10: Double? = null,
        val totalTax8: Double? = null
    ) {
        companion object {
            /**
             * Any Number subtype (Int, Long, Double) is accepted for numeric fields. Missing or
             * wrongly typed required values become 0 or 0.0, a missing shiftId becomes an empty
             * string, and missing tax fields stay null so render can skip their rows. For the
             * payment map only the Map type is checked at runtime, non-numeric amounts become 0.0,
             * and the suppression covers the unchecked key type.
             */
            @Suppress("UNCHECKED_CAST")
            fun fromMap(map: Map<String, Any>): ReportData = ReportData(
                shiftId = map["shiftId"] as? String ?: "",
                startTime = (map["startTime"] as? Number)?.toLong(),
                endTime = (map["endTime"] as? Number)?.toLong(),
                startingCash = (map["startingCash"] as? Number)?.toDouble() ?: 0.0,
                totalRevenue = (map["totalRevenue"] as? Number)?.toDouble() ?: 0.0,
                cashRevenue = (map["cashRevenue"] as? Number)?.toDouble() ?: 0.0,
                totalOrders = (map["totalOrders"] as? Number)?.toInt() ?: 0,
                totalCustomers = (map["totalCustomers"] as? Number)?.toInt() ?: 0,
                totalItemsSold = (map["totalItemsSold"] as? Number)?.toInt() ?: 0,
                revenueByPaymentMethod = (map["revenueByPaymentMethod"] as? Map<String, *>)?.mapValues {
                    (it.value as? Number)?.toDouble() ?: 0.0
                } ?: emptyMap(),
                subtotalBeforeTax = (map["subtotalBeforeTax"] as? Number)?.toDouble(),
                totalTax = (map["totalTax"] as? Number)?.toDouble(),
                subtotalFor10 = (map["subtotalFor10"] as? Number)?.toDouble(),
                subtotalFor8 = (map["subtotalFor8"] as? Number)?.toDouble(),
                totalTax10 = (map["totalTax10"] as? Number)?.toDouble(),
                totalTax8 = (map["totalTax8"] as? Number)?.toDouble()
            )
        }
    }

    /**
     * Rounds to whole yen with comma grouping, e.g. 12345.6 becomes "¥12,346".
     */
    private fun formatMoney(amount: Double): String = "¥" + String.format(Locale.JAPAN, "%,.0f", amount)

    /**
     * A new formatter is built on each call, and it uses the device's default time zone.
     */
    private fun formatDate(ms: Long): String = 
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN).format(Date(ms))

    /**
     * The right text is placed so it ends at w - pad, e.g. w=576, pad=24 and a 100px amount start
     * at x=452.
     */
    private fun drawTwoCol(canvas: Canvas, left: String, right: String, y: Float, paint: Paint, w: Int, pad: Int) {
        val rw = paint.measureText(right)
        canvas.drawText(left, pad.toFloat(), y, paint)
        canvas.drawText(right, w - pad - rw, y, paint)
    }

    /**
     * Centers across the full width, ignoring padding. y is the text baseline, as with every
     * drawText here.
     */
    private fun drawCentered(canvas: Canvas, text: String, y: Float, paint: Paint, w: Int) {
        val tw = paint.measureText(text)
        canvas.drawText(text, (w - tw) / 2f, y, paint)
    }

    /**
     * シフトレポートをビットマップとして描画する。
     */
    fun render(
        data: ReportData,
        restaurantInfo: RestaurantInfo,
        paperSize: String = "80mm"
    ): Bitmap {
        val w = width(paperSize)
        val pad = padding(paperSize)
        val s = scale(paperSize)
        // lineSpacing and lineGap are both 6px, and the two are used interchangeably between rows.
        val lineSpacing = 6f
        
        // --- フォントサイズ・行間ルール（共通テンプレート） ---
        val lineGap = 6f
        // Text sizes before scaling are 48, 42, 34, 34 and 32px.
        val paintTitle = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 48f * s; typeface = Typeface.DEFAULT_BOLD }
        val paint28Bold = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 42f * s; typeface = Typeface.DEFAULT_BOLD }
        val paint24Bold = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 34f * s; typeface = Typeface.DEFAULT_BOLD }
        val paint24 = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 34f * s }
        val paint22 = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 32f * s }
        val div = "─".repeat(dividerRepeat(paperSize))
        
        // --- 高さ計算 ---
        var h = pad.toFloat()
        // Each step here mirrors a step of the drawing pass below. Adding a drawn row without
        // adding its height here can push bottom rows past the bitmap's edge.
        h += 4 * (paint24.textSize + 2) // 空行4行分
        h += paintTitle.textSize + lineSpacing // 店名
        h += lineSpacing
        // Address and registration number are counted only when not blank, matching the drawing
        // conditions, while the phone line is always counted.
        if (restaurantInfo.address.isNotBlank()) h += paint22.textSize + lineGap // 住所
        h += paint22.textSize + lineGap // 電話
        if (restaurantInfo.taxNumber.isNotBlank()) h += paint22.textSize + lineGap // 登録番号は電話の次
        h += lineSpacing * 2
        h += paint28Bold.textSize + lineSpacing * 2 // シフトレポート
        // Reserves two lines whether or not each time is present, so a missing time leaves spare
        // blank space at the bottom.
        h += paint22.textSize * 2 + lineSpacing // 期間
        h += paint22.textSize + lineSpacing * 2 // 区切り線
        h += paint24.textSize * 4 + lineSpacing * 2 // 売上
        h += lineSpacing * 3
        h += paint24Bold.textSize + paint24.textSize * 4 // 内訳
        // Reserved whenever either subtotal is non-null. The drawing pass also requires a value
        // above zero, so a zero subtotal leaves this space blank.
        if (data.subtotalFor10 != null || data.subtotalFor8 != null) h += paint24.textSize * 4 + lineSpacing * 3 // 内訳消費税あり
        h += paint24.textSize * 3 + lineSpacing * 2 // 統計
        // Reserves two rows per payment method plus four, e.g. 3 methods give 10 rows of paint24
        // height, even when the section is skipped because the map is empty.
        h += paint24.textSize * 2 * (data.revenueByPaymentMethod.size + 2) + lineSpacing * 2 // 支払方法別
        h += paint28Bold.textSize + paint24.textSize + lineSpacing * 2 // 最終現金
        h += pad + lineSpacing * 2
        // The height is never less than the width, so a 58mm report is at least 384px tall.
        val height = h.toInt().coerceAtLeast(w)

        val bitmap = Bitmap.createBitmap(w, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // A new ARGB_8888 bitmap starts fully transparent, so it is filled with white first.
        canvas.drawColor(Color.WHITE)
        var y = pad.toFloat()

        // --- 共通テンプレート（タイトル下一行空け、項目間6px） ---
        y += 4 * (paint24.textSize + 2) // 空行4行分
        // Starts after four blank rows of paint24 height plus 2px each.
        drawCentered(canvas, restaurantInfo.name, y, paintTitle, w)
        y += paintTitle.textSize + lineSpacing
        y += lineSpacing
        if (restaurantInfo.address.isNotBlank()) {
            canvas.drawText(restaurantInfo.address, pad.toFloat(), y, paint22)
            y += paint22.textSize + lineGap
        }
        // Always printed, even when the phone is blank.
        canvas.drawText("TEL:${restaurantInfo.phone}", pad.toFloat(), y, paint22)
        y += paint22.textSize + lineGap
        if (restaurantInfo.taxNumber.isNotBlank()) { // 登録番号は電話の次に表示
            canvas.drawText("登録番号:${restaurantInfo.taxNumber}", pad.toFloat(), y, paint22)
            y += paint22.textSize + lineGap
        }
        y += lineSpacing
        drawCentered(canvas, "シフトレポート", y, paint28Bold, w)
        y += paint28Bold.textSize + lineSpacing
        y += lineSpacing
        
        // シフト期間
        if (data.startTime != null) {
            // The smart cast works because startTime is a val of a data class in the same module.
            canvas.drawText("開始: ${formatDate(data.startTime)}", pad.toFloat(), y, paint22)
            y += paint22.textSize + lineGap
        }
        if (data.endTime != null) {
            canvas.drawText("終了: ${formatDate(data.endTime)}", pad.toFloat(), y, paint22)
            y += paint22.textSize + lineGap
        }
        y += lineSpacing
        
        // 区切り線
        canvas.drawText(div, pad.toFloat(), y, paint22)
        y += paint22.textSize + lineSpacing
        y += lineSpacing

        // 合計売上（大きく表示）
        drawTwoCol(canvas, "合計(税込)", formatMoney(data.totalRevenue), y, paint28Bold, w, pad)
        y += paint28Bold.textSize + lineSpacing

        // 税抜・消費税（内訳があるときのみ）
        if (data.subtotalBeforeTax != null) {
            drawTwoCol(canvas, "税抜金額", formatMoney(data.subtotalBeforeTax), y, paint24, w, pad)
            y += paint24.textSize + lineGap
        }
        if (data.totalTax != null) {
            drawTwoCol(canvas, "消費税", formatMoney(data.totalTax), y, paint24, w, pad)
            y += paint24.textSize + lineGap
        }

        y += lineSpacing
        canvas.drawText(div, pad.toFloat(), y, paint22)
        y += paint22.textSize + lineSpacing
        y += lineSpacing

        // 消費税内訳
        val hasTaxBreakdown = (data.subtotalFor10 != null && data.subtotalFor10 > 0) || (data.subtotalFor8 != null && data.subtotalFor8 > 0)
        // The section appears only when at least one rate has a positive subtotal. Each tax row is
        // printed only under its own positive subtotal, so zero or negative subtotals hide both
        // rows.
        if (hasTaxBreakdown) {
            canvas.drawText("【内訳】", pad.toFloat(), y, paint24Bold)
            y += paint24Bold.textSize + lineGap
            if (data.subtotalFor10 != null && data.subtotalFor10 > 0) {
                drawTwoCol(canvas, "売上(10%)", formatMoney(data.subtotalFor10), y, paint24, w, pad)
                y += paint24.textSize + lineGap
                if (data.totalTax10 != null) {
                    drawTwoCol(canvas, "消費税(10%)", formatMoney(data.totalTax10), y, paint24, w, pad)
                    y += paint24.textSize + lineGap
                }
            }
            if (data.subtotalFor8 != null && data.subtotalFor8 > 0) {
                drawTwoCol(canvas, "売上(8%)", formatMoney(data.subtotalFor8), y, paint24, w, pad)
                y += paint24.textSize + lineGap
                if (data.totalTax8 != null) {
                    drawTwoCol(canvas, "消費税(8%)", formatMoney(data.totalTax8), y, paint24, w, pad)
                    y += paint24.textSize + lineGap
                }
            }
            y += lineSpacing
            canvas.drawText(div, pad.toFloat(), y, paint22)
            y += paint22.textSize + lineSpacing
            y += lineSpacing
        }

        // 統計情報
        drawTwoCol(canvas, "注文件数", data.totalOrders.toString(), y, paint24, w, pad)
        y += paint24.textSize + lineGap
        drawTwoCol(canvas, "お客様数", data.totalCustomers.toString(), y, paint24, w, pad)
        y += paint24.textSize + lineGap
        drawTwoCol(canvas, "販売商品数", data.totalItemsSold.toString(), y, paint24, w, pad)
        y += paint24.textSize + lineSpacing
        
        canvas.drawText(div, pad.toFloat(), y, paint22)
        y += paint22.textSize + lineSpacing
        y += lineSpacing

        // 支払方法別
        if (data.revenueByPaymentMethod.isNotEmpty()) {
            canvas.drawText("【支払方法別】", pad.toFloat(), y, paint24Bold)
            y += paint24Bold.textSize + lineGap
            for ((method, amount) in data.revenueByPaymentMethod) {
                // Labels from several languages map to one Japanese label, and unknown methods
                // print unchanged. Keys are not merged, so "Cash" and "現金" print as two separate
                // "現金" rows.
                val methodDisplay = when (method) {
                    "Cash", "Tiền mặt", "現金" -> "現金"
                    "Card", "Thẻ", "カード" -> "カード"
                    "QR Code", "QRコード" -> "QRコード"
                    else -> method
                }
                // Amounts are printed in the map's iteration order.
                drawTwoCol(canvas, methodDisplay, formatMoney(amount), y, paint24, w, pad)
                y += paint24.textSize + lineGap
            }
            y += lineSpacing
            canvas.drawText(div, pad.toFloat(), y, paint22)
            y += paint22.textSize + lineSpacing
            y += lineSpacing
        }

        // 現金情報
        drawTwoCol(canvas, "初期現金", formatMoney(data.startingCash), y, paint24, w, pad)
        y += paint24.textSize + lineGap
        
        // Only cash revenue is added, e.g. 10,000 starting cash plus 25,500 cash sales gives
        // ¥35,500. Card and QR revenue are left out.
        val finalCash = data.startingCash + data.cashRevenue
        drawTwoCol(canvas, "最終現金", formatMoney(finalCash), y, paint28Bold, w, pad)
        y += paint28Bold.textSize + lineSpacing

        return bitmap
    }
}
