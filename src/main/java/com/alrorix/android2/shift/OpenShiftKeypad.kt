/*
 * Builds and shows a modal cash-entry keypad dialog from code, with no layout XML, and reports the
 * entered amount through a callback. One local amount is shared by every button's click lambda.
 * Digit keys append to it, quick-add keys add fixed sums, and the delete key resets it, with each
 * change rejected if it would pass the cap. After every change, the display is redrawn as grouped
 * yen. The dialog is created only after all buttons exist, so the Cancel and Open listeners can
 * dismiss it.
 */
package com.alrorix.android2.shift

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.Locale

object OpenShiftKeypad {

    /**
     * Edits that would exceed this cap are dropped, not clamped. At 1,234,567, pressing 8 would
     * give 12,345,678, so the value stays 1,234,567.
     */
    private const val MAX_VALUE = 9_999_999L  // Giới hạn số tiền nhập

    private const val ORANGE       = 0xFFE65100.toInt()
    private const val ORANGE_LIGHT = 0x33E65100
    private const val DARK         = 0xFF333333.toInt()
    private const val BG_DISPLAY   = 0xFFF7F7F7.toInt()

    fun show(activity: Activity, onConfirm: (Long) -> Unit) {
        // This is the only state; every click lambda below captures and mutates this same local,
        // and it starts at zero on each show call.
        var cashValue = 0L

        // fillViewport lets the column stretch to the dialog height yet still scroll when the
        // keypad is taller than the screen.
        val scroll = ScrollView(activity).apply { isFillViewport = true }
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(40, 24, 40, 16)
        }
        scroll.addView(root)

        // Display
        val tvDisplay = TextView(activity).apply {
            text = "¥0"
            textSize = 30f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            background = GradientDrawable().apply {
                setColor(BG_DISPLAY); cornerRadius = 16f
            }
            setPadding(20, 24, 20, 24)
        }
        root.addView(tvDisplay, matchLp().apply { bottomMargin = 16 })

        val gap = 12

        // Grouping comes from Locale.JAPAN, so 1234567 shows as "¥1,234,567".
        fun refresh() {
            tvDisplay.text = "¥%,d".format(Locale.JAPAN, cashValue)
        }

        // The listener runs onClick and then refresh, so handlers passed here only change
        // cashValue and never touch the display themselves.
        fun keyBtn(label: String, sz: Float = 16f, onClick: () -> Unit) =
            Button(activity).apply {
                text = label; textSize = sz; setTextColor(DARK)
                background = RippleDrawable(
                    ColorStateList.valueOf(ORANGE_LIGHT),
                    GradientDrawable().apply {
                        setColor(Color.WHITE); setStroke(2, ORANGE); cornerRadius = 24f
                    },
                    GradientDrawable().apply { setColor(Color.WHITE); cornerRadius = 24f }
                )
                // Clearing the animator removes the default button elevation, and zeroing both
                // minimum heights lets the vertical padding alone set the key height.
                stateListAnimator = null; minimumHeight = 0; minHeight = 0
                setPadding(0, 14, 0, 14)
                isHapticFeedbackEnabled = true
                setOnClickListener { onClick(); refresh() }
            }

        // ── Hàng số 1-9 ──────────────────────────────────────────────────
        for (row in 0 until 3) {
            val r = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
            for (col in 1..3) {
                // This gives phone-style order: row 0 yields 1, 2, 3 and row 2, col 3 yields 2*3+3
                // = 9.
                val n = row * 3 + col
                r.addView(keyBtn(n.toString(), 17f) {
                    // Appends a digit in base ten: 123 followed by 4 becomes 1234.
                    val next = cashValue * 10 + n
                    if (next <= MAX_VALUE) cashValue = next
                }, cellLp(gap))
            }
            root.addView(r, rowLp(gap))
        }

        // ── Hàng: 0, 00, Del ────────────────────────────────────────────
        val rowSpecial = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        rowSpecial.addView(keyBtn("0", 17f) {
            val next = cashValue * 10
            if (next <= MAX_VALUE) cashValue = next
        }, cellLp(gap))
        rowSpecial.addView(keyBtn("00", 17f) {
            // Both zeros are added at once or not at all: 100,000 times 100 is 10,000,000, over
            // the cap, so nothing changes rather than one zero being added.
            val next = cashValue * 100
            if (next <= MAX_VALUE) cashValue = next
        }, cellLp(gap))

