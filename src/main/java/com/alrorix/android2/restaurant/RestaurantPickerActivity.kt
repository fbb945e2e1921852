/*
 * Works out which restaurant the signed-in user belongs to and sends them on. onCreate wires the
 * back and logout buttons, then calls loadRestaurants. loadRestaurants reads a restaurantId claim
 * from the user's ID token. If the claim is set, it stores it in PrefsRepository and opens
 * MainActivity. If not, it shows the empty message and the logout button.
 */
package com.alrorix.android2.restaurant

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alrorix.android2.MainActivity
import com.alrorix.android2.R
import com.alrorix.android2.auth.LoginActivity
import com.alrorix.android2.data.PrefsRepository
import com.alrorix.android2.order.TableListActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

class RestaurantPickerActivity : AppCompatActivity() {
    private lateinit var auth: FirebaseAuth
    private lateinit var prefs: PrefsRepository
    private lateinit var recycler: RecyclerView
    private lateinit var emptyText: View
    private lateinit var progressBar: View
    private lateinit var logoutButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_restaurant_picker)
        prefs = PrefsRepository(this)
        auth = FirebaseAuth.getInstance()
        recycler = findViewById(R.id.recycler)
        emptyText = findViewById(R.id.emptyText)
        progressBar = findViewById(R.id.progressBar)
        logoutButton = findViewById(R.id.logoutButton)
        recycler.layoutManager = LinearLayoutManager(this)
        findViewById<View>(R.id.backToMainButton).setOnClickListener {
            // FLAG_ACTIVITY_CLEAR_TOP reuses a TableListActivity already in the back stack and
            // clears the activities above it, rather than stacking a second copy.
            startActivity(Intent(this, TableListActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            finish()
        }
        logoutButton.setOnClickListener {
            // Steps run in order: sign out, stop Firestore network traffic, forget the stored
            // restaurant, then open login. A failure in disableNetwork is swallowed so logout
            // still completes.
            auth.signOut()
            try { FirebaseFirestore.getInstance().disableNetwork() } catch (_: Exception) {/*ignore*/ }
            prefs.clearRestaurant()
            startActivity(Intent(this, LoginActivity::class.java)); finish()
        }
        loadRestaurants()
    }

    /**
     * The loading state is set before the coroutine starts, so the list and empty message stay
     * hidden while the token is fetched.
     */
    private fun loadRestaurants() {
        progressBar.visibility = View.VISIBLE
        emptyText.visibility = View.GONE
        recycler.visibility = View.GONE
        // lifecycleScope cancels this work when the activity is destroyed.
        lifecycleScope.launch {
            try {
                // With no signed-in user, the coroutine returns early after opening login, and the
                // remaining UI updates are skipped.
                val user = auth.currentUser ?: run {
                    startActivity(Intent(this@RestaurantPickerActivity, LoginActivity::class.java))
                    finish(); return@launch
                }
                // The restaurant is taken from the custom claims of a freshly refreshed ID token
                val claims = withContext(Dispatchers.IO) { user.getIdToken(true).await().claims }
                // A claim that is missing or not a String becomes null and falls into the empty
                // branch.
                val rid = claims["restaurantId"] as? String
                progressBar.visibility = View.GONE
                // A blank value such as "  " is treated the same as a missing claim.
                if (!rid.isNullOrBlank()) {
                    prefs.selectedRestaurantId = rid
                    startActivity(Intent(this@RestaurantPickerActivity, MainActivity::class.java)); finish()
                } else {
                    emptyText.visibility = View.VISIBLE
                    logoutButton.visibility = View.VISIBLE
                    recycler.visibility = View.GONE
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that leaving the screen does not reach the generic
                // handler and show a toast.
                throw e
            } catch (e: Exception) {
                progressBar.visibility = View.GONE
                emptyText.visibility = View.VISIBLE
                Toast.makeText(this@RestaurantPickerActivity, e.message, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
