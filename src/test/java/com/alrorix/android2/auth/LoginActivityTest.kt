/*
 * Robolectric tests of LoginActivity's form against FirebaseAuth. A user with a restaurant claim
 * goes to MainActivity with that restaurant saved, and a user without one goes to
 * RestaurantPickerActivity. Blank or wrong input keeps the screen and shows an error. Each test
 * starts signed out.
 */
package com.alrorix.android2.auth

import android.view.View
import android.widget.TextView
import com.alrorix.android2.MainActivity
import com.alrorix.android2.R
import com.alrorix.android2.data.PrefsRepository
import com.alrorix.android2.nextStarted
import com.alrorix.android2.restaurant.RestaurantPickerActivity
import com.alrorix.android2.waitUntil
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @Before
    fun signOut() = FirebaseAuth.getInstance().signOut()

    /**
     * Fills the form and taps sign in without waiting; callers wait for the asynchronous outcome
     * with nextStarted or waitUntil.
     */
    private fun signIn(email: String, password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<TextView>(R.id.emailEdit).text = email
        activity.findViewById<TextView>(R.id.passwordEdit).text = password
        activity.findViewById<View>(R.id.signInButton).performClick()
        return activity
    }

    @Test
    fun restaurantClaimLeadsToMainAndNoClaimToPicker() {
        // The padded email still signs in, so the form trims it before use.
        val staff = signIn(" staff@example.com ", "staff1234")
        assertEquals(MainActivity::class.java.name, nextStarted(staff).component?.className)
        assertEquals("demo-restaurant", PrefsRepository(staff).selectedRestaurantId)
        assertTrue(staff.isFinishing)

        val picker = signIn("picker@example.com", "picker1234")
        assertEquals(RestaurantPickerActivity::class.java.name, nextStarted(picker).component?.className)
        // Without a claim, no restaurant id is saved.
        assertNull(PrefsRepository(picker).selectedRestaurantId)
    }

    @Test
    fun blankFieldsAndWrongPasswordShowTheErrorAndStay() {
        // A password of spaces counts as blank, and the error is checked with no wait, so this
        // check runs on the tap itself.
        val blank = signIn("staff@example.com", "   ")
        val message = blank.findViewById<TextView>(R.id.messageText)
        assertEquals(View.VISIBLE, message.visibility)
        assertTrue(message.text.contains("không được để trống"))
        assertNull(shadowOf(blank).nextStartedActivity)

        val wrong = signIn("staff@example.com", "nope")
        val error = wrong.findViewById<TextView>(R.id.messageText)
        // A wrong password fails asynchronously; afterwards the button is enabled again and no
        // user is signed in.
        waitUntil { error.visibility == View.VISIBLE }
        assertTrue(wrong.findViewById<View>(R.id.signInButton).isEnabled)
        assertNull(shadowOf(wrong).nextStartedActivity)
        assertNull(FirebaseAuth.getInstance().currentUser)
    }
}
