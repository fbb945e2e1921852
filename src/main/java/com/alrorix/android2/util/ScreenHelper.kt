package com.alrorix.android2.util

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.google.android.material.button.MaterialButton

/**
 * Screen size rules shared by the screens: below 600 dp of smallest width a screen is "compact"
 * (phone) and lays out lists and icon-only header buttons.
 */
object ScreenHelper {
    fun isCompact(context: Context): Boolean = context.resources.configuration.smallestScreenWidthDp < 600

    /**
     * On a compact screen the header's buttons that have an icon show the icon alone.
     */
    fun adaptHeaderIcons(header: View, compact: Boolean) {
        if (!compact) return
        if (header is MaterialButton && header.icon != null) {
            header.contentDescription = header.text
            header.text = ""
            header.iconPadding = 0
        } else if (header is ViewGroup) {
            for (i in 0 until header.childCount) adaptHeaderIcons(header.getChildAt(i), true)
        }
    }
}
