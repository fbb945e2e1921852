/*
 * Loads a restaurant's categories, menu items and logo URL from Firestore and turns them into the
 * order screen's category chips and menu list. The three reads run concurrently on the IO
 * dispatcher inside one coroutine on activityScope. Their results are mapped into CategoryModel
 * and MenuItemModel lists stored on OrderActivity. Categories are split into root categories and a
 * map of children keyed by parent id. Each root chip calls onMainCategorySelected; when there are
 * no root categories, the whole menu goes straight to menuAdapter.
 */
package com.alrorix.android2.order

import android.widget.Toast
import com.alrorix.android2.data.CategoryModel
import com.alrorix.android2.data.FirestorePaths
import com.alrorix.android2.data.MenuItemModel
import com.google.android.material.chip.Chip
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

fun OrderActivity.loadCategoriesAndMenu(restaurantId: String) {
    activityScope.launch {
        try {
            val catsPath = FirestorePaths.categoriesPath(restaurantId)
            val menuPath = FirestorePaths.menuPath(restaurantId)
            // Categories, menu and restaurant document are fetched in parallel
            val catDeferred = activityScope.async(Dispatchers.IO) {
                db.collection(catsPath).orderBy("order").get().await()
            }
            val menuDeferred = activityScope.async(Dispatchers.IO) {
                db.collection(menuPath).orderBy("order").get().await()
            }
            val logoDeferred = activityScope.async(Dispatchers.IO) {
                db.collection("restaurants").document(restaurantId).get().await()
            }
            val catSnap = catDeferred.await()
            val menuSnap = menuDeferred.await()
            // The logo is replaced only by a non-blank logoUrl, so a missing or blank field keeps
            // whatever restaurantLogoUrl already held.
            logoDeferred.await()?.getString("logoUrl")?.takeIf { it.isNotBlank() }?.let { restaurantLogoUrl = it }

            // Only an explicit status of false hides a category; a document with no status field
            // counts as active, and a missing name falls back to the document id.
            allCategories = catSnap.documents.filter { it.get("status") != false }.map { doc ->
                CategoryModel(
                    id = doc.id,
                    name = doc.getString("name") ?: doc.id,
                    parentId = doc.getString("parentId"),
                    order = (doc.get("order") as? Number)?.toLong() ?: 0L,
                    status = doc.get("status") != false
                )
            }
            rootCategories = allCategories.filter { it.parentId == null }.sortedBy { it.order }
            // Children are grouped under their parentId in query order, e.g. two subcategories
            // with parentId "drinks" give one entry with two items.
            subByParent = mutableMapOf<String, MutableList<CategoryModel>>().apply {
                allCategories.filter { it.parentId != null }.forEach { c ->
                    getOrPut(c.parentId!!) { mutableListOf() }.add(c)
                }
            }

            // Missing fields get defaults (price 0.0, subCategoryId ""), and items whose status is
            // explicitly false are dropped after mapping.
            allMenuItems = menuSnap.documents.map { doc ->
                MenuItemModel(
                    id = doc.id,
                    name = doc.getString("name") ?: doc.id,
                    kitchenName = doc.getString("kitchenName"),
                    price = (doc.get("price") as? Number)?.toDouble() ?: 0.0,
                    imageUrl = doc.getString("imageUrl"),
                    subCategoryId = doc.getString("subCategoryId") ?: "",
                    status = doc.get("status") != false,
                    order = (doc.get("order") as? Number)?.toLong() ?: 0L,
                    optionGroupIds = (doc.get("optionGroupIds") as? List<*>)?.mapNotNull { it as? String } ?: emptyList(),
                    toppingIds = (doc.get("toppingIds") as? List<*>)?.mapNotNull { it as? String } ?: emptyList()
                )
            }.filter { it.status }

            loadOptionsAndToppings(restaurantId)
            preloadMenuImages(allMenuItems, restaurantLogoUrl)

            // Chips are rebuilt from scratch; the first root chip starts checked, and its category
            // is selected right away so the list matches it.
            if (rootCategories.isNotEmpty()) {
                categoryChips.removeAllViews()
                rootCategories.forEachIndexed { index, cat ->
                    val chip = Chip(this@loadCategoriesAndMenu).apply {
                        text = cat.name
                        isCheckable = true
                        isChecked = (index == 0)
                        textSize = 16f
                        chipMinHeight = 48f
                        chipStartPadding = 16f
                        chipEndPadding = 16f
                        shapeAppearanceModel = shapeAppearanceModel.toBuilder().setAllCornerSizes(24f).build()
                        setOnClickListener { onMainCategorySelected(cat.id) }
                    }
                    categoryChips.addView(chip)
                }
                onMainCategorySelected(rootCategories.first().id)
            } else {
                // With no root categories, every active item is shown, sorted by its order value.
                filteredMenuItems = allMenuItems.sortedBy { it.order }
                menuAdapter.update(filteredMenuItems)
            }
        } catch (e: Exception) {
            // An exception from any of the three reads or from the mapping ends up here and is
            // shown as a short toast with its message.
            Toast.makeText(this@loadCategoriesAndMenu, "Lỗi: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
