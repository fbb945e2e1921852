/*
 * Draws an order and restaurant info as a receipt bitmap at the given paper size, delegating to
 * ReceiptRenderer.
 */
package com.alrorix.android2.payment

import android.graphics.Bitmap
import com.alrorix.android2.data.OrderModel
import com.alrorix.android2.data.RestaurantInfo
import com.alrorix.android2.print.ReceiptRenderer

/**
 * paperSize is passed through unchanged.
 */
internal fun renderReceiptBitmap(
    orderUpdated: OrderModel,
    restaurantInfo: RestaurantInfo,
    paperSize: String
): Bitmap {
    return ReceiptRenderer.render(
        orderUpdated,
        restaurantInfo,
        paperSize
    )
}
