package com.alrorix.android2.data

/**
 * Every field has a default, so Firestore's toObject finds a no-argument constructor; items
 * default to active, order 0.
 */
data class MenuItemModel(
    val id: String = "",
    val name: String = "",
    val kitchenName: String? = null,
    val price: Double = 0.0,
    val imageUrl: String? = null,
    val categoryId: String = "",
    val subCategoryId: String = "",
    val status: Boolean = true,
    val order: Long = 0,
    val description: String? = null,
    val barcode: String? = null,
    val optionGroupIds: List<String> = listOf(),
    val toppingIds: List<String> = listOf(),
)
