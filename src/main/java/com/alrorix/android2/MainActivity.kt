/*
 * Picks the first screen on each launch and then closes itself: login when no Firebase user is
 * signed in, the restaurant picker when no restaurant id is saved, otherwise the table list.
 */
package com.alrorix.android2

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.alrorix.android2.auth.LoginActivity
import com.alrorix.android2.data.PrefsRepository
import com.alrorix.android2.order.TableListActivity
import com.alrorix.android2.restaurant.RestaurantPickerActivity
import com.google.firebase.auth.FirebaseAuth

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = PrefsRepository(this)
        val auth = FirebaseAuth.getInstance()

        val intent = when {
            auth.currentUser == null -> Intent(this, LoginActivity::class.java)
            prefs.selectedRestaurantId.isNullOrBlank() -> Intent(this, RestaurantPickerActivity::class.java)
            else -> Intent(this, TableListActivity::class.java)
        }
        startActivity(intent)
        // Finishing removes this routing screen from the back stack, so pressing back does not
        // return here.
        finish()
    }
}
