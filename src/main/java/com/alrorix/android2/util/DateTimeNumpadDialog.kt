package com.alrorix.android2.util

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import com.alrorix.android2.R
import com.google.android.material.button.MaterialButton
import java.util.Calendar

/**
 * Dialog chọn ngày giờ mới bằng numpad.
 * Gọi với initialTimeMs = thời gian hiện tại (hoặc thời gian cũ) làm mặc định.
 * Người dùng nhập riêng Ngày (dd/mm) và Giờ (hh:mm), sau đó xác nhận.
 */
class DateTimeNumpadDialog(
    context: Context,
    private val initialTimeMs: Long,
    private val onConfirm: (newTimeMs: Long) -> Unit,
    private val title: String? = null,
) : Dialog(context, R.style.Theme_AtposOrder) {

    private enum class ActiveField { DATE, TIME }

    private var activeField = ActiveField.TIME  // Mặc định tập trung vào Giờ
    private var dateValue = ""   // Chuỗi 4 chữ số: DDMM
    private var timeValue = ""   // Chuỗi 4 chữ số: HHMM

    // Flag để nhận biết field vừa được click (lần nhập đầu tiên sẽ reset)
    private var dateFirstInput = true
    private var timeFirstInput = true

    private lateinit var dateField: TextView
    private lateinit var timeField: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContentView, because the window rejects feature requests once content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_datetime_numpad)
        setCanceledOnTouchOutside(true)  // Cho phép click ra ngoài để đóng

        // A compact screen gets a near-full-width dialog at the bottom, otherwise a narrow centred
        // one; 1080px gives 993px or 453px.
        val isCompact = ScreenHelper.isCompact(context)
        window?.apply {
            setLayout(
                (context.resources.displayMetrics.widthPixels *
                    if (isCompact) 0.92 else 0.42).toInt(),
                WindowManager.LayoutParams.WRAP_CONTENT
            )
            setGravity(if (isCompact) Gravity.BOTTOM else Gravity.CENTER)
            setBackgroundDrawableResource(android.R.color.transparent)
            setWindowAnimations(android.R.style.Animation_Dialog)
            // The dim amount only takes effect together with FLAG_DIM_BEHIND.
            setDimAmount(0.5f)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }

        // These must be bound before updateFieldDisplay and setActiveField below, which read the
        // lateinit fields.
        dateField = findViewById(R.id.dateField)
        timeField = findViewById(R.id.timeField)

        // Set tiêu đề nếu có
        if (title != null) {
            findViewById<TextView>(R.id.titleText)?.text = title
        }

        // Pre-fill giá trị từ initialTimeMs
        Calendar.getInstance().also { cal ->
            cal.timeInMillis = initialTimeMs
            val day = cal.get(Calendar.DAY_OF_MONTH)
            // Calendar.MONTH is zero-based, hence the +1.
            val month = cal.get(Calendar.MONTH) + 1
            val hour = cal.get(Calendar.HOUR_OF_DAY)
            val min = cal.get(Calendar.MINUTE)
            // Stored day first, so 5 March becomes "0503".
            dateValue = "%02d%02d".format(day, month)
            timeValue = "%02d%02d".format(hour, min)
        }

        updateFieldDisplay()
        setActiveField(ActiveField.TIME)  // Mặc định Giờ active

        // Click vào field nào active field đó
        dateField.setOnClickListener {
            setActiveField(ActiveField.DATE)
            // Clicking a field re-arms the reset, so the next digit replaces the whole value
            // instead of appending.
            dateFirstInput = true
        }
        timeField.setOnClickListener {
            setActiveField(ActiveField.TIME)
            timeFirstInput = true
        }

        // Numpad: số
        listOf(
            R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4,
            R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9,
        ).forEach { id ->
            findViewById<MaterialButton>(id).setOnClickListener { btn ->
                appendDigit((btn as MaterialButton).text.toString())
            }
        }

        // 00 = 2 số 0 liên tiếp
        findViewById<MaterialButton>(R.id.btn00).setOnClickListener {
            appendDigit("00")
        }

        findViewById<MaterialButton>(R.id.btnClear).setOnClickListener {clearActiveField() }

        // Huỷ
        findViewById<MaterialButton>(R.id.btnCancel).setOnClickListener { dismiss() }

        // Xác nhận
        findViewById<MaterialButton>(R.id.btnConfirm).setOnClickListener { confirmAndDismiss() }
    }

    // ─── Logic numpad ─────────────────────────────────────────────────────────

    private fun setActiveField(field: ActiveField) {
        activeField = field
        // Toggle highlight bằng background drawable
        dateField.setBackgroundResource(
            if (field == ActiveField.DATE) R.drawable.bg_input_field_active
            else R.drawable.bg_input_field
        )
        timeField.setBackgroundResource(
            if (field == ActiveField.TIME) R.drawable.bg_input_field_active
            else R.drawable.bg_input_field
        )
    }

    private fun appendDigit(digit: String) {
        when (activeField) {
            ActiveField.DATE -> {
                // Lần nhập số đầu tiên xóa chuỗi cũ trong dateValue
                if (dateFirstInput) {
                    dateValue = ""
                    dateFirstInput = false
                }

                // Once 4 digits are entered, further digits are ignored until the field is cleared
                // or clicked again.
                if (dateValue.length < 4) {
                    dateValue += digit
                    // "00" pressed at length 3 would give 5 digits, so it is cut back: "123" +
                    // "00" gives "1230".
                    if (dateValue.length > 4) dateValue = dateValue.take(4)
                    updateFieldDisplay()
                    // Tự chuyển sang Giờ khi đủ 4 chữ số Ngày
                    if (dateValue.length == 4) {
                        setActiveField(ActiveField.TIME)
                        // The first digit typed into time after jumping replaces the prefilled
                        // time.
                        timeFirstInput = true  // để field Time lần đầu xóa số cũ đi
                    }
                }
            }

            ActiveField.TIME -> {
                if (timeFirstInput) {
                    timeValue = ""
                    timeFirstInput = false
                }
                if (timeValue.length < 4) {
                    timeValue += digit
                    if (timeValue.length > 4) timeValue = timeValue.take(4)
                    updateFieldDisplay()
                }
            }
        }
    }

    private fun clearActiveField() {
        when (activeField) {
            // The value is already empty, so the reset flag is turned off and digits simply
            // append.
            ActiveField.DATE -> { dateValue = ""; dateFirstInput = false }
            ActiveField.TIME -> { timeValue = ""; timeFirstInput = false }
        }
        updateFieldDisplay()
    }

    private fun updateFieldDisplay() {
        // Hiển thị placeholder nếu giá trị rỗng
        dateField.text = formatDate(dateValue)
        timeField.text = formatTime(timeValue)
    }

    private fun formatDate(raw: String): String {
        if (raw.isEmpty()) return "dd/mm"
        // A partial value is padded with spaces, so "123" shows as "12/3 ".
        val padded = raw.padEnd(4, '_')
        return "${padded.substring(0, 2)}/${padded.substring(2, 4)}"
                .replace('_', ' ')
    }

    private fun formatTime(raw: String): String {
        if (raw.isEmpty()) return "hh:mm"
        val padded = raw.padEnd(4, '_')
        return "${padded.substring(0, 2)}:${padded.substring(2, 4)}"
                .replace('_', ' ')
    }

    // ─── Xác nhận ─────────────────────────────────────────────────────────────

    private fun confirmAndDismiss() {
        if (dateValue.length == 4 && timeValue.length == 4) {
            // Only digit buttons feed these strings, so parsing cannot fail and no value is
            // negative.
            val day = dateValue.substring(0, 2).toIntOrNull() ?: 0
            val month = dateValue.substring(2, 4).toIntOrNull() ?: 0
            val hour = timeValue.substring(0, 2).toIntOrNull() ?: 0
            val min = timeValue.substring(2, 4).toIntOrNull() ?: 0

            // The day is checked against the length of that month in initialTimeMs's year.
            val monthDays = Calendar.getInstance().apply {
                timeInMillis = initialTimeMs; set(Calendar.DAY_OF_MONTH, 1); set(Calendar.MONTH, month - 1)
            }.getActualMaximum(Calendar.DAY_OF_MONTH)
            if (day < 1 || day > monthDays || month < 1 || month > 12) {
                Toast.makeText(context, "Ngày không hợp lệ", Toast.LENGTH_SHORT).show()
                return
            }

            if (hour > 23 || min > 59) {
                Toast.makeText(context, "Giờ không hợp lệ", Toast.LENGTH_SHORT).show()
                return
            }

            // Build timestamp từ thông tin người dùng nhập
            // Giữ nguyên năm của initialTimeMs
            val cal = Calendar.getInstance().also {
                it.timeInMillis = initialTimeMs
            }
            // Every field is set explicitly, and the year comes from initialTimeMs, so the current
            // date only supplies the time zone.
            Calendar.getInstance().apply {
                set(Calendar.YEAR, cal.get(Calendar.YEAR))
                set(Calendar.MONTH, month - 1)
                set(Calendar.DAY_OF_MONTH, day)
                set(Calendar.HOUR_OF_DAY, hour)
                set(Calendar.MINUTE, min)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }.timeInMillis.let { newMs ->
                onConfirm(newMs)
                // Dismisses only after onConfirm returns.
                dismiss()
            }
        } else {
            // Shown whenever either field has fewer than 4 digits.
            Toast.makeText(
                context,
                "Vui lòng nhập đầy đủ ngày và giờ",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
