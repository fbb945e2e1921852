package com.alrorix.android2

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import com.alrorix.android2.auth.LoginActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as the launcher does, follows it to the screen it leads to and saves a PNG of that screen under
 * target/start/. Not a test: it asserts nothing and runs only on request (README, "Start").
 * With -Datpos.start.email and -Datpos.start.password it first signs in through LoginActivity's form.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        var intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(RuntimeEnvironment.getApplication(), MainActivity::class.java.name)
        var email = System.getProperty("atpos.start.email")
        while (true) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            if (activity is LoginActivity && email != null) {
                activity.findViewById<TextView>(R.id.emailEdit).text = email
                activity.findViewById<TextView>(R.id.passwordEdit).text = System.getProperty("atpos.start.password", "")
                activity.findViewById<View>(R.id.signInButton).performClick()
                email = null
            }
            var next: Intent? = null
            runCatching { waitUntil(2000) { next = shadowOf(activity).nextStartedActivity; next != null } }
            if (next != null) { intent = next!!; continue }

            val screen = activity.window.decorView
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(bitmap))
            val png = File("target/start/${type.simpleName}.png").absoluteFile
            png.parentFile.mkdirs()
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Started: ${type.name}\nScreen: $png")
            return
        }
    }
}
