/*
 * Signs a user in with email and password through Firebase Authentication, then picks the next
 * screen from a restaurantId claim on the user's ID token. onCreate binds the views and creates
 * auth and prefs before signIn can use them. A click on the sign-in button checks the inputs,
 * shows the progress bar and disables the button, then a coroutine tied to the activity's
 * lifecycle signs in and reads a refreshed token. The finally block restores the controls whether
 * the sign-in succeeds or fails.
 */
package com.alrorix.android2.auth

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.alrorix.android2.MainActivity
import com.alrorix.android2.R
import com.alrorix.android2.data.PrefsRepository
import com.alrorix.android2.order.TableListActivity
import com.alrorix.android2.restaurant.RestaurantPickerActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

class LoginActivity : AppCompatActivity() {
    lateinit var auth: FirebaseAuth
    private lateinit var prefs: PrefsRepository

    private lateinit var emailEdit: TextInputEditText
    private lateinit var passwordEdit: TextInputEditText
    private lateinit var signInButton: MaterialButton
    private lateinit var messageText: TextView
    private lateinit var progressBar: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        auth  = FirebaseAuth.getInstance()
        prefs = PrefsRepository(this)

        emailEdit     = findViewById(R.id.emailEdit)
        passwordEdit  = findViewById(R.id.passwordEdit)
        signInButton  = findViewById(R.id.signInButton)
        messageText   = findViewById(R.id.messageText)
        progressBar   = findViewById(R.id.progressBar)

        signInButton.setOnClickListener { signIn() }
        
        // Nút quay lại (về TableListActivity)
        findViewById<View?>(R.id.backToMainButton)?.setOnClickListener {
            // With CLEAR_TOP, if a TableListActivity is already in the task, the activities above
            // it are removed; finish then closes this screen.
            startActivity(Intent(this, TableListActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            finish()
        }
    }

    private fun signIn() {
        // Only the email is trimmed, so spaces inside a password are kept, but a password made
        // only of spaces still fails the blank check.
        val email = emailEdit.text?.toString()?.trim().orEmpty()
        val pass  = passwordEdit.text?.toString().orEmpty()
        if (email.isBlank() || pass.isBlank()) {
            messageText.visibility = View.VISIBLE
            messageText.text = getString(R.string.error) + ": Email và mật khẩu không được để trống"
            return
        }
        messageText.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
        // Disabling the button keeps repeated clicks from starting a second sign-in while one is
        // running.
        signInButton.isEnabled = false

        lifecycleScope.launch {
            try {
                val result = withContext(Dispatchers.IO) { auth.signInWithEmailAndPassword(email, pass).await() }
                val user = result.user
                if (user != null) {
                    // Lấy custom claims để xác định restaurantId
                    val tokenResult = withContext(Dispatchers.IO) { user.getIdToken(true).await() }
                    // A missing claim or a non-string value both give null, which leads to the
                    // picker branch.
                    val rid = tokenResult.claims["restaurantId"] as? String
                    if (!rid.isNullOrBlank()) {
                        prefs.selectedRestaurantId = rid
                        startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                    } else {
                        // Clearing the stored restaurant keeps an earlier user's choice from
                        // carrying over.
                        prefs.clearRestaurant()
                        startActivity(Intent(this@LoginActivity, RestaurantPickerActivity::class.java))
                    }
                    finish()
                } else {
                    showError("Đăng nhập thất bại")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                showError(e.message ?: "Đăng nhập lỗi")
            } finally {
                progressBar.visibility = View.GONE
                signInButton.isEnabled = true
            }
        }
    }

    /**
     * The message is shown both in the inline text view and as a short toast.
     */
    private fun showError(msg: String) {
        messageText.visibility = View.VISIBLE
        messageText.text = msg
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

}
