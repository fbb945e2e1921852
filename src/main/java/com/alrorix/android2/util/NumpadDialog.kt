/*
 * Numeric keypad dialog that builds an integer amount from digit presses and hands it back on
 * confirm. In plain use the amount goes to onConfirm. When paymentMode is set, the amount goes to
 * onPayment instead, and the confirm button stays disabled until the amount reaches
 * requiredAmount. methodLabel and paymentMode are read only in onCreate, which runs when the
 * dialog is first shown, so they must be set before show(); requiredAmount is read on every
 * updateDisplay call. Confirming always dismisses the dialog.
 */
package com.alrorix.android2.util

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.alrorix.android2.R
import com.google.android.material.button.MaterialButton

/**
 * Popup Dialog wrapper cho dialog_numpad.xml.
 * Dùng cho input nhanh.
 * 2 chế độ: paymentMode trực tiếp hoặc plain mode.
 */
class NumpadDialog(
    context: Context,
    private val initialValue: Long = 0L,
    private val onConfirm: (amount: Long) -> Unit
) : Dialog(context, R.style.Theme_AtposOrder) {

    /**
     * Digits entered so far; empty is shown and confirmed as 0. Input length is not limited, and a
     * string beyond the Long range also parses to 0.
     */
    private var currentValue = ""
    private var firstInput = true

    private lateinit var display: TextView
    private lateinit var confirmBtn: MaterialButton

    // Payment mode fields
    var methodLabel: String? = null
    var paymentMode = false
    var requiredAmount = 0L
    /**
     * Receives the amount in payment mode; if it is left null, confirming only dismisses the
     * dialog.
     */
    var onPayment: ((Long) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_numpad)
        setCanceledOnTouchOutside(true)

        val isCompact = ScreenHelper.isCompact(context)
        // Fraction of screen width: 92% docked at the bottom on compact screens, 42% centered
        // otherwise.
        val w = if (isCompact) 0.92 else 0.42

        window?.apply {
            setLayout((context.resources.displayMetrics.widthPixels * w).toInt(), LinearLayout.LayoutParams.WRAP_CONTENT)
            setGravity(if (isCompact) Gravity.BOTTOM else Gravity.CENTER)
            setBackgroundDrawableResource(android.R.color.transparent)
            setWindowAnimations(android.R.style.Animation_Dialog)
            setDimAmount(0.5f)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }

        display = findViewById(R.id.numpadDisplay)
        confirmBtn = findViewById(R.id.btnConfirm)

        // Hiển thị label phương thức
        val labelView = findViewById<TextView>(R.id.numpadMethodLabel)
        labelView.apply {
            // The label view keeps its layout-defined visibility unless a non-blank label is
            // given.
            if (!methodLabel.isNullOrBlank()) {
                text = methodLabel
                visibility = View.VISIBLE
            }
        }

        // Payment mode: nút xác nhận đổi label thành "Thanh toán"
        if (paymentMode) {
            confirmBtn.text = "Thanh toán"
            confirmBtn.setBackgroundColor(context.resources.getColor(R.color.md_primary, context.theme))
        }

        // Pre-fill with initial value if any
        currentValue = if (initialValue > 0) initialValue.toString() else ""
        // Unlike the discount keypad, a prefilled value here is replaced by the first key press,
        // not extended.
        firstInput = initialValue > 0

        updateDisplay()

        val digitIds = listOf(
            R.id.btn0,
            R.id.btn1,
            R.id.btn2,
            R.id.btn3,
            R.id.btn4,
            R.id.btn5,
            R.id.btn6,
            R.id.btn7,
            R.id.btn8,
            R.id.btn9
        )
        digitIds.forEach { id ->
            findViewById<MaterialButton>(id).setOnClickListener { btn ->
                if (firstInput) {
                    currentValue = ""
                    firstInput = false
                }
                currentValue += (btn as MaterialButton).text
                updateDisplay()
            }
        }

        findViewById<MaterialButton>(R.id.btn00).setOnClickListener {
            if (firstInput) {
                currentValue = ""
                firstInput = false
            }
            // Appends three zeros, so "12" becomes "12000".
            currentValue += "000"
            updateDisplay()
        }

        findViewById<MaterialButton>(R.id.btnClear).setOnClickListener {
            // Clearing leaves firstInput false, so later presses append to the empty string.
            currentValue = ""; firstInput = false; updateDisplay()
        }

        confirmBtn.setOnClickListener {
            val inputVal = currentValue.toLongOrNull() ?: 0L
            if (paymentMode) {
                onPayment?.invoke(inputVal)
            } else {
                onConfirm(inputVal)
            }
            dismiss()
        }
    }

    private fun updateDisplay() {
        val value = currentValue.toLongOrNull() ?: 0L
        display.text = if (currentValue.isEmpty()) "0" else String.format("%,d", value)

        if (paymentMode) {
            // An amount at or above requiredAmount enables the button: with 1500 required, 1000
            // disables it at 40% opacity, while 1500 enables it.
            val isPaid = value >= requiredAmount
            confirmBtn.isEnabled = isPaid
            confirmBtn.alpha = if (isPaid) 1f else 0.4f
        }
    }
}
