/*
 * Returns a callback that flips an id's membership in the shared selection set.
 */
package com.alrorix.android2.order

internal fun toggleTableSelection(selectedIds: MutableSet<String>): (String) -> Unit = { id ->
    if (selectedIds.contains(id)) selectedIds.remove(id) else selectedIds.add(id)
}
