package com.alrorix.android2

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.appcompat.app.AppCompatDelegate

import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache

import com.alrorix.android2.data.PrefsRepository
import com.alrorix.android2.printer.PrinterForegroundService
import com.alrorix.android2.util.LocaleHelper
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings

/**
 * Implementing ImageLoaderFactory makes Coil use newImageLoader for its app-wide loader.
 */
class AtposOrderApp : Application(), ImageLoaderFactory {
    override fun onCreate() {
        super.onCreate()
        // Forces light mode whatever the system theme is.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        val repo = PrefsRepository(this)
        LocaleHelper.apply(this, repo.appLanguage)

        // Firestore offline persistence with a 50 MB cache.
        FirebaseFirestore.getInstance().firestoreSettings = FirebaseFirestoreSettings.Builder()
            .setPersistenceEnabled(true)
            .setCacheSizeBytes(50 * 1024 * 1024L)
            .build()

        val savedId = getSharedPreferences("AtposPrefs", Context.MODE_PRIVATE)
            .getString("restaurantId", null)
        // Starts the printer service only when a restaurant id was saved; null or empty means none
        // has been chosen yet, so nothing starts.
        if (!savedId.isNullOrEmpty()) {
            Log.d("AtposOrderApp", "🚀 Auto-starting PrinterForegroundService (restaurant: $savedId)")
            val serviceIntent = Intent(this, PrinterForegroundService::class.java).apply {
                putExtra("restaurantId", savedId)
            }
            // From Android 8.0 a background app must use startForegroundService, and the service
            // then has to call startForeground promptly or the system stops it. From Android 12 a
            // process started in the background is refused the start; the app then comes up
            // without the service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    startForegroundService(serviceIntent)
                } catch (e: IllegalStateException) {
                    Log.w("AtposOrderApp", "⚠️ PrinterForegroundService not started: ${e.message}")
                }
            } else {
                startService(serviceIntent)
            }
        }
    }

    // Coil image loader with a memory cache and a disk cache.
    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .memoryCache { MemoryCache.Builder(this).maxSizePercent(0.3).build() }
            .diskCache { DiskCache.Builder().directory(cacheDir.resolve("image_cache")).maxSizeBytes(100L * 1024 * 1024).build() }
            .allowRgb565(true)
            .crossfade(true)
            .build()
}
