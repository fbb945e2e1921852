/*
 * Wraps the activity's takeout-order creation as a no-argument callback.
 */
package com.alrorix.android2.order

internal class TakeoutCreateAction(private val activity: TableListActivity) : () -> Unit {
    override fun invoke() { activity.createTakeoutOrder() }
}
