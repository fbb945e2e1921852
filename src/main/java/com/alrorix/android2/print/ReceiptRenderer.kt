/*
 * Draws a Japanese receipt as a white bitmap from an order and restaurant details. Paper size
 * picks the width, padding, divider length and font scale. `render` first totals the order and
 * splits out the tax included in that total. It then draws onto an oversized bitmap from top to
 * bottom, moving one baseline `y` down after each line. Finally it crops the bitmap to the height
 * actually used.
 */
package com.alrorix.android2.print

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import com.alrorix.android2.data.OrderModel
import com.alrorix.android2.data.RestaurantInfo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * OrderModel + RestaurantInfo から領収書サムネイル画像（Bitmap）を生成するオブジェクト。
 */
object ReceiptRenderer {

    private const val WIDTH_80MM = 576
    private const val WIDTH_58MM = 384
    private const val PADDING_80MM = 24
    private const val PADDING_58MM = 16
    private const val DIVIDER_CHAR = '\u2500' // '─'

    /**
     * Any value other than "58mm", including null-like or misspelt sizes, falls back to the 80mm
     * settings; the same rule holds for the next three helpers.
     */
    private fun width(paperSize: String) = if (paperSize == "58mm") WIDTH_58MM else WIDTH_80MM
    private fun padding(paperSize: String) = if (paperSize == "58mm") PADDING_58MM else PADDING_80MM
    private fun dividerRepeat(paperSize: String) = if (paperSize == "58mm") 18 else 26
    private fun scale(paperSize: String) = if (paperSize == "58mm") 0.80f else 0.85f

    /**
     * Formats the absolute value with grouping and no decimals, then puts the minus sign before
     * the yen sign, e.g. -1234.0 becomes "-¥1,234".
     */
    private fun formatMoney(amount: Double): String {
        val formatted = String.format(Locale.JAPAN, "%,.0f", if (amount < 0) -amount else amount)
        return if (amount < 0) "-\u00a5$formatted" else "\u00a5$formatted"
    }

    /** canvas に 1 行の中央揃えテキストを描く（y はベースライン） */
    private fun Canvas.drawCentered(text: String, y: Float, paint: Paint, width: Int) {
        // Centres by measured width; text wider than the bitmap gets a negative x and is clipped
        // on both sides.
        val tw = paint.measureText(text)
        drawText(text, (width - tw) / 2f, y, paint)
    }

    /** canvas に 2 列テキストを描く（key は左寄せ、value は右寄せ） */
    private fun Canvas.drawTwoColLine(
        key: String, value: String, y: Float,
        paint: Paint, width: Int, padding: Int
    ) {
        // The value's right edge lands at width minus padding, mirroring the key's left margin.
        val vw = paint.measureText(value)
        drawText(key, padding.toFloat(), y, paint)
        drawText(value, width - padding - vw, y, paint)
    }

    /** canvas にテキストを右端寄せで描く */
    private fun Canvas.drawRightAligned(text: String, y: Float, paint: Paint, width: Int, padding: Int) {
        val tw = paint.measureText(text)
        drawText(text, width - padding - tw, y, paint)
    }

