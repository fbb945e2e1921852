/*
 * Category record; every field but id and name has a default, so callers can omit them.
 */
package com.alrorix.android2.data

data class CategoryModel(
    val id: String,
    val name: String,
    val parentId: String? = null,
    val order: Long = 0,
    val status: Boolean = true,
    val description: String = "",
    val categoryType: String = "main",
    val imageUrl: String? = null
)
