/*
 * Builds Firestore path strings, all nested under one restaurant document. Each helper appends one
 * segment to restaurantPath or systemStatePath. For example, ordersPath("r1") gives
 * "restaurants/r1/orders".
 */
package com.alrorix.android2.data

object FirestorePaths {

    /**
     * Two segments, so under Firestore's alternating rule this is a document path; the one-segment
     * extensions are collections.
     */
    fun restaurantPath(restaurantId: String): String = "restaurants/$restaurantId"

    fun ordersPath(restaurantId: String): String =
        "${restaurantPath(restaurantId)}/orders"

    fun tablesPath(restaurantId: String): String =
        "${restaurantPath(restaurantId)}/tables"

    fun menuPath(restaurantId: String): String =
        "${restaurantPath(restaurantId)}/menu"

    fun categoriesPath(restaurantId: String): String =
        "${restaurantPath(restaurantId)}/categories"

    fun optionsPath(restaurantId: String): String =
        "${restaurantPath(restaurantId)}/options"

    fun toppingsPath(restaurantId: String): String =
        "${restaurantPath(restaurantId)}/toppings"

    fun toppingGroupsPath(restaurantId: String): String =
        "${restaurantPath(restaurantId)}/toppingGroups"

    fun printJobsV2Path(restaurantId: String): String =
        "${restaurantPath(restaurantId)}/printJobsV2"

    fun systemStatePath(restaurantId: String): String =
        "${restaurantPath(restaurantId)}/systemState"

    /**
     * Gives "restaurants/r1/systemState/shift" for "r1": four segments, so a document inside the
     * systemState collection.
     */
    fun shiftStatePath(restaurantId: String): String =
        "${systemStatePath(restaurantId)}/shift"

    fun shiftsPath(restaurantId: String): String =
        "${restaurantPath(restaurantId)}/shifts"
}
