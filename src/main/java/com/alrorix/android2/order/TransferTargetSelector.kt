package com.alrorix.android2.order

/**
 * Keeps the picked table id; the last pick wins.
 */
internal class TransferTargetSelector : (String) -> Unit {
    var selectedTargetId: String? = null

    override fun invoke(tableId: String) {
        selectedTargetId = tableId
    }
}
