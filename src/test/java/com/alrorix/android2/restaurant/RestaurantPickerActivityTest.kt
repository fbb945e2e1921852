/*
 * Drives RestaurantPickerActivity under Robolectric with two accounts: one whose ID token has no
 * restaurantId claim, and one whose token carries it. Sign-in completes synchronously and sets the
 * current user before the activity is built, so the picker sees the account on its first load.
 */
package com.alrorix.android2.restaurant

import android.view.View
import com.alrorix.android2.MainActivity
import com.alrorix.android2.R
import com.alrorix.android2.auth.LoginActivity
import com.alrorix.android2.data.PrefsRepository
import com.alrorix.android2.nextStarted
import com.alrorix.android2.waitUntil
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RestaurantPickerActivityTest {
    @Test
    fun accountWithoutRestaurantSeesEmptyStateAndLogsOut() {
        FirebaseAuth.getInstance().signInWithEmailAndPassword("picker@example.com", "picker1234")
        val picker = Robolectric.buildActivity(RestaurantPickerActivity::class.java).setup().get()
        val empty = picker.findViewById<View>(R.id.emptyText)
        // The empty state appears only after the picker's asynchronous load, so the test polls for
        // it before touching prefs or the logout button.
        waitUntil { empty.visibility == View.VISIBLE }
        // A stale selection is planted here, so the logout can be seen to clear it.
        PrefsRepository(picker).selectedRestaurantId = "old"

        picker.findViewById<View>(R.id.logoutButton).performClick()
        assertEquals(LoginActivity::class.java.name, nextStarted(picker).component?.className)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(PrefsRepository(picker).selectedRestaurantId)
    }

    @Test
    fun accountWithRestaurantClaimIsSavedAndRouted() {
        FirebaseAuth.getInstance().signInWithEmailAndPassword("owner@example.com", "owner1234")
        val picker = Robolectric.buildActivity(RestaurantPickerActivity::class.java).setup().get()
        // With a claim, the user makes no choice: the picker saves the claimed id and routes on to
        // MainActivity.
        assertEquals(MainActivity::class.java.name, nextStarted(picker).component?.className)
        assertEquals("demo-restaurant", PrefsRepository(picker).selectedRestaurantId)
    }
}
