package com.alrorix.android2.data

/**
 * Only id, name and price are required; items default to active, order 0.
 */
data class MenuItemModel(
    val id: String,
    val name: String,
    val kitchenName: String? = null,
    val price: Double,
    val imageUrl: String? = null,
    val subCategoryId: String = "",
    val status: Boolean = true,
    val order: Long = 0,
    val description: String? = null,
    val barcode: String? = null,
    val optionGroupIds: List<String> = listOf(),
    val toppingIds: List<String> = listOf(),
)
