package com.alrorix.android2.util

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.alrorix.android2.R
import com.google.android.material.button.MaterialButton

/**
 * Screen size rules shared by the screens: below 600 dp of smallest width a screen is "compact"
 * (phone) and lays out lists and icon-only header buttons.
 */
object ScreenHelper {
    fun isCompact(context: Context): Boolean = context.resources.configuration.smallestScreenWidthDp < 600

    /**
     * On a compact screen the header's buttons that have an icon show the icon alone, every button drops
     * MaterialButton's minimum width and wide padding, and the title takes only the room the buttons leave,
     * so that all of them lie on a phone's screen.
     */
    fun adaptHeaderIcons(header: View, compact: Boolean) {
        if (!compact) return
        if (header is MaterialButton) {
            if (header.icon != null) {
                header.contentDescription = header.text
                header.text = ""
                header.iconPadding = 0
            }
            header.minWidth = 0
            header.minimumWidth = 0
            val padding = header.resources.getDimensionPixelSize(if (header.text.isEmpty()) R.dimen.spacing_xs else R.dimen.spacing_sm)
            header.setPaddingRelative(padding, header.paddingTop, padding, header.paddingBottom)
        } else if (header is ViewGroup) {
            for (i in 0 until header.childCount) adaptHeaderIcons(header.getChildAt(i), true)
        } else if (header.layoutParams is LinearLayout.LayoutParams) {
            // The title, not the spacer, takes the leftover width, and shrinks when there is none.
            (header.layoutParams as LinearLayout.LayoutParams).weight = if (header.id == R.id.headerTitle) 1f else 0f
        }
    }
}
