package com.alrorix.android2.order

import kotlin.jvm.internal.Ref

/**
 * Stores the picked table id in a shared ref; the last pick wins.
 */
internal class TransferTargetSelector(
    private val selectedTargetId: Ref.ObjectRef<String>
) : (String) -> Unit {
    override fun invoke(tableId: String) {
        selectedTargetId.element = tableId
    }
}
