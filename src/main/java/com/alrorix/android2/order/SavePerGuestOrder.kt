package com.alrorix.android2.order

import android.content.Intent
import com.alrorix.android2.data.FirestorePaths
import com.alrorix.android2.data.TableModel
import com.alrorix.android2.payment.PaymentActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

/**
 * Writes the new order and marks the table as occupied in one transaction,
 * then opens the payment screen for the created order.
 */
suspend fun TableListActivity.savePerGuestOrder(
    restaurantId: String,
    table: TableModel,
    orderData: HashMap<String, Any?>
) {
    // document() with no id generates the order id on the client, so the table can point to it in
    // the same transaction.
    val ordersRef = db.collection(FirestorePaths.ordersPath(restaurantId)).document()
    val tableRef = db.collection(FirestorePaths.tablesPath(restaurantId)).document(table.id)
    db.runTransaction { tx ->
        tx.set(ordersRef, orderData)
        tx.update(tableRef, "status", "occupied", "orderId", ordersRef.id)
    }.await()
    // Runs only after the commit; a failed transaction throws from await, so no payment screen
    // opens.
    withContext(Dispatchers.Main) {
        val intent = Intent(this@savePerGuestOrder, PaymentActivity::class.java)
        intent.putExtra("order_id", ordersRef.id)
        startActivity(intent)
    }
}
