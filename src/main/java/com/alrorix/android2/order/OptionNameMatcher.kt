package com.alrorix.android2.order

/** Predicate that matches option maps sharing the "name" of [opt]. */
internal fun sameOptionName(opt: Map<String, Any>): (Map<String, Any>) -> Boolean =
    { it["name"] == opt["name"] }
