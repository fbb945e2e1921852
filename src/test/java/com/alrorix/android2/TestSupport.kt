package com.alrorix.android2

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Robolectric qualifiers of a phone-sized screen. */
const val PHONE = "w360dp-h640dp-xxhdpi"

/** Runs the main looper (where coroutines on Dispatchers.Main and Firestore callbacks land) until cond holds. */
fun waitUntil(timeoutMs: Long = 5000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(10)
    }
}

/** Asserts that each of these views is shown and lies whole on the activity's screen. */
fun assertOnScreen(activity: Activity, vararg ids: Int) {
    val screen = activity.window.decorView.width
    for (id in ids) {
        val view = activity.findViewById<View>(id)
        val at = IntArray(2).also { view.getLocationOnScreen(it) }
        assertTrue(activity.resources.getResourceEntryName(id), view.isShown && view.width > 0 && at[0] >= 0 && at[0] + view.width <= screen)
    }
}

/** Waits for the next activity the given one starts. */
fun nextStarted(activity: Activity): Intent {
    var intent: Intent? = null
    waitUntil { intent = shadowOf(activity).nextStartedActivity; intent != null }
    return intent!!
}
