package com.alrorix.android2.payment

import android.graphics.Bitmap
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.alrorix.android2.data.OrderModel
import com.alrorix.android2.data.RestaurantInfo
import com.alrorix.android2.data.TableModel
import com.google.android.material.button.MaterialButton
import com.google.firebase.Timestamp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlin.jvm.internal.Ref

/**
 * The payment screen (extra "order_id"). Only the members its parts call, until the payment
 * issue completes it.
 */
class PaymentActivity : AppCompatActivity() {
    class PaymentMethodDef(val key: String)

    var order: OrderModel? = null
    var orderTableTimeStartedAt: Timestamp? = null
    var orderTableTimeStoppedAt: Timestamp? = null
    var tableTimeBillingConfig: TableModel? = null
    var timeFee: Double = 0.0
    var discountValue: Long = 0
    lateinit var discountText: TextView
    val paymentAmounts: MutableMap<String, Long> = mutableMapOf()
    val activityScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun bindOrder(order: OrderModel): Unit = TODO("payment screen")
    fun updateTotalAndRemaining(): Unit = TODO("payment screen")
    fun recalculateTimeFee(): Unit = TODO("payment screen")
    fun updateTimeBillingUI(): Unit = TODO("payment screen")
    fun updateFirstBlockPrice(price: Long): Unit = TODO("payment screen")
    fun updateSecondBlockPrice(price: Long): Unit = TODO("payment screen")
    fun updateThirdBlockPrice(price: Long): Unit = TODO("payment screen")
    fun updateRemainingAndPaid(): Unit = TODO("payment screen")
    fun completePayment(): Unit = TODO("payment screen")
    fun createBillBitmap(order: OrderModel, info: RestaurantInfo, paperSize: String): Bitmap = TODO("payment screen")
    fun encodeBitmapBase64(bitmap: Bitmap): String = TODO("payment screen")
    fun handlePrintResult(ok: Boolean, message: String?): Unit = TODO("payment screen")

    companion object {
        @JvmStatic
        fun handleClick30(activity: PaymentActivity, order: OrderModel, amount: Double, items: List<*>, amount1: Double, amount2: Double, text: String, v: View): Unit = TODO("payment screen")
        @JvmStatic
        fun handleClick38(viewA: View, viewB: View, buttonA: MaterialButton, indexA: Int, indexB: Int, buttonB: MaterialButton, indexC: Int, indexD: Int, v: View): Unit = TODO("payment screen")
        @JvmStatic
        fun handleClick49(flagA: Ref.BooleanRef, flagB: Ref.BooleanRef, refA: Ref.ObjectRef<*>, flagC: Ref.BooleanRef, refB: Ref.ObjectRef<*>, textViewA: TextView, textViewB: TextView, v: View): Unit = TODO("payment screen")
        @JvmStatic
        fun handleClick52(flagA: Ref.BooleanRef, flagB: Ref.BooleanRef, refA: Ref.ObjectRef<*>, flagC: Ref.BooleanRef, refB: Ref.ObjectRef<*>, textViewA: TextView, textViewB: TextView, v: View): Unit = TODO("payment screen")
    }
}
