/*
 * Draws an order as a white receipt bitmap for 58mm or 80mm paper, and can encode that bitmap as a
 * Base64 PNG string. render first gets the money totals from calculateTotals and merges repeated
 * order lines with groupItems. It then runs two passes over the same layout. The first pass adds
 * up every row's height so the bitmap can be allocated, and the second draws each row at a
 * baseline y that moves down by the same amounts. Text wrapping, per-guest time fees and number
 * formatting are done by private helpers that both passes and the totals share.
 */
package com.alrorix.android2.print

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.Base64
import com.alrorix.android2.data.OrderItemModel
import com.alrorix.android2.data.OrderModel
import com.alrorix.android2.data.RestaurantInfo
import com.google.firebase.Timestamp
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * レシートを Bitmap に描画する。
 *
 * 対応用紙幅:
 *   "58mm" → 384px (標準58mm)
 *   "80mm" → 576px (標準80mm, デフォルト)
 */
object BillRenderer {

    // ── 用紙幅定数 ─────────────────────────────────────────────────────────
    private const val WIDTH_58MM = 384
    /**
     * Any paperSize other than the exact string "58mm" gets the 80mm width, padding, divider
     * length and text scale.
     */
    private const val WIDTH_80MM = 576
    private const val PADDING_58MM = 16
    private const val PADDING_80MM = 24

    private fun width(paperSize: String) = if (paperSize == "58mm") WIDTH_58MM else WIDTH_80MM
    private fun padding(paperSize: String) = if (paperSize == "58mm") PADDING_58MM else PADDING_80MM
    /**
     * Number of DIVIDER_CHAR copies in one divider row.
     */
    private fun dividerRepeat(paperSize: String) = if (paperSize == "58mm") 18 else 26
    // 58mm幅では文字サイズを約80%に縮小
    private fun scale(paperSize: String) = if (paperSize == "58mm") 0.80f else 0.85f

    private const val DIVIDER_CHAR = '─'
    /**
     * Top and bottom margins are counted in small-text rows of paintSmall.textSize + 2 pixels
     * each.
     */
    private const val TOP_MARGIN_LINES = 2
    private const val BOTTOM_MARGIN_LINES = 3

    // ── レシート全体を Bitmap に描画 ───────────────────────────────────────

