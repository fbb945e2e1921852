/*
 * Persists app settings in one private SharedPreferences file. Each setting is a property whose
 * getter reads a single key with a default, and whose setter writes that key and calls apply(), so
 * the new value is visible in memory at once while the disk write happens later. Restaurant
 * details are spread over four keys and rebuilt into a RestaurantInfo on each read.
 * clearRestaurant drops the selected id together with those four keys.
 */
package com.alrorix.android2.data

import android.content.Context
import android.content.SharedPreferences

class PrefsRepository(context: Context) {
    /**
     * Every property shares this file, so each key string must be spelled the same in its getter,
     * its setter and clearRestaurant.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("atpos_order_prefs", Context.MODE_PRIVATE)

    /**
     * Reads null until a restaurant id has been stored or after clearRestaurant runs.
     */
    var selectedRestaurantId: String?
        get() = prefs.getString("selected_restaurant_id", null)
        set(value) = prefs.edit().putString("selected_restaurant_id", value).apply()

    /**
     * Uses two separate edits, each applied on its own. Afterwards the restaurantInfo getter
     * returns its defaults: the name "ATPOS Restaurant" and empty address, phone and tax number.
     */
    fun clearRestaurant() {
        prefs.edit().remove("selected_restaurant_id").apply()
        // Clear restaurant info
        prefs.edit()
            .remove("restaurant_name")
            .remove("restaurant_address")
            .remove("restaurant_phone")
            .remove("restaurant_tax_number")
            .apply()
    }

    /**
     * Defaults to "vi" when the key is unset. The elvis covers a null return from getString.
     */
    var appLanguage: String
        get() = prefs.getString("app_language", "vi") ?: "vi"
        set(value) = prefs.edit().putString("app_language", value).apply()

    /**
     * Defaults to true, so the selector stays enabled until it is explicitly set to false.
     */
    var showLanguageSelector: Boolean
        get() = prefs.getBoolean("show_language_selector", true)
        set(value) = prefs.edit().putBoolean("show_language_selector", value).apply()

    // Cleaning status feature - enabled by default
    var showTableCleaningStatus: Boolean
        get() = prefs.getBoolean("show_table_cleaning_status", true)
        set(value) = prefs.edit().putBoolean("show_table_cleaning_status", value).apply()

    // Paper size settings
    var billPaperSize: String
        get() = prefs.getString("bill_paper_size", "80mm") ?: "80mm"
        set(value) = prefs.edit().putString("bill_paper_size", value).apply()

    /**
     * Kept independent of billPaperSize, but both default to "80mm".
     */
    var kitchenPaperSize: String
        get() = prefs.getString("kitchen_paper_size", "80mm") ?: "80mm"
        set(value) = prefs.edit().putString("kitchen_paper_size", value).apply()

    // Print direction settings
    var reversePrintDirection: Boolean
        get() = prefs.getBoolean("reverse_print_direction", false)
        set(value) = prefs.edit().putBoolean("reverse_print_direction", value).apply()

    // Restaurant info
    var restaurantInfo: RestaurantInfo
        get() {
            // The name falls back to a fixed label and the other three fields fall back to empty
            // strings, so the returned RestaurantInfo never holds a null field.
            val name = prefs.getString("restaurant_name", "ATPOS Restaurant") ?: "ATPOS Restaurant"
            val address = prefs.getString("restaurant_address", "") ?: ""
            val phone = prefs.getString("restaurant_phone", "") ?: ""
            val taxNumber = prefs.getString("restaurant_tax_number", "") ?: ""
            return RestaurantInfo(name, address, phone, taxNumber)
        }
        set(value) {
            // All four keys are put in a single editor and applied together.
            prefs.edit()
                .putString("restaurant_name", value.name)
                .putString("restaurant_address", value.address)
                .putString("restaurant_phone", value.phone)
                .putString("restaurant_tax_number", value.taxNumber)
                .apply()
        }
}