        val btnDel = Button(activity).apply {
            text = "⌫"; textSize = 17f; setTextColor(Color.WHITE)
            background = RippleDrawable(
                ColorStateList.valueOf(0x40FFFFFF),
                GradientDrawable().apply { setColor(0xFFD32F2F.toInt()); cornerRadius = 24f },
                GradientDrawable().apply { setColor(Color.WHITE); cornerRadius = 24f }
            )
            stateListAnimator = null; minimumHeight = 0; minHeight = 0
            setPadding(0, 14, 0, 14)
            isHapticFeedbackEnabled = true
            // Resets the whole amount to zero instead of removing the last digit.
            setOnClickListener { cashValue = 0L; refresh() }
        }
        rowSpecial.addView(btnDel, cellLp(gap))
        root.addView(rowSpecial, rowLp(gap))

        // ── Hàng Quick-Add ───────────────────────────────────────────────
        val rowQuick = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        listOf(10_000L, 30_000L, 50_000L, 100_000L).forEach { amt ->
            val btn = Button(activity).apply {
                text = "+¥%,d".format(Locale.JAPAN, amt)
                textSize = 11f; setTextColor(DARK)
                background = RippleDrawable(
                    ColorStateList.valueOf(ORANGE_LIGHT),
                    GradientDrawable().apply {
                        setColor(0xFFFFF9C4.toInt()); setStroke(2, ORANGE); cornerRadius = 24f
                    },
                    GradientDrawable().apply { setColor(Color.WHITE); cornerRadius = 24f }
                )
                stateListAnimator = null; minimumHeight = 0; minHeight = 0
                setPadding(0, 22, 0, 22)
                isHapticFeedbackEnabled = true
                setOnClickListener {
                    // Adding to 9,990,000 gives 10,000,000 for the 10,000 key, which is over the
                    // cap and ignored.
                    val next = cashValue + amt
                    if (next <= MAX_VALUE) cashValue = next
                    // These buttons are not built by keyBtn, so they must call refresh themselves.
                    refresh()
                }
            }
            rowQuick.addView(btn, cellLp(gap))
        }
        root.addView(rowQuick, rowLp(gap).apply { bottomMargin = 20 })

        // ── Actions ──────────────────────────────────────────────────────
        val rowActions = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }

        // No click listener is set here; the two action buttons are wired after the dialog exists,
        // because their handlers need it.
        fun actionBtn(label: String, color: Int, bold: Boolean = false) =
            Button(activity).apply {
                text = label; textSize = 15f; isAllCaps = true; setTextColor(Color.WHITE)
                if (bold) typeface = Typeface.DEFAULT_BOLD
                background = RippleDrawable(
                    ColorStateList.valueOf(0x40FFFFFF),
                    GradientDrawable().apply { setColor(color); cornerRadius = 24f },
                    GradientDrawable().apply { setColor(Color.WHITE); cornerRadius = 24f }
                )
                stateListAnimator = null; minimumHeight = 0; minHeight = 0
                setPadding(0, 24, 0, 24)
            }

        val btnCancel = actionBtn("Hủy", DARK)
        val btnOpen   = actionBtn("Mở ca", ORANGE, bold = true)

        rowActions.addView(btnCancel, cellLp(gap))
        rowActions.addView(btnOpen, cellLp(gap))
        root.addView(rowActions)

        // The dialog wraps the ScrollView, not root, so scrolling still works inside it.
        val dialog = MaterialAlertDialogBuilder(activity)
            .setView(scroll)
            .create()

        // Cancel only dismisses, and onConfirm is not called.
        btnCancel.setOnClickListener { dialog.dismiss() }
        // Dismisses before calling onConfirm with the current amount, which may be zero if no key
        // was pressed.
        btnOpen.setOnClickListener {
            dialog.dismiss()
            onConfirm(cashValue.coerceAtLeast(0L))
        }

        dialog.show()
    }

    // ── Layout helpers ─────────────────────────────────────────────────────
    private fun rowLp(gap: Int) =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = gap }

    /**
     * A zero width with weight w makes the cells in a row share the width by weight, equally at
     * the default of 1. Half the gap on each side puts neighbours one full gap apart.
     */
    private fun cellLp(gap: Int, w: Float = 1f) =
        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, w).apply {
            marginStart = gap / 2; marginEnd = gap / 2
        }

    private fun matchLp() =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
}
