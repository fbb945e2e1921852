/*
 * Collects a discount either as a yen amount or as a percentage, and always reports it to the
 * caller in yen. Key presses edit the digit string currentValue, and the toggle group flips
 * isPercentMode and reseeds that string from initialDiscount. Every change goes through
 * updateDisplay, which reuses calculateDiscount to show the yen preview. The view fields are
 * lateinit and are assigned only in onCreate after setContentView, so updateDisplay and
 * calculateDiscount must not run before that. Confirming passes calculateDiscount's result to
 * onConfirm and then dismisses the dialog.
 */
package com.alrorix.android2.util

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.alrorix.android2.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup

/**
 * Numpad dialog cho nhập chiết khẩu.
 * 2 chế độ: Số tiền (yen) / Phần trăm (%) — chuyển qua toggle button.
 */
class DiscountNumpadDialog(
    context: Context,
    private val subtotal: Double,
    private val initialDiscount: Long = 0L,
    private val onConfirm: (Long) -> Unit
) : Dialog(context, R.style.Theme_AtposOrder) {

    /**
     * Raw digits typed by the user, read as yen or percent depending on isPercentMode; an empty
     * string counts as zero.
     */
    private var currentValue = ""
    private var isPercentMode = false // false = yen, true = %
    /**
     * When true, the next digit or double-zero press first clears currentValue before appending.
     */
    private var firstInput = true

    private lateinit var typeGroup: MaterialButtonToggleGroup
    private lateinit var btnTypeYen: MaterialButton
    private lateinit var btnTypePercent: MaterialButton
    private lateinit var display: TextView
    private lateinit var preview: TextView
    private lateinit var confirmBtn: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_discount)
        setCanceledOnTouchOutside(true)

        val isCompact = ScreenHelper.isCompact(context)

        window?.apply {
            // Compact screens get 92% of the display width docked at the bottom, others get 50%
            // centered.
            val targetWidth = if (isCompact) (context.resources.displayMetrics.widthPixels * 0.92).toInt() else (context.resources.displayMetrics.widthPixels * 0.5).toInt()
            setLayout(targetWidth, LinearLayout.LayoutParams.WRAP_CONTENT)
            setGravity(if (isCompact) android.view.Gravity.BOTTOM else android.view.Gravity.CENTER)
            setBackgroundDrawableResource(android.R.color.transparent)
            setWindowAnimations(android.R.style.Animation_Dialog)
            setDimAmount(0.5f)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }

        typeGroup = findViewById(R.id.discountTypeGroup)
        btnTypeYen = findViewById(R.id.btnTypeYen)
        btnTypePercent = findViewById(R.id.btnTypePercent)
        display = findViewById(R.id.discountDisplay)
        preview = findViewById(R.id.discountPreview)
        confirmBtn = findViewById(R.id.btnConfirm)

        // Mặc định: Số tiền (yen)
        isPercentMode = false
        // Checked before the listener below is attached, so this initial selection does not
        // trigger it.
        typeGroup.check(R.id.btnTypeYen)
        currentValue = if (initialDiscount > 0) initialDiscount.toString() else ""
        // A prefilled discount leaves firstInput false, so typed digits are appended to it rather
        // than replacing it.
        firstInput = currentValue.isEmpty()
        updateDisplay()

        typeGroup.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener
            // Switching mode discards whatever was typed and reseeds the value from
            // initialDiscount in the new unit.
            isPercentMode = checkedId == R.id.btnTypePercent
            if (isPercentMode) {
                // Converts the yen initialDiscount to a truncated percentage: 500 off a 2000
                // subtotal gives 25, and 333 off 1000 gives 33.
                val pct = if (subtotal > 0) (initialDiscount / subtotal * 100).toInt() else 0
                currentValue = if (pct > 0) pct.toString() else ""
            } else {
                currentValue = if (initialDiscount > 0) initialDiscount.toString() else ""
            }
            firstInput = currentValue.isEmpty()
            updateDisplay()
        }

        val digitIds = listOf(
            R.id.btn1,
            R.id.btn2,
            R.id.btn3,
            R.id.btn4,
            R.id.btn5,
            R.id.btn6,
            R.id.btn7,
            R.id.btn8,
            R.id.btn9,
            R.id.btn0
        )
        digitIds.forEach { id ->
            findViewById<MaterialButton>(id).setOnClickListener { btn ->
                if (firstInput) {
                    currentValue = ""; firstInput = false
                }
                val digit = (btn as MaterialButton).text.toString()
                if (isPercentMode) {
                    // Max 3 chữ số (100%)
                    val num = (currentValue + digit).toIntOrNull() ?: 0
                    // The digit is kept only if the result stays at or below 100: "10" plus 0
                    // becomes "100", while "10" plus 1 is rejected.
                    if (num <= 100) currentValue = (currentValue + digit).take(3)
                } else {
                    // Yen input is limited to 10 digits.
                    if (currentValue.length < 10) currentValue += digit
                }
                updateDisplay()
            }
        }

        findViewById<MaterialButton>(R.id.btn00).setOnClickListener {
            // Double zero is ignored in percent mode; in yen mode the length check keeps the
            // result within 10 digits, so 9 digits already in place block it.
            if (isPercentMode) return@setOnClickListener
            if (firstInput) {
                currentValue = ""; firstInput = false
            }
            if (currentValue.length < 9) currentValue += "00"
            updateDisplay()
        }

        findViewById<MaterialButton>(R.id.btnClear).setOnClickListener {
            currentValue = ""; firstInput = true
            updateDisplay()
        }

        confirmBtn.setOnClickListener {
            onConfirm(calculateDiscount())
            dismiss()
        }
    }

    private fun calculateDiscount(): Long {
        val value = currentValue.toLongOrNull() ?: 0L
        // Percent mode converts to yen by rounding to the nearest integer: a 1999 subtotal at 15%
        // gives 299.85, which becomes 300.
        return if (isPercentMode) {
            // Làm tròn về số nguyên gần nhất, rồi cast sang Long
            (kotlin.math.round(subtotal * value / 100.0)).toLong()
        } else {
            // Yen input is capped at the rounded subtotal: with a 1234.6 subtotal, an entry of
            // 2000 becomes 1235.
            value.coerceAtMost(kotlin.math.round(subtotal).toLong())
        }
    }

    private fun updateDisplay() {
        val value = currentValue.toLongOrNull() ?: 0L
        // Empty input shows 0; otherwise the digits are grouped with the default locale's
        // separator, and the unit suffix is appended on the next line.
        display.text = if (currentValue.isEmpty()) "0" else String.format("%,d", value)
        if (isPercentMode) display.append("%") else display.append("円")

        // Preview
        val discountAmt = calculateDiscount()
        // The preview is always in yen, so in percent mode it shows the converted amount.
        preview.text = "Sẽ giảm: ${String.format("%,d", discountAmt)}円"
        preview.visibility = View.VISIBLE
    }
}
