package com.alrorix.android2.printer

import android.content.Context
import com.alrorix.android2.waitUntil
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** PrinterFCMService with the real firebase-messaging; broadcasts to the screen are in PrinterMainActivityTest. */
@RunWith(RobolectricTestRunner::class)
class FcmServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun newTokenSubscribesToTheSavedRestaurantsTopic() {
        // The merged manifest's FirebaseInitProvider initializes FirebaseApp at app start; Robolectric starts no provider itself.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        assertTrue(FirebaseApp.getApps(app).isNotEmpty())
        // Offline here: without auto-init no token fetch holds firebase-messaging's topic thread while it times out.
        FirebaseApp.getInstance().setDataCollectionDefaultEnabled(false)
        val service = Robolectric.buildService(PrinterFCMService::class.java).create().get()
        // The real FirebaseMessaging queues the topic operation before it tries the network (offline here).
        val queue = { FirebaseApp.getInstance().applicationContext.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).getString("topic_operation_queue", "") }
        service.onNewToken("token-without-restaurant")
        app.getSharedPreferences("AtposPrefs", Context.MODE_PRIVATE).edit().putString("restaurantId", "fcm-r1").commit()
        service.onNewToken("token-1")
        waitUntil(30000) { queue() != "" }
        assertEquals("S!restaurant-fcm-r1,", queue())
    }
}
