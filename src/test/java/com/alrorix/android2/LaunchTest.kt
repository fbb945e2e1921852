/*
 * Robolectric tests of how the app starts. MainActivity routes by sign-in first and by the saved
 * restaurant second. AtposOrderApp's onCreate keeps light mode, applies the saved language to the
 * default locale and to the resources, and starts the printer service with the saved restaurant
 * id. The last check passes as long as onCreate returns when the service start is refused.
 */
package com.alrorix.android2

import android.app.ForegroundServiceStartNotAllowedException
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import androidx.appcompat.app.AppCompatDelegate
import com.alrorix.android2.auth.LoginActivity
import com.alrorix.android2.data.PrefsRepository
import com.alrorix.android2.order.TableListActivity
import com.alrorix.android2.printer.PrinterForegroundService
import com.alrorix.android2.restaurant.RestaurantPickerActivity
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds MainActivity through resume, requires that it finishes at once, and returns the class
     * name of the activity it started.
     */
    private fun route(): String? {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(activity.isFinishing)
        return shadowOf(activity).nextStartedActivity.component?.className
    }

    @Test
    fun mainActivityRoutesBySignInThenSavedRestaurant() {
        val auth = FirebaseAuth.getInstance()
        val prefs = PrefsRepository(app)
        // Sign-in is checked before the restaurant: even with "r1" saved, a signed-out user is
        // sent to LoginActivity.
        auth.signOut()
        prefs.selectedRestaurantId = "r1"
        assertEquals(LoginActivity::class.java.name, route())

        auth.signInWithEmailAndPassword("staff@example.com", "staff1234")
        prefs.selectedRestaurantId = null
        assertEquals(RestaurantPickerActivity::class.java.name, route())
        prefs.selectedRestaurantId = "r1"
        assertEquals(TableListActivity::class.java.name, route())
    }

    @Test
    fun appStartForcesLightModeAppliesLanguageAndStartsPrinterServiceForSavedRestaurant() {
        val application = app as AtposOrderApp
        // Light mode comes from the onCreate that Robolectric ran at startup; no restaurant was
        // saved then, so no service was started.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        assertNull(shadowOf(application).nextStartedService)

        PrefsRepository(app).appLanguage = "ja"
        // onCreate takes the restaurant id from the "restaurantId" key of "AtposPrefs", which is
        // written here directly rather than through PrefsRepository.
        app.getSharedPreferences("AtposPrefs", Context.MODE_PRIVATE).edit().putString("restaurantId", "r9").commit()
        application.onCreate()
        assertEquals("ja", Locale.getDefault().language)
        assertEquals("ja", app.resources.configuration.locales[0].language)
        val service = shadowOf(application).nextStartedService
        assertEquals(PrinterForegroundService::class.java.name, service.component?.className)
        assertEquals("r9", service.getStringExtra("restaurantId"))

        // Started in the background on Android 12+, the service start is refused: the app still comes up.
        val refusing = object : ContextWrapper(app) {
            override fun startForegroundService(service: Intent): ComponentName? = throw ForegroundServiceStartNotAllowedException("background")
        }
        val background = AtposOrderApp()
        // attachBaseContext is protected, so it is called by reflection to give the fresh app the
        // refusing context before onCreate.
        ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java).apply { isAccessible = true }.invoke(background, refusing)
        background.onCreate()
    }
}