    /**
     * perGuestFirstBlockMinutes 等がすべて指定された場合、per_guest の進行中ゲストの
     * 時間課金を実時間ベースで計算する。
     */
    fun render(
        order: OrderModel,
        restaurantInfo: RestaurantInfo,
        forceFinalReceipt: Boolean = false,
        paperSize: String = "80mm",
        perGuestFirstBlockMinutes: Int? = null,
        perGuestFirstBlockPrice: Double? = null,
        perGuestNextBlockMinutes: Int? = null,
        perGuestNextBlockPrice: Double? = null
    ): Bitmap {
        // Read once, so the per-guest fees inside the totals and the fees on the guest rows are
        // both priced up to the same instant.
        val nowMs = System.currentTimeMillis()
        // Built only when all four block parameters are given; otherwise guests still in progress
        // are priced at 0 in both the totals and their rows.
        val perGuestConfig = if (perGuestFirstBlockMinutes != null && perGuestFirstBlockPrice != null
            && perGuestNextBlockMinutes != null && perGuestNextBlockPrice != null) {
            PerGuestConfig(perGuestFirstBlockMinutes, perGuestFirstBlockPrice, perGuestNextBlockMinutes, perGuestNextBlockPrice)
        } else null
        val W = width(paperSize)
        val PADDING = padding(paperSize)
        val scaleFactor = scale(paperSize)

        // Extra vertical pixels added between rows on top of each font's text size.
        val lineSpacing = 4f

        // 用紙幅に応じて文字サイズを縮小
        fun sp(sizePx: Float) = sizePx * scaleFactor
        // At 80mm the 0.85 scale makes the title 48 × 0.85 = 40.8px; at 58mm it is 48 × 0.80 =
        // 38.4px.
        val paintTitle      = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = sp(48f); typeface = Typeface.DEFAULT_BOLD }
        val paintTitleBold  = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = sp(44f); typeface = Typeface.DEFAULT_BOLD }
        val paintHeader     = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = sp(42f); typeface = Typeface.DEFAULT_BOLD }
        val paintSmall      = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = sp(34f) }
        val paintBold       = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = sp(34f); typeface = Typeface.DEFAULT_BOLD }
        val paintTiny       = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = sp(32f) }
        val paintNano       = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = sp(30f) }

        // Wrap width for item names: 576 − 2·24 = 528px at 80mm, and 384 − 2·16 = 352px at 58mm.
        val contentWidth = (W - PADDING * 2).toFloat()

        // ── 合計計算 ─────────────────────────────────────────────────────
        val totals = calculateTotals(order, nowMs, perGuestConfig)

        // 同一商品をグループ化（数量まとめ）
        val groupedItems = groupItems(order.items)

        val divider = DIVIDER_CHAR.toString().repeat(dividerRepeat(paperSize))
        // The 会計伝票 heading replaces the address, phone and registration rows unless the order is
        // completed or a final receipt is forced.
        val useTemporaryLayout = !forceFinalReceipt && order.status != "completed"

        // ── 高さ計算パス ─────────────────────────────────────────────────
        var totalHeight = PADDING + (paintSmall.textSize + 2f) * TOP_MARGIN_LINES

        // The height pass must add the same increments the drawing pass later adds to y. A row
        // added to one pass and not the other makes the bitmap too tall or cuts off its bottom.
        if (useTemporaryLayout) {
            // 会計伝票 + 店舗名
            totalHeight += paintTitleBold.textSize + lineSpacing + lineSpacing // "会計伝票"（中央）
            totalHeight += paintTitle.textSize + lineSpacing          // 店舗名（大・中央）
        } else {
            // NORMAL: 店舗名・住所・電話番号
            totalHeight += paintTitle.textSize + lineSpacing * 2  // 店舗名
            // Uses the same wrapText rule as drawCenteredWrapped, so a long address is counted as
            // the same number of centered lines that are drawn.
            if (restaurantInfo.address.isNotBlank())
                totalHeight += estimateCenteredWrappedHeight(restaurantInfo.address, paintSmall, W, PADDING, lineSpacing)
            if (restaurantInfo.phone.isNotBlank())
                totalHeight += paintSmall.textSize + lineSpacing
            if (restaurantInfo.taxNumber.isNotBlank())
                totalHeight += paintSmall.textSize + lineSpacing
        }

        // Gap after the header block.
        totalHeight += lineSpacing

        // 日時・注文番号
        totalHeight += paintTiny.textSize + lineSpacing
        totalHeight += lineSpacing

        // テイクアウト番号 or テーブル名
        if (order.isTakeout && formatTakeoutCounter(order.takeoutCounter, order.takeoutSource).isNotBlank()) {
            // Counted only when the takeout counter formats to non-blank text, which needs a
            // non-null counter, the same test the drawing pass uses.
            totalHeight += paintTitleBold.textSize + lineSpacing  // 番号（大・中央）
        } else if (!order.tableName.isNullOrBlank()) {
            totalHeight += paintBold.textSize + lineSpacing  // テーブル（太字）
        }
        totalHeight += lineSpacing

        totalHeight += paintTiny.textSize + lineSpacing  // divider
        totalHeight += paintBold.textSize + lineSpacing  // 商品名|数量|金額 header
        totalHeight += paintTiny.textSize + lineSpacing  // divider

        // Worked example at 80mm, where small text is 28.9px and tiny text is 27.2px: a two-line
        // name, one option group with two options and one topping give 2·30.9 + 30.9 + 3·29.2 +
        // 2·29.2 + 4 = 242.7px.
        groupedItems.forEach { item ->
            // 商品名行（折り返し対応）
            val nameLines = wrapText(item.name, contentWidth, paintSmall)
            totalHeight += nameLines.size * (paintSmall.textSize + 2f)
            // 単価 ×数量 金額行
            totalHeight += paintSmall.textSize + 2f
            // A notes value that is an empty but non-null string still counts, and is drawn as,
            // one line.
            if (item.notes != null) totalHeight += paintTiny.textSize + 2f
            item.optionGroups.forEach { (_, opts) ->
                totalHeight += (opts.size + 1) * (paintTiny.textSize + 2f)
            }
            // toppings: name + "単価 ×数量  金額" (2 lines each)
            totalHeight += item.toppings.size * 2 * (paintTiny.textSize + 2f)
            totalHeight += lineSpacing
        }

        // Guests are listed only in per_guest mode, with deleted guests removed by the same filter
        // calculateTotals uses.
        val guestList = if (order.timeBillingMode == "per_guest")
            order.guests.filter { !it.deleted } else emptyList()
        if (guestList.isNotEmpty()) {
            totalHeight += paintBold.textSize + lineSpacing  // "Phí tính giờ..." header
            guestList.forEach { _ -> totalHeight += paintTiny.textSize + 2f }
            totalHeight += lineSpacing
        }

        totalHeight += paintTiny.textSize + lineSpacing  // divider
        // Reserves two small rows for 小計 and 消費税 together.
        totalHeight += paintSmall.textSize * 2 + lineSpacing  // 小計 + 消費税
        if (totals.discountAmount > 0.0) {
            totalHeight += paintSmall.textSize + lineSpacing  // 割引行
        }
        totalHeight += paintHeader.textSize + lineSpacing * 2  // 合計

        // Only completed orders get the divider, paid-amount and change rows.
        if (order.status == "completed") {
            totalHeight += paintTiny.textSize + paintBold.textSize * 2 + lineSpacing * 2  // divider + お預り + お釣り
        }
        totalHeight += paintTiny.textSize + lineSpacing * 2                        // divider

        // Only takeout orders print the reduced-tax note.
        if (order.isTakeout) totalHeight += paintNano.textSize + lineSpacing
        totalHeight += estimateCenteredWrappedHeight("ありがとうございました", paintSmall, W, PADDING, lineSpacing)
        totalHeight += estimateCenteredWrappedHeight("またのご来店をお待ちしております", paintSmall, W, PADDING, lineSpacing)
        // The running total is later truncated to Int and raised to at least W pixels when the
        // bitmap is created, so a very short receipt is still at least square.
        totalHeight += lineSpacing * 5 + (paintSmall.textSize + 2f) * BOTTOM_MARGIN_LINES + PADDING

        // ── 描画パス ─────────────────────────────────────────────────────
        val bitmap = Bitmap.createBitmap(W, totalHeight.toInt().coerceAtLeast(W), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // A new ARGB_8888 bitmap starts fully transparent. Filling it white gives the text a solid
        // background, which the PNG output keeps.
        canvas.drawColor(Color.WHITE)

        // y is always the text baseline passed to drawText, so each row is drawn first and y is
        // moved down afterwards.
        var y = PADDING.toFloat() + (paintSmall.textSize + 2f) * TOP_MARGIN_LINES

        if (useTemporaryLayout) {
            // 暫定レシート: 会計伝票 + 店舗名（大）
            drawCentered(canvas, "会計伝票", y, paintTitleBold, W)
            y += paintTitleBold.textSize + lineSpacing + lineSpacing
            drawCentered(canvas, restaurantInfo.name, y, paintTitle, W)
            y += paintTitle.textSize + lineSpacing
        } else {
            // NORMAL: 店舗名（大）・住所・電話番号・登録番号
            drawCentered(canvas, restaurantInfo.name, y, paintTitle, W)
            y += paintTitle.textSize + lineSpacing * 2

            if (restaurantInfo.address.isNotBlank()) {
                // drawCenteredWrapped returns the baseline below its last wrapped line, so y
                // continues from there.
                y = drawCenteredWrapped(canvas, restaurantInfo.address, y, paintSmall, W, PADDING, lineSpacing)
            }
            if (restaurantInfo.phone.isNotBlank()) {
                drawCentered(canvas, "TEL: ${restaurantInfo.phone}", y, paintSmall, W)
                y += paintSmall.textSize + lineSpacing
            }
            if (restaurantInfo.taxNumber.isNotBlank()) {
                drawCentered(canvas, "登録番号: ${restaurantInfo.taxNumber}", y, paintSmall, W)
                y += paintSmall.textSize + lineSpacing
            }
        }

        y += lineSpacing

        // ── 日時・注文番号 ─────────────────────────────
        val dateTime = order.createdAt ?: System.currentTimeMillis()
        // Uses orderCode, or else the last six characters of id, left-padded with '0'; for example
        // "42" becomes "000042", and longer codes stay as they are.
        val orderCodeLabel = (order.orderCode ?: order.id.takeLast(6)).padStart(6, '0')

        // createdAt falls back to the current time just above, so this row always shows a date.
        canvas.drawText(formatDateTime(dateTime), PADDING.toFloat(), y, paintTiny)
        y += paintTiny.textSize + lineSpacing
        canvas.drawText("注文番号:${orderCodeLabel}", PADDING.toFloat(), y, paintTiny)
        // The second lineSpacing here matches the separate gap counted after the date rows in the
        // height pass.
        y += paintTiny.textSize + lineSpacing + lineSpacing

        // ── テイクアウト番号 or テーブル名 ────────────────────────
        if (order.isTakeout) {
            // Called again with the same arguments as in the height pass, so the same blank check
            // decides whether the counter row appears.
            val counterStr = formatTakeoutCounter(order.takeoutCounter, order.takeoutSource)
            if (counterStr.isNotBlank()) {
                drawCentered(canvas, counterStr, y, paintTitleBold, W)
                y += paintTitleBold.textSize + lineSpacing
            }
        } else if (!order.tableName.isNullOrBlank()) {
            // Dine-in orders show the table name only when it is non-blank; takeout orders never
            // show it.
            canvas.drawText("テーブル: ${order.tableName}", PADDING.toFloat(), y, paintBold)
            y += paintBold.textSize + lineSpacing
        }

        y += lineSpacing

        // ── divider ───────────────────────────────────────────────────────
        canvas.drawText(divider, PADDING.toFloat(), y, paintTiny)
        y += paintTiny.textSize + lineSpacing

        // ── 商品テーブルヘッダー ──────────────────────────────────────
        drawItemPriceLine(canvas, "商品名", "数量", "金額", y, paintBold, W, PADDING)
        // The header row uses the same three-column helper as the item rows, so 商品名, 数量 and 金額 sit
        // above the unit price, quantity and line total.
        y += paintBold.textSize + lineSpacing

        canvas.drawText(divider, PADDING.toFloat(), y, paintTiny)
        y += paintTiny.textSize + lineSpacing

        // ── 商品一覧（グループ化済み）────────────────
        groupedItems.forEach { item ->
            val lineTotal = item.unitPrice * item.quantity

            // 商品名（改行対応）
            val nameLines = wrapText(item.name, contentWidth, paintSmall)
            // Each wrapped part of the name gets its own left-aligned small row.
            nameLines.forEach { line ->
                canvas.drawText(line, PADDING.toFloat(), y, paintSmall)
                y += paintSmall.textSize + 2f
            }
            // 単価 ×数量 金額（右寄せ）
            drawItemPriceLine(canvas, formatMoney(item.unitPrice), "x${item.quantity}", formatMoney(lineTotal), y, paintSmall, W, PADDING)
            // The line total here is unit price × grouped quantity; topping amounts are printed on
            // their own rows below.
            y += paintSmall.textSize + 2f

            // Notes come from the first order line seen in each group.
            if (item.notes != null) {
                canvas.drawText("  ※ ${item.notes}", PADDING.toFloat(), y, paintTiny)
                y += paintTiny.textSize + 2f
            }

            // optionGroups をレシートに表示
            item.optionGroups.forEach { (groupName, opts) ->
                canvas.drawText("  $groupName:", PADDING.toFloat(), y, paintTiny)
                y += paintTiny.textSize + 2f
                opts.forEach { opt ->
                    val optPrice = (opt["optionPrice"] as? Number)?.toDouble()
                    // Only option prices above zero get a (+price) suffix; these prices are
                    // already included in the unit price shown above.
                    val priceStr = if (optPrice != null && optPrice > 0) " (+${formatMoney(optPrice)})" else ""
                    canvas.drawText("    + ${opt["optionName"]}$priceStr", PADDING.toFloat(), y, paintTiny)
                    y += paintTiny.textSize + 2f
                }
            }

            // toppings をレシートに表示
            item.toppings.forEach { t ->
                val tName  = t["name"] as? String ?: t["toppingName"] as? String ?: "Topping"
                // Missing values default to a quantity of 1 and a price of 0, and the name comes
                // from "name", then "toppingName", then "Topping".
                val tQty   = (t["quantity"] as? Number)?.toInt() ?: 1
                val tPrice = (t["price"] as? Number)?.toDouble() ?: 0.0
                // For example, a topping with quantity 2 and price 150 prints x2 and 300円. After
                // grouping, the quantity is the sum over the merged lines.
                val tTotal = tQty * tPrice
                canvas.drawText("  + $tName", PADDING.toFloat(), y, paintTiny)
                y += paintTiny.textSize + 2f
                drawItemPriceLine(canvas, formatMoney(tPrice), "x$tQty", formatMoney(tTotal), y, paintTiny, W, PADDING)
                y += paintTiny.textSize + 2f
            }

            y += lineSpacing
        }

        // ── per-guest（時間課金）────────────────────────────────────────
        if (guestList.isNotEmpty()) {
            // This divider and header are drawn only in the drawing pass; the height pass counts
            // the header and guest rows.
            canvas.drawText(divider, PADDING.toFloat(), y, paintTiny)
            y += paintTiny.textSize + lineSpacing
            canvas.drawText("Phí tính giờ theo khách", PADDING.toFloat(), y, paintBold)
            y += paintBold.textSize + lineSpacing

            guestList.forEachIndexed { i, g ->
                val startMs = timestampToMs(g.startTime)
                // Finished guests end at their endTime, and a missing endTime prints "—" instead
                // of a time range. Every other guest is timed up to nowMs.
                val endMs = when {
                    g.status == "finished" -> g.endTime?.let { timestampToMs(it) }
                    else -> nowMs
                }
                val timeStr = if (startMs != null && endMs != null)
                    "${formatTimeOnly(startMs)}-${formatTimeOnly(endMs)}" else "—"
                // Uses the same per-guest rule as calculateTotals (closed amount, live fee, or 0),
                // so these rows agree with the time-billing part of 合計.
                val feeStr = if (g.status == "finished") {
                    formatMoney(g.closedAmount)
                } else if (perGuestConfig != null && startMs != null) {
                    // 実時間ベースで計算
                    val fee = calcGuestFee(startMs, nowMs, perGuestConfig.firstBlockMinutes, perGuestConfig.firstBlockPrice, perGuestConfig.nextBlockMinutes, perGuestConfig.nextBlockPrice)
                    formatMoney(fee)
                } else {
                    formatMoney(0.0)
                }
                // Guests are numbered from 1 in the order of the filtered, non-deleted list.
                canvas.drawText("Khách ${i + 1}  $timeStr  $feeStr", PADDING.toFloat(), y, paintTiny)
                y += paintTiny.textSize + 2f
            }
            y += lineSpacing
        }

        // ── divider & 合計 ────────────────────────────────────────────
        canvas.drawText(divider, PADDING.toFloat(), y, paintTiny)
        y += paintTiny.textSize + lineSpacing

        // 小計 here is the tax-exclusive part of the final total, after discount and time billing: a
        // total of 1,100 with 100 tax prints 1,000円.
        val beforeTaxValue = totals.finalTotal - totals.tax
        drawTwoCol(canvas, "小計", formatMoney(beforeTaxValue), y, paintSmall, W, PADDING)
        y += paintSmall.textSize + lineSpacing * 2

        if (totals.discountAmount > 0.0) {
            // Passing a negative amount makes formatMoney print the discount as, for example,
            // "-500円".
            drawTwoCol(canvas, "割引", formatMoney(-totals.discountAmount), y, paintSmall, W, PADDING)
            y += paintSmall.textSize + lineSpacing * 2
        }

        drawTwoCol(canvas, "消費税", formatMoney(totals.tax), y, paintSmall, W, PADDING)
        y += paintSmall.textSize + lineSpacing * 2

        // 合計 uses the larger header font and is right-aligned like the rows above it.
        drawTwoCol(canvas, "合計", formatMoney(totals.finalTotal), y, paintHeader, W, PADDING)
        y += paintHeader.textSize + lineSpacing * 2 + lineSpacing

        if (order.status == "completed") {
            canvas.drawText(divider, PADDING.toFloat(), y, paintTiny)
            y += paintTiny.textSize + lineSpacing
            // With no recorded payment, the paid amount is shown as the full total and the change
            // as 0.
            val paid = order.totalPaid ?: totals.finalTotal
            val changeAmt = order.change ?: 0.0
            drawTwoCol(canvas, "お預り金額", formatMoney(paid), y, paintBold, W, PADDING)
            y += paintBold.textSize + lineSpacing
            drawTwoCol(canvas, "お釣り", formatMoney(changeAmt), y, paintBold, W, PADDING)
            y += paintBold.textSize + lineSpacing + lineSpacing
        }

        // Closing divider before the footer lines.
        canvas.drawText(divider, PADDING.toFloat(), y, paintTiny)
        y += paintTiny.textSize + lineSpacing + lineSpacing

        if (order.isTakeout) {
            // The note appears for every takeout order, matching the 8% rate calculateTotals
            // applies to takeout.
            canvas.drawText("※テイクアウトは軽減税率8%適用", PADDING.toFloat(), y, paintNano)
            y += paintNano.textSize + lineSpacing + lineSpacing
        }
        // Footer lines are centered and wrapped to the padded width, using the same measurement as
        // the height estimate.
        y = drawCenteredWrapped(canvas, "ありがとうございました", y, paintSmall, W, PADDING, lineSpacing)
        y = drawCenteredWrapped(canvas, "またのご来店をお待ちしております", y, paintSmall, W, PADDING, lineSpacing)

        y += lineSpacing * 4

        // The bitmap is returned to the caller, who can pass it to bitmapToBase64 for a PNG
        // string.
        return bitmap
    }

    // ── ヘルパー ──────────────────────────────────────────────────────────

    private fun groupItems(items: List<OrderItemModel>): List<GroupedItem> {
        // LinkedHashMap keeps groups in the order their first line appears in the order, so the
        // receipt follows the original order of items.
        val map = LinkedHashMap<String, GroupedItem>()
        // The unit price is customPrice when set; otherwise it is the base price plus every
        // selected option price. This is the same rule calculateTotals uses.
        items.forEach { item ->
            val unitPrice = item.customPrice ?: (item.price +
                item.selectedOptions.sumOf { (it["optionPrice"] as? Number)?.toDouble() ?: 0.0 })

            // toppings 合計を計算
            val toppingsTotal = item.selectedToppings.sumOf { t ->
                ((t["price"] as? Number)?.toDouble() ?: 0.0) *
                    ((t["quantity"] as? Number)?.toInt() ?: 1)
            }

            // toppings もキーに含めて similar アイテムをグループ化
            val optionsKey = item.selectedOptions
                .map { "${it["groupName"]}:${it["optionName"]}" }
                .sorted()
                .joinToString("|")
            // Topping quantities are part of the key, so the same topping in different quantities
            // keeps two lines separate.
            val toppingsKey = item.selectedToppings
                .map { "${it["name"]}:${it["quantity"]}" }
                .sorted()
                .joinToString("|")
            // Notes are not part of the key. For example, two "Latte" lines priced 500.0 with the
            // same options and toppings become one row with their quantities added, even if their
            // notes differ.
            val key = "${item.name}|$unitPrice|$optionsKey|$toppingsKey"

            val existing = map[key]
            if (existing != null) {
                // On a merge, quantity, toppingsTotal and each topping's quantity are summed (the
                // key holds the same toppings on both lines, paired here by name), while notes
                // and optionGroups are kept from the first line seen with this key.
                val byName = { t: Map<String, Any?> -> t["name"]?.toString().orEmpty() }
                map[key] = existing.copy(
                    quantity = existing.quantity + item.quantity,
                    toppings = existing.toppings.sortedBy(byName).zip(item.selectedToppings.sortedBy(byName)) { a, b ->
                        a + ("quantity" to ((a["quantity"] as? Number)?.toInt() ?: 1) + ((b["quantity"] as? Number)?.toInt() ?: 1))
                    },
                    toppingsTotal = existing.toppingsTotal + toppingsTotal
                )
            } else {
                // selectedOptions を groupName ごとにまとめる
                val optionGroups = item.selectedOptions
                    .groupBy { it["groupName"]?.toString() ?: "" }
                    .filter { it.key.isNotBlank() }

                // Option groups are built only from the first line of each key. Options with a
                // blank or missing groupName are left off the receipt, but their price stays in
                // the unit price.
                map[key] = GroupedItem(
                    name = item.name,
                    unitPrice = unitPrice,
                    quantity = item.quantity,
                    notes = item.notes,
                    optionGroups = optionGroups,
                    toppings = item.selectedToppings,
                    toppingsTotal = toppingsTotal
                )
            }
        }
        // Returns one entry per distinct key, in the order first seen.
        return map.values.toList()
    }

    /**
     * Wraps greedily, character by character, with no need for spaces, so unspaced Japanese text
     * also wraps; each call returns at least one element.
     */
    private fun wrapText(text: String, maxWidth: Float, paint: Paint): List<String> {
        // Fast path: text that already fits, including an empty string, is returned as a single
        // line.
        if (paint.measureText(text) <= maxWidth) return listOf(text)
        val result = mutableListOf<String>()
        var remaining = text
        while (remaining.isNotEmpty()) {
            var end = remaining.length
            // Shortens the candidate one character at a time from the whole remainder until it
            // fits, so very long text costs many measureText calls.
            while (end > 0 && paint.measureText(remaining.substring(0, end)) > maxWidth) {
                end--
            }
            // A single character wider than maxWidth is still taken on its own, so the loop always
            // makes progress.
            if (end == 0) end = 1
            result.add(remaining.substring(0, end))
            // Leading whitespace of the next line is dropped. For example, if 10 characters fit, a
            // 25-character text becomes lines of 10, 10 and 5 characters.
            remaining = remaining.substring(end).trimStart()
        }
        return result
    }

    /**
     * One receipt row group: the unit price excludes toppings, and toppingsTotal holds their
     * summed price × quantity.
     */
    private data class GroupedItem(
        val name: String,
        val unitPrice: Double,
        val quantity: Int,
        val notes: String?,
        val optionGroups: Map<String, List<Map<String, Any?>>>,
        val toppings: List<Map<String, Any?>>,
        val toppingsTotal: Double
    )

    /** Bitmap → Base64 文字列（PNG）に変換 */
    fun bitmapToBase64(bitmap: Bitmap): String {
        /**
         * PNG is lossless, so Bitmap.compress ignores the quality value 90 for this format.
         */
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 90, out)
        /**
         * NO_WRAP produces the whole encoding as one string without line breaks.
         */
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * subtotal, totalItems and taxRate are filled in by calculateTotals, while render reads tax,
     * finalTotal and discountAmount.
     */
    private data class Totals(
        val subtotal: Double,     // 税込（商品のみ）
        val tax: Double,          // 消費税（内税計算）
        val finalTotal: Double,   // 合計（割引・時間課金反映後）
        val totalItems: Int,
        val discountAmount: Double,
        val taxRate: Int
    )

    /** Timestamp・数値・{seconds} マップのタイムスタンプをLongミリ秒に変換 */
    internal fun timestampToMs(ts: Any?): Long? = when (ts) {
        is Timestamp -> ts.toDate().time
        is Long -> ts
        is Number -> ts.toLong()
        is Map<*, *> -> (ts["seconds"] as? Number)?.toLong()?.let { s -> s * 1000 }
        else -> null
    }

    /** per-guest の時間課金を計算 */
    internal fun calcGuestFee(
        startMs: Long, endMs: Long,
        firstBlockMinutes: Int, firstBlockPrice: Double,
        nextBlockMinutes: Int, nextBlockPrice: Double
    ): Double {
        // Elapsed time is kept as fractional minutes, so part of a block is rounded up by the ceil
        // below.
        val minutes = (endMs - startMs) / 60000.0
        if (minutes <= 0) return 0.0
        // For example, with a first block of 60 minutes at 1,000 and next blocks of 30 minutes at
        // 500, any stay up to 60 minutes costs 1,000.
        if (minutes <= firstBlockMinutes) return firstBlockPrice
        // Continuing the example: 95 minutes gives ceil(35 / 30) = 2 extra blocks, for a total of
        // 1,000 + 2·500 = 2,000.
        val extraBlocks = kotlin.math.ceil((minutes - firstBlockMinutes) / nextBlockMinutes).toInt()
        return firstBlockPrice + extraBlocks * nextBlockPrice
    }

    /**
     * 合計金額を計算する。
     * per_guestコース進行中の注文は実時間ベースで時間課金を計算する。
     */
    private fun calculateTotals(
        order: OrderModel,
        nowMs: Long = System.currentTimeMillis(),
        perGuestConfig: PerGuestConfig? = null
    ): Totals {
        // Both rates treat prices as tax-inclusive; the tax is extracted from the total further
        // down.
        val taxRate = if (order.isTakeout) 0.08 else 0.10  // テイクアウト8%・店内10%

        // 商品税込価格
        var itemsBeforeTax = 0.0
        // Counts units (quantities added up), not order lines.
        var totalItems = 0
        // Uses the same unit-price and topping rule as groupItems, so the grouped rows add up to
        // this items amount.
        order.items.forEach { item ->
            val basePrice = item.customPrice ?: (item.price + item.selectedOptions.sumOf {
                (it["optionPrice"] as? Number)?.toDouble() ?: 0.0
            })
            val itemTotal = basePrice * item.quantity
            // selectedToppings の合計を加算
            val toppingsTotal = item.selectedToppings.sumOf { t ->
                ((t["price"] as? Number)?.toDouble() ?: 0.0) * ((t["quantity"] as? Number)?.toInt() ?: 1)
            }
            // Despite its name, itemsBeforeTax adds up tax-inclusive line amounts, as the Totals
            // field comment states.
            itemsBeforeTax += itemTotal + toppingsTotal
            totalItems += item.quantity
        }

        // One discount amount for the whole order, taken off once before time billing is added.
        val discountAmount = order.discount

        // per-guest（時間課金）の合計を計算
        var timeBillingTotal = 0.0
        // Only per_guest orders add guest time fees; in any other mode timeBillingTotal stays 0.
        if (order.timeBillingMode == "per_guest") {
            val activeGuests = order.guests.filter { !it.deleted }
            for (g in activeGuests) {
                timeBillingTotal += when {
                    // 終了済みゲスト: 確定金額を使用
                    g.status == "finished" -> g.closedAmount
                    // 進行中ゲスト: 実時間ベースで計算; without a start time 0, as its row prints 0円
                    perGuestConfig != null -> timestampToMs(g.startTime)?.let { startMs ->
                        calcGuestFee(
                            startMs,
                            nowMs,
                            perGuestConfig.firstBlockMinutes, perGuestConfig.firstBlockPrice,
                            perGuestConfig.nextBlockMinutes, perGuestConfig.nextBlockPrice
                        )
                    } ?: 0.0
                    else -> 0.0  // 計算パラメータなし
                }
            }
        }

        // 商品合計（割引適用後、時間課金加算前）
        val itemsBeforeTaxAfterDiscount = (itemsBeforeTax - discountAmount)
        // 合計（時間課金加算後）
        val finalTotal = (itemsBeforeTaxAfterDiscount + timeBillingTotal).coerceAtLeast(0.0)
        // 消費税は全合計から内税計算
        val amountBeforeTax = finalTotal / (1 + taxRate)
        // Tax is rounded to whole yen. For example, 1,100 at 10% gives 1,100 − 1,000 = 100, and a
        // takeout 1,080 at 8% gives 80. finalTotal itself is not rounded.
        val tax = kotlin.math.round(finalTotal - amountBeforeTax)

        // taxRate is stored as a whole percent, 10 or 8.
        return Totals(
            subtotal = itemsBeforeTax,
            tax = tax,
            finalTotal = finalTotal,
            totalItems = totalItems,
            discountAmount = discountAmount,
            taxRate = (taxRate * 100).toInt()
        )
    }

    // ── per-guest 計算パラメータ ──────────────────────────────────────────
    private data class PerGuestConfig(
        val firstBlockMinutes: Int,
        val firstBlockPrice: Double,
        val nextBlockMinutes: Int,
        val nextBlockPrice: Double
    )

    // ── 以下には描画・フォーマットヘルパー ─────────────────────────────────

    private fun drawCentered(canvas: Canvas, text: String, y: Float, paint: Paint, w: Int) {
        /**
         * Centers on the full paper width, not the padded content width.
         */
        val tw = paint.measureText(text)
        canvas.drawText(text, (w - tw) / 2f, y, paint)
    }

    /** 中央揃えで複数行描画。返り値=次の行のY座標 */
    private fun drawCenteredWrapped(canvas: Canvas, text: String, y: Float, paint: Paint, w: Int, padding: Int, lineSpacing: Float): Float {
        // Same padded width as estimateCenteredWrappedHeight, so both produce the same lines.
        val maxWidth = (w - padding * 2).toFloat()
        val lines = wrapText(text, maxWidth, paint)
        var curY = y
        for (line in lines) {
            val tw = paint.measureText(line)
            canvas.drawText(line, (w - tw) / 2f, curY, paint)
            // Every wrapped line advances by textSize + lineSpacing, which is the per-line height
            // the estimate assumes.
            curY += paint.textSize + lineSpacing
        }
        return curY
    }

    /**
     * Height only: the line count times the per-line advance that drawCenteredWrapped uses.
     */
    private fun estimateCenteredWrappedHeight(text: String, paint: Paint, w: Int, padding: Int, lineSpacing: Float): Float {
        val maxWidth = (w - padding * 2).toFloat()
        val lines = wrapText(text, maxWidth, paint)
        return lines.size * (paint.textSize + lineSpacing)
    }

    /**
     * The left text starts at the padding, and the right text ends exactly at w − padding.
     */
    private fun drawTwoCol(canvas: Canvas, left: String, right: String, y: Float, paint: Paint, w: Int, padding: Int) {
        val rw = paint.measureText(right)
        canvas.drawText(left, padding.toFloat(), y, paint)
        canvas.drawText(right, w - padding - rw, y, paint)
    }

    /**
     * 商品行用3列レイアウト: [左: 単価] [中央: ×数量] [右: 金額]
     */
    private fun drawItemPriceLine(canvas: Canvas, unitPrice: String, qty: String, total: String, y: Float, paint: Paint, w: Int, padding: Int) {
        canvas.drawText(unitPrice, padding.toFloat(), y, paint)
        val qtyWidth = paint.measureText(qty)
        // The quantity is centered on the full width, so it lines up with the header's 数量 whatever
        // the price widths are.
        canvas.drawText(qty, (w - qtyWidth) / 2f, y, paint)
        val tw = paint.measureText(total)
        // The total is right-aligned to end at w − padding.
        canvas.drawText(total, w - padding - tw, y, paint)
    }

    /**
     * 80mm用: 商品名40% | 単価 | 数量13%（57%位置から） | 金額（右寄せ）
     */
    private fun draw80mmRow(canvas: Canvas, name: String, price: String, qty: String, total: String, startY: Float, paint: Paint, w: Int, padding: Int): Float {
        // At 80mm the content width is 528. Names wrap within 40% of it (211.2px), the price
        // starts at that offset, the quantity is centered inside a 13% column starting at 57%, and
        // the total is right-aligned.
        val contentWidth = w - padding * 2
        val colName  = contentWidth * 0.40f
        val colQty   = contentWidth * 0.13f
        // firstLines always has at least one element, so indexing [0] is valid even for an empty
        // name.
        val firstLines = wrapText(name, colName, paint)
        var curY = startY

        // First line: name | price | qty | total
        canvas.drawText(firstLines[0], padding.toFloat(), curY, paint)
        canvas.drawText(price, padding + colName, curY, paint)
        val qtyW = paint.measureText(qty)
        canvas.drawText(qty, padding + contentWidth * 0.57f + (colQty - qtyW) / 2f, curY, paint)
        val tw = paint.measureText(total)
        canvas.drawText(total, w - padding - tw, curY, paint)
        // Every row of this layout advances by textSize + 2.
        curY += paint.textSize + 2f

        // Continuation lines: name only
        for (i in 1 until firstLines.size) {
            canvas.drawText(firstLines[i], padding.toFloat(), curY, paint)
            curY += paint.textSize + 2f
        }

        return curY
    }

    /**
     * Prints whole yen with Japanese grouping and puts the sign in front: 1234.5 becomes "1,235円",
     * and −500 becomes "-500円".
     */
    private fun formatMoney(amount: Double): String {
        val absAmount = kotlin.math.abs(amount)
        val s = String.format(Locale.JAPAN, "%,.0f", absAmount)
        return if (amount < 0) "-${s}円" else "${s}円"
    }

    private fun formatDateTime(epochMs: Long?): String {
        epochMs ?: return ""
        // The formatter is created on every call and uses the device's default time zone.
        val sdf = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.JAPAN)
        return sdf.format(Date(epochMs))
    }

    private fun formatTimeOnly(epochMs: Long?): String {
        epochMs ?: return "--:--"
        // Hours and minutes only, used for guest start and end times.
        val sdf = SimpleDateFormat("HH:mm", Locale.JAPAN)
        return sdf.format(Date(epochMs))
    }

    /**
     * テイクアウト番号を整形して返す。
     * QR注文: QR#0001  キオスク: K#0001  オフライン: KF#0001
     */
    private fun formatTakeoutCounter(counter: Int?, source: String?): String {
        // A null counter gives "", and render then skips the counter row.
        if (counter == null) return ""
        // Pads to four digits: 7 becomes "0007", while 12345 stays as it is.
        val num = counter.toString().padStart(4, '0')
        // Any other source, including null, gets a bare "#" prefix, as in "#0007".
        return when (source) {
            "qr" -> "QR#$num"
            "kiosk" -> "K#$num"
            "kiosk_offline" -> "KF#$num"
            else -> "#$num"
        }
    }
}
