package com.alrorix.android2.util

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Applies the app's language (PrefsRepository.appLanguage: "vi", "ja", "en", ...) to the
 * process default locale and to the context's resources.
 */
object LocaleHelper {
    fun apply(context: Context, language: String) {
        val locale = Locale.forLanguageTag(language)
        Locale.setDefault(locale)
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        @Suppress("DEPRECATION")
        context.resources.updateConfiguration(config, context.resources.displayMetrics)
    }
}
