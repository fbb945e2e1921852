/*
 * Merges several table orders into one new order on a target table, inside a single Firestore
 * transaction. The transaction reads every listed order and turns each time-billed table's running
 * charge into one fixed-price item. It then combines identical items, recomputes totals and writes
 * a new pending order. Finally it points the source table at that order, cancels the old orders
 * and frees their tables. Callers run it through invoke and await it; an error thrown inside, such
 * as for a per-guest order, aborts the transaction and nothing is written.
 */
package com.alrorix.android2.order

import com.alrorix.android2.data.FirestorePaths
import com.alrorix.android2.data.TableModel
import com.google.firebase.firestore.FieldValue
import kotlinx.coroutines.tasks.await
import java.util.UUID
import kotlin.math.ceil

/**
 * allOrderIds lists the orders to combine, allTableModels supplies each table's name and billing
 * blocks, and sourceTable is the table that receives the merged order.
 */
internal class TableMergeTransaction(
    private val activity: TableListActivity,
    private val allOrderIds: List<String>,
    private val restaurantId: String,
    private val allTableModels: List<TableModel>,
    private val sourceTable: TableModel
) {
    suspend operator fun invoke() {
        // Firestore may run this block more than once on contention, so all the running totals and
        // lists are declared inside it and start fresh on each attempt.
        activity.db.runTransaction { tx ->
            var newSubtotal = 0.0
            var newTotalItems = 0
            var mergedCustomerCount = 0
            var mergedDiscount = 0.0
            val mergedItems = mutableListOf<Map<String, Any>>()
            val oldOrderDocs = mutableListOf<Pair<String, Map<String, Any>>>()
            val mergedTimeBillings = mutableListOf<Map<String, Any>>()

            // One timestamp is taken up front, so every still-running table is billed up to the
            // same instant.
            val nowMs = System.currentTimeMillis()
            // Every read happens in this loop, before any write, because a Firestore transaction
            // requires all reads to come before writes.
            for (ordId in allOrderIds) {
                val snap = tx.get(activity.db.collection(FirestorePaths.ordersPath(restaurantId)).document(ordId))
                // Missing or unreadable orders are skipped, so they are never added to
                // oldOrderDocs and are never canceled.
                if (!snap.exists()) continue
                @Suppress("UNCHECKED_CAST")
                val oldOrd = snap.data as? Map<String, Any> ?: continue
                if (oldOrd["timeBillingMode"] == "per_guest") {
                    error("Chức năng gộp bàn chưa hỗ trợ bàn tính giờ theo khách.")
                }
                oldOrderDocs.add(snap.id to oldOrd)

                @Suppress("UNCHECKED_CAST")
                val itemsList = (oldOrd["items"] as? List<*>)?.mapNotNull { it as? Map<String, Any> } ?: emptyList()
                
                val tableId = oldOrd["tableId"] as? String
                // The name falls back from the order's tableName to the table model's name, then
                // to the raw id, then to "?".
                val tableName = oldOrd["tableName"] as? String ?: allTableModels.find { it.id == tableId }?.name ?: tableId ?: "?"
                val tModel = allTableModels.find { it.id == tableId }
                
                val timeStartedAt = oldOrd["tableTimeStartedAt"]
                val timeStoppedAt = oldOrd["tableTimeStoppedAt"]
                // Time billing needs both a start time on the order and billing enabled on the
                // table; otherwise the items are copied as they are, including any first-block
                // item.
                val hasTimeBilling = timeStartedAt != null && tModel?.timeBillingEnabled == true
                
                if (hasTimeBilling) {
                    val startMs = activity.run { timestampToMs(timeStartedAt) }
                    val endMs = timeStoppedAt?.let { activity.run { timestampToMs(it) } } ?: nowMs
                    // Elapsed time is counted in whole minutes, rounded down and clamped at zero;
                    // with no start time it is 0.
                    val elapsedMinutes = if (startMs != null) ((endMs - startMs) / 60000).coerceAtLeast(0L) else 0L
                    
                    val existingFirstBlockItem = itemsList.find { it["id"] == "time-billing-first-block" }
                    // The first block's price comes from the existing first-block item's
                    // customPrice, then its price, then the table's configured firstBlockPrice.
                    val firstBlockPrice = (existingFirstBlockItem?.get("customPrice") as? Number)?.toDouble()
                        ?: (existingFirstBlockItem?.get("price") as? Number)?.toDouble()
                        ?: tModel?.firstBlockPrice ?: 0.0
                        
                    var timeFee = 0.0
                    tModel?.let {
                        // Example with blocks of 60, 30 and 15 minutes: at 50 minutes the fee is
                        // 0; at 80 minutes the remaining 20 fits the second block, giving
                        // secondBlockPrice; at 130 minutes, 40 minutes are left over, ceil(40/15)
                        // = 3, giving secondBlockPrice + 3 × thirdBlockPrice.
                        if (elapsedMinutes > it.firstBlockMinutes) {
                            val remaining = elapsedMinutes - it.firstBlockMinutes
                            if (remaining <= it.secondBlockMinutes) {
                                timeFee = it.secondBlockPrice
                            } else {
                                val overMinutes = remaining - it.secondBlockMinutes
                                val extraSteps = ceil(overMinutes.toDouble() / it.thirdBlockMinutes.toDouble()).toInt()
                                timeFee = it.secondBlockPrice + extraSteps * it.thirdBlockPrice
                            }
                        }
                    }
                    
                    val totalTimeCost = firstBlockPrice + timeFee
                    
                    // This per-table summary is stored on the new order as mergedTimeBillings, so
                    // the time charge can still be broken down after the merge.
                    mergedTimeBillings.add(mapOf(
                        "tableId" to (tableId ?: ""),
                        "tableName" to tableName,
                        "elapsedMinutes" to elapsedMinutes,
                        "firstBlockPrice" to firstBlockPrice,
                        "timeFee" to timeFee,
                        "totalTimeCost" to totalTimeCost,
                        "startedAt" to (timeStartedAt ?: ""),
                        "stoppedAt" to (timeStoppedAt ?: nowMs)
                    ))
                    
                    // The table's running time charge is frozen into one fixed-price item
                    val nonTimeBillingItems = itemsList.filterNot { it["id"] == "time-billing-first-block" }
                    mergedItems.addAll(nonTimeBillingItems)
                    
                    val roundId = "merge-tb-${System.currentTimeMillis()}"
                    // The fixed id "merged-time-billing" keeps this item out of the grouping
                    // below, so charges from different tables stay as separate lines.
                    val tbItem = hashMapOf<String, Any>(
                        "id" to "merged-time-billing",
                        "name" to "$tableName ($elapsedMinutes phút)",
                        "price" to totalTimeCost,
                        "customPrice" to totalTimeCost,
                        "quantity" to 1,
                        "totalPrice" to totalTimeCost,
                        "uid" to "$roundId-${UUID.randomUUID()}",
                        "isMergedTimeBilling" to true,
                        "sourceTableId" to (tableId ?: ""),
                        "sourceTableName" to tableName,
                        "elapsedMinutes" to elapsedMinutes
                    )
                    mergedItems.add(tbItem)
                } else {
                    mergedItems.addAll(itemsList)
                }

                // Customer counts and discounts are added up across orders; a missing or
                // non-numeric value counts as 0.
                mergedCustomerCount += (oldOrd["customerCount"] as? Number)?.toInt() ?: 0
                mergedDiscount += (oldOrd["discount"] as? Number)?.toDouble() ?: 0.0
            }

            val timeBillingItems = mergedItems.filter { it["id"] == "merged-time-billing" }
            val regularItems = mergedItems.filterNot { it["id"] == "merged-time-billing" }

            // Identical items (same id, price, options and toppings) are combined by summing quantities
            val grouped = mutableMapOf<String, MutableMap<String, Any>>()
            for (item in regularItems) {
                // Options (by group and option name, as orders store them) and toppings are sorted
                // by name, so the same choices in a different order give the same key.
                val optKey = (item["selectedOptions"] as? List<*>)
                    ?.mapNotNull { it as? Map<*, *> }
                    ?.sortedBy { "${it["groupName"]}-${it["optionName"]}" }
                    ?.joinToString("|") { "${it["groupName"]}_${it["optionName"]}_${it["optionPrice"]}" } ?: ""
                val topKey = (item["selectedToppings"] as? List<*>)
                    ?.mapNotNull { it as? Map<*, *> }
                    ?.sortedBy { it["name"]?.toString().orEmpty() }
                    ?.joinToString("|") { "${it["name"]}_${it["price"]}_${it["quantity"]}" } ?: ""
                val price = (item["customPrice"] as? Number)?.toDouble()
                    ?: (item["price"] as? Number)?.toDouble() ?: 0.0
                // Example: id "a", price 30000.0, one option Size/L at 5000.0 and no toppings
                // gives the key "a_30000.0_Size_L_5000.0_".
                val itemKey = "${item["id"]}_${price}_${optKey}_$topKey"
                if (itemKey in grouped) {
                    val existing = grouped[itemKey]!!
                    // Quantity is summed, and so are the toppings' quantities, since each line
                    // brought its own toppings (the key holds the same ones on both, sorted by
                    // name). The first item's other fields, including uid and totalPrice, are kept.
                    existing["quantity"] = ((existing["quantity"] as? Number)?.toInt() ?: 0) + ((item["quantity"] as? Number)?.toInt() ?: 0)
                    val toppings = { m: Map<String, Any> ->
                        (m["selectedToppings"] as? List<*>)?.mapNotNull { it as? Map<*, *> }?.sortedBy { it["name"]?.toString().orEmpty() }
                    }
                    // Toppings are paired by position after sorting by name, and each quantity
                    // defaults to 1 when absent. For example, cheese×1 on the kept line plus
                    // cheese×2 on the new line gives cheese×3.
                    toppings(existing)?.zip(toppings(item).orEmpty()) { a, b ->
                        a + ("quantity" to ((a["quantity"] as? Number)?.toInt() ?: 1) + ((b["quantity"] as? Number)?.toInt() ?: 1))
                    }?.let { existing["selectedToppings"] = it }
                } else {
                    grouped[itemKey] = item.toMutableMap()
                }
            }
            
            // Grouped items come first in their first-seen order, followed by the time-billing
            // items.
            val finalItems = grouped.values.toList() + timeBillingItems

            // The subtotal is quantity × unit price plus each topping's price × quantity. Topping
            // totals are not multiplied by the item quantity, so merged topping quantities carry
            // that amount.
            for (item in finalItems) {
                val price = (item["customPrice"] as? Number)?.toDouble()
                    ?: (item["price"] as? Number)?.toDouble() ?: 0.0
                val qty = (item["quantity"] as? Number)?.toInt() ?: 0
                val toppingsTotal = (item["selectedToppings"] as? List<*>)
                    ?.mapNotNull { it as? Map<*, *> }
                    ?.sumOf { ((it["price"] as? Number)?.toDouble() ?: 0.0) * ((it["quantity"] as? Number)?.toInt() ?: 1) } ?: 0.0
                newSubtotal += qty * price + toppingsTotal
                newTotalItems += qty
            }
            // The discount is subtracted once from the combined subtotal, and the total never goes
            // below zero.
            val newTotal = (newSubtotal - mergedDiscount).coerceAtLeast(0.0)

            val newOrderRef = activity.db.collection(FirestorePaths.ordersPath(restaurantId)).document()
            // The result is a random six-digit code from 100000 to 999999.
            val newOrderCode = (100000 + (0..899999).random()).toString()
            val roundId = "merge-${System.currentTimeMillis()}"
            // A uid is added only where an item has none, and totalPrice is recomputed with the
            // same formula as the subtotal. This replaces any totalPrice kept from the first line
            // of a merged group.
            val itemsWithUids = finalItems.map { item ->
                val m = item.toMutableMap()
                if (m["uid"] == null) m["uid"] = "$roundId-${UUID.randomUUID()}"
                val price = (m["customPrice"] as? Number)?.toDouble() ?: (m["price"] as? Number)?.toDouble() ?: 0.0
                val qty = (m["quantity"] as? Number)?.toInt() ?: 0
                val toppingsTotal = (m["selectedToppings"] as? List<*>)
                    ?.mapNotNull { it as? Map<*, *> }
                    ?.sumOf { ((it["price"] as? Number)?.toDouble() ?: 0.0) * ((it["quantity"] as? Number)?.toInt() ?: 1) } ?: 0.0
                m["totalPrice"] = qty * price + toppingsTotal
                m
            }

            val newOrderData = hashMapOf<String, Any>(
                "orderCode" to newOrderCode,
                "items" to itemsWithUids,
                "subtotal" to newSubtotal,
                "total" to newTotal,
                "totalItems" to newTotalItems,
                "customerCount" to mergedCustomerCount,
                "status" to "pending",
                "createdAt" to FieldValue.serverTimestamp(),
                "tableId" to sourceTable.id,
                "tableName" to sourceTable.name
            )
            // The discount and mergedTimeBillings fields are written only when they carry a value.
            if (mergedDiscount > 0.0) newOrderData["discount"] = mergedDiscount
            if (mergedTimeBillings.isNotEmpty()) newOrderData["mergedTimeBillings"] = mergedTimeBillings
            tx.set(newOrderRef, newOrderData)
            // Firestore's update fails if the document does not exist, so a missing source table
            // document aborts the whole merge.
            tx.update(
                activity.db.collection(FirestorePaths.tablesPath(restaurantId)).document(sourceTable.id),
                mapOf("status" to "occupied", "orderId" to newOrderRef.id)
            )

            // Each old order is marked canceled, and its notes point to the new order's id.
            for ((oldId, oldOrd) in oldOrderDocs) {
                tx.update(
                    activity.db.collection(FirestorePaths.ordersPath(restaurantId)).document(oldId),
                    mapOf("status" to "canceled", "completedAt" to FieldValue.serverTimestamp(), "notes" to "Gộp bàn → ${newOrderRef.id}")
                )
                val oldTableId = oldOrd["tableId"] as? String
                // A table is freed only if it has an id, is not the merge target and is not
                // "takeout". Clearing the target's own table would undo the update above.
                if (!oldTableId.isNullOrBlank() && oldTableId != sourceTable.id && oldTableId != "takeout") {
                    tx.update(
                        activity.db.collection(FirestorePaths.tablesPath(restaurantId)).document(oldTableId),
                        mapOf("status" to "available", "orderId" to "")
                    )
                }
            }
        }.await()
    }
}