    /**
     * OrderModel + RestaurantInfo から領収書画像を生成する。
     *
     * @param order          表示対象の注文データ
     * @param restaurantInfo 店舗情報。空欄の項目は印字しない
     * @param paperSize      "58mm" または "80mm"
     * @return               縦幅が内容に合わせた Bitmap（ARGB_8888）
     */
    fun render(order: OrderModel, restaurantInfo: RestaurantInfo, paperSize: String = "80mm"): Bitmap {
        val width   = width(paperSize)
        val padding = padding(paperSize)
        val s       = scale(paperSize)

        val lineSpacing   = 8f
        val sectionGap    = 20f
        val divider       = DIVIDER_CHAR.toString().repeat(dividerRepeat(paperSize))

        // ── Paint 定義 ─────────────────────────────────────
        val paintTitle  = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 48f * s; typeface = Typeface.DEFAULT_BOLD
        }
        val paintHeader = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 36f * s; typeface = Typeface.DEFAULT_BOLD
        }
        val paintAmount = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 52f * s; typeface = Typeface.DEFAULT_BOLD
        }
        val paint24     = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 30f * s }
        val paint24Bold = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 30f * s; typeface = Typeface.DEFAULT_BOLD
        }
        val paint22     = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 28f * s }
        val paint20     = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 26f * s }

        // ── 金額計算 ─────────────────────────────────────
        val taxRate = if (order.isTakeout) 0.08 else 0.10
        // A line's unit price is customPrice when set, otherwise price plus each option's
        // optionPrice; options without a numeric optionPrice count as 0.
        val subtotal = order.items.sumOf { item ->
            val base = item.customPrice ?: (item.price + item.selectedOptions.sumOf {
                (it["optionPrice"] as? Number)?.toDouble() ?: 0.0
            })
            val itemSub = item.quantity * base
            val topSub = item.selectedToppings.sumOf { t ->
                val tPrice = (t["price"] as? Number)?.toDouble() ?: return@sumOf 0.0
                val tQty = (t["quantity"] as? Number)?.toInt() ?: 1
                tPrice * tQty
            }
            itemSub + topSub
        }
        val discountAmount = order.discount
        // Per-guest time fees are not items: finished guests add their closed amount, as on the bill.
        val guestFees = if (order.timeBillingMode == "per_guest")
            order.guests.filter { !it.deleted && it.status == "finished" }.sumOf { it.closedAmount } else 0.0
        // Treated as tax-inclusive; the clamp keeps a discount larger than the bill from producing
        // a negative receipt.
        val finalTotal = (subtotal - discountAmount + guestFees).coerceAtLeast(0.0)
        // Extracts the included tax and rounds it with rint (halves go to even), e.g. 1100 at 10%
        // gives 1100 - 1000 = 100, and 1080 at 8% gives 80.
        val tax = Math.rint(finalTotal - (finalTotal / (1 + taxRate)))
        // Derived by subtraction so that the pre-tax amount plus tax always equals finalTotal
        // exactly.
        val subtotalBeforeTax = finalTotal - tax
        // Yields 8 or 10 for the label.
        val taxPercent = (taxRate * 100).toInt()

        // ── Bitmap を大きめに確保 ───────────────────────
        val estimatedHeight = (padding * 2 + 1600 * s).toInt()

        val bitmap = Bitmap.createBitmap(width, estimatedHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)

        // `drawText` takes a baseline, so the first line starts one title height below the top
        // padding; every later step adds the line's text size plus a gap.
        var y = padding.toFloat() + paintTitle.textSize

        // ── ヘッダー ─────────────────────────────────────
        canvas.drawCentered(restaurantInfo.name, y, paintTitle, width)
        y += paintTitle.textSize + sectionGap

        // Blank fields are skipped entirely, including their vertical space.
        if (restaurantInfo.address.isNotBlank()) {
            canvas.drawCentered(restaurantInfo.address, y, paint22, width)
            y += paint22.textSize + lineSpacing
        }
        if (restaurantInfo.phone.isNotBlank()) {
            canvas.drawCentered("TEL: ${restaurantInfo.phone}", y, paint22, width)
            y += paint22.textSize + lineSpacing
        }
        if (restaurantInfo.taxNumber.isNotBlank()) {
            canvas.drawCentered("登録番号: ${restaurantInfo.taxNumber}", y, paint22, width)
            y += paint22.textSize + lineSpacing
        }

        y += sectionGap
        canvas.drawCentered("領収書", y, paintHeader, width)
        y += paintHeader.textSize + sectionGap

        // ── 発行日・伝票番号 ─────────────────────────────
        val sdf = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.JAPAN)
        // Uses the time of rendering, not any time stored on the order.
        val dateStr = sdf.format(Date())
        // Falls back to the last six characters of the id and left-pads with zeros, e.g. "42"
        // becomes "000042"; values longer than six are left as they are.
        val codeStr = (order.orderCode ?: order.id.takeLast(6)).padStart(6, '0')

        canvas.drawTwoColLine("発行日時", dateStr, y, paint22, width, padding)
        y += paint22.textSize + lineSpacing
        canvas.drawTwoColLine("伝票番号", codeStr, y, paint22, width, padding)
        y += paint22.textSize + sectionGap

        // ── お客様 様 ────────────────────────────────────
        canvas.drawRightAligned("お客様 様", y, paint24Bold, width, padding)
        y += paint24Bold.textSize + sectionGap

        // ── 罫線 ─────────────────────────────────────────
        canvas.drawText(divider, padding.toFloat(), y, paint22)
        y += paint22.textSize + lineSpacing

        // ── 金額表示枠 ───────────────────────────────────
        val amountText = "金額　${formatMoney(finalTotal)} ー"
        canvas.drawCentered(amountText, y, paintAmount, width)
        y += paintAmount.textSize + lineSpacing

        canvas.drawText(divider, padding.toFloat(), y, paint22)
        y += paint22.textSize + sectionGap

        // ── 適用・説明文 ─────────────────────────────────
        val description = if (order.isTakeout) "お食事代（テイクアウト）として" else "お食事代として"
        canvas.drawText("但 $description", padding.toFloat(), y, paint24)
        y += paint24.textSize + lineSpacing
        canvas.drawText("   上記正金領収いたします", padding.toFloat(), y, paint24)
        y += paint24.textSize + sectionGap

        // ── 税計算内訳 ───────────────────────────────────
        canvas.drawText("【内訳】", padding.toFloat(), y, paint24Bold)
        y += paint24Bold.textSize + lineSpacing

        canvas.drawTwoColLine("税抜金額", formatMoney(subtotalBeforeTax), y, paint24, width, padding)
        y += paint24.textSize + lineSpacing
        canvas.drawTwoColLine("消費税等($taxPercent%)", formatMoney(tax), y, paint24, width, padding)
        y += paint24.textSize + lineSpacing
        canvas.drawTwoColLine("合計金額", formatMoney(finalTotal), y, paint24Bold, width, padding)
        y += paint24Bold.textSize + sectionGap

        // ── 注記 ─────────────────────────────────────────
        canvas.drawText("※本領収書は再発行できませんので", padding.toFloat(), y, paint20)
        y += paint20.textSize + lineSpacing
        canvas.drawText("  大切に保管してください。", padding.toFloat(), y, paint20)
        y += paint20.textSize + sectionGap

        // ── 結語 ─────────────────────────────────────────
        canvas.drawCentered("ありがとうございました", y, paint24, width)
        // sectionGap * 4 adds an 80 px blank strip under the last line.
        y += paint24.textSize + sectionGap * 4 // 下マージン

        // ── 実際の高さに Bitmap を切り出して返す ─────────
        val finalHeight = y.toInt().coerceAtLeast(200)
        // Capped at the allocated height because `createBitmap` rejects a region that extends past
        // the source; anything drawn below the estimate is not kept.
        return Bitmap.createBitmap(bitmap, 0, 0, width, finalHeight.coerceAtMost(estimatedHeight))
    }
}
