/*
 * Finds the generated view binding classes by listing the ...Binding.class files beside
 * ActivityLoginBinding, then inflates each with the app theme. A layout that fails to inflate is
 * reported under its binding's name.
 */
package com.alrorix.android2.databinding

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import androidx.viewbinding.ViewBinding
import com.alrorix.android2.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.lang.reflect.InvocationTargetException

@RunWith(RobolectricTestRunner::class)
class BindingInflateTest {
    @Test
    fun everyBindingClassInflatesItsLayout() {
        // File(toURI()) works only while the classes sit as files in a directory.
        val dir = File(ActivityLoginBinding::class.java.getResource("ActivityLoginBinding.class")!!.toURI()).parentFile
        val names = dir.list()!!.filter { it.endsWith("Binding.class") }.map { it.removeSuffix(".class") }
        // Exactly 39 bindings are expected, so adding or removing a layout fails here until the
        // number is updated.
        assertEquals(39, names.size)
        val inflater = LayoutInflater.from(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_AtposOrder))
        for (name in names) {
            val inflate = Class.forName("com.alrorix.android2.databinding.$name").getMethod("inflate", LayoutInflater::class.java)
            val binding = try { inflate.invoke(null, inflater) as ViewBinding } catch (e: InvocationTargetException) { throw AssertionError(name, e.cause) }
            assertNotNull(name, binding.root)
        }
    }
}
